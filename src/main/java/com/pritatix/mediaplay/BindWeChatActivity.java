/*
 * Binds the user's account to WeChat. Tapping the bind button shows the progress dialog and starts
 * WeChat OAuth through WeChatUtil, and a non-empty auth code is sent as the "code" parameter of a
 * GET request to v1/bind_wechat, with this activity as the listener. On success it opens
 * IncomeActivity with bind_success set to true and closes this screen. Failures show a message,
 * and status 6006 gets its own text. The progress dialog is hidden on every response and on
 * onStop, and a pending request is cancelled on destroy.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BindWeChatActivity extends BasicActivity implements ResponseListener {
    private GetRequest bindWeChatRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_we_chat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.income_title);
        ImageView feedBackView = (ImageView) findViewById(R.id.feed_back);
        feedBackView.setVisibility(View.VISIBLE);
        feedBackView.setOnClickListener(this);
        findViewById(R.id.wechat_bind_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wechat_bind_btn: {
                WeChatBind();
            }
            break;
            case R.id.feed_back: {
                finish();
            }
            break;
        }
    }

    private void WeChatBind() {
        showProgress();
        WeChatUtil.getInstance(this).oAuth(new WeChatUtil.WeChatAuthListener() {
            @Override
            public void getCodeSuccess(String code) {
                // A null or empty code shows an error message and sends no request.
                if (!TextUtils.isEmpty(code)) {
                    // If the auth flow left this activity stopped, onStop has already hidden the
                    // dialog, so it is shown again here; the single reused dialog instance means
                    // it never stacks.
                    showProgress();
                    bindWeChatRequest = new GetRequest("v1/bind_wechat", 0, BindWeChatActivity.this);
                    bindWeChatRequest.addParam("code", code);
                    bindWeChatRequest.enqueue(BindWeChatActivity.this);
                } else {
                    showMsg(getResources().getString(R.string.get_message_error));
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideProgress();
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        hideProgress();
        showMsg(getResources().getString(R.string.wechat_bind_success));
        Intent intent = new Intent(this, IncomeActivity.class);
        intent.putExtra("bind_success", true);
        // Finishing after starting IncomeActivity removes this screen from the back stack, so
        // pressing back does not return to the bind prompt.
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailResponse(String message, int statusCode, int requestCode) {
        hideProgress();
        switch (statusCode) {
            // account already bound
            case 6006: {
                showMsg(getResources().getString(R.string.user_binded));
            }
            break;
            default: {
                // Any other status formats the server message and the numeric status into the
                // error_status_response string.
                showMsg(getResources().getString(R.string.error_status_response, message, statusCode));
            }
            break;
        }
    }

    @Override
    public void onExceptionResponse(String message, int requestCode) {
        hideProgress();
        showMsg(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field stays null until an auth code has produced a request, so there is only
        // something to cancel once a bind was actually sent.
        if (bindWeChatRequest != null) {
            bindWeChatRequest.Cancel();
        }
    }
}
