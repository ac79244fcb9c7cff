package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.rong.app.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.State;

public class WalletTest extends ServerCase {

    @Test
    public void rechargeChosenOrTypedAmountOpensTheNewOrder() throws Exception {
        loginAs("1", "user");
        Activity a = open();
        // These are parallel arrays: clicking ids[i] must create an order of amounts[i]. For
        // example, btn_ten gives "1000".
        int[] ids = {R.id.btn_three, R.id.btn_five, R.id.btn_ten, R.id.btn_twenty};
        String[] amounts = {"300", "500", "1000", "2000"};
        for (int i = 0; i < ids.length; i++) {
            on(a, "现金充值", ids[i]).performClick();
            for (int j = 0; j < ids.length; j++) {
                // Only the chosen button gets the shape_login background; the other three keep
                // shape_regist.
                assertEquals(i == j ? R.drawable.shape_login : R.drawable.shape_regist,
                        shadowOf(a.findViewById(ids[j]).getBackground()).getCreatedFromResId());
            }
            assertEquals(amounts[i], pay(a).amount);
        }
        // Clicking the amount field clears the button choice, so btn_twenty, chosen last in the
        // loop, goes back to shape_regist.
        a.findViewById(R.id.et_cash).performClick();
        assertEquals(R.drawable.shape_regist, shadowOf(a.findViewById(R.id.btn_twenty).getBackground()).getCreatedFromResId());
        ((TextView) a.findViewById(R.id.et_cash)).setText("888");
        State.CouponOrder typed = pay(a);
        assertEquals("888", typed.amount);
        assertEquals("1", typed.userId);
        // Four chosen amounts plus one typed amount make five recharge orders.
        assertEquals(5, server.state().couponOrders.size());
    }

