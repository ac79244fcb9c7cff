/* Stand-in for RongCloud IMKit's ConversationFragment: a title, the sent messages, an input and a send button. */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private TextView titleView;
    private LinearLayout messageList;
    private EditText input;

    public ConversationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The message list starts empty because no stored history is loaded, unlike IMKit's
        // fragment, which shows the conversation's earlier messages.
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        root.addView(titleView);
        ScrollView scroll = new ScrollView(context);
        messageList = new LinearLayout(context);
        messageList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messageList);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        bar.addView(send);
        root.addView(bar);
        showTitle();
        return root;
    }

    /** rong://pkg/conversation/<type>?targetId= */
    public void setUri(Uri uri) {
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        targetId = uri.getQueryParameter("targetId");
        showTitle();
    }

    private void showTitle() {
        if (titleView == null || targetId == null) {
            return;
        }
        String name = targetId;
        if (conversationType == Conversation.ConversationType.PRIVATE && RongIM.getUserInfoProvider() != null) {
            UserInfo user = RongIM.getUserInfoProvider().getUserInfo(targetId);
            if (user != null) {
                name = user.getName();
            }
        } else if (conversationType == Conversation.ConversationType.GROUP && RongIM.getGroupInfoProvider() != null) {
            Group group = RongIM.getGroupInfoProvider().getGroupInfo(targetId);
            if (group != null) {
                name = group.getName();
            }
        }
        titleView.setText(name);
    }

    /**
     * Nothing is sent over any connection in this stub: the text is only added as a local line and
     * reported to the listener, unlike IMKit, which sends the message through RongCloud and shows
     * replies.
     */
    private void send() {
        String text = input.getText().toString();
        if (text.length() == 0) {
            return;
        }
        Message message = new Message(targetId, conversationType, TextMessage.obtain(text));
        RongIM.OnSendMessageListener listener = RongIM.getInstance().getSendMessageListener();
        if (listener != null) {
            message = listener.onSend(message);
            if (message == null) {
                return;
            }
        }
        input.setText("");
        TextView line = new TextView(getActivity());
        line.setText(text);
        messageList.addView(line);
        if (listener != null) {
            listener.onSent(message, null);
        }
    }
}
