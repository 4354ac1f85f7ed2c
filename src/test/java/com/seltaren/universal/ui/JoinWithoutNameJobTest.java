/*
 * Drives a join from a meeting link while no user name is stored. A recurring meeting is created
 * and the stored name cleared, then the link is opened in LauncherActivity. The test waits for the
 * name prompt, types a name, saves it, and waits for the application state to reach Hallway.
 */
package com.seltaren.universal.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.ui.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: a meeting link opened with no name stored asks for the name; once it is saved, the link's meeting is joined.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinWithoutNameJobTest extends InSessionScreens {

    @Test
    public void linkJoinAsksForTheNameThenJoins() throws Exception {
        long id = createMeeting("{\"meetingType\":\"recurring\",\"subject\":\"Later\"}");
        // With the stored name empty, the link's join has no name to use, which is the case that
        // the prompt awaited below answers.
        MeetingModel.getInstance().setUserName("");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("col-g2m-2://join?MeetingID=" + id))
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The prompt is found by its fragment tag "GET_USER_INFO" on the top activity, so the wait
        // polls until that fragment is added.
        runUntil(() -> top().getFragmentManager().findFragmentByTag("GET_USER_INFO") != null, 10000);
        DialogFragment prompt = (DialogFragment) top().getFragmentManager().findFragmentByTag("GET_USER_INFO");
        ((EditText) prompt.getDialog().findViewById(R.id.Prompt_User_Info_Name)).setText("Nora Newcomer");
        press(prompt.getDialog().findViewById(R.id.Prompt_User_Info_Save));
        // This wait is the test's only check: the application state becomes Hallway within the
        // given limit once the saved name lets the link's meeting be joined.
        runUntil(() -> G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.Hallway, 20000);
    }
}
