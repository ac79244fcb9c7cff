/*
 * Static front for HttpHelper.request: getResult sends a GET answered with message code 1, and
 * postResult sends a form POST answered with code 2. The handler is static, so each new instance
 * redirects every caller's answers to its own handler.
 */
package io.rong.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import java.util.Map;

public class RequestToken {

    private static Handler mHandler;

    public RequestToken(Handler handler) {
        mHandler = handler;
    }

    public static void getResult(String url, Context context, Dialog dialog) {
        HttpHelper.request(mHandler, url, dialog, null, false, 1);
    }

    public static void postResult(String url, Context context, Dialog dialog, Map<String, String> params) {
        HttpHelper.request(mHandler, url, dialog, params, true, 2);
    }
}
