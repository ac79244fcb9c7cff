package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.administrator.community.wxapi.WXPayEntryActivity;

import io.rong.app.ui.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Paying an order from PayDetailActivity by balance, Alipay or WeChat. */
public class PayTest extends ServerCase {

    @Test
    public void showsOrderAndPaysByBalance() throws Exception {
        // The login is stored in preferences before the screen opens, so the activity already sees
        // user "1" when pay is pressed.
        loginAs("1", "0");
        PayDetailActivity a = open("1");
        assertEquals("图文语音", text(a, R.id.type_tv));
        assertEquals("100元/小时", text(a, R.id.num_tv));
        assertEquals("2026-12-01 09:00:00", text(a, R.id.yuyue_time_tv));
        assertEquals("XL202612010900001", text(a, R.id.dingdan_num_tv));
        assertEquals("200", text(a, R.id.all_price_tv));

        // The dialog is kept so that the second attempt can pass it as previous; otherwise
        // askPassword would return this stale dialog at once.
        AlertDialog wrong = enterPassword(a, null, "123456");
        waitForToast("支付密码错误");
        assertFalse(a.isFinishing());
        // A wrong password must change nothing: the balance stays 1000 and the status "0". After
        // the right password, 1000 minus the total of 200 gives the 800 checked below, and the
        // status becomes "2".
        assertEquals("1000", result("api/Users/GetUserInfo/1").getString("account"));
        assertEquals("0", result("api/Orders/GetOrder?oid=1").getString("status"));

        enterPassword(a, wrong, "666666");
        waitForToast("支付成功...");
        assertTrue(a.isFinishing());
        assertEquals("800", result("api/Users/GetUserInfo/1").getString("account"));
        assertEquals("2", result("api/Orders/GetOrder?oid=1").getString("status"));
    }

    @Test
    public void balanceCancelledOrTooLowLeavesOrderUnpaid() throws Exception {
        // The balance is set to 100, below the order total of 200, so the second attempt reaches
        // the balance check and not the password check.
        server.state().users.get("1").account = "100";
        loginAs("1", "0");
        PayDetailActivity a = open("1");

        AlertDialog first = askPassword(a, null);
        // Pressing the negative button cancels the password dialog, and the app reports this as a
        // failed payment.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("支付失败...");

        enterPassword(a, first, "666666");
        waitForToast("余额不足");
        assertFalse(a.isFinishing());
        assertEquals("100", result("api/Users/GetUserInfo/1").getString("account"));
        assertEquals("0", result("api/Orders/GetOrder?oid=1").getString("status"));
    }

    @Test
    public void balanceNeedsLoginThenPayPassword() throws Exception {
        // No loginAs here, so choosing balance and pressing pay must send the user to
        // LoginActivity.
        PayDetailActivity a = open("2");
        a.findViewById(R.id.yue_pay).performClick();
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // After logging in as user "2", the test expects no pay password for that user, so the app
        // redirects to PaypwdActivity and passes the uid.
        loginAs("2", "0");
        a.findViewById(R.id.btn_pay).performClick();
        waitForToast("你还没有支付密码，请先设置支付密码");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PaypwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("uid"));
    }

    @Test
    public void alipayUnpaidSaysFailed() throws Exception {
        // Order "99" is not in the server state. Pressing pay, both before and after choosing
        // Alipay, must leave this screen open.
        PayDetailActivity missing = Robolectric.buildActivity(PayDetailActivity.class, new Intent().putExtra("id", "99")).setup().get();
        settle(); // no such order
        missing.findViewById(R.id.btn_pay).performClick();
        missing.findViewById(R.id.zhifubao_pay).performClick();
        missing.findViewById(R.id.btn_pay).performClick();
        assertFalse(missing.isFinishing());

        PayDetailActivity a = open("1");
        a.findViewById(R.id.zhifubao_pay).performClick();
        a.findViewById(R.id.btn_pay).performClick();
        // The PayTask stub answers "cancelled" unless a test calls setPaidForTest(true), which
        // none does here. So the payment fails, the pay button is enabled again and the order
        // stays at status "0".
        waitForToast("支付失败");
        assertTrue(a.findViewById(R.id.btn_pay).isEnabled());
        assertEquals("0", server.state().orders.get("1").status);
    }

    @Test
    public void wechatUnpaidSaysFailedAndFinishes() throws Exception {
        PayDetailActivity a = open("1");
        a.findViewById(R.id.weichat_pay).performClick();
        a.findViewById(R.id.btn_pay).performClick();
        // WeChat is handed off: PayDetailActivity finishes at once and passes the order id with
        // mark "2" to WXPayEntryActivity.
        assertTrue(a.isFinishing());
        Intent wx = shadowOf(a).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
        assertEquals("1", wx.getStringExtra("id"));
        assertEquals("2", wx.getStringExtra("mark"));

        // Starting WXPayEntryActivity with the very intent it was given runs its unpaid path,
        // which shows the failure toast and finishes.
        final WXPayEntryActivity w = Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get();
        waitForToast("支付失败");
        assertTrue(w.isFinishing());
        assertEquals("0", server.state().orders.get("1").status);
    }

    private PayDetailActivity open(String id) throws Exception {
        final PayDetailActivity a = Robolectric.buildActivity(PayDetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        // A non-empty total shows that the order-detail answer has arrived and been bound to the
        // views.
        waitFor(() -> text(a, R.id.all_price_tv).length() > 0);
        return a;
    }

    /** Chooses balance, presses pay and waits for a password dialog other than {@code previous}. */
    private static AlertDialog askPassword(PayDetailActivity a, final AlertDialog previous) throws Exception {
        a.findViewById(R.id.yue_pay).performClick();
        a.findViewById(R.id.btn_pay).performClick();
        // The dialog must exist, differ from the one passed in and be showing. Each of the three
        // checks rules out picking up an older or dismissed dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Asks for the pay password dialog, types {@code password} and presses 确定. */
    private static AlertDialog enterPassword(PayDetailActivity a, AlertDialog previous, String password) throws Exception {
        AlertDialog dialog = askPassword(a, previous);
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String text(PayDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JSONObject result(String path) throws Exception {
        // A null form makes call send a GET. Only the "result" object of the answer is returned.
        return new JSONObject(call(path, null)).getJSONObject("result");
    }
}
