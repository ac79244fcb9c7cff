package io.rong.app.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.administrator.community.Bean.RongChatVO;
import com.example.administrator.community.Bean.TopicDetailVO;
import com.example.administrator.community.R;
import com.example.administrator.community.Utils.CustomDialog;
import com.example.administrator.community.View.RoundImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.app.App;
import io.rong.app.DemoContext;
import io.rong.app.RongCloudEvent;
import io.rong.app.model.UserDetail;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.RequestTokenMore;
import io.rong.app.utils.XlzxUtil;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云会话界面。
 */
public class ConversationActivity extends FragmentActivity {

    /**
     * Taken from the URI's targetId; it is a user id in private chats and a topic id in group
     * chats, where it goes into the api/Topic paths.
     */
    private String mTargetId;
    /**
     * Parsed from the URI's last path segment in upper case; it stays null if the intent had no
     * data.
     */
    private Conversation.ConversationType mConversationType;
    private RequestTokenMore requestTokenMore;
    private RoundImageView quit_delete;
    private TextView chattitleTextView;
    private String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Counts successful sends since the last received message and is mirrored into the COUNT
     * preference as a string.
     */
    private int count=0;
    private String title;


    private Gson gson = new Gson();
    /**
     * Set only by the code 5 reply; the back button uses its orderId to decide whether to post a
     * chat log.
     */
    private RongChatVO rongChatVO;
    /**
     * Send gate read by MySendMessageListener: 0 lets messages through, 1 means no current
     * appointment, 2 means not friends. It starts at 0, so sends pass until a check sets it
     * otherwise.
     */
    private int mark = 0;
    /**
     * One editor shared by both listeners; each batch of puts is committed with apply().
     */
    SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
    private TopicDetailVO topicDetailVO;
    private String isFriend;
    /**
     * Formats times as a 24-hour timestamp to the second in the default time zone; both log times
     * use it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String beginTime;
    private String endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "---------onCreate------");
        setContentView(R.layout.conversation);

        // Captured when the screen is created, so the logged span also covers the time spent on
        // connection and permission checks.
        beginTime = sdf.format(new Date());
        chattitleTextView = (TextView) findViewById(R.id.chat_title);
        // Keeps a long title on one line instead of wrapping it.
        chattitleTextView.setHorizontallyScrolling(true);
        chattitleTextView.setFocusable(true);
        quit_delete = (RoundImageView) findViewById(R.id.quit_delete);

        findViewById(R.id.back_conversation).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                endTime = sdf.format(new Date());
                Log.i("","开始："+beginTime+"结束："+endTime+"Test:"+rongChatVO);
                // A log is posted only after a code 5 reply produced a result whose orderId is not
                // "0". Friend chats and group chats never set rongChatVO, so they skip it.
                if(rongChatVO != null && rongChatVO.result != null && !rongChatVO.result.orderId.equals("0")){
                    requestTokenMore = new RequestTokenMore(moreHandler);
                    Map<String, String> params = new HashMap<>();
                    params.put("orderId",rongChatVO.result.orderId);
                    params.put("beginTime",beginTime);
                    params.put("endTime",endTime);
                    // Request code 100 sends the reply to moreHandler, which only reports a
                    // failure.
                    requestTokenMore.postResult("api/Orders/AddOrderChatLog", ConversationActivity.this, null, params, 100);
                }
                // Finishes at once without waiting for the log reply.
                finish();
            }
        });

        Intent intent = getIntent();
        // Must run before isReconnect, because it sets mTargetId and mConversationType, which
        // isChatData and enterFragment use.
        getIntentData(intent);
        // Installed through a static RongIM setter, whereas the send listener goes through the
        // instance; both listeners write to this activity's fields.
        RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
        RongIM.getInstance().setSendMessageListener(new MySendMessageListener());
        isReconnect(intent);
    }

    /**
     * Fetches the target user's record; the reply comes back under code 1 and decides which
     * permission check follows.
     */
    private void getData(){

        requestTokenMore = new RequestTokenMore(moreHandler);
        requestTokenMore.getResult("api/Users/GetUserInfo/"+mTargetId, ConversationActivity.this, null,1);


    }


    /**
     * Handles replies to requests made with requestTokenMore. Codes 1, 5 and 6 form the
     * private-chat permission chain, and code 100 is the chat-log result.
     */
    private Handler moreHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Chooses the follow-up check from the parsed user's type. For example, userType
                // "0" posts TestIsFriends with the local USERID and the target (code 6); any other
                // value posts TestPrivateletter (code 5). Both replies return to this handler
                // because requestTokenMore was built with it.
                case 1:
                    String userJson = (String) msg.obj;
                    UserDetail user = gson.fromJson(userJson,UserDetail.class);

