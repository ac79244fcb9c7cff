/*
 * Ties a text field to a clear button by registering one object as the field's text watcher and
 * focus listener and as the button's click listener. Each of these callbacks recomputes the
 * button's visibility, and focus changes are also forwarded to an optional listener.
 */
package io.rong.app.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** Shows the clear view while the field has text and focus; a click on it clears the field. */
public class EditTextHolder implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    private EditText mEditText;
    private View mClearView;
    private OnEditTextFocusChangeListener mOnEditTextFocusChangeListener;

    public EditTextHolder(EditText editText, View clearView, View icon) {
        mEditText = editText;
        mClearView = clearView;
        mEditText.addTextChangedListener(this);
        // A view holds a single focus listener, so this replaces any earlier one; other code
        // should listen through OnEditTextFocusChangeListener.
        mEditText.setOnFocusChangeListener(this);
        mClearView.setOnClickListener(this);
        // Sets the starting visibility, since no callback fires until the field changes; a
        // prefilled but unfocused field starts with the button gone.
        updateClearView();
    }

    public void setmOnEditTextFocusChangeListener(OnEditTextFocusChangeListener listener) {
        mOnEditTextFocusChangeListener = listener;
    }

    private void updateClearView() {
        mClearView.setVisibility(mEditText.hasFocus() && mEditText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        updateClearView();
        if (mOnEditTextFocusChangeListener != null) {
            mOnEditTextFocusChangeListener.onEditTextFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onClick(View v) {
        // Setting empty text triggers afterTextChanged, which hides the button because the length
        // is now 0.
        mEditText.setText("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearView();
    }

    public interface OnEditTextFocusChangeListener {
        void onEditTextFocusChange(View v, boolean hasFocus);
    }
}
