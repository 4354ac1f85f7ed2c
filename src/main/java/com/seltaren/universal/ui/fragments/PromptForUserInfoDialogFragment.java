/*
 * Asks the user for a display name, prefilled from shared preferences or a stored default. The
 * save button is enabled only while the field is non-empty. Saving dismisses the dialog and writes
 * the name to MeetingModel, and in the waiting room it also republishes the business card through
 * the controller. The keyboard's Done action or a key-down event in the field runs the same save
 * path through the button.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.MeetingModel;

public class PromptForUserInfoDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {
    
    private EditText _userName;
    private Button _saveButton;

    @Override
    public void afterTextChanged(final Editable s) {
        // Empty text disables saving, but whitespace-only text counts as non-empty and keeps the
        // button enabled.
        _saveButton.setEnabled(!TextUtils.isEmpty(_userName.getText().toString()));        
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Nothing to do here
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.Prompt_User_Info_Save) {
            final String sUserName = _userName.getText().toString();
            // The editor action below calls performClick directly, so emptiness is checked again
            // here instead of relying on the button's enabled state.
            if (!TextUtils.isEmpty(sUserName))  {
                dismiss();
                MeetingModel.getInstance().setUserName(sUserName);
                
                // If still in waiting room, publish the new name
                if (G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom) {
                    // The new name is published only while still in the waiting room; in other
                    // states it is only stored in the model.
                    G2MApplication.getApplication().getG2MController().publishMyBusinessCard();
                }
            }
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Nothing to do here
    }
        
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prompt_for_user_info, container, false);
        _userName = (EditText) view.findViewById(R.id.Prompt_User_Info_Name);   
        _userName.addTextChangedListener(this);
        
        _saveButton = (Button) view.findViewById(R.id.Prompt_User_Info_Save);
        _saveButton.setOnClickListener(this);
        
        String userName = G2MSharedPreferences.getUserName();
        // An empty stored name is replaced by the default, which is written back so later reads of
        // the preference see it.
        if (TextUtils.isEmpty(userName)) {
            userName = this.getString(R.string.Default_User_Name);
            G2MSharedPreferences.setUserName(userName);
        }
        // Setting the text runs afterTextChanged, so the button starts enabled because the name is
        // never empty here.
        _userName.setText(userName);
        
        _userName.requestFocus();
        
        // Set up the dialog if the fragment is shown as one
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // dialog setup is skipped then.
        if (dialog != null) {
            dialog.setTitle(R.string.Prompt_User_Info_Title);
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);

            // Show the soft keyboard
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        
        _userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retValue = false;
                
                // Done, or any key-down event passed to this listener such as a hardware Enter,
                // routes through the save button.
                if (actionId == EditorInfo.IME_ACTION_DONE || 
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    _saveButton.performClick();
                    // Set this flag to not allow users to add a line break 
                    // when the user presses Enter on the keyboard
                    retValue = true;
                }
                return retValue;
            }
        });
        return view;
    }    
}
