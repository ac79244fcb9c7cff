/* Stand-in for the Alipay SDK's PayTask: answers "cancelled" (unpaid) unless a test said the payment goes through. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** A test's own call: later payments go through (true) or are cancelled (false). */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** Call off the main thread. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        // Ignores isShowPayLoading and shows no Alipay screen.
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
