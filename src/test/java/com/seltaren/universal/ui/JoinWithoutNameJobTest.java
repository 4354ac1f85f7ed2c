package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.DialogFragment;
import android.widget.EditText;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: a join with no name stored asks for the name; once it is saved, the join goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinWithoutNameJobTest extends InSessionScreens {

    @Test
    public void joinAsksForTheName() throws Exception {
        long id = createMeeting("{\"meetingType\":\"recurring\",\"subject\":\"Later\"}");
        joinFromStart(Long.toString(id), "");
        runUntil(() -> top().getFragmentManager().findFragmentByTag("GET_USER_INFO") != null, 5000);
        DialogFragment prompt = (DialogFragment) top().getFragmentManager().findFragmentByTag("GET_USER_INFO");
        assertNotNull(prompt);
        ((EditText) prompt.getDialog().findViewById(R.id.Prompt_User_Info_Name)).setText("Nora Newcomer");
        prompt.getDialog().findViewById(R.id.Prompt_User_Info_Save).performClick();
        assertEquals("Nora Newcomer", MeetingModel.getInstance().getUserName());

        top().findViewById(R.id.JoinMeetingButton).performClick();
        runUntil(() -> G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.Hallway, 20000);
        assertEquals(G2MApplication.EnumApplicationState.Hallway, G2MApplication.getApplicationState());
    }
}
