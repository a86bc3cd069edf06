// Stand-in for the WeChat SDK's request base class; written from this app's calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
