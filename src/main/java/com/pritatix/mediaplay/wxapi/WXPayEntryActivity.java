/*
 * Reuses WXEntryActivity's intent handling and replaces only the answer handling.
 */
package com.pritatix.mediaplay.wxapi;

import com.pritatix.mediaplay.utils.WeChatUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * WeChat starts this with the answer to a pay request; only a paid answer reaches WeChatUtil.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // A failed or cancelled payment reports nothing.
        if (resp.errCode == BaseResp.ERR_OK) {
            WeChatUtil.getInstance(this).paySuccess();
        }
    }
}
