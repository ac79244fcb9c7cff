/*
 * Like RequestToken, but the caller picks the message code, so one handler can tell several queued
 * calls apart. The handler field is static, so the most recently constructed instance's handler
 * receives all answers.
 */
package io.rong.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import java.util.Map;

public class RequestTokenMore {

    private static Handler mHandler;

    public RequestTokenMore(Handler handler) {
        mHandler = handler;
    }

    public static void getResult(String url, Context context, Dialog dialog, int what) {
        HttpHelper.request(mHandler, url, dialog, null, false, what);
    }

    public static void postResult(String url, Context context, Dialog dialog, Map<String, String> params, int what) {
        HttpHelper.request(mHandler, url, dialog, params, true, what);
    }
}
