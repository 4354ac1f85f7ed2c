package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;
import com.seltaren.universal.ui.activities.PostMeetingActivity;
import com.seltaren.universal.ui.helpers.UIOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSeekBar;


/**
 * Job: leaving a meeting shows the post-meeting survey; its score is sent only once the user has
 * touched it, and returning from the survey starts the app over at the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PostMeetingJobTest extends InSessionScreens {

    @Test
    public void surveyAfterLeaving() {
        Screens.start();
        // the meeting is left, as the in-session leave dialog does it
        G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
        PostMeetingActivity post = Screens.next();
        assertEquals(G2MApplication.EnumApplicationState.PostMeeting, G2MApplication.getApplicationState());

        SeekBar score = post.findViewById(R.id.PostMeetingFeedbackNPSSeekBar);
        View send = post.findViewById(R.id.PostMeetingFeedbackSendButton);
        assertTrue(score.isShown());
        assertFalse(send.isEnabled());
        ShadowSeekBar bar = shadowOf(score);
        bar.getOnSeekBarChangeListener().onStartTrackingTouch(score);
        assertTrue(send.isEnabled());

        post.findViewById(R.id.PostMeetingFeedbackReturnButton).performClick();
        // the launcher starts, and opens the home screen
        Screens.next();
        assertTrue(Screens.next() instanceof HomeScreenActivityPhone);
        assertEquals(G2MApplication.EnumApplicationState.PreMeeting, G2MApplication.getApplicationState());
    }

    /**
     * Job: after a meeting, the survey is sent: the survey form is loaded with the meeting's data,
     * filled in and submitted by script, and its last page brings the thank-you page, whose close
     * starts the app over.
     */
    @Test
    public void surveySentAfterAMeeting() throws Exception {
        joinIntoSession();
        long id = meetings.get(0);
        String sessionId = services.meeting(id).session.sessionId;
        G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
        runUntil(() -> top() instanceof PostMeetingActivity, 10000);
        PostMeetingActivity post = (PostMeetingActivity) top();
        SeekBar score = post.findViewById(R.id.PostMeetingFeedbackNPSSeekBar);
        shadowOf(score).getOnSeekBarChangeListener().onStartTrackingTouch(score);
        score.setProgress(9);
        post.findViewById(R.id.PostMeetingFeedbackSendButton).performClick();

        // the survey form is loaded, hidden, with the meeting's data
        ViewGroup container = post.findViewById(R.id.PostMeetingActivityFragmentContainer);
        WebView form = (WebView) container.getChildAt(container.getChildCount() - 1);
        String url = shadowOf(form).getLastLoadedUrl();
        assertTrue(url, url.startsWith(COLServicesURL.getInstance().gettNPSProSurveyUrl() + "&prd="));
        assertTrue(url, url.contains("&amid=" + id + "&sid=" + sessionId + "&"));
        // the form has loaded: the score goes in and the form is submitted
        shadowOf(form).getWebViewClient().onPageFinished(form, url);
        assertTrue(shadowOf(form).getLastLoadedUrl().contains("'QR~QID12~10'"));
        // the form's last page: thanks, and close
        shadowOf(form).getWebViewClient().onPageFinished(form, url + "&SSID=1");
        runUntil(() -> post.findViewById(R.id.PostMeetingFeedbackSubmittedCloseButton) != null, 5000);
        post.findViewById(R.id.PostMeetingFeedbackSubmittedCloseButton).performClick();
        runUntil(() -> top() instanceof HomeScreenActivityPhone, 10000);
        assertTrue(top() instanceof HomeScreenActivityPhone);
        assertEquals(G2MApplication.EnumApplicationState.PreMeeting, G2MApplication.getApplicationState());
    }
}
