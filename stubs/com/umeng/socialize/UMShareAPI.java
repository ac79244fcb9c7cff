/* Stand-in for Umeng social SDK's UMShareAPI: checks the platform's app is installed; sign-in answers the user a test gave, else cancel. */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final Map<SHARE_MEDIA, Map<String, String>> platformUsers = new HashMap<SHARE_MEDIA, Map<String, String>>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** A test's own call: the platform signs in this user (null: the user cancels). */
    public static void setPlatformUserForTest(SHARE_MEDIA platform, Map<String, String> user) {
        platformUsers.put(platform, user);
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String appPackage;
        if (platform == SHARE_MEDIA.SINA) {
            appPackage = "com.sina.weibo";
        } else if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) {
            appPackage = "com.tencent.mobileqq";
        } else {
            appPackage = "com.tencent.mm";
        }
        try {
            activity.getPackageManager().getPackageInfo(appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, listener);
    }

    /**
     * Empty in this stub because answers are posted straight to the listener, unlike Umeng's
     * UMShareAPI, which needs this call to pass the platform app's result on to the listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> user = platformUsers.get(platform);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    listener.onComplete(platform, 0, user);
                } else {
                    listener.onCancel(platform, 0);
                }
            }
        });
    }
}
