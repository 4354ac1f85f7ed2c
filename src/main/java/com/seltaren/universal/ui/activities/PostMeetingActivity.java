package com.seltaren.universal.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.ui.fragments.FeedbackSubmittedFragment;
import com.seltaren.universal.ui.fragments.FeedbackSurveyFragment;
import com.seltaren.universal.ui.fragments.V2MessageFragment;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.util.QualtricsUtil;
import com.google.inject.Inject;

public class PostMeetingActivity extends BetterActivity implements FeedbackSurveyFragment.SendNPSFeedbackListener, FeedbackSubmittedFragment.CloseFeedbackListener {

    @Inject
    FeedbackSurveyFragment _feedbackSurveyFragment;

    @Inject
    FeedbackSubmittedFragment _feedbackSubmittedFragment;

    @Inject
    V2MessageFragment _v2MessageFragment;

    // 0 = G2M Free, 1 = G2M Pro, 2 = V2 message
    private int surveyType;

    public static final int G2M_FREE_NPS = 0;
    public static final int G2M_PRO_NPS = 1;
    public static final int G2M_V2_MESSAGE = 2;

    /**
     * This method shows the supplied Fragment inside this Activity instance.
     *
     * @param fragment the Fragment to be shown
     */
    private void showFragment(Fragment fragment) {
        // Each call replaces whatever sits in the container and adds a back stack entry. The back
        // key never pops these entries, because onKeyDown restarts the app instead.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.PostMeetingActivityFragmentContainer, fragment);
        transaction.addToBackStack(null);

        // commitAllowingStateLoss lets this run from WebView callbacks after the state may already
        // be saved, where commit() would throw. The cost is that the switch can be lost if the
        // activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string.
     */
    private static String escapeForJavaScript(String value) {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    @Override
    public void closeFeedback() {
        G2MApplication.restartApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the meeting model know the leave time.
        MeetingModel.getInstance().setSessionEndTime();

        this.setContentView(R.layout.post_meeting_activity);

        // The survey type travels under the Intent.ACTION_VIEW key; a missing extra means
        // G2M_PRO_NPS. Any value other than G2M_V2_MESSAGE shows the survey.
        surveyType = this.getIntent().getIntExtra(Intent.ACTION_VIEW, G2M_PRO_NPS);
        if (surveyType == G2M_V2_MESSAGE) {
            showFragment(_v2MessageFragment);
        } else {
            showFragment(_feedbackSurveyFragment);
        }

        // Send a message to a toast box with the leave reason
        String leaveReason = OutOfSessionModel.getInstance().getLeaveReasonString(this);
        Toast.makeText(this, leaveReason, Toast.LENGTH_LONG).show();

        // Cleared after the toast so the same reason is not reported again.
        G2MSharedPreferences.setLeaveReason(null);
    }

    /**
     * Capture device back button presses and restart the app. Other keys are not handled.
     *
     * @param keyCode the code for the key pressed
     * @param event   the actual event taking place for the key
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                G2MApplication.restartApp();
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This runs on every pause, not only when the activity finishes.
        MeetingModel.getInstance().resetSessionDuration();
    }

    /**
     * Called by the survey fragment. It loads the Qualtrics form in a hidden WebView, fills it in
     * by script and submits it. The thank-you fragment replaces the survey once the final page is
     * reached.
     */
    public void sendNPSFeedback(final int score, final String verbatim, final String email) {
        PreSessionHelper.hideKeypad(this);
        PreSessionHelper.showProgressDialog(this, getString(R.string.Post_Meeting_Feedback_Send_Progress), new QualtricsUtil.ErrorDialogKeyListener());

        // Find the proper URL for submitting the info
        String feedbackURL = "";
        // Only G2M_FREE_NPS uses the free URL. Every other type, including an unexpected one, uses
        // the pro URL with session metadata. Device metadata is appended in both cases.
        if (surveyType == G2M_FREE_NPS) {
            feedbackURL = COLServicesURL.getInstance().gettNPSFreeSurveyUrl();
        } else {
            feedbackURL = COLServicesURL.getInstance().gettNPSProSurveyUrl() + QualtricsUtil.getSessionMetaData();
        }
        feedbackURL += QualtricsUtil.getDeviceMetaData();

        // WebView needs to be part of a Window instance to enable its usage.
        // Also need to set visibility to GONE, since it's a dummy view.
        final WebView myWebView = new WebView(this);
        myWebView.setVisibility(View.GONE);
        ViewGroup mainPanel = (ViewGroup) this.findViewById(R.id.PostMeetingActivityFragmentContainer);
        // The WebView is added to the fragment container so that it is attached to the window.
        mainPanel.addView(myWebView);

        // Now configure the web view component.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            // This flag is never reset. After one load error, later pages loaded by this client
            // get no script and never reach the thank-you step.
            private boolean _errorOccurred = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                // When an error occurs, onPageFinished() will get called too, so check for error first.
                if (!_errorOccurred) {
                    // Execute JavaScript in the Qualtrics 'window' to fill in the iframe content.
                    StringBuilder sb = new StringBuilder();
                    sb.append("javascript:(function() {");

                    // Set the NPS score
                    sb.append("document.getElementById('QR~QID12').value='QR~QID12~");
                    // The form option ids are one higher than the score; a score of 9 selects
                    // QR~QID12~10.
                    sb.append(score + 1);
                    sb.append("';");     //QR~QID12 is the id of hidden questions

                    // Set the verbatim feedback
                    if (!TextUtils.isEmpty(verbatim)) {
                        sb.append("document.getElementById('QR~QID2').value='");
                        sb.append(escapeForJavaScript(verbatim));
                        sb.append("';");  //QR~QID2 is the id of hidden questions
                    }

                    // Set the email Feedback
                    if (!TextUtils.isEmpty(email)) {
                        sb.append("document.getElementById('QR~QID6').value='");
                        sb.append(escapeForJavaScript(email));
                        sb.append("';");  //QR~QID6 is the id of hidden questions
                    }

                    // Simulate a click of the Submit button.
                    sb.append("document.getElementById('NextButton').click();")
                            .append("})()");
                    view.loadUrl(sb.toString());

                    // Final page will have a fake SSID added, so check for that.
                    // When we see one, then dismiss the progress dialog and show the thank you message.

                    if (url.contains("&SSID=")) {   // Final page will have fake SSID
                        PreSessionHelper.dismissProgressDialog();
                        // Only scores of 9 and above count as a promoter.
                        _feedbackSubmittedFragment.setPromoter(score >= 9);
                        showFragment(_feedbackSubmittedFragment);
                    }
                }
            }

            // Handle Qualtrics errors
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                PreSessionHelper.dismissProgressDialog();
                _errorOccurred = true;

                AlertDialog.Builder alert = G2MAlertDialogBuilder.alertDialog(
                        PostMeetingActivity.this,
                        G2MAlertDialogBuilder.DIALOG_CLOSE,
                        null,
                        R.string.Post_Meeting_Feedback_Error_Title,
                        R.string.Post_Meeting_Feedback_Error_Body);

                G2MDialogHelper.getInstance().showDialog(alert.create(), PostMeetingActivity.this);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Loading starts only after the client is set, so the first page also gets its callbacks.
        myWebView.loadUrl(feedbackURL);
    }

}
