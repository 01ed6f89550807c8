// Stand-in for the WeChat SDK, for running the app here: WeChat itself is not rebuilt.
// The WeChat app is taken as installed; sendReq keeps the request (getLastReq reads it back) and
// handleIntent reads the response the WeChat app would bring back from the intent's extras:
//   "_wxapi_baseresp_errcode"    (int)    errCode, ERR_OK (0) when absent
//   "_wxapi_sendauth_resp_token" (String) the SendAuth code; when present the response is a
//                                         SendAuth.Resp, otherwise a plain BaseResp
// An intent with neither extra is not a response: handleIntent returns false and calls nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** The last request passed to sendReq, or null. */
    BaseReq getLastReq();
}
