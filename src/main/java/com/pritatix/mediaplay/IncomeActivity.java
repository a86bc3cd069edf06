/*
 * Shows an income figure fetched from v1/account/withdraw and routes the withdraw button. The
 * response's "result" JSON fills the income text and records whether a WeChat account is bound.
 * The button shows a prompt dialog when bound and opens the WeChat binding screen otherwise. A
 * later intent carrying bind_success true marks the account as bound and shows the dialog. The
 * request is cancelled in onDestroy.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.mediaplay.mode.WithDrawMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.widget.PromptDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomeActivity extends BasicActivity implements ResponseListener {

    private TextView income;
    /**
     * Starts true, so until the response arrives the withdraw button shows the prompt rather than
     * the binding screen; onSuccessResponse replaces it with the server's value.
     */
    private boolean isBindWeChat = true;
    /**
     * Kept so onDestroy can cancel it if the screen closes before a reply.
     */
    private GetRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }

        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText(R.string.income_title);

        ImageView feed_back = (ImageView) findViewById(R.id.feed_back);
        feed_back.setVisibility(View.VISIBLE);
        feed_back.setOnClickListener(this);

        findViewById(R.id.check_gift_container).setOnClickListener(this);

        findViewById(R.id.output_btn).setOnClickListener(this);

        income = (TextView) findViewById(R.id.income_text);

        // Hidden again in whichever of the three response callbacks runs.
        showProgress();
        request = new GetRequest("v1/account/withdraw",0, this);
        request.enqueue(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);

        if (getIntent() != null){
            // An absent extra reads as false and leaves the flag and the screen unchanged.
            boolean isSuccess = getIntent().getBooleanExtra("bind_success", false);

            if (isSuccess){
                isBindWeChat = true;
                showPromptDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.check_gift_container:
                Intent it = new Intent(IncomeActivity.this, GiftRecordActivity.class);
                startActivity(it);
                break;
            case R.id.output_btn:
                if (isBindWeChat){
                    showPromptDialog();
                }
                else{
                    Intent it1 = new Intent(IncomeActivity.this, BindWeChatActivity.class);
                    startActivity(it1);
                }
                break;
            case R.id.feed_back:
                finish();
                break;
        }
    }

    private void showPromptDialog(){
        String msg = getResources().getString(R.string.now_output_prompt);
        PromptDialog dialog = new PromptDialog(IncomeActivity.this, msg, false);
        dialog.show();
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        hideProgress();
        // getString throws JSONException when "result" is missing, which leaves the method after
        // the progress is already hidden; an empty string skips parsing and keeps the defaults.
        String result = response.getString("result");

        if (!TextUtils.isEmpty(result)){
            Gson gson = new Gson();
            WithDrawMode data = gson.fromJson(result, WithDrawMode.class);

            // A null parse, such as a JSON null, leaves the text and the flag unchanged.
            if (data != null){
                income.setText(data.getMm_piao());
                isBindWeChat = data.isWechat_bind();
            }
        }
    }

    @Override
    public void onFailResponse(String response, int errorCode, int requestCode) {
        hideProgress();
        // The message is built from the response body and the error code.
        String msg = getResources().getString(R.string.error_status_response, response, errorCode);
        showMsg(msg);
    }

    @Override
    public void onExceptionResponse(String exception, int requestCode) {
        hideProgress();
        showMsg(exception);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (request!=null)
        {
            request.Cancel();
        }
    }
}
