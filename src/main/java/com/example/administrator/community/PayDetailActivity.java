/*
 * Shows an order's payment summary and pays it by WeChat, Alipay or account balance. onCreate
 * reads the order id, initView wires the clicks, and getData fetches the order, which
 * moreHandler's case 3 loads into orderVO and the labels. The three method icons set mark, and the
 * pay button acts on it. WeChat hands off to WXPayEntryActivity and closes this screen. Alipay
 * runs the Alipay helper on the order. Balance first asks the server whether a pay password exists
 * (moreHandler case 2), then prompts for it and posts the payment, whose reply is handled by
 * yueHandler.
 */
package com.example.administrator.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.administrator.community.Bean.OrderVO;
import com.example.administrator.community.alipay.Alipay;
import com.example.administrator.community.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;

import io.rong.app.DemoContext;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestTokenMore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayDetailActivity extends Activity implements View.OnClickListener {
    private Gson gson = new Gson();
    private ImageView zhifubao_pay, weichat_pay, yue_pay;
    private int mark = 1;//1.微信，2，支付宝，3，余额支付
    private Button btn_pay;

    private TextView type_tv, num_tv, yuyue_time_tv, dingdan_num_tv, all_price_tv;
    private String id;
    private OrderVO orderVO;
    /**
     * Set only in yuepay, and passed to PaypwdActivity when no pay password exists yet.
     */
    private String uid;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_layout);
        dialog = new LoadingDialog(this);
        id = getIntent().getStringExtra("id");
        initView();
        getData();
    }

    private void getData() {
        if (dialog != null) {
            dialog.show();
        }
        new RequestTokenMore(moreHandler);
        // The trailing 3 matches the order-loading case in moreHandler.
        RequestTokenMore.getResult("api/Orders/GetOrder?oid=" + id, PayDetailActivity.this, dialog, 3);

    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(this);
        zhifubao_pay = (ImageView) findViewById(R.id.zhifubao_pay);
        zhifubao_pay.setOnClickListener(this);
        weichat_pay = (ImageView) findViewById(R.id.weichat_pay);
        weichat_pay.setOnClickListener(this);
        yue_pay = (ImageView) findViewById(R.id.yue_pay);
        yue_pay.setOnClickListener(this);
        btn_pay = (Button) findViewById(R.id.btn_pay);
        // The button is active before the order loads; it is also passed to Alipay.
        btn_pay.setEnabled(true);
        btn_pay.setText("确认支付");
        btn_pay.setBackgroundResource(R.drawable.shape_login);
        btn_pay.setOnClickListener(this);
        type_tv = (TextView) findViewById(R.id.type_tv);
        num_tv = (TextView) findViewById(R.id.num_tv);
        yuyue_time_tv = (TextView) findViewById(R.id.yuyue_time_tv);
        dingdan_num_tv = (TextView) findViewById(R.id.dingdan_num_tv);
        all_price_tv = (TextView) findViewById(R.id.all_price_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.zhifubao_pay:
                mark = 2;
                zhifubao_pay.setImageResource(R.mipmap.icon_selectbtn);
                weichat_pay.setImageResource(R.mipmap.icon_selectbtn_normal);
                yue_pay.setImageResource(R.mipmap.icon_selectbtn_normal);
                break;
            case R.id.weichat_pay:
                mark = 1;
                zhifubao_pay.setImageResource(R.mipmap.icon_selectbtn_normal);
                weichat_pay.setImageResource(R.mipmap.icon_selectbtn);
                yue_pay.setImageResource(R.mipmap.icon_selectbtn_normal);
                break;
            case R.id.yue_pay:
                mark = 3;
                zhifubao_pay.setImageResource(R.mipmap.icon_selectbtn_normal);
                weichat_pay.setImageResource(R.mipmap.icon_selectbtn_normal);
                yue_pay.setImageResource(R.mipmap.icon_selectbtn);
                break;
            case R.id.btn_pay:
                // WeChat and Alipay need the loaded order, so before it arrives a tap does
                // nothing. Balance uses only the intent id and the stored user id, so it can go
                // ahead.
                if (mark != 3 && (orderVO == null || orderVO.result == null)) {
                    break;//订单还没有取到
                }
                if (mark == 1) {
                    weixin();
                    // This screen closes right after handing off; the payment continues in
                    // WXPayEntryActivity.
                    finish();
                } else if (mark == 2) {
                    // orderName fills both of the first two arguments and amount the third.
                    new Alipay(orderVO.result.orderNo, PayDetailActivity.this, btn_pay).pay(orderVO.result.orderName, orderVO.result.orderName, orderVO.result.amount);
                } else {
                    yuepay();
                }
                break;
        }
    }


    /**
     * The pay-password check and the payment both need a logged-in user.
     */
    private void yuepay() {
        // ISLOGIN is stored as the string "true"; any other value, including a missing one, opens
        // the login screen.
        if (DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "").equals("true")) {
            new RequestTokenMore(moreHandler);
            uid = DemoContext.getInstance().getSharedPreferences().getString("USERID", "");
            // Asks whether this user has a pay password. The reply is tagged 2, with no loading
            // dialog and no parameters.
            RequestTokenMore.postResult("api/Users/TestUserPayPassoword?uid=" + uid, PayDetailActivity.this, null, null, 2);

        } else {
            startActivity(new Intent(PayDetailActivity.this, LoginActivity.class));
        }
    }

    private void weixin() {
        startActivity(new Intent(this, WXPayEntryActivity.class).putExtra("id", orderVO.result.id).putExtra("mark", "2"));
    }

    private Handler moreHandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {

                // Reply to the pay-password check. "is" equal to "true" opens the password prompt;
                // anything else sends the user to set a password first.
                case 2:
                    String json = (String) msg.obj;

                    try {
                        JSONObject object = new JSONObject(json);
                        JSONObject resultobj = object.getJSONObject("result");
                        if (resultobj.getString("is").equals("true")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PayDetailActivity.this);
                            builder.setTitle("请输入支付密码");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            final EditText editText = new EditText(PayDetailActivity.this);
                            // Masks the typed password.
                            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            builder.setView(editText);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Registers yueHandler so that the payment reply, tagged 5,
                                    // goes there and not to moreHandler.
                                    new RequestTokenMore(yueHandler);
                                    Map<String, String> params = new HashMap<>();
                                    params.put("payPassword", editText.getText().toString());
                                    // Uses the intent's order id rather than orderVO, so this
                                    // works even if the order never loaded.
                                    RequestTokenMore.postResult("api/Orders/UserPayOrderAmount?oid=" + id, PayDetailActivity.this, null, params, 5);
                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    WinToast.toast(PayDetailActivity.this, "支付失败...");
                                    dialog.dismiss();
                                }
                            });

                            // This local dialog hides the LoadingDialog field inside this block;
                            // the field is untouched.
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            WinToast.toast(PayDetailActivity.this, "你还没有支付密码，请先设置支付密码");
                            startActivity(new Intent(PayDetailActivity.this, PaypwdActivity.class).putExtra("uid", uid));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Reply to getData. An unsuccessful reply leaves the labels empty and shows no
                // message.
                case 3:
                    String result = (String) msg.obj;
                    orderVO = gson.fromJson(result, OrderVO.class);
                    if (orderVO.success.equals("true")) {
                        // Any orderType other than "0" or "1" shows the offline-appointment label.
                        if(orderVO.result.orderType.equals("0")){
                            type_tv.setText("图文语音");
                        }else if(orderVO.result.orderType.equals("1")){
                            type_tv.setText("网络电话");
                        }else{
                            type_tv.setText("线下预约");
                        }
                        num_tv.setText(orderVO.result.price + "元/小时");
                        yuyue_time_tv.setText(orderVO.result.orderDate);
                        dingdan_num_tv.setText(orderVO.result.orderNo);
                        all_price_tv.setText(orderVO.result.amount);
                    }

                    break;
            }

        }
    };

    /**
     * Handles the balance payment reply. On success it closes the screen; otherwise it shows the
     * server's message.
     */
    private Handler yueHandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {

                case 5:
                    String result = (String) msg.obj;
                    try {
                        JSONObject object = new JSONObject(result);
                        // Both keys must be present; if either is missing, a JSONException is
                        // printed and no toast appears.
                        String success = object.getString("success");
                        String message = object.getString("msg");
                        if (success.equals("true")) {
                            WinToast.toast(PayDetailActivity.this, "支付成功...");
                            finish();
                        } else {
                            WinToast.toast(PayDetailActivity.this, "" + message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still showing, so its window does not outlive the
        // activity.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
