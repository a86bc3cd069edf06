/*
 * Takes the answer that WeChat sends back to a sign-in or share request and passes it to
 * WeChatUtil. The activity finishes as soon as the intent is handled. Sign-in answers pass their
 * code only on success; any other answer counts as a share and reports whether it succeeded.
 */
package com.pritatix.mediaplay.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pritatix.mediaplay.utils.GlobalConstant;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat starts this with the answer to a sign-in or share request; it hands the answer on to
 * WeChatUtil and finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent calls onResp with the parsed answer, and finish follows at once, so this
        // activity never stays on screen.
        IWXAPI api = WXAPIFactory.createWXAPI(this, GlobalConstant.WECHAT_APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatUtil weChatUtil = WeChatUtil.getInstance(this);
        // Only sign-in answers are told apart; every other answer is treated as a share result.
        if (resp instanceof SendAuth.Resp) {
            // A refused or cancelled sign-in delivers no code; the listener stays pending.
            if (resp.errCode == BaseResp.ERR_OK) {
                weChatUtil.getCodeSuccess(((SendAuth.Resp) resp).code);
            }
        } else {
            // Only ERR_OK reports true; a cancelled or failed share reports false.
            weChatUtil.shareDone(resp.errCode == BaseResp.ERR_OK);
        }
    }
}
