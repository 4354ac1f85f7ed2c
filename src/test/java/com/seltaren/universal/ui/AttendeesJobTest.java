/*
 * Runs the whole app from its launcher activity on a 360x640 dp screen to test the in-session
 * attendee list and what an organizer may do with the others. The screen, wait and dialog helpers
 * used here (top, runUntil, press, dialog) and the services, collab, organizer and meetings
 * members come from InSessionScreens. In one kind of test the app joins as an attendee a meeting
 * whose organizer is an OrganizerEndpoint. In the other, startAsOrganizer signs the app in through
 * OAuthStandIn and starts a scheduled meeting, and an attendee endpoint joins it while its RMP
 * messages are queued in rmp. signOut puts the process-wide state back: the login, the persisted
 * auth, the default TLS factory, the auth URI, the version info and the ignore flag.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.services.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The attendee list and the organizer's rights over the others, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AttendeesJobTest extends InSessionScreens {
    /**
     * Non-null only once startAsOrganizer has run; signOut uses it to decide whether there is a
     * sign-in to undo.
     */
    private standin.oauth.OAuthStandIn oauth;
    /**
     * The default HTTPS socket factory in place before the sign-in, restored by signOut.
     */
    private javax.net.ssl.SSLSocketFactory deviceTrust;
    /** The attendee's endpoint, in a meeting that the app holds as its organizer. */
    private OrganizerEndpoint attendee;
    /** The private messages of type RMP that the attendee's endpoint got. */
    private final java.util.concurrent.BlockingQueue<com.seltaren.foundation.utils.ECContainer> rmp = new java.util.concurrent.LinkedBlockingQueue<>();

    @After
    public void signOut() throws Exception {
        // Null in the tests that join as an attendee.
        if (attendee != null) {
            attendee.leave();
        }
        // a sign-in that the test left standing does not reach the next tests
        com.seltaren.universal.models.IOrganizerModel organizerModel = roboguice.RoboGuice.getInjector(org.robolectric.RuntimeEnvironment.getApplication())
                .getInstance(com.seltaren.universal.models.IOrganizerModel.class);
        // Logout runs only while still signed in, and the 500 ms pause lets its work finish before
        // the state below is reset.
        if (oauth != null && organizerModel.isLoggedIn()) {
            organizerModel.logoutOrganizer();
            runFor(500);
        }
        // The persisted auth state is cleared as well, so that a later launch does not start out
        // signed in.
        com.seltaren.universal.helpers.preferences.G2MSharedPreferences.setAuthPersistentState(null);
        if (deviceTrust != null) {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        }
        // The auth URI is pointed back at its default before the sign-in server is stopped.
        com.seltaren.universal.networking.COLServicesURL.getInstance().setGlobalAuthURI(com.seltaren.universal.networking.COLServicesURL.getDefaultAuthURI());
        if (oauth != null) {
            oauth.stop();
        }
        // The store's answer that the organizer's start fetched is kept for the process: dropped
        // here, so that no later test sees it.
        com.seltaren.universal.helpers.VersionCheck.getInstance().refreshVersionInfo();
        com.seltaren.universal.miscellaneous.ApplicationModel.getInstance().setIgnoreNewEPVersions(false);
    }

    /**
     * The organizer signs in from the home screen and starts, from My Meetings, a meeting that
     * was scheduled on the web with the meeting service's audio or the organizer's own conference
     * line (privateLine); an attendee's endpoint joins the meeting that the app holds.
     */
    private void startAsOrganizer(boolean privateLine) throws Exception {
        // The sign-in stand-in speaks the JDK's TLS, which the host's Conscrypt, put first for the
        // app's TLS, breaks (it lacks some of the JDK's curves): it stands aside until signed in.
        java.security.Security.removeProvider("Conscrypt");
        // Registers an OAuth client with an empty secret and the user whose credentials the
        // sign-in below uses.
        oauth = standin.oauth.OAuthStandIn.start().addClient("g2m-android", "").addUser("olive@example.test", "secret");
        // Saved before it is replaced, so that signOut can restore it.
        deviceTrust = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection then trusts the sign-in server's certificate.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(oauth.clientTrust().getSocketFactory());
        // The app's sign-in then goes to the root of the OAuth server.
        com.seltaren.universal.networking.COLServicesURL.getInstance().setGlobalAuthURI(oauth.uri(""));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent launch = new android.content.Intent(android.content.Intent.ACTION_MAIN);
        launch.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        launch.setClassName(app, "com.seltaren.universal.ui.activities.LauncherActivity");
        // The X pattern letter writes the zone offset in ISO form, such as Z for UTC.
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US);
        // Starts in one hour and lasts one hour, for example 10:00 to 11:00 when it is now 09:00.
        long start = System.currentTimeMillis() + 3600000L;
        createMeeting(new org.json.JSONObject().put("subject", "Design review").put("meetingType", "scheduled")
                .put("scheduledStartTime", time.format(new java.util.Date(start)))
                .put("scheduledEndTime", time.format(new java.util.Date(start + 3600000L)))
                .put("audio", privateLine ? new org.json.JSONObject().put("audioType", "private").put("privateMessage", "Call 555 0100") : null).toString());
        startActivity(launch);
        runUntil(() -> top().findViewById(R.id.LoginButton) != null && top().findViewById(R.id.LoginButton).isShown(), 10000);
        top().findViewById(R.id.LoginButton).performClick();
        // Waits for the auth screen to contain a web view that has loaded a URL; that URL is the
        // authorization request.
        runUntil(() -> top() instanceof com.pelvaro.gotomeeting.auth.AuthActivity && StandIns.find(top().getWindow().getDecorView(), android.webkit.WebView.class) != null
                && org.robolectric.Shadows.shadowOf(StandIns.find(top().getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl() != null, 10000);
        android.webkit.WebView page = StandIns.find(top().getWindow().getDecorView(), android.webkit.WebView.class);
        // signIn takes the authorization URL and returns the redirect that carries the result.
        String redirect = oauth.signIn(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl(), "olive@example.test", "secret");
        // Handing the redirect to the web view's client passes it to the app as if the page had
        // navigated there.
        org.robolectric.Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        // Exactly one row, the meeting created above, marks the end of the sign-in and the
        // meetings fetch.
        runUntil(() -> top().findViewById(R.id.myMeetingsList) != null
                && ((ListView) top().findViewById(R.id.myMeetingsList)).getCount() == 1, 20000);
        com.seltaren.universal.helpers.TargetSdkTls.install();
        // Row 0 is the only meeting in the list.
        tapRow(top().findViewById(R.id.myMeetingsList), 0);
        choose("Start meeting");
        // The prefix match also covers class names that begin with InSessionActivity; both the
        // session and the own participant must exist, and the wait lasts up to 30 s.
        runUntil(() -> top().getClass().getSimpleName().startsWith("InSessionActivity")
                && com.seltaren.universal.helpers.MCSConnector.getInstance().sessionExists()
                && com.seltaren.universal.models.ParticipantModel.getInstance().getMe() != null, 30000);
        // the app tells that the meeting's audio is the organizer's own line, before anything else
        String privateAudio = top().getString(R.string.voip_not_supported_dialog_title);
        // Only a private-line meeting shows this dialog, and its neutral button dismisses it.
        if (privateLine) {
            runUntil(() -> dialog(privateAudio) != null, 10000);
            press(dialog(privateAudio).getButton(android.content.DialogInterface.BUTTON_NEUTRAL));
        }
        // The attendee joins the session of the first meeting the services hold, which is the
        // meeting just started.
        attendee = new OrganizerEndpoint(collab, services.meetings().get(0).session, null, false);
        attendee.publishCard("Ann Attendee");
        com.seltaren.sharedlib.uMessaging.UMessaging messaging = new com.seltaren.sharedlib.uMessaging.UMessaging(attendee.session);
        // Every RMP message the attendee's endpoint receives is queued in rmp.
        messaging.addListener("RMP", (from, anchor, msg) -> rmp.add(msg));
        messaging.start();
    }

    /** Opens the attendee list from the footer, once it shows the given number of participants. */
    private ListView attendeeList(int count) throws InterruptedException {
        // Waits up to 30 s for the footer's attendees button, then opens the list and waits until
        // the list holds exactly count rows.
        runUntil(() -> top().findViewById(R.id.insession_footer_attendees) != null
                && top().findViewById(R.id.insession_footer_attendees).isShown(), 30000);
        top().findViewById(R.id.insession_footer_attendees).performClick();
        runUntil(() -> top().findViewById(R.id.AttendeeListParticipantList) != null
                && ((ListView) top().findViewById(R.id.AttendeeListParticipantList)).getCount() == count, 10000);
        return top().findViewById(R.id.AttendeeListParticipantList);
    }

    @Test
    public void attendeeListShowsTheOrganizer() throws Exception {
        // Here the app is the attendee: the organizer's endpoint opens its channels and publishes
        // its card before the app joins.
        long id = startMeeting();
        organizer = new OrganizerEndpoint(collab, services.meeting(id).session);
        organizer.openChannels();
        organizer.publishCard("Olive Organizer");
        joinFromStart(Long.toString(id));
        // Two rows: the organizer and the app's own participant.
        ListView list = attendeeList(2);
        String rows = rows(list);
        // Rows read "name|roles|" followed by a newline; the organizer's row joins the organizer
        // and presenter roles with ", ".
        assertTrue(rows, rows.contains("Olive Organizer|" + top().getString(R.string.organizer_role_string) + ", "
                + top().getString(R.string.presenter_role_string) + "|\n"));
        assertTrue(rows, rows.contains("Ann Attendee|" + top().getString(R.string.attendee_me) + "|\n"));
        // The header is formatted with the participant count, first 2 and then 1 after the
        // organizer leaves.
        assertEquals(String.format(top().getString(R.string.attendee_list_header_string), 2),
                ((android.widget.TextView) top().findViewById(R.id.AttendeeListHeaderText)).getText().toString());
        // one who leaves goes from the list, and the count follows
        organizer.leave();
        organizer = null;
        // Once the organizer is gone only the app's own row is left.
        runUntil(() -> list.getAdapter().getCount() == 1, 10000);
        assertEquals("Ann Attendee|" + top().getString(R.string.attendee_me) + "|\n", rows(list));
        assertEquals(String.format(top().getString(R.string.attendee_list_header_string), 1),
                ((android.widget.TextView) top().findViewById(R.id.AttendeeListHeaderText)).getText().toString());
    }

    @Test
    public void organizerMakesAnotherTheOrganizer() throws Exception {
        startAsOrganizer(false);
        ListView list = attendeeList(2);
        // The row order is not fixed, so the attendee's index is taken from the first row's name.
        int row = rows(list).startsWith("Ann Attendee") ? 0 : 1;
        // a tap on the attendee's row opens its menu
        tapRow(list, row);
        choose(top().getString(R.string.make_organizer_button));
        String sure = top().getString(R.string.are_you_sure);
        runUntil(() -> dialog(sure) != null, 5000);
        press(dialog(sure).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // the session makes the attendee an organizer, and the list tells it
        runUntil(() -> attendee.role() == com.seltaren.platform.MCAPI.ParticipantState.eRoleSuperuser && !rmp.isEmpty()
                && rows(list).contains("Ann Attendee|" + top().getString(R.string.organizer_role_string) + "|\n"), 10000);
        assertEquals(com.seltaren.platform.MCAPI.ParticipantState.eRoleSuperuser, attendee.role());
        assertAudioParameters();
        assertTrue(rows(list), rows(list).contains("Ann Attendee|" + top().getString(R.string.organizer_role_string) + "|\n"));
        // with another organizer in, the leave dialog no longer asks for one to be chosen
        press(top().findViewById(R.id.insession_titlebar_leave_button));
        runUntil(() -> shownView(R.id.end_meeting_for_everyone_button) != null, 5000);
        // With a second organizer present, the dialog offers leaving but not choosing an
        // organizer.
        assertTrue(shownView(R.id.leave_session_button) != null && shownView(R.id.choose_organizer_button) == null);
    }

    @Test
    public void organizerLeavingChoosesTheNextOrganizer() throws Exception {
        startAsOrganizer(false);
        attendeeList(2);
        press(top().findViewById(R.id.insession_titlebar_leave_button));
        // no other organizer is in: the organizer is offered to choose one among the attendees
        runUntil(() -> shownView(R.id.choose_organizer_button) != null, 5000);
        press(shownView(R.id.choose_organizer_button));
        runUntil(() -> menu("Ann Attendee") != null, 5000);
        // The attendee is the only candidate, and the choose-and-leave button stays disabled until
        // one is picked.
        assertEquals(1, menu("Ann Attendee").getAdapter().getCount());
        assertTrue(!shownView(R.id.Choose_And_Leave_button).isEnabled());
        // Picking item 0 selects the attendee.
        menu("Ann Attendee").performItemClick(null, 0, 0);
        press(shownView(R.id.Choose_And_Leave_button));
        // Waits up to 15 s until the attendee is superuser, has received an RMP message, and the
        // app shows the post-meeting screen in the PostMeeting state.
        runUntil(() -> attendee.role() == com.seltaren.platform.MCAPI.ParticipantState.eRoleSuperuser && !rmp.isEmpty() && top() instanceof com.seltaren.universal.ui.activities.PostMeetingActivity
                && com.seltaren.android.gotomeeting.G2MApplication.getApplicationState()
                == com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PostMeeting, 15000);
        assertEquals(com.seltaren.platform.MCAPI.ParticipantState.eRoleSuperuser, attendee.role());
        assertAudioParameters();
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PostMeeting,
                com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        // the meeting goes on with its new organizer
        assertTrue(attendee.events.toString(), services.meetings().get(0).session != null
                && !attendee.events.contains(com.seltaren.platform.MCAPI.MSessionEvent.SESSION_SHUTDOWN));
    }

    @Test
    public void organizerEndsTheMeetingForAll() throws Exception {
        // Uses the private-line variant, so this path also goes through the private-audio dialog.
        startAsOrganizer(true);
        attendeeList(2);
        top().findViewById(R.id.insession_titlebar_leave_button).performClick();
        runUntil(() -> shownView(R.id.end_meeting_for_everyone_button) != null, 5000);
        shownView(R.id.end_meeting_for_everyone_button).performClick();
        // the meeting service ends the meeting, and its session ends for every endpoint
        runUntil(() -> com.seltaren.android.gotomeeting.G2MApplication.getApplicationState()
                == com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PostMeeting
                && attendee.events.contains(com.seltaren.platform.MCAPI.MSessionEvent.SESSION_SHUTDOWN), 15000);
        assertTrue(attendee.events.toString(), attendee.events.contains(com.seltaren.platform.MCAPI.MSessionEvent.SESSION_SHUTDOWN));
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PostMeeting,
                com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        // Once ended, the services no longer hold a session for the meeting.
        assertEquals(null, services.meetings().get(0).session);
        // the ended session is let go, so that another can be joined
        runUntil(() -> !com.seltaren.universal.helpers.MCSConnector.getInstance().sessionExists(), 5000);
        assertTrue(!com.seltaren.universal.helpers.MCSConnector.getInstance().sessionExists());
    }

    @Test
    public void attendeeRaisesAndLowersTheHand() throws Exception {
        // a registered attendee joins a running webinar by its ID, whose organizer lets hands be raised
        long now = System.currentTimeMillis();
        // Began ten minutes ago and runs for one more hour.
        standin.meetings.MeetingServices.Webinar webinar = services.addWebinar("Product launch", new java.util.Date(now - 600000), new java.util.Date(now + 3600000), false);
        services.startWebinar(webinar);
        // The attendee is registered by posting to the services' registrants endpoint directly,
        // not through the app; 201 is the expected response.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(services.url() + "/api/webinars/" + webinar.webinarKey + "/registrants").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The body is JSON with the name and email, sent as UTF-8.
        c.getOutputStream().write(new org.json.JSONObject().put("firstName", "Ann").put("lastName", "Attendee").put("email", "ann@example.test").toString().getBytes("UTF-8"));
        assertEquals(201, c.getResponseCode());
        meetings.add(Long.parseLong(webinar.webinarId));
        organizer = new OrganizerEndpoint(collab, webinar.session);
        organizer.openChannels();
        // The shared settings manager runs on the organizer's session and space, so it sees every
        // participant's settings.
        com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr settings = new com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr(organizer.session, organizer.space(), false);
        final java.util.concurrent.BlockingQueue<String> hands = new java.util.concurrent.LinkedBlockingQueue<>();
        settings.addListener("RaisedHand", new com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener() {
            public void newGlobalSettingEvent(String name, com.seltaren.foundation.utils.ECContainer value) {
            }

            public void newSettingEvent(String name, int participant, com.seltaren.foundation.utils.ECContainer value) {
                // Records "participant up" for a nonzero Value and "participant down" otherwise;
                // for example participant 5 with Value 1 gives "5 up".
                hands.add(participant + (value.getInt("Value") != 0 ? " up" : " down"));
            }

            public void sharedSettingsEnabled() {
            }
        });
        com.seltaren.foundation.utils.ECContainer allCanRaise = new com.seltaren.foundation.utils.ECContainer();
        allCanRaise.setBool("Value", true);
        // Hand raising is allowed before the app joins, so the footer's hand is offered from the
        // start.
        settings.updateGlobalSetting("AllCanRaiseHand", allCanRaise);
        // The email set here is the one registered above, and the webinar join uses it.
        com.seltaren.universal.models.MeetingModel.getInstance().setUserEmail("ann@example.test");
        joinFromStart(webinar.webinarId);
        runUntil(() -> top().getClass().getSimpleName().startsWith("InSessionActivity")
                && top().findViewById(R.id.insession_footer_hand) != null && top().findViewById(R.id.insession_footer_hand).isShown(), 30000);
        // The app's own participant id, matched against the recorded hand events.
        int me = com.seltaren.universal.helpers.MCSConnector.getInstance().getSession().getParticipantId();

        // The first click raises the hand; the button's selected state follows it.
        top().findViewById(R.id.insession_footer_hand).performClick();
        runUntil(() -> hands.contains(me + " up") && top().findViewById(R.id.insession_footer_hand).isSelected(), 10000);
        assertTrue(hands.toString(), hands.contains(me + " up"));
        assertTrue(top().findViewById(R.id.insession_footer_hand).isSelected());

        // A second click lowers the hand.
        top().findViewById(R.id.insession_footer_hand).performClick();
        runUntil(() -> hands.contains(me + " down") && !top().findViewById(R.id.insession_footer_hand).isSelected(), 10000);
        assertTrue(hands.toString(), hands.contains(me + " down"));
        assertTrue(!top().findViewById(R.id.insession_footer_hand).isSelected());

        // the organizer stops hands being raised: the hand goes from the footer
        allCanRaise.setBool("Value", false);
        settings.updateGlobalSetting("AllCanRaiseHand", allCanRaise);
        runUntil(() -> !top().findViewById(R.id.insession_footer_hand).isShown(), 10000);
        assertTrue(!top().findViewById(R.id.insession_footer_hand).isShown());
    }

    /** The attendee got the message that hands on the meeting's audio parameters and delegation token. */
    private void assertAudioParameters() {
        // peek reads the first RMP message without removing it.
        com.seltaren.foundation.utils.ECContainer value = rmp.peek().getContainer("value");
        // Requires a DT string and a base64 authToken under AudioParameters and ConferenceParams,
        // and prints the whole value on failure.
        assertTrue(value.serializeToString(), value.getString("DT") != null
                && value.getContainer("AudioParameters").getContainer("ConferenceParams").getBase64("authToken") != null);
    }

    /** The view of that id in a dialog shown. */
    private static android.view.View shownView(int id) {
        // Dialogs that have been closed stay in the shown list, so only those still showing are
        // searched; null when no dialog has the view.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.view.View v = d.isShowing() ? d.findViewById(id) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** A tap on a row of the list, laid out as on the screen. */
    private static void tapRow(ListView list, int row) {
        // Measuring and laying out at 360 by 600 pixels creates the row children, so that
        // getChildAt returns the tapped row's view rather than null.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(360, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 600);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
    }

    /** Chooses the item of that title in the menu shown. */
    private void choose(String title) throws InterruptedException {
        // Waits up to 5 s for the menu, then clicks the first item whose text equals the title; if
        // none matches, nothing is clicked.
        runUntil(() -> menu(title) != null, 5000);
        ListView items = menu(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
    }

    private static ListView menu(String title) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only a showing AlertDialog has a list to search; for any other dialog items is null
            // and the inner loop is skipped.
            ListView items = d.isShowing() && d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                // Items are compared through String.valueOf, which matches plain string items and
                // anything whose toString gives the title.
                if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                    return items;
                }
            }
        }
        return null;
    }

    /** The name and role lines of each row that the list's adapter draws. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convertView builds a fresh row each time, so the text comes from the
            // adapter's data rather than from the rows on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.widget.TextView role = row.findViewById(R.id.ParticipantRole);
            sb.append(((android.widget.TextView) row.findViewById(R.id.ParticipantName)).getText()).append('|')
                    .append(role.getVisibility() == android.view.View.VISIBLE ? role.getText() + "|" : "").append('\n');
        }
        return sb.toString();
    }
}
