/*
 * Top-up screen: shows the balance and a list of charge options, and pays for a chosen option by
 * WeChat or Alipay. onCreate sends the balance and charge-list requests. A tap in TopupAdapter
 * calls doPay, which posts the charge id to the order endpoint of the chosen channel. The order
 * answer goes to the WeChat helper, or to Alipay's PayTask on a worker thread whose result comes
 * back through MyHandler. A successful payment sends the kept balanceRequest again and posts a
 * GroupEvent.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.TopupAdapter;
import com.pritatix.mediaplay.event.GroupEvent;
import com.pritatix.mediaplay.impl.PayEventListener;
import com.pritatix.mediaplay.mode.AliPayResult;
import com.pritatix.mediaplay.mode.PriceMode;
import com.pritatix.mediaplay.mode.WeChatPayInfo;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.FormEncodingBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupActivity extends BasicActivity implements PayEventListener, ResponseListener {
    /**
     * Request codes that route every answer in the three response methods.
     */
    private static final int BALANCE = 1;
    private static final int CHARGE_LIST = 2;
    private static final int ALIPAY_INFO = 3;
    private static final int WECHAT_PAY_INFO = 4;

    private TextView remainSum;
    private LinearLayout wechatBtn;
    private LinearLayout alipayBtn;
    private TextView wechatText;
    private TextView alipayText;
    private WeChatUtil weChatUtil;
    /**
     * Exactly one of these is true at a time, since setChooseWechat and setChooseAlipay switch
     * them together; WeChat is the default unless it can't pay.
     */
    private boolean chooseWechat = true;
    private boolean chooseAlipay = false;
    /**
     * Kept so it can be sent again after a payment to refresh the shown balance.
     */
    private GetRequest balanceRequest;

    private TopupAdapter adapter;

	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds the activity by WeakReference; the Alipay worker thread sends its result here, so the
	 * result is handled on the thread that built the activity.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<TopupActivity> mActivity;
		public MyHandler(TopupActivity activity) {
			mActivity = new WeakReference<TopupActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			TopupActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// Message 108 carries the raw Alipay result string from doAliPay.
				case 108:
					/**
					 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
					 */
					AliPayResult payResult = new AliPayResult((String) msg.obj);
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000")) {
						activity.showMsg(activity.getResources().getString(R.string.pay_success));
						// Refreshes the balance; the answer arrives in onSuccessResponse as
						// BALANCE.
						activity.balanceRequest.enqueue(activity);
						// send group event
						MediaPlayer.getEventBus().post(new GroupEvent());
					} else {
						// 判断resultStatus 为非"9000"则代表可能支付失败
						// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000")) {
							activity.showMsg(activity.getResources().getString(R.string.alipay_confirm));
						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							activity.showMsg(activity.getResources().getString(R.string.alipay_fail, resultStatus));
						}
					}
					break;
				}
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topup);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }

        // Fetched before initView, which asks it whether WeChat pay is supported.
        weChatUtil = WeChatUtil.getInstance(this);
        initView();

        balanceRequest = new GetRequest("v1/balance", BALANCE, this);
        // Both requests go out together; their answers can come in either order and are told apart
        // by request code.
        balanceRequest.enqueue(this);

        GetRequest chargeListRequest = new GetRequest("v1/charge_list", CHARGE_LIST, this);
        chargeListRequest.enqueue(this);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(getResources().getString(R.string.topup_title));

        findViewById(R.id.feed_back).setVisibility(View.VISIBLE);
        findViewById(R.id.feed_back).setOnClickListener(this);

        TextView toprecord = (TextView) findViewById(R.id.done);
        toprecord.setText(getResources().getString(R.string.topup_record));
        toprecord.setVisibility(View.VISIBLE);
        toprecord.setOnClickListener(this);

        remainSum = (TextView) findViewById(R.id.remain_sum);
        wechatBtn = (LinearLayout) findViewById(R.id.wechat_pay);
        alipayBtn = (LinearLayout) findViewById(R.id.alipay_pay);
        wechatText = (TextView) findViewById(R.id.wechat_pay_text);
        alipayText = (TextView) findViewById(R.id.alipay_pay_text);

        ListView listView = (ListView) findViewById(R.id.topup_options_list);
        adapter = new TopupAdapter(this);
        adapter.setPayListener(this);
        listView.setAdapter(adapter);
        alipayBtn.setOnClickListener(this);
        // Without WeChat pay support the WeChat row gets no click listener and Alipay is chosen,
        // so doPay then uses Alipay.
        if (weChatUtil.supportPay()) {
            wechatBtn.setOnClickListener(this);
        } else {
            setChooseAlipay();
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wechat_pay:
                // Tapping the channel that is already chosen does nothing.
                if (!chooseWechat)
                    setChooseWechat();

                break;
            case R.id.alipay_pay:
                if (!chooseAlipay)
                    setChooseAlipay();

                break;
            case R.id.feed_back:
                finish();
                break;
            case R.id.done:
                Intent intent = new Intent(this, TopupRecordActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void setChooseWechat() {
        chooseWechat = true;
        chooseAlipay = false;
        // The chosen row gets light_gray with dark_gray text and the other gets dark18 with
        // medium_gray text; setChooseAlipay mirrors this.
        wechatBtn.setBackgroundResource(R.color.light_gray);
        alipayBtn.setBackgroundResource(R.color.dark18);
        wechatText.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        alipayText.setTextColor(ContextCompat.getColor(this, R.color.medium_gray));
    }

    private void setChooseAlipay() {
        chooseWechat = false;
        chooseAlipay = true;
        wechatBtn.setBackgroundResource(R.color.dark18);
        alipayBtn.setBackgroundResource(R.color.light_gray);
        wechatText.setTextColor(ContextCompat.getColor(this, R.color.medium_gray));
        alipayText.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
    }

    @Override
    public void doPay(String id) {
        showProgress();
        // One form body, holding only charge_id, serves either channel.
        FormEncodingBuilder builder = new FormEncodingBuilder().add("charge_id", id);
        if (chooseWechat) {
            PostRequest wechatRequest = new PostRequest("v1/wechatpay/pay", builder, WECHAT_PAY_INFO, this);
            wechatRequest.enqueue(this);
        }
        if (chooseAlipay) {
            PostRequest aliRequest = new PostRequest("v1/alipay/pay", builder, ALIPAY_INFO, this);
            aliRequest.enqueue(this);
        }
    }

    /**
     * result is the order JSON from the server, parsed into WeChatPayInfo and handed to the WeChat
     * helper; the progress dialog is hidden right after pay is called, not when the payment ends.
     */
    private void doWeChatPay(String result) {
        Gson gson = new Gson();
        WeChatPayInfo payInfo = gson.fromJson(result, WeChatPayInfo.class);
        if (payInfo != null) {
            weChatUtil.pay(payInfo, new WeChatUtil.WeChatPayListener() {
                @Override
                public void paySuccess() {
                    showMsg(getResources().getString(R.string.pay_success));
                    balanceRequest.enqueue(TopupActivity.this);

                    // send group event
                    MediaPlayer.getEventBus().post(new GroupEvent());

                }
            });

            hideProgress();
        }
    }

    private void doAliPay(final String payInfo) {
        // pay is called off the main thread, and its result string is sent to mHandler as message
        // 108 for handling there.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(TopupActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = 108;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        String jsonString = response.getString("result");

        // An empty result string skips every case.
        if (!TextUtils.isEmpty(jsonString))
            switch (requestCode) {
                case BALANCE:
                    // The balance is shown as the raw string; an empty one keeps the old text.
                    String balance = new JSONObject(jsonString).getString("balance");
                    if (!TextUtils.isEmpty(balance))
                        remainSum.setText(balance);

                    break;
                case CHARGE_LIST:
                    String listString = new JSONObject(jsonString).getString("list");
                    if (!TextUtils.isEmpty(listString)) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<PriceMode>>() {
                        }.getType();
                        // The parsed option list goes to the adapter, then the list redraws.
                        List<PriceMode> datas = gson.fromJson(listString, type);
                        if (adapter != null) {
                            adapter.setPriceList(datas);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case ALIPAY_INFO:
                    // The progress dialog closes here because doAliPay returns as soon as its
                    // thread starts.
                    hideProgress();
                    doAliPay(jsonString);
                    break;
                case WECHAT_PAY_INFO:
                    // doWeChatPay hides the progress dialog itself once pay has been called.
                    doWeChatPay(jsonString);
                    break;
            }
    }

    @Override
    public void onFailResponse(String responseBody, int statusCode, int requestCode) {
        // Order errors close the progress dialog opened by doPay and show the status code. Balance
        // and list errors only show the message, since those requests opened no dialog.
        switch (requestCode) {
            case ALIPAY_INFO:
            case WECHAT_PAY_INFO:
                hideProgress();
                showMsg(getResources().getString(R.string.order_alipay_error, statusCode));
                break;
            default:
                showMsg(getResources().getString(R.string.error_status_response, responseBody, statusCode));
                break;
        }
    }

    @Override
    public void onExceptionResponse(String errMessage, int requestCode) {
        switch (requestCode) {
            case ALIPAY_INFO:
            case WECHAT_PAY_INFO:
                hideProgress();
                // An exception on an order shows the same order error text, with 1 in place of a
                // status code.
                showMsg(getResources().getString(R.string.order_alipay_error, 1));
                break;
            default:
                showMsg(errMessage);
                break;
        }
    }
}