                    if(user.result.userType.equals("0")){
                        requestTokenMore.postResult("api/Users/TestIsFriends?uid=" + DemoContext.getInstance().getSharedPreferences().getString
                                ("USERID", "") + "&nowuid=" + mTargetId, ConversationActivity.this, null, null, 6);
                    }else{
                        requestTokenMore.postResult("api/Users/TestPrivateletter?uid=" + DemoContext.getInstance().getSharedPreferences().getString
                                ("USERID", "") + "&consultId=" + mTargetId, ConversationActivity.this, null, null, 5);
                    }

                    break;
                // Success is silent; otherwise the server's msg text is toasted.
                case 100:
                    String chatLogJson = (String) msg.obj;
                    try {
                        JSONObject object = new JSONObject(chatLogJson);
                        String isSuccess = object.getString("success");
                        if(!isSuccess.equals("true")){
                            WinToast.toast(ConversationActivity.this,""+object.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // An isTrue of "true" clears mark and loads the fragment. Otherwise mark becomes 1
                // and a dialog closes the screen. If success is not "true", only a toast is shown,
                // the fragment stays unloaded and mark keeps its value.
                case 5:
                    String isPrivateletter = (String) msg.obj;
                    rongChatVO = gson.fromJson(isPrivateletter,RongChatVO.class);
                    if(rongChatVO.success.equals("true")){
                        if(rongChatVO.result.isTrue.equals("true")){
                            mark = 0;
                            enterFragment(mConversationType, mTargetId);
                        }else {
                            mark = 1;
                            AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
                            builder.setTitle("提示");
                            builder.setMessage("当前时间您没有预约！");
                            // Blocks dismissal by the back key, so the only way out is the button,
                            // which finishes the activity.
                            builder.setCancelable(false);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }else{
                        WinToast.toast(ConversationActivity.this,"网络错误...");
                    }

                    break;

                // Same pattern as code 5, with mark 2 when the result's isFriend is not "true". A
                // JSON error only prints a stack trace and leaves the fragment unloaded.
                case 6:
                    String friendJson = (String) msg.obj;
                    try {
                        JSONObject object = new JSONObject(friendJson);
                        String isSuccess = object.getString("success");
                        if(isSuccess.equals("true")){
                            JSONObject jsonObject = object.getJSONObject("result");
                            isFriend = jsonObject.getString("isFriend");
                            if(isFriend.equals("true")){
                                mark = 0;
                                enterFragment(mConversationType, mTargetId);
                            }else{
                                mark = 2;
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
                                builder.setTitle("提示");
                                builder.setMessage("你们还不是好友");
                                builder.setCancelable(false);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }else {
                            WinToast.toast(ConversationActivity.this,"网络错误...");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;


                default:
                    break;
            }
        }
    };

    private void getIntentData(Intent intent) {

        // With no intent data, mTargetId, title and mConversationType all stay null.
        if (intent == null || intent.getData() == null)
            return;
        mTargetId = intent.getData().getQueryParameter("targetId");
        title = intent.getData().getQueryParameter("title");
        // String concatenation turns a missing title into the text "null".
        chattitleTextView.setText(""+title);
        // For example, a last segment of "private" becomes PRIVATE. A segment that names no enum
        // constant makes valueOf throw IllegalArgumentException.
        mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.US));

        Log.i("",""+mConversationType+mConversationType.getValue()+mConversationType.getName());
        // The group-info button opens a CustomDialog and requests the topic detail under code 7 to
        // fill it. Its positive button posts QuitTopic under code 9.
        quit_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(ConversationActivity.this);
                // The constructed instance is not kept; the request that follows is called on the
                // class itself.
                new RequestTokenMore(quitHandler);
                RequestTokenMore.getResult("api/Topic/GetTopicsModel/" + mTargetId + "?uid=" + DemoContext.getInstance().getSharedPreferences().getString
                        ("USERID", ""), ConversationActivity.this, null, 7);
                // Stored in fields so quitHandler's code 7 case can fill them when the reply
                // arrives; they always point at the most recently opened dialog.
                titleView = (TextView) dialog.title();
                content = (TextView) dialog.content();
                datetime = (TextView) dialog.datetime();
                tagname = (TextView) dialog.tagname();
                personage_head = (RoundImageView) dialog.personage_head();
                dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> map = new HashMap<>();
                        map.put("uid", DemoContext.getInstance().getSharedPreferences().getString
                                ("USERID", ""));
                        // The target id doubles as the topic id here, since this button is shown
                        // only for non-private conversations.
                        map.put("topicId", mTargetId);

                        new RequestTokenMore(quitHandler);
                        RequestTokenMore.postResult("api/Topic/QuitTopic", ConversationActivity.this, null, map, 9);
                        // The dialog closes before the reply arrives; code 9 finishes the screen
                        // on success.
                        dialog.dismiss();
                    }
                });
                dialog.setOnNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Handles topic replies: 9 for quitting, 7 to fill the info dialog, and 88 to set the header
     * image.
     */
    private Handler quitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 9:
                    String quit = (String) msg.obj;
                    try {
                        JSONObject object1 = new JSONObject(quit);
                        String isQuit = object1.getString("success");
                        if(isQuit.equals("true")){
                            // Closes the chat after a successful quit; otherwise the server's msg
                            // is toasted.
                            finish();
                            WinToast.toast(ConversationActivity.this,"已退出该群...");
                        }else{
                            WinToast.toast(ConversationActivity.this,""+object1.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 7:

                    String topic = (String) msg.obj;
                    topicDetailVO = gson.fromJson(topic, TopicDetailVO.class);
                    if (topicDetailVO.success.equals("true")) {

                        titleView.setText("" + topicDetailVO.result.nickName);
                        content.setText("" + topicDetailVO.result.content);
                        datetime.setText("" + topicDetailVO.result.createdDate);
                        tagname.setText("" + topicDetailVO.result.tagName);
                        Log.i("", "" + topicDetailVO.result.face);
                        // An empty face string falls back to the default head icon.
                        if (!topicDetailVO.result.face.isEmpty()) {
                            ImageLoader.getInstance().displayImage(topicDetailVO.result.face, personage_head);
                        }else{
                            personage_head.setImageResource(R.mipmap.icon_normal);
                        }
                    } else {
                        WinToast.toast(ConversationActivity.this, "网络错误...");
                    }
                    break;
                case 88:
                    String detail = (String) msg.obj;
                    topicDetailVO = gson.fromJson(detail, TopicDetailVO.class);

                    if (topicDetailVO.success.equals("true")) {

                        if(topicDetailVO.result.topicFace.isEmpty()){
                            quit_delete.setImageResource(R.mipmap.icon_gj_topic);
                        }else{
                            String url = "";
                            // A topicFace starting with "http" is used as is. Otherwise its first
                            // three characters are dropped and the rest appended to the image
                            // base, e.g. "../img/a.png" becomes HTTP_IMAGE_URL + "img/a.png".
                            if(topicDetailVO.result.topicFace.substring(0,4).equals("http") ){
                                url = topicDetailVO.result.topicFace;
                            }else{
                                url = XlzxUtil.HTTP_IMAGE_URL + topicDetailVO.result.topicFace.substring(3);
                            }

                            Log.i("", "" + url);
                            ImageLoader.getInstance().displayImage(url, quit_delete);
                        }

                    } else {
                        WinToast.toast(ConversationActivity.this, "网络错误...");
                    }
                    break;

            }
        }
    };



