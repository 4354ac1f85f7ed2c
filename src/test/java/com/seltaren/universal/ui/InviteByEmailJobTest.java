package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.services.StandIns;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the signed-in organizer picks "Invite others" on a meeting of My Meetings; the app fetches
 * the meeting from the meeting service (stand-in) and hands an e-mail with its details to the
 * device's mail apps.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS reaches the sign-in stand-in; Robolectric's Conscrypt provider lacks its curves
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteByEmailJobTest {
    @Rule
    public final Screens.StandIns standIns = new Screens.StandIns();

    private final java.util.Date start = new java.util.Date(System.currentTimeMillis() + 24 * 3600000L);

    /** A meeting that the organizer scheduled on the web, with dial-in numbers in two countries; its audio. */
    private JSONObject meetingOnTheWeb() throws Exception {
        return Screens.scheduleOnTheWeb(standIns.meetings, "Budget", start.getTime(), new JSONObject().put("audioType", "voipAndPstn")
                .put("tollCountries", new JSONArray().put("US").put("GB"))).getJSONObject("audio");
    }

    /** From the start: signed in, My Meetings lists the one meeting. */
    private ListView myMeetings() throws Exception {
        android.app.Activity home = Screens.start();
        standIns.signIn(home);
        StandIns.await(() -> {
            ListView l = home.findViewById(R.id.myMeetingsList);
            return l != null && l.getChildCount() == 1;
        });
        return home.findViewById(R.id.myMeetingsList);
    }

    /** A tap on the meeting opens its menu; Invite others. */
    private static void invite(ListView list) {
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Screens.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int invite = 0;
        while (!String.valueOf(menu.getAdapter().getItem(invite)).equals(list.getContext().getString(R.string.InviteOthers))) {
            invite++;
        }
        menu.performItemClick(null, invite, invite);
    }

    @Test
    public void inviteFromMyMeetings() throws Exception {
        JSONObject audio = meetingOnTheWeb();
        invite(myMeetings());

        // the meeting's details, as the meeting service gives them, go to the mail apps
        Application app = RuntimeEnvironment.getApplication();
        StandIns.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        String body = Screens.mailedInvitation("Budget");
        assertTrue(body, body.contains(String.format(app.getString(R.string.MeetingID), "412-000-001")));
        assertTrue(body, body.contains(" " + app.getString(R.string.At) + " " + com.seltaren.universal.util.DateTime.getFormattedTime(start) + " "));
        assertTrue(body, body.contains(String.format(app.getString(R.string.AccessCode), audio.getJSONObject("accessCodes").getString("moderator"))));
        for (int i = 0; i < 2; i++) {
            assertTrue(body, body.contains(audio.getJSONArray("phoneNumbers").getJSONObject(i).getString("number")));
        }
    }

    /** A meeting deleted on the web since the list came: no e-mail, the error, and the list refreshed. */
    @Test
    public void inviteToAMeetingDeletedMeanwhile() throws Exception {
        meetingOnTheWeb();
        ListView list = myMeetings();
        HttpURLConnection delete = (HttpURLConnection) new URL(standIns.meetings.url() + "/meeting/rest/2/meetings/412000001").openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Bearer web");
        assertEquals(204, delete.getResponseCode());
        invite(list);

        Application app = RuntimeEnvironment.getApplication();
        StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.UnableToSendEmailTitle).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        assertEquals(app.getString(R.string.Meeting_Does_Not_Exist), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        StandIns.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
