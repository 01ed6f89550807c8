// Stand-in for the WeChat SDK, for running the app here: WeChat itself is not rebuilt.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 0 = chat, 1 = moments. */
        public int scene;

        @Override
        public int getType() {
            return 2;
        }
    }
}
