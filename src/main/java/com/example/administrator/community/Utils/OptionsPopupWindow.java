/*
 * A full-width white popup with a 确定 button above a single NumberPicker. setPicker loads string
 * options as the picker's labels. On confirm, the selected 0-based index goes to the registered
 * listener as its first argument, and the popup then dismisses itself.
 */
package com.example.administrator.community.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class OptionsPopupWindow extends PopupWindow {

    private NumberPicker picker;
    private OnOptionsSelectListener optionsSelectListener;

    public OptionsPopupWindow(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionsSelectListener != null) {
                    // The second and third arguments are always 0, since there is only one picker.
                    optionsSelectListener.onOptionsSelect(picker.getValue(), 0, 0);
                }
                // Dismisses whether or not a listener is set.
                dismiss();
            }
        });
        picker = new NumberPicker(context);
        layout.addView(confirm);
        layout.addView(picker);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Lets the popup take input focus so the picker can be operated and key events such as
        // back reach the popup.
        setFocusable(true);
    }

    public void setPicker(ArrayList<String> options) {
        // Clears the old labels first so that, while min and max change, the new range is never
        // paired with the previous array.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        // The range is 0 to size minus 1, so 3 options give indices 0 to 2; an empty list gives
        // -1, which NumberPicker rejects with an exception.
        picker.setMaxValue(options.size() - 1);
        picker.setDisplayedValues(options.toArray(new String[options.size()]));
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
        this.optionsSelectListener = optionsSelectListener;
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }
}