    @Test
    public void amountChecksAndLoginBeforeRecharge() throws Exception {
        Activity a = open();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        on(a, "现金充值", R.id.btn_pay).performClick();
        assertEquals("请输入金额...", ShadowToast.getTextOfLatestToast());
        on(a, "现金充值", R.id.et_cash).performClick();
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals("请输入金额...", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.et_cash)).setText("05");
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals("你输入的金额有误，请重新输入...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        ((TextView) a.findViewById(R.id.et_cash)).setText("50");
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.state().couponOrders.isEmpty());
    }

    @Test
    public void boundAlipayIsStoredAndShownAgain() throws Exception {
        loginAs("1", "user");
        // The record is seeded before the wallet opens, so its first load shows the old account.
        seed("old@example.com", "0", "", "", "");
        final TextView field = (TextView) on(open(), "支付宝", R.id.alipay_number);
        waitFor(() -> "old@example.com".equals(field.getText().toString()));
        field.setText("zhangsan@example.com");
        // near searches from the field's root, and only the shown Alipay page is visible, so its
        // own btn_ok is pressed.
        near(field, R.id.btn_ok).performClick();
        waitForToast("绑定支付宝成功...");
        assertEquals("zhangsan@example.com", server.state().banks.get("1").alipay);
        // A new wallet must load the stored account back from the server.
        final TextView again = (TextView) on(open(), "支付宝", R.id.alipay_number);
        waitFor(() -> "zhangsan@example.com".equals(again.getText().toString()));
    }

    @Test
    public void boundBankCardIsStoredShownAgainAndKeepsItsBank() throws Exception {
        loginAs("1", "user");
        // bankName is stored as a picker index. The seeded "3" shows as 中国银行, and picking 5 below
        // shows 中国交通银行 and stores "5".
        seed("", "3", "old place", "111", "old name");
        Activity a = open();
        final TextView bank = (TextView) on(a, "银行卡", R.id.bank);
        waitFor(() -> "中国银行".equals(bank.getText().toString()));
        bank.performClick();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Every NumberPicker in the popup is set to 5, and every Button in it is pressed to
            // confirm the choice.
            if (content.getChildAt(i) instanceof NumberPicker) ((NumberPicker) content.getChildAt(i)).setValue(5);
        }
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) content.getChildAt(i).performClick();
        }
        assertEquals("中国交通银行", bank.getText().toString());
        fill(bank, "北京海淀支行", "6222000011112222", "张三");
        waitForToast("绑定银行卡成功...");
        State.Bank stored = server.state().banks.get("1");
        // The four stored fields are joined and compared in a single assertion.
        assertEquals("5 北京海淀支行 6222000011112222 张三",
                stored.bankName + " " + stored.bankAddress + " " + stored.bankCardNumber + " " + stored.bankCardUserName);

        final TextView again = (TextView) on(open(), "银行卡", R.id.bank);
        waitFor(() -> "中国交通银行".equals(again.getText().toString()));
        assertEquals("6222000011112222", ((TextView) near(again, R.id.bank_number)).getText().toString());
        // The toast is cleared, so waitForToast below needs a new success toast rather than the
        // one already shown at the first bind.
        ShadowToast.reset();
        // The picker is left untouched, so the bank loaded back as "5" must be sent again along
        // with the new address.
        fill(again, "上海浦东支行", "6222000011112222", "张三");
        waitForToast("绑定银行卡成功...");
        assertEquals("5", server.state().banks.get("1").bankName);
        assertEquals("上海浦东支行", server.state().banks.get("1").bankAddress);
    }

    @Test
    public void emptyBindingFieldsAreRefused() throws Exception {
        loginAs("1", "user");
        seed("old@example.com", "2", "place", "123", "name");
        Activity a = open();
        final TextView holder = (TextView) on(a, "银行卡", R.id.cardholder_name);
        waitFor(() -> "name".equals(holder.getText().toString()));
        // Each fill leaves a single field empty. The toast is read at once with no waiting,
        // because the refusal comes before any request is made.
        fill(holder, "", "123", "name");
        assertEquals("开户行地址不能为空...", ShadowToast.getTextOfLatestToast());
        fill(holder, "place", "", "name");
        assertEquals("账号不能为空...", ShadowToast.getTextOfLatestToast());
        fill(holder, "place", "123", "");
        assertEquals("持卡人姓名不能为空...", ShadowToast.getTextOfLatestToast());

        final TextView alipay = (TextView) on(a, "支付宝", R.id.alipay_number);
        waitFor(() -> "old@example.com".equals(alipay.getText().toString()));
        alipay.setText("");
        near(alipay, R.id.btn_ok).performClick();
        assertEquals("支付宝账户不能为空...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedWalletKeepsItsThreePages() {
        // Recreating the activity runs it through a configuration change. The container with id
        // 0x1001 must still hold three pages, with exactly one of them visible.
        ActivityController<WalletActivity> wallet = Robolectric.buildActivity(WalletActivity.class).setup().recreate();
        ViewGroup pages = (ViewGroup) wallet.get().findViewById(0x1001);
        assertEquals(3, pages.getChildCount());
        int shown = 0;
        for (int i = 0; i < pages.getChildCount(); i++) shown += pages.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        assertEquals(1, shown);
    }

    private Activity open() {
        return Robolectric.buildActivity(WalletActivity.class).setup().get();
    }

    private void seed(String alipay, String bankName, String address, String number, String holder) {
        State.Bank b = new State.Bank();
        b.alipay = alipay;
        b.bankName = bankName;
        b.bankAddress = address;
        b.bankCardNumber = number;
        b.bankCardUserName = holder;
        server.state().banks.put("1", b);
    }

    /** Pays; returns the recharge order named by the RechargeCashDetailActivity opened. */
    private State.CouponOrder pay(Activity a) throws Exception {
        a.findViewById(R.id.btn_pay).performClick();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since a started intent
        // is handed out only once.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(RechargeCashDetailActivity.class.getName(), next[0].getComponent().getClassName());
        // The "id" extra is the key of the new order in the server's couponOrders map.
        return server.state().couponOrders.get(next[0].getStringExtra("id"));
    }

    /** Fills the bank card form and presses bind. */
    private static void fill(View shown, String address, String number, String holder) {
        ((TextView) near(shown, R.id.bank_place)).setText(address);
        ((TextView) near(shown, R.id.bank_number)).setText(number);
        ((TextView) near(shown, R.id.cardholder_name)).setText(holder);
        near(shown, R.id.btn_ok).performClick();
    }

    /** Clicks the tab, then finds the view with that id on the page now shown. */
    private static View on(Activity a, String tab, int id) {
        // An id of 0 is ignored when text is given; the match is on the tab's label.
        find(a.getWindow().getDecorView(), tab, 0).performClick();
        return near(a.getWindow().getDecorView(), id);
    }

    /** The visible view with that id on the screen holding v. */
    private static View near(View v, int id) {
        // Idling the main looper first applies the tab switch and any pending UI work before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        return find(v.getRootView(), null, id);
    }

    private static View find(View v, String text, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A null text means match by id; otherwise the view must be a TextView with exactly that
        // text. The first match in depth-first order wins.
        if (text == null ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text, id);
            if (found != null) return found;
        }
        return null;
    }
}
