/*
 * Opens ConversationActivity through a view intent under Robolectric and checks who may send: a
 * counsellor with a saved token, users who are friends, a user with a counsellor only during a
 * paid order, and a group member who quits from the topic card. signIn records the login through
 * ServerCase and stores a token in the preferences; open builds the intent from conversation type,
 * target id and title. fragment, fragmentTitle, messages and send reach into the conversation
 * fragment by child position, so they depend on its layout order. Sent messages raise the COUNT
 * preference, and leaving a paid chat makes the server record a chat log.
 */
package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.app.ui.activity.ConversationActivity;
import io.rong.imkit.RongIM;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.State;

public class ChatTest extends ServerCase {

    /**
     * Counsellor 3 opens a private chat with user 1; the fragment title holds the target id, and
     * the two sends add two rows and raise COUNT to "2".
     */
    @Test
    public void counsellorReconnectsWithTheSavedTokenAndSendsCountedMessages() throws Exception {
        signIn("3", "1");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        ConversationActivity chat;
        try {
            chat = open("private", "1", "张三");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("张三", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertNotNull(RongIM.getInstance().getRongIMClient());
        assertEquals("1", fragmentTitle(chat));
        send(chat, "你好");
        send(chat, "在吗");
        assertEquals(2, messages(chat).getChildCount());
        assertEquals("在吗", ((TextView) messages(chat).getChildAt(1)).getText().toString());
        assertEquals("2", prefs().getString("COUNT", ""));
    }

    /**
     * The friend chat sends; once the server's friend list is cleared, a new chat shows the
     * not-yet-friends alert, drops the send, and closes when the alert's positive button is
     * pressed.
     */
    @Test
    public void usersChatOnlyAsFriends() throws Exception {
        signIn("1", "0");
        final ConversationActivity friend = open("private", "2", "李四");
        // The fragment title turns to the target id only once the chat is ready, so the send waits
        // for it.
        waitFor(() -> "2".equals(fragmentTitle(friend)));
        send(friend, "你好");
        assertEquals(1, messages(friend).getChildCount());
        assertEquals("1", prefs().getString("COUNT", ""));

        server.state().friends.clear();
        final ConversationActivity stranger = open("private", "2", "李四");
        AlertDialog dialog = waitForAlert();
        assertEquals("你们还不是好友", shadowOf(dialog).getMessage().toString());
        send(stranger, "你好");
        assertEquals(0, messages(stranger).getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stranger.isFinishing());
    }

    /**
     * With no order covering the present, an alert says there is no booking and sends are dropped.
     * An order from one hour ago to one hour ahead, set to status 1 by counsellor 3 and then paid,
     * lets the chat send, and leaving it records a chat log tied to that order.
     */
    @Test
    public void userChatsWithACounsellorOnlyInAPaidOrderTimeWhichIsLogged() throws Exception {
        signIn("1", "0");
        ConversationActivity unbooked = open("private", "3", "王医生");
        assertEquals("当前时间您没有预约！", shadowOf(waitForAlert()).getMessage().toString());
        // After settle() there is still exactly one shown dialog, so the no-booking alert is not
        // opened twice.
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        send(unbooked, "你好");
        assertEquals(0, messages(unbooked).getChildCount());
        unbooked.findViewById(R.id.back_conversation).performClick();
        assertTrue(unbooked.isFinishing());

        long now = System.currentTimeMillis();
        // The same two-space "yyyy.MM.dd  HH:mm" form the booking screen shows; Uri.encode escapes
        // its spaces and colon for the request body.
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
        String order = new JSONObject(call("api/Orders/AddOrder", "userId=1&consultId=3&orderType=0&amount=100&isEap=0"
                + "&beginTime=" + Uri.encode(f.format(now - 3600000)) + "&endTime=" + Uri.encode(f.format(now + 3600000))))
                .getJSONObject("result").getString("id");
        call("api/Orders/UpdateOrder", "uid=3&oid=" + order + "&status=1");
        // The payment's success field must read "true" before the booked chat is opened.
        assertEquals("true", new JSONObject(call("api/Orders/UserPayOrderAmount", "oid=" + order + "&payPassword=666666")).getString("success"));

        final ConversationActivity booked = open("private", "3", "王医生");
        waitFor(() -> "3".equals(fragmentTitle(booked)));
        send(booked, "王医生好");
        assertEquals(1, messages(booked).getChildCount());
        booked.findViewById(R.id.back_conversation).performClick();
        assertTrue(booked.isFinishing());
        // The log is written after the chat is left, so the test waits for it rather than reading
        // at once.
        waitFor(() -> server.state().chatLogs.size() == 1);
        State.ChatLog log = server.state().chatLogs.get(0);
        assertEquals(order, log.orderId);
        assertTrue(log.beginTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Both times have the fixed-width yyyy-MM-dd HH:mm:ss form checked just above, so
        // comparing the strings orders them as times.
        assertTrue(log.beginTime.compareTo(log.endTime) <= 0);
    }

    /**
     * The quit icon loads the server's image; the topic card shows tag, time and content, and its
     * 确定 button removes user 1 from group 1 and closes the chat. A second try on a fresh chat
     * toasts that the user is not a member and the chat stays open.
     */
    @Test
    public void groupShowsTheTopicCardAndQuitsOnlyAMember() throws Exception {
        signIn("1", "0");
        final ConversationActivity group = open("group", "1", "焦虑互助");
        final ImageView quit = (ImageView) group.findViewById(R.id.quit_delete);
        assertEquals(View.VISIBLE, quit.getVisibility());
        // the server's images are 64 px PNGs, the placeholder icon is 36 px
        waitFor(() -> ((BitmapDrawable) quit.getDrawable()).getBitmap().getWidth() == 64);

        // Indexes follow the order views yields; index 0 is the author, already checked in
        // openCard.
        List<TextView> card = views(openCard(group).getWindow().getDecorView(), new ArrayList<TextView>());
        assertEquals("情绪", card.get(1).getText().toString());
        assertEquals("2026-10-01 09:00:00", card.get(2).getText().toString());
        assertEquals("一起聊聊如何面对焦虑", card.get(3).getText().toString());
        assertEquals("确定", card.get(5).getText().toString());
        card.get(5).performClick();
        waitForToast("已退出该群...");
        assertTrue(group.isFinishing());
        // The server no longer holds the membership under key "11".
        assertFalse(server.state().memberships.containsKey("11"));

        ConversationActivity again = open("group", "1", "焦虑互助");
        views(openCard(again).getWindow().getDecorView(), new ArrayList<TextView>()).get(5).performClick();
        waitForToast("你不是该群成员");
        assertFalse(again.isFinishing());
    }

    /**
     * Logs in through ServerCase and saves TOKEN as the Base64 of "uid:" plus the id, so user 3
     * stores "uid:3" encoded; commit writes it before the activity reads the preferences.
     */
    private static void signIn(String id, String type) {
        loginAs(id, type);
        prefs().edit().putString("TOKEN", Base64.getEncoder().encodeToString(("uid:" + id).getBytes(StandardCharsets.UTF_8))).commit();
    }

    /**
     * Builds a view intent for the conversation path ending in the type, with targetId and title
     * as query parameters, which Uri.Builder encodes.
     */
    private static ConversationActivity open(String type, String targetId, String title) {
        Uri uri = Uri.parse("rong://com.example.administrator.community/conversation/" + type).buildUpon()
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        return Robolectric.buildActivity(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /**
     * Returns the fragment's layout root: the single child if the fragment view has exactly one,
     * otherwise the view itself. Its children are the title, the message list holder and the input
     * bar, in that order.
     */
    private static ViewGroup fragment(ConversationActivity chat) {
        ViewGroup view = (ViewGroup) chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
        return view.getChildCount() == 1 ? (ViewGroup) view.getChildAt(0) : view;
    }

    private static String fragmentTitle(ConversationActivity chat) {
        return ((TextView) fragment(chat).getChildAt(0)).getText().toString();
    }

    /**
     * The message list is the first child of the layout's second child; each shown message is one
     * child of it.
     */
    private static ViewGroup messages(ConversationActivity chat) {
        return (ViewGroup) ((ViewGroup) fragment(chat).getChildAt(1)).getChildAt(0);
    }

    /**
     * Fills the input bar's first child, the text field, then clicks its second child, the send
     * button.
     */
    private static void send(ConversationActivity chat, String text) {
        ViewGroup bar = (ViewGroup) fragment(chat).getChildAt(2);
        ((EditText) bar.getChildAt(0)).setText(text);
        bar.getChildAt(1).performClick();
    }

    private static AlertDialog waitForAlert() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The quit button opens the topic card; waits until the topic's author fills it. */
    private static Dialog openCard(ConversationActivity chat) throws Exception {
        // Clicking the quit icon shows the card as the latest dialog; the author's name arrives
        // later, so the wait is for the first text view to read 张三.
        chat.findViewById(R.id.quit_delete).performClick();
        final Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        waitFor(() -> views(card.getWindow().getDecorView(), new ArrayList<TextView>()).get(0).getText().toString().equals("张三"));
        return card;
    }

    /** The text views of a view tree in order (title, tag, time, content, 取消, 确定 on the topic card). */
    private static List<TextView> views(View view, List<TextView> found) {
        // Button and EditText extend TextView, so the card's buttons are collected too; a parent
        // is added before its children, depth first.
        if (view instanceof TextView) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
