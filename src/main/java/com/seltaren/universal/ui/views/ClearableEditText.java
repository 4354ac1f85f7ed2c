/*
 * Shows an external clear button only while the field has focus and holds text, and empties the
 * field when that button is tapped. The view is its own text watcher and focus listener. The
 * button appears only after setClearButton is called. An outside focus listener is stored and told
 * of each focus change after the button is updated.
 */
package com.seltaren.universal.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ClearableEditText extends EditText implements TextWatcher,
        View.OnFocusChangeListener, View.OnClickListener {
    private Button _clearButton;
    private OnFocusChangeListener _focusListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly because the override below only stores the listener, so calling it
        // would never register this view with the framework.
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    private void hideClearButton() {
        if (_clearButton != null) {
            _clearButton.setVisibility(View.GONE);
        }
    }

    private void showClearButton() {
        if (_clearButton != null && hasFocus() && getText().length() >0) {
            _clearButton.setVisibility(View.VISIBLE);
        }
    }

    public void setClearButton(Button clearButton) {
        /*
         * If a clear button has been defined, set it visible when there is text
         * in the field.
         */
        _clearButton = clearButton;
        _clearButton.setVisibility(View.GONE);
        _clearButton.setOnClickListener(this);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        _focusListener = f;
    }

    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            hideClearButton();
        } else {
            showClearButton();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onClick(View v) {
        // Setting empty text runs afterTextChanged with length zero, which hides the button.
        setText("");
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showClearButton();
            // Puts the cursor after the last character whenever the field gains focus.
            this.setSelection(getText().length());
        } else {
            hideClearButton();
        }

        // if there is an on focus listener
        // from an outside object, let it know
        // that the state has been changed
        if (_focusListener != null) {
            _focusListener.onFocusChange(v, hasFocus);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
