// Stand-in for the WeChat SDK, for running the app here: WeChat itself is not rebuilt.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    /** 1 for SendAuth.Req, 2 for SendMessageToWX.Req. */
    public abstract int getType();
}
