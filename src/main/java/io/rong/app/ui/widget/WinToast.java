/*
 * Shows a short toast from either a literal string or a string resource id.
 */
package io.rong.app.ui.widget;

import android.content.Context;
import android.widget.Toast;

public class WinToast {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
