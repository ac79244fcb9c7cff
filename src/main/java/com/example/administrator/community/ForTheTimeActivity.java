/*
 * Collects an appointment time slot, a help reason and optional notes, then posts an order to the
 * server. The starting intent supplies the display text, price, consult id, order type, isEap flag
 * and "k"; when k is "1" an organization address is fetched and shown, which needs a login. A
 * bottom picker sets two pairs of time strings: the pair in dotted form is sent, and the pair in
 * dashed form is parsed to check that the slot is valid. Both network calls report back through
 * ForTheTimeHandler, keyed by the message code.
 */
package com.example.administrator.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.administrator.community.Utils.Utils;
import com.example.administrator.community.Utils.lib.OptionsPopupWindowTwo;

import io.rong.app.DemoContext;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.ActivityUtil;
import io.rong.app.utils.RequestTokenMore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForTheTimeActivity extends Activity {
    private ImageView for_the_time_return;
    private TextView for_the_time_lx;
    private TextView for_the_time_jg;
    private TextView for_the_time_ti;
    private LinearLayout for_the_time_dz;
    private TextView for_the_time_dzc;
    private EditText for_the_time_yy;
    private EditText for_the_time_qt;
    private Button for_the_time_qr;
    private ImageView for_the_iss;
    private Dialog dialog;

    /**
     * Relative path for the address lookup; the consult id from the intent is appended directly
     * after "consultid=".
     */
    private String dzUrl = "api/Organization/GetOrganizationAddress?consultid=";

    private String k;
    private String text;
    private String price;


    private String url = "api/Orders/AddOrder";
    /**
     * Dotted display form, e.g. "yyyy.03.05  09:00" with two spaces; these are the values sent as
     * beginTime and endTime.
     */
    private String beginTime;
    private String endTime;

    /**
     * Dashed form with seconds, matching the "yyyy-MM-dd HH:mm:ss" parser used for validation;
     * null until a slot is picked.
     */
    private String beginTimeTwo;
    private String endTimeTwo;

    private ArrayList<String> years = new ArrayList<String>();
    private ArrayList<String> months = new ArrayList<String>();
    private ArrayList<String> days = new ArrayList<String>();
    private ArrayList<String> lists = new ArrayList<String>();

    /**
     * Hour slots from 08:00 to 22:00; the same list backs both the start and end wheels.
     */
    private String[] items = {"08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00","22:00"};

    private OptionsPopupWindowTwo opWindowType;

    /**
     * Components of (start minus now), kept as fields so they keep their last values if parsing
     * fails on a later click.
     */
    long daysOne;
    long hoursOne;
    long minutesOne;

    /**
     * Components of (end minus start) for the picked slot.
     */
    long daysTwo;
    long hoursTwo;
    long minutesTwo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_the_time);
        // Years run from 2000 to 2199, and days always run 01 to 31 whatever the month; the picker
        // indices map straight into these lists.
        for (int i = 2000; i < 2200; i++) {
            years.add(i + "");
        }
        for (int i = 1; i < 13; i++) {
            if (i<10){
                months.add("0"+i + "");
            }else {
                months.add(i + "");
            }

        }
        for (int i = 1; i < 32; i++) {
            if (i<10){
                days.add("0"+i + "");
            }else {
                days.add(i + "");
            }

        }
        for (int i = 0; i < items.length; i++) {
            lists.add(items[i]);
        }

        initView();
    }

    private void initView() {
        for_the_time_return = (ImageView) findViewById(R.id.for_the_time_return);
        for_the_time_lx = (TextView) findViewById(R.id.for_the_time_lx);
        for_the_time_jg = (TextView) findViewById(R.id.for_the_time_jg);
        for_the_time_ti = (TextView) findViewById(R.id.for_the_time_ti);
        for_the_time_dz = (LinearLayout) findViewById(R.id.for_the_time_dz);
        for_the_time_dzc = (TextView) findViewById(R.id.for_the_time_dzc);
        for_the_time_yy = (EditText) findViewById(R.id.for_the_time_yy);
        for_the_time_qt = (EditText) findViewById(R.id.for_the_time_qt);
        for_the_time_qr = (Button) findViewById(R.id.for_the_time_qr);
        for_the_iss = (ImageView) findViewById(R.id.for_the_iss);


        text = getIntent().getStringExtra("text");
        price = getIntent().getStringExtra("price");
        k = getIntent().getStringExtra("k");

        // k must be present in the intent, because equals is called on it. Only k "1" shows the
        // address row and loads the address.
        if (k.equals("1")) {
            for_the_time_dz.setVisibility(View.VISIBLE);
            if (!DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "").equals("true")) {
                // The address is not loaded here; onRestart loads it after the login screen
                // returns.
                startActivity(new Intent(ForTheTimeActivity.this, LoginActivity.class));
            } else {
                getDzData();//获取机构地址
            }

        } else {
            for_the_time_dz.setVisibility(View.GONE);

        }

        implementEvent();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 登录回来后获取机构地址
        if (k.equals("1") && for_the_time_dzc.getText().length() == 0
                && DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "").equals("true")) {
            getDzData();
        }
    }


    private void implementEvent() {
        for_the_time_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for_the_time_lx.setText(text);
        for_the_time_jg.setText("¥" + price + "元/小时");

        opWindowType = new OptionsPopupWindowTwo(ForTheTimeActivity.this);
        for_the_time_ti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hour list is passed twice, so start and end are chosen from the same slots
                // on one shared date.
                opWindowType.setPicker(years, months, days, lists, lists, true);
                opWindowType.showAtLocation(for_the_time_ti, Gravity.BOTTOM, 0, 0);
            }
        });
        opWindowType.setOnoptionsSelectListener(new OptionsPopupWindowTwo.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, int options4, int options5) {


                String year = years.get(options1);
                String month = months.get(option2);
                String day = days.get(options3);
                String start = lists.get(options4);
                String end = lists.get(options5);

                beginTime=year+"."+month+"."+day + "  "+start;
                endTime=year+"."+month+"."+day + "  "+end;

                beginTimeTwo = year+"-"+month+"-"+day + " "+start+":00";
                endTimeTwo = year+"-"+month+"-"+day +" "+end+":00";

                for_the_time_ti.setText(year+"."+month+"."+day + "  "+start+"~"+end);

            }
        });

        for_the_time_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                try {
                    java.util.Date d1 = df.parse(beginTimeTwo);
                    // Current time comes from Utils.getCurrentTime and must parse with the same
                    // pattern.
                    java.util.Date d2 = df.parse(Utils.getCurrentTime());

                    // Splits the difference into whole days, hours and minutes, e.g. a start 90
                    // minutes from now gives 5,400,000 ms, so days 0, hours 1 and minutes 30.
                    long diff = d1.getTime() - d2.getTime();//这样得到的差值是毫秒级别
                    daysOne = diff / (1000 * 60 * 60 * 24);
                    hoursOne = (diff - daysOne * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    minutesOne = (diff - daysOne * (1000 * 60 * 60 * 24) - hoursOne * (1000 * 60 * 60)) / (1000 * 60);


                    java.util.Date d3 = df.parse(endTimeTwo);
                    java.util.Date d4 = df.parse(beginTimeTwo);

                    // End minus start on the same day, e.g. 09:00 to 11:00 gives hoursTwo 2; equal
                    // times give all zeros.
                    long diff1 = d3.getTime() - d4.getTime();//这样得到的差值是毫秒级别
                    daysTwo = diff1 / (1000 * 60 * 60 * 24);
                    hoursTwo = (diff1 - daysTwo * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    minutesTwo = (diff1 - daysTwo * (1000 * 60 * 60 * 24) - hoursTwo * (1000 * 60 * 60)) / (1000 * 60);


                } catch (Exception e) {
                }
                if (for_the_time_ti.getText().equals("请选择你要预约的时间")) {
                    WinToast.toast(ForTheTimeActivity.this, "请选择时间");
                } else {
                    // Division truncates toward zero, so a start earlier than now yields
                    // non-positive components and at least one negative one, which fails this
                    // test.
                    if (daysOne >= 0 && hoursOne >= 0 && minutesOne >= 0) {

                        // All components at or below zero means the end is equal to or earlier
                        // than the start.
                        if (daysTwo <= 0 && hoursTwo<=0 && minutesTwo<=0 ) {
                            WinToast.toast(ForTheTimeActivity.this, "预约结束时间必须大于开始时间");
                        }else {
                            if (Utils.isEmpty(for_the_time_yy.getText())) {
                                WinToast.toast(ForTheTimeActivity.this, "求助原因未填写");
                            } else {
                                if (!DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "").equals("true")) {
                                    startActivity(new Intent(ForTheTimeActivity.this, LoginActivity.class));
                                } else {
                                    // Guards against a quick second tap that would post the same
                                    // order twice.
                                    if (!Utils.isFastDoubleClick()) {
                                        getData();//确认提交
                                    }

                                }
                            }
                        }

                    } else {
                        WinToast.toast(ForTheTimeActivity.this, "预约开始时间必须大于当前时间");
                    }
                }
            }
        });
    }

    /**
     * Builds the order form from the intent extras, the picker strings and the two text fields.
     * Hashtable rejects null values, so every extra read here must be present.
     */
    public void getData() {
        String consultId = getIntent().getStringExtra("id");
        String orderType = getIntent().getStringExtra("orderType");
        String address = "";
        // Address is only sent for k "1"; otherwise an empty string is sent.
        if (k.equals("1")) {
            address = for_the_time_dzc.getText().toString();
        }
        String helpReason = for_the_time_yy.getText().toString();
        String otherProblems = for_the_time_qt.getText().toString();

        String isEap = getIntent().getStringExtra("isEap");

        String userId = DemoContext.getInstance().getSharedPreferences().getString("USERID", "");

        if (!ActivityUtil.isNetWorkAvailable(ForTheTimeActivity.this)) {
            WinToast.toast(ForTheTimeActivity.this, R.string.network_error_info);
        } else {
            Map<String, String> map = new Hashtable<String, String>();
            map.put("isEap",isEap);
            map.put("orderType",orderType);
            map.put("consultId",consultId);
            map.put("amount",price);
            map.put("userId",userId);
            map.put("address",address);
            map.put("beginTime",beginTime);
            map.put("endTime",endTime);
            map.put("helpReason",helpReason);
            map.put("otherProblems",otherProblems);
            // The handler is passed to a new RequestTokenMore just before the static post. The
            // final argument 1 is the message code that handleMessage processes as the order
            // result.
            new RequestTokenMore(ForTheTimeHandler);
            RequestTokenMore.postResult(url, ForTheTimeActivity.this, null, map, 1);

        }
    }

    //获取机构地址
    public void getDzData() {
        String id = getIntent().getStringExtra("id");

        new RequestTokenMore(ForTheTimeHandler);
        // Code 2 routes the reply to the address branch of the handler.
        RequestTokenMore.getResult(dzUrl + id, ForTheTimeActivity.this, null, 2);


    }

    /**
     * Receives server replies on the main thread: case 1 is the order submission and case 2 is the
     * address lookup. msg.obj is the raw JSON string.
     */
    private Handler ForTheTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    Log.e("========","=====result-"+result);
                    try {
                        JSONObject obj = new JSONObject(result);
                        // optBoolean treats a missing "success" as false, so an unexpected body
                        // shows the error toast instead of closing the screen.
                        if (obj.optBoolean("success")) {
                            WinToast.toast(ForTheTimeActivity.this, "询问成功请耐心等待！");
                            finish();
                        } else {
                            WinToast.toast(ForTheTimeActivity.this, "网络错误！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WinToast.toast(ForTheTimeActivity.this, "网络错误！");
                    }
                    break;
                case 2:
                    String addressJson = (String) msg.obj;
                    Log.e("========","=====address-"+addressJson);
                    try {

                        JSONObject obj = new JSONObject(addressJson);
                        // Here "success" is read as a string; getString throws JSONException if it
                        // is absent, and that is only logged, leaving the address blank.
                        if (obj.getString("success").equals("false")) {
                            WinToast.toast(ForTheTimeActivity.this, obj.getString("msg"));
                        } else {

                            // The address is taken from result.address and shown in the row;
                            // getData later reads it from this view.
                            JSONObject object = obj.getJSONObject("result");
                            String address = object.getString("address");
                            for_the_time_dzc.setText(address);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }
    };
}
