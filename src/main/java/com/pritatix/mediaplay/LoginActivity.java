package com.pritatix.mediaplay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.pritatix.mediaplay.event.FinishActivityEvent;
import com.pritatix.mediaplay.mode.LoginUserInfo;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.receiver.AlarmReceiver;
import com.pritatix.mediaplay.utils.AppUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login by WeChat or Weibo OAuth, followed by either profile creation or a device-token upload and
 * entry into the app. Phone login opens its own screen.
 */
public class LoginActivity extends BasicActivity implements ResponseListener {

    private static final int OAUTH = 1;
    private static final int DEVICE_TOKEN = 2;

    private String platform;
    private LoginUserInfo loginUserInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlarm();
        MediaPlayer.getEventBus().register(this);
        setContentView(R.layout.activity_login);
        String versionName = getString(R.string.version_name, AppUtils.getVersionName(this));
        ((TextView) findViewById(R.id.version_name)).setText(versionName);
        findViewById(R.id.wechat_login).setOnClickListener(this);
        findViewById(R.id.weibo_login).setOnClickListener(this);
        findViewById(R.id.phone_login_container).setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= 23) {
            AskPermission();
        }
    }

    /**
     * The same action and request code 0 with FLAG_UPDATE_CURRENT yield the same PendingIntent
     * each time. Each onCreate therefore replaces the earlier alarm instead of adding another. The
     * first firing is now, then roughly every three days, and RTC_WAKEUP may wake the device.
     */
    private void setAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.pritatix.mediaplay.ALARMACTION");
        PendingIntent sender = PendingIntent.getBroadcast(LoginActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) LoginActivity.super.getSystemService(ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY * 3, sender);
    }

    /**
     * Requests only the entries of permission_array not yet granted; when all are granted, no
     * dialog appears.
     */
    private void AskPermission() {
        String[] permissions = getResources().getStringArray(R.array.permission_array);
        List<String> notAllowList = new ArrayList<>();
        for (String permission : permissions
                ) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, permission)) {
                notAllowList.add(permission);
            }
        }
        if (notAllowList.size() > 0) {
            String[] permissions1 = notAllowList.toArray(new String[notAllowList.size()]);
            ActivityCompat.requestPermissions(this, permissions1, 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any spinner left from a login step is hidden once this screen stops.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayer.getEventBus().unregister(this);
    }

    /**
     * Lets another screen close this one by posting FinishActivityEvent.
     */
    public void onEventMainThread(FinishActivityEvent finish) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_login_container:
                Intent intent = new Intent(this, PhoneLoginActivity.class);
                startActivity(intent);
                break;
            case R.id.wechat_login:
                wechatLogin();
                break;
            case R.id.weibo_login:
                weiboLogin();
                break;
        }
    }

    private void wechatLogin() {
        if ("debug".equals("release")) {
            showMsg("debug版本，微信登录不可用，请用其他方式登录");
        } else {
            showProgress();
            WeChatUtil.getInstance(this).oAuth(new WeChatUtil.WeChatAuthListener() {
                @Override
                public void getCodeSuccess(String code) {
                    // platform must be set before getUerMessage, which copies it into the form.
                    platform = "wechat";
                    getUerMessage(0, code, null);
                }
            });
        }
    }

    private void weiboLogin() {
        showProgress();
        WeiBoUtil.getInstance(this).oAuth(new WeiBoUtil.WeiBoAuthListener() {
            @Override
            public void onAuthSuccess(String token, String uid) {
                platform = "weibo";
                getUerMessage(1, token, uid);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WeiBoUtil.getInstance(this).authorizeCallBack(requestCode, resultCode, data);
    }

    /**
     * requestType 0 sends a WeChat code; any other value sends a Weibo access_token plus uid. A
     * null or empty token ends here with the spinner hidden, an error message and no request.
     */
    private void getUerMessage(int requestType, String token, String uid) {
        if (!TextUtils.isEmpty(token)) {
            showProgress();
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("platform", platform);
            if (requestType == 0) {
                builder.add("code", token);
            } else {
                builder.add("access_token", token);
                builder.add("uid", uid);
            }
            PostRequest request = new PostRequest("v1/oauth", builder, OAUTH, this);
            request.enqueue(this);
        } else {
            hideProgress();
            showMsg(getResources().getString(R.string.get_message_error));
        }
    }


    private void updateDeviceToken() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // Sends this device's JPush registration id; a successful response completes the login in
        // the DEVICE_TOKEN case.
        builder.add("device_type", "android")
                .add("platform", "jpush")
                .add("device_token", JPushInterface.getRegistrationID(getApplicationContext()));
        PostRequest request = new PostRequest("v1/update_device_token", builder, DEVICE_TOKEN, this);
        request.enqueue(this);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        switch (requestCode) {
            case OAUTH:
                // The cookie is saved before any branch, including the one that goes on to send
                // the device-token request.
                ShareedPreferenceUtils.setLocalCookie(this, cookie);
                String result = response.getString("result");
                if (!TextUtils.isEmpty(result)) {
                    Gson mGson = new Gson();
                    loginUserInfo = mGson.fromJson(result, LoginUserInfo.class);
                    if ("debug".equals("release")) {
                        hideProgress();
                        if (loginUserInfo.isNewUser()) {
                            UFTrack.Register(this, loginUserInfo.getUser_id(), platform);
                        }
                        ShareedPreferenceUtils.setPlatform(this, platform);
                        startUpdateProfile();
                    } else {
                        // New users, and existing users without an avatar, go to profile creation
                        // with the spinner hidden. Only existing users with an avatar go on to the
                        // device-token request, and the spinner stays up for it.
                        if (loginUserInfo.isNewUser()) {
                            hideProgress();
                            UFTrack.Register(this, loginUserInfo.getUser_id(), platform);
                            ShareedPreferenceUtils.setPlatform(this, platform);
                            startUpdateProfile();
                        } else {
                            if (loginUserInfo.hasAvatar()) {
                                updateDeviceToken();
                            } else {
                                hideProgress();
                                ShareedPreferenceUtils.setPlatform(this, platform);
                                startUpdateProfile();
                            }
                        }
                    }
                } else {
                    // An answer without the user's details ends the sign-in like a failure.
                    hideProgress();
                    showMsg(getResources().getString(R.string.get_message_error));
                }
                break;
            case DEVICE_TOKEN:
                hideProgress();
                // Relies on loginUserInfo kept from the OAUTH response; setLogin(true) is reached
                // only on this path.
                UFTrack.Login(this, loginUserInfo.getUser_id(), platform);
                ShareedPreferenceUtils.setUserId(this, loginUserInfo.getUser_id());
                ShareedPreferenceUtils.setUserAvatar(this, loginUserInfo.getAvatar_url());
                ShareedPreferenceUtils.setUserNickname(this, loginUserInfo.getNickname());
                ShareedPreferenceUtils.setPlatform(this, platform);
                ShareedPreferenceUtils.setLogin(this, true);
                // Followings is compared with the string "0". A user with no followings goes to
                // follow suggestions, anyone else to the group screen, and both paths finish this
                // screen.
                if ("0".equals(loginUserInfo.getFollowings())) {
                    Intent group = new Intent(this, RecommendFollowActivity.class);
                    startActivity(group);
                    finish();
                } else {
                    Intent group = new Intent(this, GroupActivity.class);
                    startActivity(group);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onFailResponse(String errorMsg, int errorCode, int requestCode) {
        // A failure from either request hides the spinner and shows the message; nothing is
        // retried.
        hideProgress();
        showMsg(getResources().getString(R.string.error_status_response, errorMsg, errorCode));
    }

    @Override
    public void onExceptionResponse(String errorMsg, int requestCode) {
        hideProgress();
        showMsg(errorMsg);
    }

    private void startUpdateProfile() {
        startActivity(CreateProfileActivity.newIntent(this, loginUserInfo.getUser_id(), loginUserInfo.getAvatar_url(), loginUserInfo.getNickname()));
    }
}
