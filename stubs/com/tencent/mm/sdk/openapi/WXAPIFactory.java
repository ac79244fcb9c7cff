/* Stand-in for the WeChat SDK's WXAPIFactory: an IWXAPI that answers a pay request "cancelled" (unpaid) unless a test said it goes through. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static boolean paid;
    private static IWXAPIEventHandler eventHandler;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                eventHandler = handler;
                return true;
            }

            /** A PayReq is answered on the main looper through the handler kept by handleIntent. */
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                final PayResp resp = new PayResp();
                resp.errCode = paid ? 0 : -2;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventHandler != null) {
                            eventHandler.onResp(resp);
                        }
                    }
                });
                return true;
            }
        };
    }

    /** A test's own call: later pay requests go through (true) or are cancelled (false). */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }
}