    /**
     * Views of the open info dialog, assigned in the button's click handler and filled by
     * quitHandler code 7.
     */
    private RoundImageView personage_head;
    private TextView content,datetime,tagname,titleView;
    /**
     * Decides how the conversation is loaded. A private chat opens at once when the local
     * USER_TYPE is "1"; otherwise it waits for the getData chain. Group chats show the info
     * button, request the header image under code 88 and load the fragment immediately, with mark
     * 0.
     */
    private void isChatData(){
        /**
         * 把会话的界面加载进来。
         */
        if (mConversationType.getName().equals("private")) {


            String userType = DemoContext.getInstance().getSharedPreferences().getString
                    ("USER_TYPE", "0");
            if (userType.equals("1")) {
                mark = 0;
                enterFragment(mConversationType, mTargetId);
            }else{
                getData();
            }
        }else{
            quit_delete.setVisibility(View.VISIBLE);
            new RequestTokenMore(quitHandler);
            RequestTokenMore.getResult("api/Topic/GetTopicsModel/" + mTargetId + "?uid=" + DemoContext.getInstance().getSharedPreferences().getString
                    ("USERID", ""), ConversationActivity.this, null, 88);

            mark =0;
            enterFragment(mConversationType, mTargetId);

        }
    }

    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {

        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);

        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();

