/*
 * Runs a WeChat Pay payment for one order. onCreate shows a waiting text, creates the WeChat API
 * object and asks the server for pay parameters using the "id" and "mark" extras. moreHandler
 * turns the reply into a PayReq, registers the app id it contains and sends the request. WeChat's
 * result reaches onResp through handleIntent, in onCreate or in onNewIntent, and any pay result or
 * error finishes the activity.
 */
package com.example.administrator.community.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestTokenMore;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("正在支付...");
        textView.setGravity(Gravity.CENTER);
        setContentView(textView);

        // Created without an app id; the id is registered later from the server reply, before
        // sendReq.
        api = WXAPIFactory.createWXAPI(this, null);
        // Hands the launch intent to the SDK, which calls onReq or onResp on this activity when
        // the intent carries a WeChat message.
        api.handleIntent(getIntent(), this);

        new RequestTokenMore(moreHandler);
        // The id and mark extras are appended to the query as they are; a missing extra adds the
        // text "null".
        RequestTokenMore.getResult("api/Orders/GetWxPayOrder?oid=" + getIntent().getStringExtra("id")
                + "&mark=" + getIntent().getStringExtra("mark"), this, null, 1);
    }

    private Handler moreHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject object = new JSONObject((String) msg.obj);
                        // On a "true" success flag, the seven fields of result are copied into a
                        // PayReq; if any of them is missing, a JSONException is thrown and handled
                        // in the catch below.
                        if (object.getString("success").equals("true")) {
                            JSONObject result = object.getJSONObject("result");
                            PayReq req = new PayReq();
                            req.appId = result.getString("appid");
                            req.partnerId = result.getString("partnerid");
                            req.prepayId = result.getString("prepayid");
                            req.nonceStr = result.getString("noncestr");
                            req.timeStamp = result.getString("timestamp");
                            req.packageValue = result.getString("package");
                            req.sign = result.getString("sign");
                            // The app must be registered with the id from this reply before
                            // sendReq, or WeChat will not accept the request.
                            api.registerApp(req.appId);
                            api.sendReq(req);
                        } else {
                            WinToast.toast(WXPayEntryActivity.this, "" + object.getString("msg"));
                            // A server failure or an unreadable reply both end the activity, after
                            // a toast with the reason or 支付失败.
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WinToast.toast(WXPayEntryActivity.this, "支付失败");
                        finish();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it, then lets the SDK dispatch the
        // WeChat result it carries.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled: errCode 0 means success, and every other code, including
        // a cancel, shows 支付失败; both cases close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == 0) {
                WinToast.toast(this, "支付成功");
            } else {
                WinToast.toast(this, "支付失败");
            }
            finish();
        }
    }
}
