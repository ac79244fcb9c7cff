/*
 * Drives the booking screen ForTheTimeActivity under Robolectric against the test server inherited
 * from ServerCase, checking both what the screen shows and the order the server ends up holding.
 * open builds the screen with fixed extras, pick works the time popup's number pickers and returns
 * the start text the screen should show, and collect and text read the view tree. The tests cover
 * a successful booking, the sequence in which confirm rejects bad input, and the logged-out path
 * through the login screen.
 */
package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import io.rong.app.ui.activity.LoginActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.State;

public class BookingTest extends ServerCase {

    /**
     * Every booking screen gets the same extras, so the header text and the price of 100 per hour
     * asserted in the first test come from here; only k and the counsellor id vary. setup() takes
     * the activity through create, start and resume before it is returned.
     */
    private ForTheTimeActivity open(String k, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ForTheTimeActivity.class).putExtra("text", "线下预约")
                .putExtra("price", "100").putExtra("k", k).putExtra("id", id).putExtra("orderType", "2").putExtra("isEap", "0");
        return Robolectric.buildActivity(ForTheTimeActivity.class, i).setup().get();
    }

    /** Picks the date {@code days} from today and the hours (indexes into 08:00..22:00) in the time picker. */
    private static String pick(ForTheTimeActivity a, int days, int start, int end) {
        // The click opens the time popup, whose pickers are then found in the application's latest
        // popup window, so it must come before the views are collected.
        a.findViewById(R.id.for_the_time_ti).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Picker values are indexes, not dates: years counted from 2000, Calendar's zero-based
        // month, day of month minus one, then start and end as hour indexes where 0 is 08:00.
        // Start 2 and end 4 give 10:00 to 12:00.
        int[] values = {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1, start, end};
        List<View> views = new ArrayList<>();
        collect(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), views);
        Button confirm = null;
        int n = 0;
        for (View v : views) {
            // Pickers are filled in tree order, so the popup must lay them out as year, month,
            // day, start, end; a sixth picker would run past the end of values.
            if (v instanceof NumberPicker) ((NumberPicker) v).setValue(values[n++]);
            if (v instanceof Button) confirm = (Button) v;
        }
        // The last Button met in the tree is taken as confirm; with no Button at all this throws a
        // NullPointerException.
        confirm.performClick();
        // Rebuilds the start text as the screen shows it, with two spaces before the time:
        // tomorrow at index 2 gives that date followed by "  10:00".
        return String.format("%d.%02d.%02d  %02d:00", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), start + 8);
    }

    /**
     * Visits a view before its children, depth first, but does not descend into a NumberPicker, so
     * its inner widgets are neither set nor taken for the confirm button.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof NumberPicker)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String text(ForTheTimeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * User 1 books counsellor 3 for tomorrow 10:00 to 12:00; the screen must close after the
     * success toast and the server must hold the new order "4" with status "0".
     */
    @Test
    public void bookingSendsOrderAndServerHoldsPendingOrder() throws Exception {
        loginAs("1", "0");
        final ForTheTimeActivity a = open("1", "3");
        assertEquals("线下预约", text(a, R.id.for_the_time_lx));
        assertEquals("¥100元/小时", text(a, R.id.for_the_time_jg));
        // The address is filled in after the screen opens, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> text(a, R.id.for_the_time_dzc).equals("北京市海淀区中关村大街1号"));

        String begin = pick(a, 1, 2, 4);
        // The time row shows the start text, then "~" and the end hour.
        assertEquals(begin + "~12:00", text(a, R.id.for_the_time_ti));
        ((TextView) a.findViewById(R.id.for_the_time_yy)).setText("焦虑");
        ((TextView) a.findViewById(R.id.for_the_time_qt)).setText("失眠");
        a.findViewById(R.id.for_the_time_qr).performClick();
        waitForToast("询问成功请耐心等待！");
        assertTrue(a.isFinishing());

        State.Order o = server.state().orders.get("4");
        // The first ten characters of begin are the date as yyyy.MM.dd; with dots turned to dashes
        // they match the server's yyyy-MM-dd form.
        String day = begin.substring(0, 10).replace('.', '-');
        assertEquals("0", o.status);
        assertEquals("2", o.orderType);
        assertEquals(day + " 10:00:00", o.beginTime);
        assertEquals(day + " 12:00:00", o.endTime);
        assertEquals("焦虑", o.helpReason);
        assertEquals("失眠", o.otherProblems);
        // Two hours at 100 per hour give the amount 200.
        assertEquals("200", o.amount);
        assertEquals("1", o.userId);
        assertEquals("3", o.consultId);
        assertEquals("北京市海淀区中关村大街1号", o.address);
    }

    /**
     * Each rejected confirm toasts the first failed check, in this sequence: no time chosen, a
     * start in the past, an end not after the start, then a blank reason.
     */
    @Test
    public void confirmChecksTimeThenReasonInOrder() throws Exception {
        loginAs("1", "0");
        ForTheTimeActivity a = open("0", "3");
        // With k at "0" the address row is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.for_the_time_dz).getVisibility());
        View confirm = a.findViewById(R.id.for_the_time_qr);
        confirm.performClick();
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        // Two days back with start and end both at index 3 (11:00): the past start is reported
        // before the end is compared with it.
        pick(a, -2, 3, 3);
        confirm.performClick();
        assertEquals("预约开始时间必须大于当前时间", ShadowToast.getTextOfLatestToast());
        // a start earlier in this hour: the clock is put at half past noon
        TimeZone zone = TimeZone.getDefault();
        // Minutes into the UTC day are now/60000 % 1440; 750 minus that, brought into 0..1439 by
        // the double modulo, is the zone offset that puts local time at 12:30. At 03:00 UTC (180)
        // the offset is 570 minutes, so +09:30.
        long offset = ((750 - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440) % 1440;
        // Offsets above 720 minutes are made negative to stay within twelve hours of UTC: at 20:00
        // UTC the result 990 becomes -450, and 20:00 minus 7:30 is 12:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "noon"));
        try {
            // Today 12:00 to 14:00 starts before the 12:30 clock and is refused; the finally block
            // restores the default zone even if the assertion fails.
            pick(a, 0, 4, 6);
            confirm.performClick();
            assertEquals("预约开始时间必须大于当前时间", ShadowToast.getTextOfLatestToast());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Start index 3 is 11:00 and end index 2 is 10:00, so the end comes first.
        pick(a, 1, 3, 2);
        confirm.performClick();
        assertEquals("预约结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        pick(a, 1, 2, 3);
        ((TextView) a.findViewById(R.id.for_the_time_yy)).setText("  ");
        confirm.performClick();
        assertEquals("求助原因未填写", ShadowToast.getTextOfLatestToast());
        // The server still holds three orders, so none of the refused confirms sent one.
        assertEquals(3, server.state().orders.size());
    }

    /**
     * Logged out, both opening the screen and confirming start LoginActivity and no order is sent;
     * after logging in, the address loads once onRestart runs. Opening counsellor 5 as user 5 of
     * type "1" toasts that the counsellor has no organisation.
     */
    @Test
    public void loggedOutGoesToLoginAndAddressNeedsOrganisation() throws Exception {
        ForTheTimeActivity a = open("1", "3");
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        pick(a, 1, 2, 4);
        ((TextView) a.findViewById(R.id.for_the_time_yy)).setText("焦虑");
        a.findViewById(R.id.for_the_time_qr).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, server.state().orders.size());
        loginAs("1", "0");
        ReflectionHelpers.callInstanceMethod(a, "onRestart"); // back from the login screen
        waitFor(() -> text(a, R.id.for_the_time_dzc).equals("北京市海淀区中关村大街1号"));

        loginAs("5", "1");
        open("1", "5");
        waitForToast("该咨询师没有所属机构");
    }
}
