/*
 * A full-width white popup with a 确定 button above five NumberPickers side by side. Each picker
 * shows one string list: years, months, days, starts and ends. On confirm, the listener receives
 * the five selected 0-based indices in that order, and the popup then dismisses.
 */
package com.example.administrator.community.Utils.lib;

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

public class OptionsPopupWindowTwo extends PopupWindow {

    /**
     * Fixed at five; the confirm handler and setPicker both assume exactly this many pickers,
     * created in the constructor.
     */
    private NumberPicker[] pickers = new NumberPicker[5];
    private OnOptionsSelectListener optionsSelectListener;

    public OptionsPopupWindowTwo(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionsSelectListener != null) {
                    // Passes the selected indices, not the label strings, so callers map each one
                    // back through the list they supplied.
                    optionsSelectListener.onOptionsSelect(pickers[0].getValue(), pickers[1].getValue(),
                            pickers[2].getValue(), pickers[3].getValue(), pickers[4].getValue());
                }
                dismiss();
            }
        });
        layout.addView(confirm);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < pickers.length; i++) {
            pickers[i] = new NumberPicker(context);
            // Weight 1 with zero width splits the row into five equal columns.
            row.addView(pickers[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(row);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
    }

    /** the five lists are independent (flat), so linkage changes nothing here */
    public void setPicker(ArrayList<String> years, ArrayList<String> months, ArrayList<String> days,
                          ArrayList<String> starts, ArrayList<String> ends, boolean linkage) {
        // Position in this array decides which picker gets which list, matching the order of the
        // listener's arguments.
        ArrayList<?>[] lists = {years, months, days, starts, ends};
        for (int i = 0; i < pickers.length; i++) {
            // Clears the old labels before the range changes, so stale labels are never matched to
            // a new range.
            pickers[i].setDisplayedValues(null);
            pickers[i].setMinValue(0);
            // Each list must be non-empty; an empty one gives a max of -1, which NumberPicker
            // rejects.
            pickers[i].setMaxValue(lists[i].size() - 1);
            pickers[i].setDisplayedValues(lists[i].toArray(new String[lists[i].size()]));
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
        this.optionsSelectListener = optionsSelectListener;
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3, int options4, int options5);
    }
}
