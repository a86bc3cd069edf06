/*
 * Settings screen: a list of entries with a logout footer. onCreate asks the server for a share
 * code when none is stored. Row taps open the profile or agreement screens or share the app
 * through WeChat or Weibo. Logout sends the device's push registration id to the server, and on
 * success clears the stored login state and returns to LoginActivity.
 */
package com.pritatix.mediaplay;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.pritatix.mediaplay.adapter.SettingsAdapter;
import com.pritatix.mediaplay.event.LogoutEvent;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.ShortCodeRequest;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BasicActivity implements AdapterView.OnItemClickListener, ResponseListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();

        // Requested only while no share code is stored; logout clears it, so the next visit asks
        // again.
        if(TextUtils.isEmpty(ShareedPreferenceUtils.getShareCode(this))) {
            new ShortCodeRequest().enqueue(this);
        }
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(R.string.settings_title);

        ImageView backButton = (ImageView) findViewById(R.id.feed_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.settings_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added before setAdapter, which older platform versions
        // require for footer views.
        View logoutView = inflater.inflate(R.layout.foot_view_setting, null);
        logoutView.findViewById(R.id.logout).setOnClickListener(this);
        listView.addFooterView(logoutView);
        SettingsAdapter adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout:
                // The response methods below don't check the request code; they treat every answer
                // as the logout result.
                GetRequest request = new GetRequest("v1/logout", 0, this);
                // Sends this device's push registration id and the device type with the logout.
                request.addParam("device_token", JPushInterface.getRegistrationID(getApplicationContext()));
                request.addParam("device_type", "android");
                showProgress();
                request.enqueue(this);
                break;
			case R.id.feed_back:
				finish();
				break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Positions follow the SettingsAdapter row order: 2 and 4 both share through WeChat, with
        // arguments 1 and 0, and 3 shares through Weibo. Positions not listed do nothing here.
        switch (position) {
            case 0:
                intent = new Intent(this, ProfileSettingActivity.class);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("loadUrl", "http://www.videoapp.example/terms");
                startActivity(intent);
                break;
            case 2:
                WeChatUtil.getInstance(this).shareApp(1);
                break;
            case 3:
                WeiBoUtil.getInstance(this).shareApp();
                break;
            case 4:
                WeChatUtil.getInstance(this).shareApp(0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the Weibo helper's authorization callback.
        WeiBoUtil.getInstance(this).authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        hideProgress();

        // Logout runs in this order: tracking, a LogoutEvent on the event bus, clearing the login
        // flag, cookie and share code, then LoginActivity. CLEAR_TOP with SINGLE_TOP removes
        // activities above an existing LoginActivity and reuses it rather than stacking a new one,
        // and finish closes this screen.
        UFTrack.Logout(this);
        MediaPlayer.getEventBus().post(new LogoutEvent());

        ShareedPreferenceUtils.setLogin(this, false);
        ShareedPreferenceUtils.setLocalCookie(this, "");
        ShareedPreferenceUtils.setShareCode(this, "");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailResponse(String responseBody, int statusCode, int requestCode) {
        // Only logout shows the progress dialog, so hiding it here matches that request.
        hideProgress();
        showMsg(getResources().getString(R.string.error_status_response, responseBody, statusCode));
    }

    @Override
    public void onExceptionResponse(String errMessage, int requestCode) {
        hideProgress();
        showMsg(errMessage);
    }
}
