package com.pritatix.mediaplay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pritatix.mediaplay.utils.GlobalConstant;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat starts this with the answer to a pay request; only a paid answer reaches WeChatUtil.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, GlobalConstant.WECHAT_APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ERR_OK) {
            WeChatUtil.getInstance(this).paySuccess();
        }
    }
}
