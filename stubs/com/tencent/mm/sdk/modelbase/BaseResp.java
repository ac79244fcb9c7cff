/* Stand-in for the WeChat SDK's BaseResp: WeChat's answer with its error code. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();
}
