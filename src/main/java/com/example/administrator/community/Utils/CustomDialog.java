/*
 * Builds a title-less dialog entirely in code. The layout is a header row with a round portrait
 * and the title, then the tag, date and content lines, then equal-width 取消 and 确定 buttons. Callers
 * fill the fields through the accessors and attach button behaviour with the two listener setters.
 */
package com.example.administrator.community.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.administrator.community.View.RoundImageView;

/** Topic card: portrait and title, tag, time, content, then 取消 / 确定. */
public class CustomDialog extends Dialog {

    private TextView title, content, datetime, tagname;
    private RoundImageView personage_head;
    private Button positive, negative;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A 16 dp spacing in pixels; for example a density of 2 gives 32 px. It is used for
        // padding and also sets the portrait size.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(context);
        personage_head = new RoundImageView(context);
        // The portrait is a square three spacings wide, so 48 dp on each side.
        head.addView(personage_head, new LinearLayout.LayoutParams(pad * 3, pad * 3));
        title = new TextView(context);
        title.setTextSize(18);
        title.setPadding(pad, 0, 0, 0);
        head.addView(title);
        layout.addView(head);

        tagname = new TextView(context);
        datetime = new TextView(context);
        content = new TextView(context);
        content.setPadding(0, pad, 0, pad);
        layout.addView(tagname);
        layout.addView(datetime);
        layout.addView(content);

        LinearLayout buttons = new LinearLayout(context);
        negative = new Button(context);
        negative.setText("取消");
        positive = new Button(context);
        positive.setText("确定");
        buttons.addView(negative, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(positive, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * The accessors return plain View, so callers cast to TextView, or to RoundImageView for the
     * portrait, before setting text or images.
     */
    public View title() {
        return title;
    }

    public View content() {
        return content;
    }

    public View datetime() {
        return datetime;
    }

    public View tagname() {
        return tagname;
    }

    public View personage_head() {
        return personage_head;
    }

    /**
     * Neither button does anything until a listener is set, and neither dismisses the dialog on
     * its own; the listener has to call dismiss if that is wanted.
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        positive.setOnClickListener(listener);
    }

    public void setOnNegativeListener(View.OnClickListener listener) {
        negative.setOnClickListener(listener);
    }
}
