/*
 * Drives the login screen, where users sign in with a name and password or through QQ, WeChat or
 * Sina Weibo authorization. A password login goes through the demo API; its callback fires two
 * requests, one for a chat token (code 1) and one for user details (code 3). The token reply
 * connects RongIM, which then requests the friend list (code 4) and the topic list (code 5); the
 * topic reply can post a group sync (code 16). A third-party login looks up the open id (code 6),
 * creates an account when none comes back (code 7), then reuses the password login with the
 * platform id. Replies reach moreHandler by message code, and UI outcomes go through mHandler into
 * handleMessage.
 */
package io.rong.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.example.administrator.community.Bean.ThreeDataVO;
import com.example.administrator.community.Bean.ThreeUserInformationVO;
import com.example.administrator.community.ForgotPassActivity;
import com.example.administrator.community.NavbarActivity;
import com.example.administrator.community.R;
import com.google.gson.Gson;
import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.rong.app.DemoContext;
import io.rong.app.RongCloudEvent;
import io.rong.app.database.UserInfos;
import io.rong.app.model.QueryToics;
import io.rong.app.model.User;
import io.rong.app.model.UserDetail;
import io.rong.app.model.UserFriends;
import io.rong.app.ui.widget.EditTextHolder;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.ActivityUtil;
import io.rong.app.utils.RequestTokenMore;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, its own Handler.Callback for mHandler and the focus listener for
 * both EditTextHolders, so most UI events pass through the methods of this class.
 */
public class LoginActivity extends BaseApiActivity implements View.OnClickListener, Handler.Callback,EditTextHolder.OnEditTextFocusChangeListener {

    private static final String TAG =LoginActivity.class.getSimpleName();

	/**
	 * Also used as SharedPreferences keys and as Intent extra names in the register result, so the
	 * saved credentials and the returned credentials share one name.
	 */
	public static final String INTENT_USERNAME="intent_username";
	public static final String INTENT_PASSWORD="intent_password";


	/**
	 * Matched in onActivityResult to tell the register screen's result apart from the share
	 * library's authorization results.
	 */
	private int REQUEST_CODE_REGISTER=200;

    /**
     * Pairs an input field with its delete button; a holder is built for each field in onCreate.
     */
    EditTextHolder mEditUserNameEt;

    EditTextHolder mEditPassWordEt;

    private EditText mUserNameEt;
	private EditText mPassWordEt;

	private ImageView mLoginImg;

    private Button mSignInBt;
	private Button mRegister;

    private InputMethodManager mSoftManager;
    /**
     * Kept so onCallApiSuccess and onCallApiFailure can tell this login request apart from other
     * API callbacks the base activity delivers.
     */
    private AbstractHttpRequest<User> loginHttpRequest;
    private LoadingDialog mDialog;

    /**
     * Filled by Login or ThreeLogin and written to preferences once the user-detail reply (code 3)
     * succeeds.
     */
    String userName,passWord;

    /**
     * Endpoint for the open-id lookup posted by getDataList.
     */
    private String url="/api/Users/GetUserByOpenId";

    /**
     * What codes for mHandler; handleMessage acts on the success and failure codes, and the focus
     * codes are sent from the focus, touch and key handlers.
     */
    private int HANDLER_LOGIN_SUCCESS =1;
    private int HANDLER_LOGIN_FAILURE =3;
    private int HANDLER_LOGIN_HAS_FOCUS =4;
    private int HANDLER_LOGIN_HAS_NO_FOCUS =5;

    private FrameLayout mFrUserNameDelete;
    private FrameLayout mFrPasswordDelete;

    private Handler mHandler;

    private TextView mForgotPassWord;
    private ImageView mWeiBoThree,mWeiXinThree,mQqThree;
    /**
     * Set in getUserInfo to the platform's string form and compared with "QQ", "SINA" and "WEIXIN"
     * by getDataList and getThreeCreateUser to pick the id key.
     */
    private String threeName="";


