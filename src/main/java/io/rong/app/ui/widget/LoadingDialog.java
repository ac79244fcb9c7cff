/*
 * Titleless dialog whose only content is a text view with a fixed loading message, padded 40
 * pixels on each side.
 */
package io.rong.app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Has to come before setContentView, because the platform rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setPadding(40, 40, 40, 40);
        setContentView(text);
    }
}
