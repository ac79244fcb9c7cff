/*
 * Robolectric tests of the counsellor's appointment flow against the test server from ServerCase.
 * The list screen loads orders from the server, a row click opens the details screen, and the
 * agree and refuse buttons change the order both on the server and in the list. openFromList logs
 * in, waits for the list, hooks a data-set observer and clicks a row. The tests then read rows
 * through the adapter and detail fields by view id, editing server state directly between steps to
 * put orders in the wanted statuses.
 */
package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.app.ui.activity.ConversationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppointmentTest extends ServerCase {
    /**
     * A one-slot array lets the anonymous observer set a flag the test reads afterwards; JUnit
     * builds a new test instance per test, so the flag starts false each time.
     */
    private final boolean[] redrawn = {false};

    /** Counsellor 3's list from the server, then a click on the item at {@code position}: the details screen. */
    private OrderDetailsActivity openFromList(int position) throws Exception {
        loginAs("3", "1");
        // The list screen's content view is the ListView itself, taken as the first child of the
        // content frame.
        final ListView lv = (ListView) ((ViewGroup) Robolectric.buildActivity(UserAppointmentListActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The adapter fills after the server answers, so waiting for three rows keeps the id check
        // below from running too early.
        waitFor(() -> lv.getAdapter().getCount() == 3);
        // Rows are in descending id order, 3 2 1, so position 0 is order 3 and position 2 is order
        // 1.
        assertEquals("3 2 1", ids());
        // Registered after loading, so only a change made after the click, such as agreeing, sets
        // the flag.
        UserAppointmentListActivity.myAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // The click uses a freshly built row view, and the item id passed equals the position.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        Intent next = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries both the order id and the row position.
        assertEquals(UserAppointmentListActivity.list.get(position).id, next.getStringExtra("id"));
        assertEquals(position, next.getIntExtra("position", -1));
        return details(next);
    }

    private static OrderDetailsActivity details(Intent intent) throws Exception {
        final OrderDetailsActivity a = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        // A non-empty name-and-sex field marks that the order details have been loaded.
        waitFor(() -> text(a, R.id.namesex).length() > 0);
        return a;
    }

    private static String ids() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < UserAppointmentListActivity.list.size(); i++) s.append(i > 0 ? " " : "").append(UserAppointmentListActivity.list.get(i).id);
        return s.toString();
    }

    /** The state column of each row, as the list's adapter draws it. */
    private static String states() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < UserAppointmentListActivity.list.size(); i++) {
            // With no recycled view and a null parent, getView builds a fresh row, so the third
            // child's text reflects the list model at the moment of the call.
            ViewGroup row = (ViewGroup) UserAppointmentListActivity.myAdapter.getView(i, null, null);
            s.append(i > 0 ? " " : "").append(((TextView) row.getChildAt(2)).getText());
        }
        return s.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void counsellorOpensPendingOrderAndAgrees() throws Exception {
        // Changes orders 3 and 2 before the list loads so the three rows show three different
        // state labels; order 1 keeps the status the server starts it with.
        server.state().orders.get("3").status = "5";
        server.state().orders.get("2").status = "3";
        // Position 2 is order 1, the last row.
        OrderDetailsActivity a = openFromList(2);
        assertEquals("已拒绝 已完成 待确认", states());
        assertEquals("张三  男", text(a, R.id.namesex));
        assertEquals("来源:APP", text(a, R.id.order_from));
        assertEquals("用户类型:非EAP用户", text(a, R.id.company));
        assertEquals("￥200元", text(a, R.id.count));
        assertEquals("单价: 100", text(a, R.id.price));
        assertEquals("订单类型: 图文语音", text(a, R.id.type));
        assertEquals("订单状态: 待确认", text(a, R.id.status));
        assertEquals("2027-01-10 10:00~12:00", text(a, R.id.date));
        assertEquals("焦虑", text(a, R.id.help));
        assertEquals("失眠", text(a, R.id.talk));
        // The refuse button is visible for an order still awaiting the counsellor's decision.
        assertEquals(View.VISIBLE, shown(a, R.id.iv_view_appointment_refuse));

        a.findViewById(R.id.iv_view_appointment_agree).performClick();
        waitForToast("操作成功！");
        // Only the clicked row's label changes; the list model is updated in place and the adapter
        // notified, which the observer records.
        assertEquals("已拒绝 已完成 已同意", states());
        assertTrue(redrawn[0]);
        assertEquals("1", server.state().orders.get("1").status);
    }

    @Test
    public void refuseThenRefusedChangesShowServerMessage() throws Exception {
        // With the server's starting statuses, order 1 at position 2 can be refused.
        OrderDetailsActivity a = openFromList(2);
        a.findViewById(R.id.iv_view_appointment_refuse).performClick();
        waitForToast("操作成功！");
        // The row's type field and the server's stored status are separate values, and the test
        // checks both after the refusal.
        assertEquals("3", UserAppointmentListActivity.list.get(2).type);
        assertEquals("5", server.state().orders.get("1").status);

        // A second decision on an order already refused is rejected by the server, and the row
        // keeps its value.
        a.findViewById(R.id.iv_view_appointment_agree).performClick();
        waitForToast("订单已处理,操作失败！");
        assertEquals("3", UserAppointmentListActivity.list.get(2).type);

        // Resets order 1 and logs in as a different user, 5, so the ownership refusal is tested
        // apart from the already-handled one.
        server.state().orders.get("1").status = "0";
        loginAs("5", "1");
        // Opened directly by id with no list position, since no list is involved.
        a = details(new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class).putExtra("id", "1"));
        a.findViewById(R.id.iv_view_appointment_agree).performClick();
        waitForToast("不是你的订单,操作失败！");
        // The refused request left the server's status unchanged.
        assertEquals("0", server.state().orders.get("1").status);
    }

    @Test
    public void paidOrderOffersChatAndChangeTime() throws Exception {
        OrderDetailsActivity a = openFromList(0);
        // Order 99 is unknown to the server, so this screen loads nothing.
        OrderDetailsActivity missing = Robolectric.buildActivity(OrderDetailsActivity.class, new Intent().putExtra("id", "99")).setup().get();
        // Lets the failed load finish before the clicks, so they act on a screen with no order
        // data.
        settle(); // no such order
        missing.findViewById(R.id.iv_view_appointment_chat).performClick();
        missing.findViewById(R.id.order_image).performClick();
        // Neither the chat button nor the order image starts a screen without loaded data.
        assertNull(shadowOf(missing).getNextStartedActivity());
        assertEquals("订单类型: 线下预约", text(a, R.id.type));
        assertEquals("订单状态: 已支付", text(a, R.id.status));
        // A paid order hides both decision buttons.
        assertEquals(View.GONE, shown(a, R.id.iv_view_appointment_agree));
        assertEquals(View.GONE, shown(a, R.id.iv_view_appointment_refuse));

        a.findViewById(R.id.iv_view_appointment_chat).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        // The chat intent is a URI whose query holds the target user id and the percent-encoded
        // name as title.
        assertEquals("rong://com.example.administrator.community/conversation/private?targetId=1&title=%E5%BC%A0%E4%B8%89",
                chat.getDataString());
        // Resolved through the package manager, so the manifest has to map this URI to
        // ConversationActivity.
        assertEquals(ConversationActivity.class.getName(),
                a.getPackageManager().resolveActivity(chat, 0).activityInfo.name);

        a.findViewById(R.id.iv_view_appointment_time).performClick();
        Intent time = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeTimeActivity.class.getName(), time.getComponent().getClassName());
        // ChangeTimeActivity receives the order id 3 and a time difference of 60, both as strings.
        assertEquals("3", time.getStringExtra("oid"));
        assertEquals("60", time.getStringExtra("timedifference"));
    }
}