    /**
     * Without a network connection only a toast is shown: no views are bound, no listeners are set
     * and mShareAPI stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.de_ac_login);
        mHandler=new Handler(this);
		if(!ActivityUtil.isNetWorkAvailable(this)){
			WinToast.toast(this, R.string.network_error_info);
		}else {

            // The back control always opens NavbarActivity with a "home" extra and closes this
            // screen.
            findViewById(R.id.back_main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, NavbarActivity.class).putExtra("home", "home"));
                    finish();
                }
            });
			mLoginImg = (ImageView)findViewById(R.id.de_login_logo);
			
			mUserNameEt = (EditText)findViewById(R.id.app_username_et);
			mPassWordEt = (EditText)findViewById(R.id.app_password_et);

            mSignInBt = (Button)findViewById(R.id.app_sign_in_bt);
			mRegister = (Button)findViewById(R.id.de_login_register);
            mForgotPassWord= (TextView)findViewById(R.id.de_login_forgot);


            mFrUserNameDelete=(FrameLayout) findViewById(R.id.fr_username_delete);
            mFrPasswordDelete=(FrameLayout) findViewById(R.id.fr_pass_delete);

            mWeiBoThree=(ImageView)findViewById(R.id.weibo);
            mWeiXinThree=(ImageView)findViewById(R.id.weixin);
            mQqThree=(ImageView)findViewById(R.id.qq_three);


            mSignInBt.setOnClickListener(this);
			mRegister.setOnClickListener(this);
			mUserNameEt.setOnClickListener(this);
			mPassWordEt.setOnClickListener(this);

            mWeiBoThree.setOnClickListener(this);
            mWeiXinThree.setOnClickListener(this);
            mQqThree.setOnClickListener(this);
            mForgotPassWord.setOnClickListener(this);

            // Each holder ties an EditText to its delete FrameLayout; no focus listener is set
            // yet.
            mEditUserNameEt=new EditTextHolder(mUserNameEt,mFrUserNameDelete,null);
            mEditPassWordEt=new EditTextHolder(mPassWordEt,mFrPasswordDelete,null);

            // Focus listeners are attached after a 200 ms delay, so focus changes before that task
            // runs, including during the setText calls in initData, never reach
            // onEditTextFocusChange.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEditPassWordEt.setmOnEditTextFocusChangeListener(LoginActivity.this);
                    mEditUserNameEt.setmOnEditTextFocusChangeListener(LoginActivity.this);
                }
            },200);


            // initData runs after the fields are bound, because it writes the saved credentials
            // into them.
            initData();
			// The share API is taken only on the network branch, so the third-party click cases
			// depend on this line having run.
			mShareAPI = UMShareAPI.get( this );
		}
	}
	
	/**
	 * Restores the last saved user name and password into the fields; a missing key gives an empty
	 * field.
	 */
	protected void initData(){
        mSoftManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mDialog = new LoadingDialog(this);
        if(DemoContext.getInstance()!=null){
            String username=DemoContext.getInstance().getSharedPreferences().getString(INTENT_USERNAME, "");
            String password=DemoContext.getInstance().getSharedPreferences().getString(INTENT_PASSWORD, "");

            mUserNameEt.setText(username);
            mPassWordEt.setText(password);
        }
	}

