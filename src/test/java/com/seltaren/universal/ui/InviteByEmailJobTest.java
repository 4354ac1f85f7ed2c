package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.networking.COLServicesURL;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import standin.meetings.MeetingServices;
import standin.oauth.OAuthStandIn;

/**
 * Job: the signed-in organizer picks "Invite others" on a meeting of My Meetings; the app fetches
 * the meeting from the meeting service (stand-in) and hands an e-mail with its details to the
 * device's mail apps.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS reaches the sign-in stand-in; Robolectric's Conscrypt provider lacks its curves
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteByEmailJobTest {
    private OAuthStandIn oauth;
    private MeetingServices meetings;
    private SSLSocketFactory deviceTrust;

    @Before
    public void services() throws Exception {
        oauth = OAuthStandIn.start().addClient("g2m-android", "").addUser("olive@example.test", "secret");
        meetings = MeetingServices.start();
        deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(oauth.clientTrust().getSocketFactory());
        COLServicesURL.getInstance().setGlobalAuthURI(oauth.uri(""));
        COLServicesURL.getInstance().setGlobalMeetingURL(meetings.url());
    }

    @After
    public void stop() {
        com.seltaren.universal.helpers.preferences.G2MSharedPreferences.setAuthPersistentState(null);
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        COLServicesURL.getInstance().setGlobalAuthURI(COLServicesURL.getDefaultAuthURI());
        COLServicesURL.getInstance().setGlobalMeetingURL(COLServicesURL.getDefaultGlobalMeetingServiceUrl());
        oauth.stop();
        meetings.stop();
    }

    private final java.util.Date start = new java.util.Date(System.currentTimeMillis() + 24 * 3600000L);

    /** A meeting that the organizer scheduled on the web, with dial-in numbers in two countries; its audio. */
    private JSONObject meetingOnTheWeb() throws Exception {
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US);
        HttpURLConnection post = (HttpURLConnection) new URL(meetings.url() + "/meeting/rest/2/meetings/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer web");
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(new JSONObject().put("subject", "Budget").put("meetingType", "scheduled")
                .put("scheduledStartTime", time.format(start)).put("scheduledEndTime", time.format(new java.util.Date(start.getTime() + 3600000L)))
                .put("audio", new JSONObject().put("audioType", "voipAndPstn").put("tollCountries", new JSONArray().put("US").put("GB")))
                .toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(201, post.getResponseCode());
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("audio");
    }

    /** From the start: signed in, My Meetings lists the one meeting. */
    private ListView myMeetings() throws Exception {
        android.app.Activity home = Screens.start();
        Screens.signIn(home, oauth, "olive@example.test", "secret");
        Screens.await(() -> {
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
        Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(String.format(app.getString(R.string.EmailSubject), "Budget"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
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
        HttpURLConnection delete = (HttpURLConnection) new URL(meetings.url() + "/meeting/rest/2/meetings/412000001").openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Bearer web");
        assertEquals(204, delete.getResponseCode());
        invite(list);

        Application app = RuntimeEnvironment.getApplication();
        Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.UnableToSendEmailTitle).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        assertEquals(app.getString(R.string.Meeting_Does_Not_Exist), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        Screens.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
