package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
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
public class PostMeetingJobTest {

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
}
