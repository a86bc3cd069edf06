/*
 * Confirms a phone number with an SMS code, reusing the phone login layout with its button
 * relabelled. A click on the code button checks the number, starts a 60-second countdown and posts
 * to v1/sms/verify_code, whose response supplies the user_id that the confirm click requires. The
 * confirm click posts number, code and user_id to v1/phone_verify; a parsed success opens
 * LiveActivity and finishes this screen. Both request codes share one success callback, and a
 * failure or exception on either one resets the code button.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.mediaplay.mode.GetCodeVertify;
import com.pritatix.mediaplay.mode.PhoneVerifyMode;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVertifyActivity extends BasicActivity implements ResponseListener {
    /**
     * Request codes that route both responses through the callbacks; PHONE_LOGIN here labels the
     * phone_verify call.
     */
    private static final int VERIFY_CODE = 1;
    private static final int PHONE_LOGIN = 2;

    private EditText phoneEdit, codeEdit; // 电话输入组件，验证码编辑组件
    private TextView clickText; // 获取验证码点击框

    /**
     * Null until a code response supplies it; TextUtils.isEmpty treats null as empty, so the
     * confirm click is refused before then.
     */
    private String user_id; // 用户标识

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 创建状态栏的管理实例
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            // 激活状态栏设置
            tintManager.setStatusBarTintEnabled(true);
            // 设置一个颜色给系统栏
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }

        TextView titleText = (TextView) findViewById(R.id.bar_title);
        titleText.setText(getResources().getString(R.string.phone_login_vertify));

        findViewById(R.id.feed_back).setVisibility(View.VISIBLE);
        findViewById(R.id.feed_back).setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.phone_number_text);
        codeEdit = (EditText) findViewById(R.id.confirm_code_text);

        clickText = (TextView) findViewById(R.id.confirm_code_click_text);
        clickText.setOnClickListener(this);

        // The login screen's layout is reused, so its login button is relabelled and serves as the
        // confirm button.
        Button login = (Button) findViewById(R.id.login);
        login.setText("验证");
        login.setOnClickListener(this);

        phoneEdit.requestFocus();
        showSoftInput(phoneEdit);
    }

    // 发送手机号验证码请求
    private void sendVerifyCodeRequest(String phone) {
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("phone", phone);
        // Posts to sms/verify_code rather than the confirm_code endpoint used by the login screen,
        // and answers with VERIFY_CODE.
        PostRequest request = new PostRequest("v1/sms/verify_code", builder, VERIFY_CODE, this);
        request.enqueue(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_code_click_text:
                String number = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(number) || !MediaUtils.isMobile(number)) {
                    showMsg(getResources().getString(R.string.phone_number_error));
                    return;
                }
                codeEdit.requestFocus();
                showSoftInput(codeEdit);
                // Disabled until the countdown ends or cleanInfo restores it, so repeated code
                // requests within 60 seconds are blocked.
                clickText.setEnabled(false);
                timer.start();
                sendVerifyCodeRequest(number);
                break;
            case R.id.login:
                String phoneNumber = phoneEdit.getText().toString().trim();
                String confirm_code = codeEdit.getText().toString().trim();

                if (TextUtils.isEmpty(phoneNumber) || !MediaUtils.isMobile(phoneNumber)) {
                    showMsg(getResources().getString(R.string.phone_number_error));
                    return;
                }

                // A code typed before any code response has set user_id is rejected here.
                if (TextUtils.isEmpty(confirm_code) || TextUtils.isEmpty(user_id)) {
                    showMsg(getResources().getString(R.string.confirm_code_error));
                    return;
                }
                sendLoginRequest(phoneNumber, confirm_code); // 验证手机登录
                break;
            case R.id.feed_back:
                finish();
                break;
            default:
                break;
        }
    }


    // 发送登录请求
    private void sendLoginRequest(String number, String confirm_code) {
        showProgress();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("phone", number)
                .add("confirm_code", confirm_code)
                .add("user_id", user_id);
        PostRequest request = new PostRequest("v1/phone_verify", builder, PHONE_LOGIN, this);
        request.enqueue(this);
    }


    @Override
    public void onSuccessResponse(JSONObject response, String token, int requestCode) throws JSONException {
        switch (requestCode) {
            case VERIFY_CODE:
                String jsString = response.getString("result");
                // An empty result returns before the success message and leaves user_id unset.
                if (TextUtils.isEmpty(jsString)) {
                    return;
                }

                // The message is shown before parsing, so it appears even when the result carries
                // no user_id.
                showMsg(getResources().getString(R.string.get_confrim_code_success));

                Gson gson = new Gson();
                GetCodeVertify getCodeVertify = gson.fromJson(jsString, GetCodeVertify.class);
                if (getCodeVertify != null) {
                    user_id = getCodeVertify.getUser_id();
                }
                break;
            case PHONE_LOGIN:
                // The token is stored as the cookie before the result is checked, so it is kept
                // even when the result is empty and the screen stays open.
                ShareedPreferenceUtils.setLocalCookie(PhoneVertifyActivity.this, token);
                String mVerifyString = response.getString("result");
                if (TextUtils.isEmpty(mVerifyString)) {
                    return;
                }
                Gson mGson = new Gson();
                PhoneVerifyMode codeVertify = mGson.fromJson(mVerifyString, PhoneVerifyMode.class);
                // Any non-null parse counts as success; none of the parsed fields are read.
                if (codeVertify != null) {
                    Intent it = new Intent(this, LiveActivity.class);
                    startActivity(it);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the countdown and restores the code button's enabled look and text; it also shows a
     * fixed failure message, which the callbacks follow with their own message.
     */
    private void cleanInfo() {
        showMsg("验证码获取失败");

        timer.cancel();
        clickText.setEnabled(true);
        clickText.setTextColor(ContextCompat.getColor(this, R.color.theme_color));
        clickText.setBackgroundResource(R.drawable.confirm_code_check_box);
        clickText.setText(getResources().getString(R.string.get_confirm_code));
    }

    /*** 点击获取验证码倒计时设置 ***/
    private final CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            clickText.setTextColor(ContextCompat.getColor(PhoneVertifyActivity.this, R.color.confirm_code_check_box_text));
            clickText.setBackgroundResource(R.drawable.confirm_code_check_box_pressed);
            clickText.setText(getResources().getString(R.string.get_confirm_code_again, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            clickText.setEnabled(true);
            clickText.setTextColor(ContextCompat.getColor(PhoneVertifyActivity.this, R.color.theme_color));
            clickText.setBackgroundResource(R.drawable.confirm_code_check_box);
            clickText.setText(getResources().getString(R.string.get_confirm_code));
        }
    };

    @Override
    public void onFailResponse(String errorMsg, int status, int requestCode) {
        // Both request codes reset the code button, including a failed phone_verify call; the
        // message and status are then shown.
        switch (requestCode) {
            case VERIFY_CODE:
            case PHONE_LOGIN:
                cleanInfo();
                break;
            default:
                break;
        }
        showMsg(getResources().getString(R.string.error_status_response, errorMsg, status));
    }

    @Override
    public void onExceptionResponse(String errorMsg, int requestCode) {
        // Same reset as onFailResponse; only the message is shown because no status is passed in.
        switch (requestCode) {
            case VERIFY_CODE:
            case PHONE_LOGIN:
                cleanInfo();
                break;
            default:
                break;
        }
        showMsg(errorMsg);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops remaining ticks so they do not update views after the activity is destroyed.
        if (timer != null)
            timer.cancel();
    }
}