    /**
     * Acts only on the failure and success codes; any other what value, including the focus codes,
     * does nothing, and returning false lets no other handler step in.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Dismisses the loading dialog and shows a generic wrong name or password toast; every
        // failure path in this class ends here.
        if(msg.what==HANDLER_LOGIN_FAILURE){
            if(mDialog!=null) mDialog.dismiss();
             WinToast.toast(this,"用户名、密码错误");
        }else if(msg.what==HANDLER_LOGIN_SUCCESS){
			if(mDialog!=null) mDialog.dismiss();
			WinToast.toast(this,R.string.login_success);
            Set<String> set = new HashSet<String>();
            // The tag set holds one value, the saved user type, or an empty string when none is
            // stored.
            set.add(DemoContext.getInstance().getSharedPreferences().getString("USER_TYPE",""));
            //调用JPush API设置Alias
            JPushInterface.setAliasAndTags(this, DemoContext.getInstance().getSharedPreferences().getString(INTENT_USERNAME, ""), set,
                    new TagAliasCallback() {
                        @Override
                        public void gotResult(int code, String alias, Set<String> tags) {
                            System.out.println("状态："+code);
                            System.out.println("别名："+alias);
                            System.out.println("标签"+tags.toString());
                        }
                    });
            // Closing the activity is the last step of a successful login; the tag callback only
            // prints its result.
            this.finish();
        }
        return false;
    }

    /**
     * Dispatches on view id. The three third-party cases first set threeType, later read by
     * getThreeJson to pick the id field, then begin authorization only if the platform app is
     * installed.
     */
    @Override
    public void onClick(View view) {
		switch(view.getId()){
            // Tapping either field posts the has-focus code, which handleMessage ignores.
            case R.id.app_username_et:
            case R.id.app_password_et:
                Message mess0= Message.obtain();
                mess0.what=HANDLER_LOGIN_HAS_FOCUS;
                mHandler.sendMessage(mess0);
                break;

			case R.id.de_login_forgot:
                Intent intent1=new Intent(this,ForgotPassActivity.class);
                startActivity(intent1);
				break;

			// The network check runs again here because connectivity can change after onCreate.
			case R.id.app_sign_in_bt:
                if(!ActivityUtil.isNetWorkAvailable(this)){
                    WinToast.toast(this, R.string.network_error_info);
                }else{
                    Login();
                }
				break;
			case R.id.de_login_register:
                Intent intent=new Intent(this,RegisterActivity.class);
                startActivityForResult(intent,REQUEST_CODE_REGISTER);
				break;
            // threeType 2 marks Sina, matching the mapping getThreeJson uses to read "sinaId".
            case R.id.weibo:  /*微博第三方登陆*/
                if(!ActivityUtil.isNetWorkAvailable(this)){
                    WinToast.toast(this, R.string.network_error_info);
                }else{
                    threeType=2;
                    if (mShareAPI.isInstall(LoginActivity.this,SHARE_MEDIA.SINA)){
                        ProgressDialog dialog = new ProgressDialog(this);
                        dialog.setMessage("跳转新浪微博中，请稍候...");
                        // The progress dialog goes to the share library through Config.dialog;
                        // this activity never shows it.
                        Config.dialog = dialog;
                        SHARE_MEDIA platform = SHARE_MEDIA.SINA;
                        mShareAPI.doOauthVerify(LoginActivity.this,platform, umAuthListener);
                    }
                    else {
                        Toast.makeText(LoginActivity.this,"您的手机没有该软件，请安装后重试！",Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.weixin: /*微信第三方登陆*/
                if(!ActivityUtil.isNetWorkAvailable(this)){
                    WinToast.toast(this, R.string.network_error_info);
                }else{
                    threeType=1;
                    if (mShareAPI.isInstall(LoginActivity.this,SHARE_MEDIA.WEIXIN)){
                        ProgressDialog dialog = new ProgressDialog(this);
                        dialog.setMessage("跳转微信中，请稍候...");
                        Config.dialog = dialog;
                        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
                        mShareAPI.doOauthVerify(LoginActivity.this,platform, umAuthListener);
                    }
                    else {
                        Toast.makeText(LoginActivity.this,"您的手机没有该软件，请安装后重试！",Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case  R.id.qq_three: /*qq登陆*/
                if(!ActivityUtil.isNetWorkAvailable(this)){
                    WinToast.toast(this, R.string.network_error_info);
                }else{
                    threeType=0;
                    if (mShareAPI.isInstall(LoginActivity.this,SHARE_MEDIA.QQ)){
                        ProgressDialog dialog = new ProgressDialog(this);
                        dialog.setMessage("跳转QQ中，请稍候...");
                        Config.dialog = dialog;
                        SHARE_MEDIA platform = SHARE_MEDIA.QQ;
                        mShareAPI.doOauthVerify(LoginActivity.this,platform, umAuthListener);
                    }
                    else {
                        Toast.makeText(LoginActivity.this,"您的手机没有该软件，请安装后重试！",Toast.LENGTH_LONG).show();
                    }
                }
            // The QQ case has no break and falls into default, which only breaks.
            default:
                break;
		}
    }

    /**
     * First stage of third-party login: once authorization completes, getUserInfo fetches the
     * profile; errors and cancels only toast.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            WinToast.toast(LoginActivity.this, R.string.authorized_success);
            getUserInfo(platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            WinToast.toast(LoginActivity.this, R.string.authorized_fail);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            WinToast.toast(LoginActivity.this, R.string.authorized_cancel);
        }
    };

    /**
     * Second stage: reads the platform profile, copies the open id, avatar and nickname into
     * threeDataVO, then starts the server lookup through getDataList.
     */
    private void getUserInfo(final SHARE_MEDIA platform) {
        mShareAPI.getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA shareMedia, int action, Map<String, String> data) {
                // The platform comes from the outer parameter, not from the callback's shareMedia,
                // and is kept in the threeName field for the later request steps.
                threeName=platform.toString();
                // A null profile map, or a platform string matching none of the branches, ends the
                // flow silently.
                if (data!=null){
                  if(threeName.equals("QQ")){
                        // The map is serialized with Gson and reparsed as JSONObject so getString
                        // can be used; getString throws when a key is missing, which lands in the
                        // catch and shows the failure toast.
                        Gson gson=new Gson();
                        String json = gson.toJson(data);
                        try {
                            threeDataVO=new ThreeDataVO();
                            // QQ supplies "openid", "profile_image_url" and "screen_name"; Sina
                            // uses "uid" in place of "openid"; WeChat uses "openid", "headimgurl"
                            // and "nickname".
                            JSONObject jsonObject=new JSONObject(json);
                            threeDataVO.setOpenid(jsonObject.getString("openid"));
                            threeDataVO.setProfileImageUrl(jsonObject.getString("profile_image_url"));
                            threeDataVO.setScreenName(jsonObject.getString("screen_name"));
                            getDataList(threeDataVO.getOpenid().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            WinToast.toast(LoginActivity.this, R.string.authorized_fail);
                        }
                  }else if(threeName.equals("SINA")){
                      Gson gson=new Gson();
                      String json = gson.toJson(data);
                      try {
                          threeDataVO=new ThreeDataVO();
                          JSONObject jsonObject=new JSONObject(json);
                          threeDataVO.setOpenid(jsonObject.getString("uid"));
                          threeDataVO.setProfileImageUrl(jsonObject.getString("profile_image_url"));
                          threeDataVO.setScreenName(jsonObject.getString("screen_name"));
                          getDataList(threeDataVO.getOpenid().toString());
                      } catch (JSONException e) {
                          e.printStackTrace();
                          WinToast.toast(LoginActivity.this, R.string.authorized_fail);
                      }
                  }
                  else if(threeName.equals("WEIXIN")){
                      Gson gson=new Gson();
                      String json = gson.toJson(data);
                      System.out.println("json："+json);
                      try {
                          threeDataVO=new ThreeDataVO();
                          JSONObject jsonObject=new JSONObject(json);
                          threeDataVO.setOpenid(jsonObject.getString("openid"));
                          threeDataVO.setProfileImageUrl(jsonObject.getString("headimgurl"));
                          threeDataVO.setScreenName(jsonObject.getString("nickname"));
                          getDataList(threeDataVO.getOpenid().toString());
                      } catch (JSONException e) {
                          e.printStackTrace();
                          WinToast.toast(LoginActivity.this, R.string.authorized_fail);
                      }
                  }
                }

            }

            @Override
            public void onError(SHARE_MEDIA shareMedia, int action, Throwable t) {
                System.out.println("走onError");
            }

            @Override
            public void onCancel(SHARE_MEDIA shareMedia, int action) {
                System.out.println("onCancel");
            }
        });
    }


    /**
     * Password login: reads both fields, rejects an empty one with a toast, and otherwise sends
     * loginToken with this activity as the callback target.
     */
    private void Login(){
        userName=mUserNameEt.getEditableText().toString();
        passWord=mPassWordEt.getEditableText().toString();

        // TextUtils.isEmpty treats an empty field as missing, so "" for either value stops the
        // login before any request.
        if(TextUtils.isEmpty(userName)||TextUtils.isEmpty(passWord)){
            WinToast.toast(this,R.string.login_erro_is_null);
        }else{
			// The dialog is shown only when it exists and is hidden; after onStop sets mDialog to
			// null, this path shows no dialog.
			if(mDialog!=null&&!mDialog.isShowing()){
				mDialog.show();
			}
            // isFirst marks a fresh login, so httpGetTokenSuccess later refetches friends and
            // clears cached user infos.
            if(DemoContext.getInstance()!=null){
                loginHttpRequest=DemoContext.getInstance().getDemoApi().loginToken(userName,passWord,this);
                isFirst=true;
            }
        }
    }

    /**
     * Third-party login: the server-side account from getThreeJson is logged in through the same
     * loginToken call as a password login.
     */
    private void ThreeLogin(){
        userName=threeUserInformationVO.getUserName().toString();
        // The platform id serves as both user name and password.
        passWord=threeUserInformationVO.getUserName().toString();

        if(TextUtils.isEmpty(userName)||TextUtils.isEmpty(passWord)){
            WinToast.toast(this,R.string.login_erro_is_null);
        }else{
            // A new LoadingDialog is always made here, so this path works even after onStop has
            // nulled mDialog.
            mDialog = new LoadingDialog(this);
            mDialog.show();
            if(DemoContext.getInstance()!=null){
                loginHttpRequest=DemoContext.getInstance().getDemoApi().loginToken(userName,passWord,this);
                isFirst=true;

            }
        }
    }
    /**
     * Only the reply to the stored login request is handled; other requests of this activity come
     * back through moreHandler.
     */
    @Override
    public void onCallApiSuccess(AbstractHttpRequest request, Object obj) {

        // After onDestroy clears loginHttpRequest, a late reply fails this check and is dropped.
        if(loginHttpRequest!=null&&loginHttpRequest.equals(request))
        {
            Log.i("","" + obj);
           loginApiSuccess(obj);
        }
    }
/**
 * Set true by Login and ThreeLogin and read in the RongIM connect success callback.
 */
private boolean isFirst=false;
    /**
     * Any failed API call marks the user logged out and posts the failure code, before checking
     * whether it was the login request.
     */
    @Override
    public void onCallApiFailure(AbstractHttpRequest request, BaseException e) {
        SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
        edit.putString("ISLOGIN","false");
        edit.apply();
        Log.i("",request + "---"  +e );
        Log.i("",e.getLocalizedMessage() + "----"  +e.getMessage() + "---" + request.getResStream());
        // The failure message dismisses the dialog and toasts, so the dismiss below can run a
        // second time on the same dialog.
        mHandler.obtainMessage(HANDLER_LOGIN_FAILURE).sendToTarget();

        if(loginHttpRequest!=null&&loginHttpRequest.equals(request) && mDialog!=null){
            mDialog.dismiss();
        }
    }
    /**
     * Handles the login token reply. With an access token it fires the chat-token request (code 1)
     * and the user-detail request (code 3) together, then stores the OAuth tokens and user id.
     */
    private void loginApiSuccess(Object obj){
        if(obj instanceof User){
            User user = (User)obj;
            // A User with a null access token counts as wrong credentials; an obj that is not a
            // User is ignored.
            if(user.getAccess_token()!=null) {
                /**存储获取的access_token*/
                if(DemoContext.getInstance()!=null) {
                    // Both getResult calls use one RequestTokenMore bound to moreHandler; the last
                    // argument is the code the reply arrives with.
                    requestTokenMore = new RequestTokenMore(moreHandler);
                    requestTokenMore.getResult("api/Users/GetToken?uid=" + user.getUserId(), this, null, 1);
                    requestTokenMore.getResult("api/Users/GetUserInfo/" + user.getUserId(), this, null, 3);

                    // The tokens are written after the two requests are sent, so they are only in
                    // preferences by the time replies are handled on the main thread.
                    SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
                    edit.putString("access_token", user.getAccess_token());
                    edit.putString("token_type", user.getToken_type());
                    edit.putString("refresh_token", user.getRefresh_token());
                    edit.putString("USERID",user.getUserId());
                    edit.apply();

                    Log.i(TAG, "----login success---");
                }

            }else{
				// This branch dismisses the dialog and also posts the failure code, so two toasts
				// can appear, one from here and one from handleMessage.
				if(mDialog!=null) {
					mDialog.dismiss();

				}
                mHandler.obtainMessage(HANDLER_LOGIN_FAILURE).sendToTarget();
				 WinToast.toast(this,R.string.app_user_pass_error);
            }
        }
    }

    /**
     * Connects RongIM with the token from code 1. On success it loads friends, records the user
     * id, sets the cloud event listener and requests the topic list (code 5).
     */
    private void httpGetTokenSuccess(String token){
        try{
            // Exceptions thrown synchronously by connect are printed; connect errors and a bad
            // token only log through the callback.
            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    Log.e(TAG, "----connect onTokenIncorrect--");
                }

                @Override
                public void onSuccess(String userId) {
                    Log.d(TAG, "----connect onSuccess userId----:" + userId);
                    // On a fresh login the friend list is always requested and the cached user
                    // infos are deleted.
                    if(isFirst){
                        requestTokenMore=new RequestTokenMore(moreHandler);
                        requestTokenMore.getResult("api/Users/GetUsersFriends?uid="+userId,LoginActivity.this,null,4);
                        DemoContext.getInstance().deleteUserInfos();
                    }else {
                        // When the activity did not start a fresh login, friends are fetched only
                        // if the local cache is null or empty.
                        List<UserInfos> friendsListInfo = DemoContext.getInstance().loadAllUserInfos();
                        if(friendsListInfo==null||friendsListInfo.size()==0) {
                            requestTokenMore = new RequestTokenMore(moreHandler);
                            requestTokenMore.getResult("api/Users/GetUsersFriends?uid=" + userId, LoginActivity.this, null, 4);
                        }
                    }
					// The id from RongIM overwrites USERID, so later reads use the chat id.
					SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
					edit.putString("USERID",userId);
					edit.apply();
                    RongCloudEvent.getInstance().setOtherListener();
                    // The topic request is posted with code 5, and that case reads userDetail, so
                    // it relies on the code-3 reply having been handled.
                    requestTokenMore=new RequestTokenMore(moreHandler);
                    requestTokenMore.postResult("api/Topic/QueryToics?uid="+userId,LoginActivity.this,null,null,5);
                }
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.e(TAG, "----connect onError ErrorCode----:" + errorCode);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set by the code-3 reply and read by the code-5 reply; it holds the success flag and the
     * user's profile.
     */
    private UserDetail userDetail;
	/**
	 * Shared across code-4 replies and never cleared, so each reply adds to entries already in the
	 * list.
	 */
	List<UserInfos> friendsList=new ArrayList<UserInfos>();
	/**
	 * Receives every RequestTokenMore reply, routed by what code with the response text in obj.
	 */
	private Handler moreHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:// 获取融云 token 并连接
					// The reply must be JSON with an object "result" holding "token"; a parse
					// failure is printed and nothing connects.
					String json= (String) msg.obj;
					String token="";
					try {
						JSONObject jb=new JSONObject(json);
						JSONObject result=jb.getJSONObject("result");
						token=result.getString("token");

						SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
						edit.putString("TOKEN",token);
						edit.apply();
						// The token is stored before connecting, so it stays saved even if the
						// connection fails.
						httpGetTokenSuccess(token);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 4:// 获取好友  api/Users/GetUsersFriends?uid
					String result= (String) msg.obj;
					// Parsed with Gson into UserFriends; a reply with an empty result list writes
					// nothing.
					UserFriends userFriends= gson.fromJson(result,UserFriends.class);

                    Log.i("",""+userFriends.result);
					// Friends get status "1", and the logged-in user is appended with status "0",
					// using saved values or the "default" fallback.
					if(userFriends.result.size()!=0){

						for(int i=0;i<userFriends.result.size();i++){
							UserInfos userInfos=new UserInfos();
							userInfos.setUserid(userFriends.result.get(i).friendId);
							userInfos.setUsername(userFriends.result.get(i).friendName);
							// A null friendFace leaves the portrait unset instead of storing null.
							userInfos.setStatus("1");
							if(userFriends.result.get(i).friendFace!=null)
							userInfos.setPortrait(userFriends.result.get(i).friendFace);
							friendsList.add(userInfos);
						}
						UserInfos addUserInfo = new UserInfos();
						if(DemoContext.getInstance()!=null) {
							String id = DemoContext.getInstance().getSharedPreferences().getString("USERID", "default");
							String name = DemoContext.getInstance().getSharedPreferences().getString("USER_NICKNAME", "default");
							String portrait = DemoContext.getInstance().getSharedPreferences().getString("USER_PORTRAIT", "default");

							addUserInfo.setUsername(name);
							addUserInfo.setUserid(id);
							addUserInfo.setPortrait(portrait);
							addUserInfo.setStatus("0");
							friendsList.add(addUserInfo);
						}
						// Each entry is copied into a new UserInfos before
						// insertOrReplaceUserInfos, so database writes don't use the list's own
						// objects; entries with the same id replace each other.
						if(friendsList!=null){
							for(UserInfos friendsInfo:friendsList){
								UserInfos f=new UserInfos();
								f.setUserid(friendsInfo.getUserid());
								f.setUsername(friendsInfo.getUsername());
								f.setPortrait(friendsInfo.getPortrait());
								f.setStatus(friendsInfo.getStatus());
								DemoContext.getInstance().insertOrReplaceUserInfos(f);
							}
						}
					}
					break;
                case 5:// 获取话题并同步群组  api/Topic/QueryToics?uid
                    // Runs only when the code-3 reply succeeded; otherwise the topic list is
                    // dropped.
                    if(userDetail.success.equals("true")){

                        String result5 = (String) msg.obj;
                        QueryToics queryToics= gson.fromJson(result5,QueryToics.class);

                        List<Group> grouplist=new ArrayList<Group>();
                        if(queryToics.result.size()>0) {
                            String topicId="";
                            String topicTitle="";

                            String topicIds="";
                            String topicContents="";
                            // Builds comma-joined id and content strings with a trailing comma,
                            // for example ids "11" and "12" give "11,12,".
                            for(int i=0;i<queryToics.result.size();i++){
                                topicId=queryToics.result.get(i).topicId;
                                topicTitle=queryToics.result.get(i).topicContent;

                                topicIds+=topicId+",";
                                topicContents+=topicTitle+",";
                                // A topic with both a face URL and content becomes a Group with
                                // that name and avatar; otherwise it gets an empty name and no
                                // avatar.
                                if(queryToics.result.get(i).topicFace!=null&&topicTitle!=null){
                                    Uri url = Uri.parse(queryToics.result.get(i).topicFace);
                                    grouplist.add(new Group(topicId, topicTitle, url));
                                }else{
                                    grouplist.add(new Group(topicId, "", null));
                                }
                            }

                            // The id from the user-detail reply is used, not the RongIM user id
                            // stored under USERID.
                            String userId=userDetail.result.id;

                            Log.i("",""+topicIds);
                            Log.i("",""+topicIds.substring(0,topicIds.length()-1));
                            Log.i("",""+userId);
                            // The map is keyed by each topic's id field, while each Group holds
                            // topicId; the two loops line up by index because every topic adds
                            // exactly one Group.
                            HashMap<String, Group> groupM = new HashMap<String, Group>();
                            for (int i = 0; i < grouplist.size(); i++) {
                                groupM.put(queryToics.result.get(i).id, grouplist.get(i));
                                Log.i(TAG, "----get MyGroup id----" + queryToics.result.get(i).id);
                            }
                            Log.i("", groupM + "");

                            if(DemoContext.getInstance() != null){
                                DemoContext.getInstance().setGroupMap(groupM);
                            }

                            // The sync is sent only when there is at least one group and a RongIM
                            // client exists; the result comes back as code 16.
                            if(grouplist.size()>0&&RongIM.getInstance() != null  &&  RongIM.getInstance().getRongIMClient() != null){
                                Map<String,String> m = new HashMap<>();
                                m.put("uid",userDetail.result.id);
                                // substring removes the trailing comma, turning "11,12," into
                                // "11,12"; the result size check above keeps the string from being
                                // empty.
                                m.put("topicId", topicIds.substring(0,topicIds.length()-1));
                                m.put("topicTitle",topicContents.substring(0,topicContents.length()-1));
                                requestTokenMore = new RequestTokenMore(moreHandler);
                                requestTokenMore.postResult("api/Users/SyncGroup",LoginActivity.this,null,m,16);
                            }
                        }
                    }
                    break;
				// Handles the user-detail reply; on success it posts the login success code and
				// saves the profile, the credentials and the logged-in flag.
				case 3:
					String userJson= (String) msg.obj;
					userDetail=gson.fromJson(userJson,UserDetail.class);

					if(userDetail.success.equals("true")){

                        // Posted before the preference writes but handled after them, since the
                        // message waits on the main queue.
                        mHandler.obtainMessage(HANDLER_LOGIN_SUCCESS).sendToTarget();

						SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
						edit.putString("USER_PORTRAIT",userDetail.result.face);
						edit.putString("USER_NICKNAME",userDetail.result.nickName);

                        // A missing company id is saved as "0", so readers always find a value.
                        if (userDetail.result.companyId == null) {
                            edit.putString("USER_COMPANYID", "0");
                        } else {
                            edit.putString("USER_COMPANYID", userDetail.result.companyId);
                        }
						edit.putString("USER_TYPE",userDetail.result.userType);
						edit.putString("USER_PHONE",userDetail.result.phone);
                        // These are the values from Login or ThreeLogin, so initData restores them
                        // on the next visit.
                        edit.putString(INTENT_PASSWORD,passWord);
                        edit.putString(INTENT_USERNAME,userName);
                        edit.putBoolean("DEMO_ISFIRST",false);
                        edit.putString("ISLOGIN","true");
						edit.apply();

					}else{
                        // On failure the server's msg is shown, followed by the generic failure
                        // toast from handleMessage.
                        WinToast.toast(LoginActivity.this,""+userDetail.msg);
                        mHandler.obtainMessage(HANDLER_LOGIN_FAILURE).sendToTarget();
					}
					break;
                // Open-id lookup reply. A successful reply with a non-empty result logs in the
                // found account; a "result" that is empty or reads as the string "null" means no
                // account, so one is created.
                case 6:
                    String loginJson= (String) msg.obj;
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(loginJson);
                        String success=jsonObject.getString("success");
                        if(success.equals("true")){
                            String resultStr=jsonObject.getString("result");
                            if(!resultStr.equals("null")&&!resultStr.equals("")){
                                getThreeJson(loginJson);
                            }else{
                                // getThreeCreateUser posts the profile and returns as code 7,
                                // which goes through the same getThreeJson path.
                                getThreeCreateUser();
                            }
                        }else{
                            WinToast.toast(LoginActivity.this,"错误信息:"+jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The create-user reply is passed to getThreeJson, which checks "success" itself.
                case 7:
                    String jsonCreate= (String) msg.obj;
                    getThreeJson(jsonCreate);
                    break;
                // Group sync result; success and failure only log.
                case 16:
                    String jsonGroup= (String) msg.obj;
                    try {
                        JSONObject groupObject= new JSONObject(jsonGroup);
                        String success=groupObject.getString("success");
                        if(success.equals("true")){
                            Log.i(TAG,"---syncGroup-onSuccess---");
                        }else{
                            Log.e(TAG,"---syncGroup-onError---"+groupObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
			}
		}
	};

	/**
	 * Reassigned each time a new request chain starts; replies still arrive through moreHandler.
	 */
	private RequestTokenMore requestTokenMore;

    /**
     * Every result is passed to the share library first so it can finish a pending authorization,
     * then checked against the register request code.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
		// A successful registration fills both fields but doesn't log in.
		if(requestCode==REQUEST_CODE_REGISTER&&resultCode==RESULT_OK){
			if(data!=null){
                mUserNameEt.setText(data.getStringExtra(INTENT_USERNAME));
				mPassWordEt.setText(data.getStringExtra(INTENT_PASSWORD));
			}

		}
	}

    /**
     * For either field, gaining focus sends the has-focus code; losing focus sends a message with
     * what 0, which matches no code in handleMessage.
     */
    @Override
    public void onEditTextFocusChange(View v, boolean hasFocus) {
        Message mess = Message.obtain();
        switch (v.getId()){
            case R.id.app_username_et:
            case R.id.app_password_et:
                if(hasFocus){
                    mess.what=HANDLER_LOGIN_HAS_FOCUS;
                }
                mHandler.sendMessage(mess);
                break;
        }
    }
    /**
     * A touch down outside the fields hides the keyboard of the focused view and posts the
     * no-focus code; the touch is always passed to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {  //按下

            // Without a focused view or window token there is no keyboard to hide, so the event
            // goes straight to the superclass.
            if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null) {
                return super.onTouchEvent(event);
            }

            if(mSoftManager==null)
            mSoftManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // 隐藏输入法
            mSoftManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            Message mess = Message.obtain();
            mess.what=HANDLER_LOGIN_HAS_NO_FOCUS;
            mHandler.sendMessage(mess);

        }

        return super.onTouchEvent(event);
    }
    /**
     * Back and Escape post the no-focus code before normal dispatch, so the key still goes back or
     * closes as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                Message mess = Message.obtain();
                mess.what=HANDLER_LOGIN_HAS_NO_FOCUS;
                mHandler.sendMessage(mess);
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Dismisses and drops the dialog so it doesn't outlive the visible screen; ThreeLogin and
     * getDataList make new ones, while Login then shows none.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(mDialog!=null){
            mDialog.dismiss();
            mDialog=null;
        }
    }

    /**
     * Hides the keyboard when leaving the screen; mSoftManager is fetched here when initData never
     * ran.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mSoftManager==null)
        mSoftManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!=null){
            // 隐藏输入法
            mSoftManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clearing loginHttpRequest makes onCallApiSuccess ignore a reply that arrives after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loginHttpRequest!=null) {
            loginHttpRequest = null;
            Log.e(TAG,"------OnDestory--loginHttpRequest-");
        }
    }

    /**
     * Filled by getUserInfo, then read by getThreeCreateUser when the server has no account for
     * the open id.
     */
    private ThreeDataVO threeDataVO;
    private ThreeUserInformationVO threeUserInformationVO;
    /**
     * Posts the open id to the lookup endpoint under a platform-specific key; the reply returns as
     * code 6, and the new dialog is passed along with the request.
     */
    private void getDataList(String openid){
        if(!ActivityUtil.isNetWorkAvailable(this)){
            WinToast.toast(this, R.string.network_error_info);
        }else {
            mDialog = new LoadingDialog(this);
            mDialog.show();
            Map<String, String> map = new HashMap<String, String>();

            // If threeName matches none of the three platforms, the map is posted empty.
            if(threeName.equals("QQ")){
                map.put("qqId", openid);
            }else if(threeName.equals("SINA")){
                map.put("sinaId",openid);
            }else if(threeName.equals("WEIXIN")){
                map.put("weixinId",openid);
            }

            new RequestTokenMore(moreHandler);
            RequestTokenMore.postResult(url,this,mDialog, map, 6);
        }
    }
    private UMShareAPI mShareAPI = null;

    /**
     * Creates a server account from the stored third-party profile and returns its reply as code
     * 7; it shows the existing mDialog, so getDataList must have set it first.
     */
    private void getThreeCreateUser() {
        if (!ActivityUtil.isNetWorkAvailable(this)) {
            WinToast.toast(this, R.string.network_error_info);
        } else {
            // The dialog made in getDataList is reused rather than replaced.
            mDialog.show();
            Map<String, String> map = new HashMap<String, String>();
            if(threeName.equals("QQ")){
                map.put("qqId", threeDataVO.getOpenid().toString());
                map.put("nikeName",threeDataVO.getScreenName().toString());
                map.put("face",threeDataVO.getProfileImageUrl().toString());
            }else if(threeName.equals("SINA")){
                map.put("sinaId", threeDataVO.getOpenid().toString());
                map.put("nikeName",threeDataVO.getScreenName().toString());
                map.put("face",threeDataVO.getProfileImageUrl().toString());
            }else if(threeName.equals("WEIXIN")){
                map.put("weixinId",threeDataVO.getOpenid().toString());
                map.put("nikeName",threeDataVO.getScreenName().toString());
                map.put("face",threeDataVO.getProfileImageUrl().toString());
            }

            // The platform id key follows threeName, while the nickname and avatar keys are the
            // same for every platform.
            new RequestTokenMore(moreHandler);
            RequestTokenMore.postResult("/api/Users/AddUser", this, mDialog, map, 7);
        }
    }

    // 0: QQ, 1: 微信, 2: 新浪微博
    private int threeType;
    /**
     * Shared by the code-4, code-5 and code-3 reply handlers.
     */
    private Gson gson=new Gson();
    /**
     * Reads the account from a lookup or create reply, saves its avatar and nickname, marks the
     * user logged in and calls ThreeLogin; a reply whose success is not "true" is ignored.
     */
    private void getThreeJson(String json) {
        JSONObject jsonObject= null;
        try {
            jsonObject = new JSONObject(json);
        String success=jsonObject.getString("success");
        if(success.equals("true")){
            threeUserInformationVO=new ThreeUserInformationVO();
            JSONObject object= jsonObject.getJSONObject("result");
            threeUserInformationVO.setNickName(object.getString("nickName"));
            threeUserInformationVO.setFace(object.getString("face"));
            // The id field depends on the button pressed: 0 reads "qqId", 1 "weixinId", 2
            // "sinaId", and any other value "userName".
            if(threeType==0){
                threeUserInformationVO.setUserName(object.getString("qqId"));
            }else if(threeType==1){
                threeUserInformationVO.setUserName(object.getString("weixinId"));
            }else if(threeType==2){
                threeUserInformationVO.setUserName(object.getString("sinaId"));
            }else {
                threeUserInformationVO.setUserName(object.getString("userName"));
            }
            // These preferences are written before the login request; the code-3 reply overwrites
            // them when it succeeds.
            SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();
            edit.putString("USER_PORTRAIT",object.getString("face"));
            edit.putString("USER_NICKNAME",object.getString("nickName"));
            edit.putString("ISLOGIN","true");
            edit.apply();

            // Goes on with the same token and user-detail chain a password login uses.
            ThreeLogin();
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
