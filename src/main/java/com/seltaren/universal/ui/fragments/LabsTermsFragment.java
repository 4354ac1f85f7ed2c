package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;

/**
 * This class shows up to users a dialog in which Labs Terms are written.
 */
public class LabsTermsFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface LabsTermsListener {
        public void onLabsTermsDeclined();
    }

    private LabsTermsListener _listener;


    /**
     * The style is chosen in the public no-argument constructor, so every instance the framework
     * creates also gets it.
     */
    public LabsTermsFragment() {
        // Dialog theme on tablets, full screen theme on phones
        int style;
        if (ApplicationModel.getInstance().isATablet()) {
            style = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        } else {
            style = android.R.style.Theme_Holo_Light_NoActionBar;
        }

        setStyle(STYLE_NO_FRAME, style);
    }

    /**
     * Called when the user declined Labs Terms,
     * by clicking the button, or by dismissing the dialog with back button.
     */
    private void onTermsDeclined() {
        // _listener is null until onAttach has run.
        if (_listener != null) {
            _listener.onLabsTermsDeclined();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check the listener we need is implemented by the activity
        if (!(activity instanceof LabsTermsListener)) {
            throw new IllegalStateException("Activity should implement LabsTermsListener.");
        }

        _listener = (LabsTermsListener) activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with the back button, counts as declining the terms.
        onTermsDeclined();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.LabsTermsDeclinedButton: {
                // dismiss() does not trigger onCancel, so the decline button reports the decline
                // itself.
                onTermsDeclined();
                dismiss();
            }
            break;
            case R.id.LabsTermsAcceptedButton: {
                // Update SharedPreferences
                LabsSharedPreferences.setLabsTermsAccepted();

                // Dismiss
                dismiss();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // Needed to be able to rotate
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.labs_terms_fragment, viewGroup, false);

        // Buttons
        view.findViewById(R.id.LabsTermsAcceptedButton).setOnClickListener(this);
        view.findViewById(R.id.LabsTermsDeclinedButton).setOnClickListener(this);

        Dialog dialog = getDialog();
        if (dialog != null) {

            // Prevent dismiss when clicked on outside
            dialog.setCanceledOnTouchOutside(false);
        }
        return view;
    }
}
