/*
 * Signs a user in with a phone number and an SMS code through a chain of up to three POST
 * requests. All of their answers arrive in onSuccessResponse, told apart by the VERIFY_CODE,
 * PHONE_LOGIN and DEVICE_TOKEN request codes. Requesting a code starts a 60-second countdown on
 * the code button and stores the user_id and new_user values that come back; the login click is
 * refused until user_id is set. After login, the user either goes to profile creation or, in a
 * non-debug build with an existing user who has an avatar, the JPush registration ID is sent, the
 * session is saved to preferences and the next screen opens.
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
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.pritatix.mediaplay.event.FinishActivityEvent;
import com.pritatix.mediaplay.mode.LoginUserInfo;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginActivity extends BasicActivity implements ResponseListener {
    /**
     * Request codes passed to each PostRequest and handed back to the response callbacks, which
     * switch on them to know which call answered.
     */
    private static final int VERIFY_CODE = 1;
    private static final int PHONE_LOGIN = 2;
    private static final int DEVICE_TOKEN = 3;

    private EditText phoneEdit, codeEdit; // 电话输入组件，验证码编辑组件
    private TextView clickText; // 获取验证码点击框
    /**
     * Parsed login result, filled in the PHONE_LOGIN branch and read later by the DEVICE_TOKEN
     * branch and by startUpdateProfile, so both depend on the login response having arrived first.
     */
    private LoginUserInfo loginUserInfo;
    /**
     * Set only from the verify-code response and empty until then, so a login click before a code
     * request shows the code error instead of sending.
     */
    private String user_id = ""; // 用户标识

    /**
     * Taken from the verify-code response and copied onto loginUserInfo after login, replacing
     * whatever that field held in the login result.
     */
    private String new_user = ""; // 新用户标识

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEventMainThread receive FinishActivityEvent while this screen
        // exists; onDestroy undoes it.
        MediaPlayer.getEventBus().register(this);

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
        titleText.setText(getResources().getString(R.string.phone_login_title));

        // The feed_back view serves as the back button here; onClick simply finishes the activity
        // for it.
        findViewById(R.id.feed_back).setVisibility(View.VISIBLE);
        findViewById(R.id.feed_back).setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.phone_number_text);
        codeEdit = (EditText) findViewById(R.id.confirm_code_text);
        clickText = (TextView) findViewById(R.id.confirm_code_click_text);
        clickText.setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);

        phoneEdit.requestFocus();
        showSoftInput(phoneEdit);
    }

    /**
     * Receives FinishActivityEvent from the event bus, including the one this activity posts
     * itself after the device token call, so this screen closes with the other subscribers.
     */
    public void onEventMainThread(FinishActivityEvent finishActivityEvent) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feed_back:
                finish();
                break;
            case R.id.confirm_code_click_text:
                // The number is trimmed and checked before anything changes, so an invalid number
                // leaves the button, focus and countdown untouched.
                String number = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(number) || !MediaUtils.isMobile(number)) {
                    showMsg(getResources().getString(R.string.phone_number_error));
                    return;
                }

                codeEdit.requestFocus();
                showSoftInput(codeEdit);
                // The button stays disabled until the countdown ends or cleanInfo restores it
                // after a failed code request, which blocks repeat requests within 60 seconds.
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

                // user_id comes only from a successful code response, so a typed code without one
                // is rejected here.
                if (TextUtils.isEmpty(confirm_code) || TextUtils.isEmpty(user_id)) {
                    showMsg(getResources().getString(R.string.confirm_code_error));
                    return;
                }
                sendLoginRequest(phoneNumber, confirm_code); // 验证手机登录
                break;
            default:
                break;
        }
    }

    // 发送手机号验证码请求
    private void sendVerifyCodeRequest(String phone) {
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("phone", phone);
        // No progress indicator is shown for this call; the response returns with VERIFY_CODE.
        PostRequest request = new PostRequest("v1/sms/confirm_code", builder, VERIFY_CODE, this);
        request.enqueue(this);
    }

    // 发送登录请求
    private void sendLoginRequest(String number, String confirm_code) {
        // Progress stays up across the login call and, when it is sent, the device token call;
        // each end of that chain calls hideProgress.
        showProgress();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("phone", number)
                .add("confirm_code", confirm_code)
                .add("user_id", user_id);
        PostRequest request = new PostRequest("v1/phone_login", builder, PHONE_LOGIN, this);
        request.enqueue(this);
    }

    // 更新手机端JPush_id
    private void updateDeviceToken() {
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("device_type", "android")
                .add("platform", "jpush")
                .add("device_token", JPushInterface.getRegistrationID(getApplicationContext()));

        PostRequest request = new PostRequest("v1/update_device_token", builder, DEVICE_TOKEN, this);
        request.enqueue(this);
    }

    /**
     * Used after a failed or thrown code request: stops the countdown and restores the enabled
     * look and text that onFinish would otherwise set.
     */
    private void cleanInfo() {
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
            clickText.setTextColor(ContextCompat.getColor(PhoneLoginActivity.this, R.color.confirm_code_check_box_text));
            clickText.setBackgroundResource(R.drawable.confirm_code_check_box_pressed);
            clickText.setText(getResources().getString(R.string.get_confirm_code_again, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            clickText.setEnabled(true);
            clickText.setTextColor(ContextCompat.getColor(PhoneLoginActivity.this, R.color.theme_color));
            clickText.setBackgroundResource(R.drawable.confirm_code_check_box);
            clickText.setText(getResources().getString(R.string.get_confirm_code));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating the views of a destroyed activity.
        if (timer != null)
            timer.cancel();
        MediaPlayer.getEventBus().unregister(this);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String token, int requestCode) throws JSONException {
        switch (requestCode) {
            case VERIFY_CODE:
                String jsString = response.getString("result");
                // An empty result returns before the success message and leaves user_id unset, so
                // login stays blocked.
                if (TextUtils.isEmpty(jsString)) {
                    return;
                }
                Gson gson = new Gson();
                LoginUserInfo info = gson.fromJson(jsString, LoginUserInfo.class);
                if (info != null) {
                    user_id = info.getUser_id();
                    new_user = info.getNew_user();
                }
                showMsg(getResources().getString(R.string.get_confrim_code_success));
                break;
            case PHONE_LOGIN:
                // The token is saved before the result is checked, so it is stored even when the
                // result turns out empty.
                ShareedPreferenceUtils.setLocalCookie(PhoneLoginActivity.this, token);
                String mVerifyString = response.getString("result");
                if (TextUtils.isEmpty(mVerifyString)) {
                    hideProgress();
                    return;
                }
                Gson mGson = new Gson();
                loginUserInfo = mGson.fromJson(mVerifyString, LoginUserInfo.class);
                loginUserInfo.setNew_user(new_user);
                // Debug builds always go to profile creation and skip the device token call; other
                // builds do so only for a new user or one without an avatar.
                if ("debug".equals(BuildConfig.BUILD_TYPE)) {
                    hideProgress();
                    if (loginUserInfo.isNewUser()) {
                        UFTrack.Register(PhoneLoginActivity.this, loginUserInfo.getUser_id(), "phone");
                    }
                    ShareedPreferenceUtils.setPlatform(this, "phone");
                    startUpdateProfile();
                } else {
                    if (loginUserInfo.isNewUser()) {
                        hideProgress();
                        UFTrack.Register(PhoneLoginActivity.this, loginUserInfo.getUser_id(), "phone");
                        ShareedPreferenceUtils.setPlatform(this, "phone");
                        startUpdateProfile();
                    } else {
                        if (!loginUserInfo.hasAvatar()) {
                            hideProgress();
                            ShareedPreferenceUtils.setPlatform(this, "phone");
                            startUpdateProfile();
                        } else {
                            // Only this path keeps the progress shown, because the DEVICE_TOKEN
                            // response completes the login.
                            updateDeviceToken();
                        }
                    }
                }
                break;

            case DEVICE_TOKEN:
                // Copies the user's id, avatar URL, nickname and platform from loginUserInfo into
                // preferences, marks the session logged in, then tells subscribers to close.
                hideProgress();

                UFTrack.Login(PhoneLoginActivity.this, loginUserInfo.getUser_id(), "phone");
                ShareedPreferenceUtils.setUserId(PhoneLoginActivity.this, loginUserInfo.getUser_id());
                ShareedPreferenceUtils.setUserAvatar(PhoneLoginActivity.this, loginUserInfo.getAvatar_url());
                ShareedPreferenceUtils.setUserNickname(PhoneLoginActivity.this, loginUserInfo.getNickname());
                ShareedPreferenceUtils.setPlatform(this, "phone");
                ShareedPreferenceUtils.setLogin(PhoneLoginActivity.this, true);
                MediaPlayer.getEventBus().post(new FinishActivityEvent());

                // Only a followings value of exactly the string "0" opens recommendations; any
                // other value, null included, opens GroupActivity.
                if ("0".equals(loginUserInfo.getFollowings())) {
                    Intent intent = new Intent(PhoneLoginActivity.this, RecommendFollowActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(PhoneLoginActivity.this, GroupActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailResponse(String errorMsg, int status, int requestCode) {
        switch (requestCode) {
            case VERIFY_CODE:
                cleanInfo();
                break;
            case PHONE_LOGIN:
            case DEVICE_TOKEN:
                hideProgress();
                break;
            default:
                break;
        }
        showMsg(getResources().getString(R.string.error_status_response, errorMsg, status));
    }

    @Override
    public void onExceptionResponse(String errorMsg, int requestCode) {
        switch (requestCode) {
            case VERIFY_CODE:
                cleanInfo();
                break;
            case PHONE_LOGIN:
            case DEVICE_TOKEN:
                hideProgress();
                break;
            default:
                break;
        }
        showMsg(errorMsg);
    }

    /**
     * Passes the parsed user's id, avatar URL and nickname to profile creation; this activity is
     * not finished here, so it remains until a FinishActivityEvent or the back button closes it.
     */
    private void startUpdateProfile() {
        startActivity(CreateProfileActivity.newIntent(PhoneLoginActivity.this, loginUserInfo.getUser_id(),loginUserInfo.getAvatar_url(),loginUserInfo.getNickname()));
    }
}