        fragment.setUri(uri);
    }

    private void isReconnect(Intent intent) {

        // Stays null only if DemoContext has no instance; otherwise an unset token reads as the
        // default given here.
        String token = null;
        if (DemoContext.getInstance() != null) {
            token = DemoContext.getInstance().getSharedPreferences().getString("TOKEN", "");
        }

        // Only rong-scheme URIs lead anywhere; for any other intent the fragment is never loaded.
        if (intent != null && intent.getData() != null && intent.getData().getScheme().equals("rong")) {

            // A push-opened chat always reconnects, so isChatData runs in the connect callback.
            if (intent.getData().getQueryParameter("push") != null
                    && intent.getData().getQueryParameter("push").equals("true")) {


                reconnect(token);

            } else {
                // Without a live client it reconnects first; otherwise it loads the chat data
                // directly.
                if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {

                    reconnect(token);
                } else {
                    isChatData();
                }
            }
        }
    }

    private void reconnect(String token) {

        // Connects only when running in the main process, whose name equals the package name. In
        // any other process nothing is loaded.
        if (getApplicationInfo().packageName.equals(App.getCurProcessName(getApplicationContext()))) {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    WinToast.toast(ConversationActivity.this, R.string.network_error_info);
                }

                @Override
                public void onSuccess(String userid) {

                    // Loads the conversation only after the connection succeeds, then installs
                    // RongCloudEvent's other listeners.
                    isChatData();
                    RongCloudEvent.getInstance().setOtherListener();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    WinToast.toast(ConversationActivity.this, R.string.network_error_info);
                }
            });
        }
    }

    /**
     * <p/>
     * 消息发送前监听器处理接口（是否发送成功可以从SentMessageErrorCode参数获取具体错误码）。
     */
    private class MySendMessageListener implements RongIM.OnSendMessageListener {
        /**
         * 消息被发出之前调用
         *
         * @param message 消息
         * @return
         */
        @Override
        public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {

            // Returns null instead of the message while mark is 1 or 2, so sends are withheld
            // after a failed appointment or friend check; mark 0 passes the message through
            // unchanged.
            Log.i("",""+mark);
            if(mark == 1){
                message = null;
            }else if(mark == 2){
                message = null;
            }

            return message;
        }

        /**
         * 消息发送完成之后调用
         *
         * @param message
         * @param sentMessageErrorCode 发送消息失败的状态，消息发送成功 SentMessageErrorCode 为 null。
         * @return
         */
        @Override
        public boolean onSent(io.rong.imlib.model.Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
            // A null error code means the send succeeded. For example, three successful sends
            // after the last received message store COUNT as "3".
            if(sentMessageErrorCode == null){
                count++;
                edit.putString("COUNT", "" + count);
                edit.apply();
            }

            // Only logs the content by message type; nothing else depends on it.
            MessageContent messageContent = message.getContent();
            if (messageContent instanceof TextMessage) {//文本消息
                TextMessage textMessage = (TextMessage) messageContent;
                Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
            } else if (messageContent instanceof ImageMessage) {//图片消息
                ImageMessage imageMessage = (ImageMessage) messageContent;
                Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
            } else if (messageContent instanceof VoiceMessage) {//语音消息
                VoiceMessage voiceMessage = (VoiceMessage) messageContent;
                Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
            } else if (messageContent instanceof RichContentMessage) {//图文消息
                RichContentMessage richContentMessage = (RichContentMessage) messageContent;
                Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
            } else {
                Log.d(TAG, "onSent-其他消息，自己来判断处理");
            }

            return false;
        }
    }

    /**
     * <p/>
     * 当有消息到来时被回调。
     */
    private class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {
        /**
         * 收到消息的处理。
         *
         * @param message 收到的消息实体。
         * @param left    剩余未拉取消息数目。
         * @return
         */
        @Override
        public boolean onReceived(io.rong.imlib.model.Message message, int left) {

            // Any received message resets the send count, whatever its sender. It also records
            // APP_STATUS, the current target as TARGETID and the local USERID as CHATID.
            count = 0;
            edit.putString("APP_STATUS", "true");
            edit.putString("TARGETID", mTargetId);
            edit.putString("COUNT", "" +count);
            edit.putString("CHATID", DemoContext.getInstance().getSharedPreferences().getString
                    ("USERID", ""));
            edit.apply();
            return false;
        }
    }
}
