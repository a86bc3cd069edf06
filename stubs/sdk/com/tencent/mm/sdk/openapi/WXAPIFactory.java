// Stand-in for the WeChat SDK (sign-in, share, pay); written from this app's calls, answers through the app's wxapi entry activities.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.UUID;

public class WXAPIFactory {

    private static final int SUPPORTED_API = 570425345;
    private static final String EXTRA_TYPE = "_wx_resp_type";
    private static final String EXTRA_ERR_CODE = "_wx_resp_err_code";
    private static final String EXTRA_TRANSACTION = "_wx_resp_transaction";
    private static final String EXTRA_CODE = "_wx_resp_code";
    private static final int TYPE_AUTH = 1;
    private static final int TYPE_SHARE = 2;
    private static final int TYPE_PAY = 5;

    private static volatile boolean payPaid = false;

    /** For tests only: makes the next WeChat pay answers paid (true) or cancelled (false). */
    public static void setPayResultForTest(boolean paid) {
        payPaid = paid;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        /**
         * Always true here, as is registerApp; the WeChat SDK checks for an installed WeChat app.
         */
        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return SUPPORTED_API;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Unlike the WeChat SDK, WeChat is never opened: the answer goes straight to this
            // app's wxapi entry activity.
            String pkg = context.getPackageName();
            Intent intent = new Intent();
            if (req instanceof SendAuth.Req) {
                intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
                intent.putExtra(EXTRA_TYPE, TYPE_AUTH);
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_OK);
                // The code carries this device's WeChat openid, so the server knows a returning user.
                SharedPreferences prefs = context.getSharedPreferences("wechat_sdk_standin", Context.MODE_PRIVATE);
                String openId = prefs.getString("openid", null);
                if (openId == null) {
                    openId = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("openid", openId).apply();
                }
                intent.putExtra(EXTRA_CODE, openId + "." + UUID.randomUUID().toString().replace("-", ""));
            } else if (req instanceof SendMessageToWX.Req) {
                intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
                intent.putExtra(EXTRA_TYPE, TYPE_SHARE);
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_OK);
            } else if (req instanceof PayReq) {
                intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
                intent.putExtra(EXTRA_TYPE, TYPE_PAY);
                intent.putExtra(EXTRA_ERR_CODE, payPaid ? BaseResp.ERR_OK : BaseResp.ERR_USER_CANCEL);
            } else {
                return false;
            }
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            int type = intent == null ? 0 : intent.getIntExtra(EXTRA_TYPE, 0);
            if (type == 0) {
                return false;
            }
            BaseResp resp;
            if (type == TYPE_AUTH) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                resp = auth;
            } else {
                resp = new BaseResp();
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
