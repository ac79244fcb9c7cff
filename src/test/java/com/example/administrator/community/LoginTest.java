/*
 * Checks LoginActivity under Robolectric: name and password login against the test server, the
 * empty-field and wrong-password toasts, the offline screen, sign-in through the three platform
 * buttons, and the register, forgot and back links. Platform sign-in uses UMShareAPI's test hook
 * to supply a platform user and the package manager shadow to make the platform app appear
 * installed; resetPlatformUsers clears that hook after each test. Results are read from the
 * preferences via prefs(), from the server state, from DemoContext and from the jpush preferences.
 */
package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.rong.app.DemoContext;
import io.rong.app.database.UserInfos;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.activity.RegisterActivity;
import io.rong.imkit.RongIM;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerCase {

    /**
     * Clears the platform user of every SHARE_MEDIA value after each test, so a user set by one
     * test is not supplied to the next one's platform button.
     */
    @After
    public void resetPlatformUsers() {
        for (SHARE_MEDIA platform : SHARE_MEDIA.values()) UMShareAPI.setPlatformUserForTest(platform, null);
    }

    /**
     * User zhangsan logs in; the test checks the saved user, the IM client, the cached friends and
     * groups, the push alias and tags, and that a fresh screen is prefilled with the name and
     * password.
     */
    @Test
    public void loginByNameAndPasswordSavesTheUserConnectsAndIsRememberedNextTime() throws Exception {
        final LoginActivity login = open();
        type(login, "zhangsan", "123456");
        login.findViewById(R.id.app_sign_in_bt).performClick();
        // Finishing alone is not enough: the wait also covers the server holding group entries for
        // user 1, so the group checks below do not race the screen closing.
        waitFor(() -> login.isFinishing() && server.state().groups.containsKey("1"));

        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs().getString("USERID", ""));
        assertEquals("张三", prefs().getString("USER_NICKNAME", ""));
        assertEquals("0", prefs().getString("USER_TYPE", ""));
        assertEquals("true", prefs().getString("ISLOGIN", ""));
        assertNotNull(RongIM.getInstance().getRongIMClient());
        Map<String, String> friends = new HashMap<String, String>();
        for (UserInfos f : DemoContext.getInstance().loadAllUserInfos()) friends.put(f.getUserid(), f.getUsername());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("2", "李四");
        expected.put("1", "张三");
        // The cached user list holds the logged-in user as well as friend 2.
        assertEquals(expected, friends);
        Map<String, String> groups = new LinkedHashMap<String, String>();
        groups.put("1", "焦虑互助");
        groups.put("2", "失眠交流");
        // Map equality ignores order, so this checks only the group ids and names, not their
        // sequence.
        assertEquals(groups, server.state().groups.get("1"));
        assertEquals(2, DemoContext.getInstance().getGroupMap().size());
        SharedPreferences jpush = login.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        assertEquals("zhangsan", jpush.getString("alias", ""));
        // The push tags hold just the user type "0".
        assertEquals(Collections.singleton("0"), jpush.getStringSet("tags", null));

        LoginActivity again = open();
        // A fresh screen is prefilled from the previous successful login.
        assertEquals("zhangsan", field(again, R.id.app_username_et).getText().toString());
        assertEquals("123456", field(again, R.id.app_password_et).getText().toString());
    }

    /**
     * An empty password or name is refused at once with the same toast; ShadowToast.reset between
     * them keeps the second check from passing on the first toast. A wrong password brings the
     * server's error toast, ISLOGIN reads "false" and the screen stays open.
     */
    @Test
    public void wrongPasswordOrAnEmptyFieldDoesNotLogIn() throws Exception {
        loginAs("1", "0");
        LoginActivity login = open();
        String isNull = login.getString(R.string.login_erro_is_null);
        type(login, "zhangsan", "");
        login.findViewById(R.id.app_sign_in_bt).performClick();
        assertEquals(isNull, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(login, "", "123456");
        login.findViewById(R.id.app_sign_in_bt).performClick();
        assertEquals(isNull, ShadowToast.getTextOfLatestToast());

        type(login, "zhangsan", "654321");
        login.findViewById(R.id.app_sign_in_bt).performClick();
        waitForToast("用户名、密码错误");
        assertEquals("false", prefs().getString("ISLOGIN", ""));
        assertFalse(login.isFinishing());
    }

    /**
     * With no active network the screen toasts the network error on start, and a full back key
     * press, down then up, finishes it.
     */
    @Test
    public void withoutNetworkTheScreenSaysSoAndLeavesOnBack() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        LoginActivity login = open();
        assertEquals(login.getString(R.string.network_error_info), ShadowToast.getTextOfLatestToast());
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
    }

    /**
     * None of the platform apps is installed here, so each button only toasts the install request;
     * resetting first makes each check see its own click's toast.
     */
    @Test
    public void platformButtonsAskToInstallTheMissingApp() {
        LoginActivity login = open();
        for (int button : new int[]{R.id.qq_three, R.id.weixin, R.id.weibo}) {
            ShadowToast.reset();
            login.findViewById(button).performClick();
            assertEquals("您的手机没有该软件，请安装后重试！", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * An unknown open id makes the server add a user with that id and nickname, and the login
     * stores that user with the open id as the saved username and as the push alias.
     */
    @Test
    public void newQqOpenIdAddsAUserAndLogsInWithIt() throws Exception {
        install("com.tencent.mobileqq");
        UMShareAPI.setPlatformUserForTest(SHARE_MEDIA.QQ,
                user("openid", "qq-777", "screen_name", "小明", "profile_image_url", "http://img.example.com/q.png"));
        platformLogin(R.id.qq_three);

        // Six users now, and the added one has id 6.
        assertEquals(6, server.state().users.size());
        server.State.User added = server.state().users.get("6");
        assertEquals("qq-777", added.qqId);
        assertEquals("小明", added.nickName);
        assertEquals("6", prefs().getString("USERID", ""));
        assertEquals("小明", prefs().getString("USER_NICKNAME", ""));
        assertEquals("true", prefs().getString("ISLOGIN", ""));
        assertEquals("qq-777", prefs().getString(LoginActivity.INTENT_USERNAME, ""));
        assertEquals("qq-777", RuntimeEnvironment.getApplication().getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", ""));
    }

    /**
     * The two users added by API become users 6 and 7; signing in with their open ids logs into
     * those users and the server adds no further user.
     */
    @Test
    public void existingWeChatOrWeiboOpenIdLogsInWithoutANewUser() throws Exception {
        // Each AddUser call adds one user, first 6 then 7.
        call("api/Users/AddUser", "weixinId=wx-6&nikeName=wx&face=");
        call("api/Users/AddUser", "sinaId=wb-7&nikeName=wb&face=");
        install("com.tencent.mm");
        install("com.sina.weibo");
        UMShareAPI.setPlatformUserForTest(SHARE_MEDIA.WEIXIN, user("openid", "wx-6", "nickname", "wx", "headimgurl", ""));
        // The two platforms give their id under different keys, openid and uid.
        UMShareAPI.setPlatformUserForTest(SHARE_MEDIA.SINA, user("uid", "wb-7", "screen_name", "wb", "profile_image_url", ""));

        platformLogin(R.id.weixin);
        assertEquals("6", prefs().getString("USERID", ""));
        platformLogin(R.id.weibo);
        assertEquals("7", prefs().getString("USERID", ""));
        assertEquals(7, server.state().users.size());
    }

    /**
     * Register starts RegisterActivity for a result, and a result carrying name and password fills
     * the two fields; forgot starts ForgotPassActivity and keeps the screen; back starts
     * NavbarActivity with the "home" extra and finishes.
     */
    @Test
    public void registerFillsTheFieldsForgotAndBackLeave() {
        LoginActivity login = open();
        ShadowActivity screen = shadowOf(login);
        login.findViewById(R.id.de_login_register).performClick();
        ShadowActivity.IntentForResult register = screen.getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // receiveResult delivers the result as if the registration screen had returned RESULT_OK.
        screen.receiveResult(register.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginActivity.INTENT_USERNAME, "newbie").putExtra(LoginActivity.INTENT_PASSWORD, "pw-1"));
        assertEquals("newbie", field(login, R.id.app_username_et).getText().toString());
        assertEquals("pw-1", field(login, R.id.app_password_et).getText().toString());

        login.findViewById(R.id.de_login_forgot).performClick();
        assertEquals(ForgotPassActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.back_main).performClick();
        Intent home = screen.getNextStartedActivity();
        assertEquals(NavbarActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("home", home.getStringExtra("home"));
        assertTrue(login.isFinishing());
    }

    /**
     * setup() runs create, start and resume, so toasts shown on start are already recorded when
     * this returns.
     */
    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void type(Activity activity, String name, String password) {
        field(activity, R.id.app_username_et).setText(name);
        field(activity, R.id.app_password_et).setText(password);
    }

    /**
     * Registering a bare PackageInfo with the shadow package manager makes that package count as
     * installed.
     */
    private static void install(String appPackage) {
        PackageInfo info = new PackageInfo();
        info.packageName = appPackage;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Pairs up alternating keys and values, so ("uid", "wb-7") maps uid to wb-7; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> user(String... keysAndValues) {
        Map<String, String> user = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) user.put(keysAndValues[i], keysAndValues[i + 1]);
        return user;
    }

    /** Clicks a platform button on a fresh login screen and waits for the login to finish it. */
    private static void platformLogin(int button) throws Exception {
        final LoginActivity login = open();
        login.findViewById(button).performClick();
        waitFor(() -> login.isFinishing());
        // The success toast is the same string resource as for the name-and-password login.
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
    }
}
