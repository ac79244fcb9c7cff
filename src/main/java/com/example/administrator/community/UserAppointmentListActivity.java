/*
 * Lists the signed-in user's consultation orders in a plain ListView. onCreate builds the list,
 * the adapter and a LoadingDialog, then calls getData. getData shows the dialog and requests the
 * orders, passing moreHandler to RequestTokenMore. moreHandler parses the JSON reply, appends the
 * orders to the shared list and refreshes the adapter. MyAdapter draws each order as three
 * columns: nickname, begin time and a state label.
 */
package com.example.administrator.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.community.Bean.OrderVO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.rong.app.DemoContext;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestTokenMore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAppointmentListActivity extends Activity {

    /**
     * Class-wide fields: each onCreate replaces both with a fresh empty list and a new adapter, so
     * whichever instance was created last owns them.
     */
    public static List<OrderVO.OrderMessage> list;
    public static BaseAdapter myAdapter;
    /**
     * Labels indexed by an order's numeric status, so status "0" shows 待确认 and "7" shows 异常.
     */
    private static final String[] STATES = {"待确认", "未支付", "已支付", "已完成", "已评论", "已拒绝", "取消", "异常"};
    private Gson gson = new Gson();
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        list = new ArrayList<>();
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped order's id and its 0-based position in list to
                // OrderDetailsActivity.
                startActivity(new Intent(UserAppointmentListActivity.this, OrderDetailsActivity.class)
                        .putExtra("id", list.get(position).id).putExtra("position", position));
            }
        });
        dialog = new LoadingDialog(this);
        getData();
    }

    /**
     * Shows the loading dialog before the request and passes that same dialog to getResult.
     */
    private void getData() {
        dialog.show();
        // Reads the user id saved under "USERID"; if it is missing, the query is sent with an
        // empty uid.
        String uid = DemoContext.getInstance().getSharedPreferences().getString("USERID", "");
        new RequestTokenMore(moreHandler);
        // The final argument 1 is the only message code that moreHandler handles.
        RequestTokenMore.getResult("api/Orders/GetConsultOrders?uid=" + uid, this, dialog, 1);
    }

    /**
     * Runs on the thread that created the activity, so it can touch list and the adapter directly.
     */
    private Handler moreHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject object = new JSONObject((String) msg.obj);
                        if (object.getString("success").equals("true")) {
                            // On a "true" success flag, the result array is read into OrderMessage
                            // objects through a TypeToken, because a plain class literal cannot
                            // carry the List element type.
                            List<OrderVO.OrderMessage> orders = gson.fromJson(object.getJSONArray("result").toString(),
                                    new TypeToken<List<OrderVO.OrderMessage>>() {}.getType());
                            // Appends rather than replaces, so a second reply on the same list
                            // adds its orders after the first.
                            list.addAll(orders);
                            myAdapter.notifyDataSetChanged();
                        } else {
                            // Any other success value shows the server's msg text; a JSONException
                            // is only printed, and the list stays as it was.
                            WinToast.toast(UserAppointmentListActivity.this, "" + object.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one; only new rows get their padding
            // and three equal-weight TextViews.
            LinearLayout layout = (LinearLayout) convertView;
            if (layout == null) {
                layout = new LinearLayout(UserAppointmentListActivity.this);
                layout.setPadding(20, 30, 20, 30);
                for (int i = 0; i < 3; i++) {
                    layout.addView(new TextView(UserAppointmentListActivity.this),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
            OrderVO.OrderMessage order = list.get(position);
            String state;
            // A type of "1" or "3" takes priority over status; for example type "3" shows 已拒绝
            // whatever the status is.
            if ("1".equals(order.type)) {
                state = "已同意";
            } else if ("3".equals(order.type)) {
                state = "已拒绝";
            } else {
                // Otherwise status must hold a whole number from 0 to 7; for example "2" gives
                // 已支付.
                state = STATES[Integer.parseInt(order.status)];
            }
            ((TextView) layout.getChildAt(0)).setText(order.userNickName);
            ((TextView) layout.getChildAt(1)).setText(order.beginTime);
            ((TextView) layout.getChildAt(2)).setText(state);
            return layout;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog so its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
