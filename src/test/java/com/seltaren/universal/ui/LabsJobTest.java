/*
 * Two tests drive the Labs screen, opened from the home screen's menu. In the first, the opt-in
 * switch turns Labs on and brings up the terms dialog, and accepting the terms records that. The
 * first list row turns dial-out on and shows its preview once, and the third row opens the
 * feedback dialog. The test fills in a rating and text, and sends them through a survey WebView
 * whose page loads are simulated. The second test saves the activity's state while the dial-out
 * preview is up and rebuilds the activity from that bundle. After each tap, Screens.idle lets
 * posted work run before LabsSharedPreferences flags or fragments are checked.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Instrumentation;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.services.StandIns;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;
import com.seltaren.universal.ui.activities.LabsActivity;
import com.seltaren.universal.ui.fragments.LabsFeedbackDialogFragment;
import com.seltaren.universal.ui.helpers.LabsFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job: Labs, opened from the home screen's menu: switched on, its terms accepted, a feature
 * turned on (its preview shown once), and feedback sent through the Labs survey page.
 */
@RunWith(RobolectricTestRunner.class)
public class LabsJobTest {

    @Test
    public void termsAcceptedFeatureOnAndFeedback() {
        HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        home.onMenuItemClick(new RoboMenuItem(R.id.action_labs));
        LabsActivity labs = Screens.next();
        // The list fragment is found by its tag now, but its ListView is only read after the terms
        // are accepted.
        PreferenceFragment list = (PreferenceFragment) labs.getFragmentManager().findFragmentByTag("LABS_TAG");

        Switch optIn = labs.getWindow().getDecorView().findViewById(R.id.LabsOptIn);
        // setChecked fires the switch's listener; the idle that follows lets the terms dialog be
        // added before it is looked up by "LABS_TERMS_TAG".
        optIn.setChecked(true);
        Screens.idle();
        assertTrue(LabsSharedPreferences.isLabsOn());
        DialogFragment terms = (DialogFragment) labs.getFragmentManager().findFragmentByTag("LABS_TERMS_TAG");
        terms.getView().findViewById(R.id.LabsTermsAcceptedButton).performClick();
        Screens.idle();
        assertTrue(LabsSharedPreferences.getLabsTermsAccepted());

        // dial-out turned on: its preview shows the first time
        ListView items = list.getView().findViewById(android.R.id.list);
        // Row 0 is the dial-out feature, as the checks that follow on LabsFeature.DIALOUT show.
        items.performItemClick(items.getChildAt(0), 0, 0);
        Screens.idle();
        assertTrue(LabsSharedPreferences.isLabsFeatureOn(LabsFeature.DIALOUT));
        assertNotNull(labs.getFragmentManager().findFragmentByTag("LABS_PREVIEW_TAG"));
        // The preview-shown flag is what keeps the preview to its first time for this feature.
        assertTrue(LabsSharedPreferences.getPreviewShown(LabsFeature.DIALOUT));

        // feedback: the survey page is filled in and sent
        items.performItemClick(items.getChildAt(2), 2, 2);
        Screens.idle();
        // Row 2 opens the feedback dialog, looked up by the fragment's own public tag constant.
        DialogFragment feedback = (DialogFragment) labs.getFragmentManager().findFragmentByTag(LabsFeedbackDialogFragment.LABS_FEEDBACK_TAG);
        ((RatingBar) feedback.getView().findViewById(R.id.LabsRatingBar)).setRating(4);
        ((EditText) feedback.getView().findViewById(R.id.LabsFeedbackVerbatimEditText)).setText("Works \"well\"");
        feedback.getView().findViewById(R.id.LabsFeedbackSendButton).performClick();
        // The survey WebView is found by class inside the dialog's view, since it has no id to
        // look it up by.
        WebView survey = StandIns.find(feedback.getView(), WebView.class);
        String page = shadowOf(survey).getLastLoadedUrl();
        assertTrue(page, page.startsWith(COLServicesURL.getInstance().getLabsSurveyURL()));

        // the survey page finishes loading, is answered, and reports the response
        shadowOf(survey).getWebViewClient().onPageFinished(survey, page + "&SSID=1");
        // Finishing a page whose URL carries "&SSID=1" makes the app load its answer script, so
        // the last loaded URL now holds the answers.
        String answers = shadowOf(survey).getLastLoadedUrl();
        // The typed text appears in the script as a quoted string with its inner quotes escaped:
        // Works "well" becomes "Works \"well\"".
        assertTrue(answers, answers.contains(".value='QR~QID1~5'") && answers.contains("\"Works \\\"well\\\"\""));
        assertFalse(LabsSharedPreferences.getPromptUserForFeedback());
        // Passes if the fragment was removed, has no dialog, or its dialog is hidden; any of these
        // means feedback closed after reporting.
        assertFalse(feedback.isAdded() && feedback.getDialog() != null && feedback.getDialog().isShowing());
    }

    /** The app is killed behind the dial-out preview; back in Labs, the preview is rebuilt for dial-out. */
    @Test
    public void previewOutlivesTheProcess() {
        HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        home.onMenuItemClick(new RoboMenuItem(R.id.action_labs));
        LabsActivity labs = Screens.next();
        ((Switch) labs.getWindow().getDecorView().findViewById(R.id.LabsOptIn)).setChecked(true);
        Screens.idle();
        ((DialogFragment) labs.getFragmentManager().findFragmentByTag("LABS_TERMS_TAG")).getView()
                .findViewById(R.id.LabsTermsAcceptedButton).performClick();
        Screens.idle();
        PreferenceFragment list = (PreferenceFragment) labs.getFragmentManager().findFragmentByTag("LABS_TAG");
        ListView items = list.getView().findViewById(android.R.id.list);
        items.performItemClick(items.getChildAt(0), 0, 0);
        Screens.idle();
        Bundle saved = new Bundle();
        // callActivityOnSaveInstanceState fills the bundle as the framework would before the
        // process is killed, including the preview fragment's state.
        new Instrumentation().callActivityOnSaveInstanceState(labs, saved);

        // The same intent and the saved bundle are handed to a fresh activity, so its fragment
        // manager restores the preview under "LABS_PREVIEW_TAG".
        LabsActivity back = Robolectric.buildActivity(LabsActivity.class, labs.getIntent()).setup(saved).get();
        DialogFragment preview = (DialogFragment) back.getFragmentManager().findFragmentByTag("LABS_PREVIEW_TAG");
        String title = ((TextView) preview.getView().findViewById(R.id.LabsFeaturePreviewTitle)).getText().toString();
        // The title holds the feature name in lower case, so it is compared with the lowercased
        // resource string.
        assertTrue(title, title.contains(back.getString(R.string.Labs_Feature_DialOut_Title).toLowerCase()));
    }
}
