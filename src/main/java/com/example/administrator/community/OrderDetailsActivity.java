/*
 * Shows one order, fetched by the id passed in the intent, and lets the user accept or refuse it,
 * chat with the ordering user, or change its time. onCreate reads the extras, initView finds the
 * views and wires the clicks, then getData requests the order. moreHandler parses the reply into
 * orderVO, fills the texts and decides which action icons to show; every click handler later reads
 * orderVO. Accept and refuse go through postData, and its reply reaches handler, which updates
 * this order's row in UserAppointmentListActivity's static list at the saved position and
 * refreshes that screen's adapter.
 */
package com.example.administrator.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.administrator.community.Bean.OrderVO;
import com.example.administrator.community.View.RoundImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.app.DemoContext;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.ActivityUtil;
import io.rong.app.utils.RequestToken;
import io.rong.app.utils.RequestTokenMore;
import io.rong.imkit.RongIM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends Activity {

    /**
     * Order id from the "id" extra, used in the GetOrder query string.
     */
    private String id;
    private ImageView iv_agree, iv_refuse, iv_chat, iv_time;
    private Gson gson = new Gson();
    private RoundImageView order_image;
    /**
     * Null until moreHandler parses the first reply, so the image and chat handlers check it
     * before use.
     */
    private OrderVO orderVO;
    private TextView namesex, order_from, company, count, price, ordertype,
            status, date, help, talk;
    /**
     * state holds the fetched status code; type holds the status sent by the last accept or refuse
     * click, and handler reads it when the reply arrives.
     */
    private String state, type;
    private LoadingDialog dialog;
    /**
     * Index of this order in UserAppointmentListActivity.list; it is 0 when the extra is missing,
     * and handler updates that row.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        position = getIntent().getIntExtra("position", 0);
        id = getIntent().getStringExtra("id");
        // Created before getData, because getData shows it and passes it to the request.
        dialog = new LoadingDialog(this);
        // initView must run before getData so that moreHandler finds every view already assigned
        // when it fills them.
        initView();
        getData();
    }

    /**
     * Created with no Looper during construction, so it is bound to the main thread and can touch
     * views directly.
     */
    private Handler moreHandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {

                case 1:
                    String result = (String) msg.obj;
                    // Parses the whole reply into orderVO; success is compared as the string
                    // "true", not as a boolean.
                    orderVO = gson.fromJson(result, OrderVO.class);
                    if (orderVO.success.equals("true")) {

                        ImageLoader.getInstance().displayImage(orderVO.result.userFace, order_image);

                        state = orderVO.result.status;
                        // Status 2 (paid, per the list in postData) shows only the change-time
                        // icon.
                        if (state.equals("2")) {
                            iv_time.setVisibility(View.VISIBLE);
                        }
                        // Status 0 (awaiting confirmation) shows accept, refuse and change-time.
                        // Any other status leaves them GONE as initView set them, while the chat
                        // icon stays visible.
                        if (state.equals("0")) {
                            iv_agree.setVisibility(View.VISIBLE);
                            iv_refuse.setVisibility(View.VISIBLE);
                            iv_time.setVisibility(View.VISIBLE);
                        }


                        String  sexS;
                        // userSex "0" shows the undisclosed label, "1" shows male, and any other
                        // value shows female.
                        if (orderVO.result.userSex.equals("0")) {
                            sexS = "保密";
                        } else if(orderVO.result.userSex.equals("1")) {
                            sexS = "男";
                        }else {
                            sexS = "女";
                        }
                        namesex.setText(orderVO.result.userNickName + "  " + sexS);
                        order_from.setText("来源:"+orderVO.result.orderSource);
                        // A null or empty eapName shows the non-EAP label instead.
                        if(orderVO.result.eapName!=null && !orderVO.result.eapName.equals("")){
                            company.setText("用户类型:" + orderVO.result.eapName);
                        }else{
                            company.setText("用户类型:"+"非EAP用户");
                        }

                        count.setText("￥"+ orderVO.result.amount +"元" );
                        price.setText("单价: " + orderVO.result.price );
                        // An orderType outside 0 to 2 leaves this label as the layout set it.
                        if(orderVO.result.orderType.equals("0")){
                            ordertype.setText("订单类型: 图文语音");
                        }else if(orderVO.result.orderType.equals("1")){
                            ordertype.setText("订单类型: 网络电话");
                        }else if(orderVO.result.orderType.equals("2")){
                            ordertype.setText("订单类型: 线下预约");
                        }

                        // Follows the status list in postData; an unknown code leaves the text
                        // unchanged.
                        if(orderVO.result.status.equals("0")){
                            status.setText("订单状态: 待确认");
                        }else if(orderVO.result.status.equals("1")){
                            status.setText("订单状态: 未支付");
                        }else if(orderVO.result.status.equals("2")){
                            status.setText("订单状态: 已支付");
                        }else if(orderVO.result.status.equals("3")){
                            status.setText("订单状态: 已完成");
                        }else if(orderVO.result.status.equals("4")){
                            status.setText("订单状态: 已评论");
                        }else if(orderVO.result.status.equals("5")){
                            status.setText("订单状态: 已拒绝");
                        }else if(orderVO.result.status.equals("6")){
                            status.setText("订单状态: 取消");
                        }else if(orderVO.result.status.equals("7")){
                            status.setText("订单状态: 异常");
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date d1 = null;
                        Date d2 = null;
                        // Both parses share one try, so if beginTime fails, endTime is never
                        // parsed and the date shows just "~". If only endTime fails, the start is
                        // shown with nothing after the tilde.
                        try {
                            d1 = sdf.parse(orderVO.result.beginTime);
                            d2 = sdf.parse(orderVO.result.endTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String time1 = "", time2 = "";
                        if (d1 != null) {
                            time1 = sdf.format(d1);
                        }
                        if (d2 != null) {
                            // The end keeps only the clock part after the space, so a begin of "…
                            // 14:00" and an end of "… 15:30" read "… 14:00~15:30".
                            time2 = sdf.format(d2).split(" ")[1];
                        }

                        date.setText(time1 + "~" + time2);

                        help.setText(orderVO.result.helpReason);
                        talk.setText(orderVO.result.otherProblems);


                    } else {

                        // String concatenation turns a null msg into the text "null" rather than
                        // throwing.
                        WinToast.toast(OrderDetailsActivity.this, "" + orderVO.msg);

                    }
            }

        }
    };

    /**
     * Handles the reply to postData's status update.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // Dismissed first, so the loading dialog closes even when the reply is not
                    // valid JSON.
                    dialog.dismiss();
                    String result = (String) msg.obj;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            WinToast.toast(OrderDetailsActivity.this, "操作成功！");
                            // An accept (type "1") marks the row "1"; a refuse (type "5") marks it
                            // "3". These are the list's own row codes, not order statuses.
                            if(type.equals("1")){
                                UserAppointmentListActivity.list.get(position).setType("1");
                            }else{
                                UserAppointmentListActivity.list.get(position).setType("3");
                            }
                            // Refreshes the appointment list so the change shows when the user
                            // returns to it.
                            UserAppointmentListActivity.myAdapter.notifyDataSetChanged();

                        } else {
                            WinToast.toast(OrderDetailsActivity.this, jsonObject.getString("msg")+",操作失败！");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void initView(){
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        order_image = (RoundImageView) findViewById(R.id.order_image);
        order_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image can be tapped before the order has loaded, so the user id is read only
                // once orderVO is set.
                if (orderVO != null && orderVO.result != null) {
                    startActivity(new Intent(OrderDetailsActivity.this, UserInformationActivity.class).putExtra("id", orderVO.result.userId));
                }
            }
        });

        namesex = (TextView) findViewById(R.id.namesex);
        order_from = (TextView) findViewById(R.id.order_from);
        company = (TextView) findViewById(R.id.company);
        count = (TextView) findViewById(R.id.count);
        price = (TextView) findViewById(R.id.price);
        ordertype = (TextView) findViewById(R.id.type);
        status = (TextView) findViewById(R.id.status);
        date = (TextView) findViewById(R.id.date);
        help = (TextView) findViewById(R.id.help);
        talk = (TextView) findViewById(R.id.talk);
        iv_agree = (ImageView) findViewById(R.id.iv_view_appointment_agree);
        iv_refuse = (ImageView) findViewById(R.id.iv_view_appointment_refuse);
        iv_chat = (ImageView) findViewById(R.id.iv_view_appointment_chat);
        iv_time = (ImageView) findViewById(R.id.iv_view_appointment_time);

        // Hidden until moreHandler knows the status and shows the ones that apply.
        iv_agree.setVisibility(View.GONE);
        iv_refuse.setVisibility(View.GONE);
        iv_time.setVisibility(View.GONE);

        iv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type is set before sending so that handler can tell which action the reply
                // belongs to.
                type ="1";
                postData("1");
            }
        });
        iv_refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="5";
                postData("5");
            }
        });
        iv_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat needs a loaded order with a user id, and an available RongIM instance.
                if (RongIM.getInstance() != null&&orderVO != null&&orderVO.result != null&&orderVO.result.userId!=null) {

                    RongIM.getInstance().startPrivateChat(OrderDetailsActivity.this, orderVO.result.userId, orderVO.result.userNickName);
                }
            }
        });
        iv_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts at 0, so a parse failure passes a time difference of 0 minutes.
                long diff = 0;

                // This pattern includes seconds; a time that does not match it throws, and diff
                // stays 0.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    diff = sdf.parse(orderVO.result.endTime).getTime() -
                            sdf.parse(orderVO.result.beginTime).getTime();    //获得两个时间的毫秒时间差异
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // Milliseconds to whole minutes: a 5,400,000 ms span gives 90, which is passed as
                // a string extra.
                long timedifference = diff / 60000;

                startActivity(new Intent(OrderDetailsActivity.this, ChangeTimeActivity.class).putExtra("oid", orderVO.result.id).putExtra("timedifference",""+timedifference));
            }
        });
    }

    /**
     * Shows the loading dialog and issues the GET for this order; the trailing 1 matches the case
     * that moreHandler handles.
     */
    private void getData() {
        if (dialog != null) {
            dialog.show();
        }
        // The object is built only to register moreHandler before the static call; it is not kept.
        new RequestTokenMore(moreHandler);
        RequestTokenMore.getResult("api/Orders/GetOrder?oid=" + id, OrderDetailsActivity.this, dialog, 1);


    }

    /**
     * Without a network connection it only shows a toast. Otherwise it posts the user id (empty if
     * none is stored), the order id and the new status; handler's case 2 handles the reply.
     */
    private void postData(String state) {
        if (!ActivityUtil.isNetWorkAvailable(this)) {
            WinToast.toast(this, R.string.network_error_info);
        } else {
            dialog.show();
            Map<String, String> params = new HashMap<>();
            params.put("uid", DemoContext.getInstance().getSharedPreferences().getString("USERID", ""));
            // Safe to read here because the accept and refuse icons become visible only after
            // moreHandler has assigned orderVO.
            params.put("oid", orderVO.result.id);
            params.put("status", state);//status：0：待确认 1：未支付 2：已支付 3：完成 4：已评论 5：拒绝 6:取消 7：异常
            new RequestToken(handler);
            RequestToken.postResult("api/Orders/UpdateOrder", OrderDetailsActivity.this, dialog, params);
        }

    }

}
