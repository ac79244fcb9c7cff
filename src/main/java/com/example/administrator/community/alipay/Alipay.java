/*
 * Starts an Alipay payment for one order. The constructor stores the order number, the host
 * activity and the button that starts the payment. pay builds the order string, runs PayTask on a
 * background thread, then returns to the UI thread to show 支付成功 or 支付失败 and enable the button
 * again.
 */
package com.example.administrator.community.alipay;

import android.app.Activity;
import android.widget.Button;

import com.alipay.sdk.app.PayTask;

import io.rong.app.ui.widget.WinToast;

public class Alipay {

    // 商户PID、收款支付宝账号、服务器异步通知地址（未配置，不签名）
    private static final String PARTNER = "";
    private static final String SELLER = "";
    private static final String NOTIFY_URL = "";

    private String orderNo;
    private Activity activity;
    private Button button;

    public Alipay(String orderNo, Activity activity, Button button) {
        this.orderNo = orderNo;
        this.activity = activity;
        this.button = button;
    }

    public void pay(String subject, String body, String price) {
        final String orderInfo = getOrderInfo(subject, body, price);
        // Disables the button for the whole payment so it cannot start a second one; it is enabled
        // again on every result.
        button.setEnabled(false);
        // PayTask.pay blocks until the payment finishes, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(activity).pay(orderInfo, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                        // Only a result containing resultStatus={9000} counts as success; any
                        // other result string, such as a cancel, shows 支付失败.
                        if (result.contains("resultStatus={9000}")) {
                            WinToast.toast(activity, "支付成功");
                        } else {
                            WinToast.toast(activity, "支付失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Joins key="value" pairs with &, in a fixed order; for example orderNo "A1" and price "0.01"
     * give ...&out_trade_no="A1"&...&total_fee="0.01"&.... The values are inserted as given,
     * without escaping.
     */
    private String getOrderInfo(String subject, String body, String price) {
        String orderInfo = "partner=\"" + PARTNER + "\"";
        orderInfo += "&seller_id=\"" + SELLER + "\"";
        orderInfo += "&out_trade_no=\"" + orderNo + "\"";
        orderInfo += "&subject=\"" + subject + "\"";
        orderInfo += "&body=\"" + body + "\"";
        orderInfo += "&total_fee=\"" + price + "\"";
        orderInfo += "&notify_url=\"" + NOTIFY_URL + "\"";
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        orderInfo += "&payment_type=\"1\"";
        orderInfo += "&_input_charset=\"utf-8\"";
        orderInfo += "&it_b_pay=\"30m\"";
        return orderInfo;
    }
}
