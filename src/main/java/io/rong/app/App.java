/*
 * Sets up process-wide services when the app starts: the shared DemoContext first, then the
 * default image loader, the IM kit and the RongCloudEvent singleton.
 */
package io.rong.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imkit.RongIM;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the others because HttpHelper and RongCloudEvent's lookups read
        // DemoContext.getInstance(), which is null until init has run.
        DemoContext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        RongIM.init(this);
        RongCloudEvent.init(this);
    }

    /**
     * Matches this process's pid against the running-process list and returns that entry's name,
     * or null if no entry matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }
}
