// Stand-in for the WeChat SDK, for running the app here: WeChat itself is not rebuilt.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
