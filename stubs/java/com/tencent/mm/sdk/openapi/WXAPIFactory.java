// Stand-in for the WeChat SDK, for running the app here: WeChat itself is not rebuilt.
// The api it creates behaves as described in IWXAPI.java.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";

    private WXAPIFactory() {
    }

    /**
     * This stub ignores the context, app id and signature flag, whereas the WeChat SDK's factory
     * builds its api for that app id and applies the signature check.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }

    private static class StandInApi implements IWXAPI {
        private BaseReq lastReq;

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastReq = req;
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !(intent.hasExtra(EXTRA_ERR_CODE) || intent.hasExtra(EXTRA_AUTH_CODE))) {
                return false;
            }
            BaseResp resp;
            if (intent.hasExtra(EXTRA_AUTH_CODE)) {
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                resp = authResp;
            } else {
                resp = new BaseResp();
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            handler.onResp(resp);
            return true;
        }

        @Override
        public BaseReq getLastReq() {
            return lastReq;
        }
    }
}
