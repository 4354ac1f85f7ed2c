package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.util.QualtricsUtil;

import org.json.JSONObject;

/**
 * This class shows up to users a dialog
 * where they can give feedback about Labs.
 */
public class LabsFeedbackDialogFragment extends DialogFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Tag under which LabsFragment shows this dialog.
     */
    public static final String LABS_FEEDBACK_TAG = "LABS_FEEDBACK_TAG";

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface LabsFeedbackListener {
        public void onFeedbackSubmitted();
    }

    private LabsFeedbackListener _listener;
    private RatingBar _ratingBar;
    private EditText _verbatimEditText;
    private Button _sendFeedbackButton;

    /**
     * Fills in and submits the Labs survey through a hidden WebView added to this fragment's view.
     * onCreateView must have run, so that getView() is a ViewGroup and the rating and text fields
     * are bound.
     */
    private void sendFeedback() {

        // Hide keypad
        PreSessionHelper.hideKeypad(getActivity());

        // Show progress dialog
        PreSessionHelper.showProgressDialog(getActivity(),
                getString(R.string.Post_Meeting_Feedback_Send_Progress),
                new QualtricsUtil.ErrorDialogKeyListener());

        // Prepare the dynamic Labs survey's URL
        String url = COLServicesURL.getInstance().getLabsSurveyURL() + QualtricsUtil.getDeviceMetaData();

        // Create an invisible web view
        WebView webView = new WebView(getActivity());
        webView.setVisibility(View.GONE); // Not displayed
        ((ViewGroup) getView()).addView(webView);

        // Init
        webView.getSettings().setJavaScriptEnabled(true); // Needed for Qualtrics
        // onPageFinished fires for every page the WebView finishes, so the script is injected each
        // time. Only a finished page whose URL contains "&SSID=" counts as a completed submission.
        webView.setWebViewClient(new WebViewClient() {

            // Flag to indicate if an eventual error occurs
            private boolean _errorOccurred = false;

            @Override
            public void onPageFinished(WebView view, String url) {

                // Only fill in the survey if no error occurred and the fragment is still attached
                if (!_errorOccurred && isAdded()) {

                    StringBuilder stringBuilder = new StringBuilder("javascript:(function() {");

                    // Set rating
                    stringBuilder.append("document.getElementById('QR~QID1')");
                    stringBuilder.append(".value='QR~QID1~");
                    // For example, a rating of 2.5 is truncated to 2 and written as "QR~QID1~3".
                    stringBuilder.append((int) _ratingBar.getRating() + 1); // Add 1 because RatingBar values start at 0
                    stringBuilder.append("';");

                    // Set verbatim feedback, quoted as a JavaScript string literal
                    String verbatimText = _verbatimEditText.getText().toString();
                    // Empty feedback leaves the QID2 field untouched.
                    if (!TextUtils.isEmpty(verbatimText)) {
                        stringBuilder.append("document.getElementById('QR~QID2')");
                        stringBuilder.append(".value=");
                        // quote() wraps the text in double quotes and escapes quotes, backslashes
                        // and control characters, so the user's text cannot close the literal
                        // early. For example, say "hi" becomes "say \"hi\"".
                        stringBuilder.append(JSONObject.quote(verbatimText));
                        stringBuilder.append(";");
                    }

                    // Click the "Next" button of the survey to submit, even if it is not displayed
                    stringBuilder.append("document.getElementById('NextButton').click();");

                    // This closes the immediately invoked function. Loading it as a javascript:
                    // URL runs it in the page that just finished.
                    stringBuilder.append("})()");

                    // Submit the page
                    view.loadUrl(stringBuilder.toString());

                    // Here the feedback has been sent successfully
                    if (url.contains("&SSID=")) {

                        // Set the boolean in the SharedPreferences to indicate we must not prompt
                        // again the user for feedback
                        LabsSharedPreferences.setPromptUserForFeedback(false);

                        // Close progress bar
                        PreSessionHelper.dismissProgressDialog();

                        // Dismiss the dialog
                        dismiss();

                        // Notify the activity that the feedback has been submitted
                        _listener.onFeedbackSubmitted();

                        // "Thank you!" message
                        Toast.makeText(getActivity(), getString(R.string.Labs_Feedback_Submitted_Toast), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Dismiss progress bar
                PreSessionHelper.dismissProgressDialog();

                // Display error dialog
                _errorOccurred = true;
                AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(getActivity(),
                        G2MAlertDialogBuilder.DIALOG_CLOSE,
                        null,
                        R.string.Post_Meeting_Feedback_Error_Title,
                        R.string.Post_Meeting_Feedback_Error_Body);
                G2MDialogHelper.getInstance().showDialog(builder.create(), getActivity());
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time guarantees _listener is set before onPageFinished calls it.
        if (!(activity instanceof LabsFeedbackListener)) {
            throw new IllegalStateException("Activity should implement LabsFeedbackListener.");
        }
        _listener = (LabsFeedbackListener) activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.LabsFeedbackSendButton: {
                sendFeedback();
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
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.labs_feedback_dialogfragment, viewGroup, false);

        _ratingBar = (RatingBar) view.findViewById(R.id.LabsRatingBar);
        _ratingBar.setOnRatingBarChangeListener(this);

        _verbatimEditText = (EditText) view.findViewById(R.id.LabsFeedbackVerbatimEditText);

        _sendFeedbackButton = (Button) view.findViewById(R.id.LabsFeedbackSendButton);
        _sendFeedbackButton.setOnClickListener(this);

        // Prevent dismiss when clicked on outside
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // window settings are skipped then.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);

            // Keep the keyboard hidden when the dialog shows up
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        return view;
    }

    /**
     * Only the first rating change matters. It enables Send, and the listener then removes itself,
     * so later changes do nothing.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        // Enable the button
        _sendFeedbackButton.setEnabled(true);

        // Not to call this callback once it is active once
        ratingBar.setOnRatingBarChangeListener(null);
    }
}
