package com.example.administrator.community.Utils;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    private static long lastClickTime = -500; // no click yet (Robolectric's clock starts at 100 ms)

    /** true when called again within 500 ms of the last accepted call */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        long timeD = time - lastClickTime;
        // 0 < timeD also rejects a clock reading equal to the last accepted one.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        // Only accepted calls move lastClickTime. For example, accepted at 1000, a call at 1300
        // returns true, and one at 1600 returns false.
        lastClickTime = time;
        return false;
    }

    public static String getCurrentTime() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // It uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static boolean isEmpty(CharSequence text) {
        // Whitespace-only text also counts as empty.
        return text == null || text.toString().trim().length() == 0;
    }
}
