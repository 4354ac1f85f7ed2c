package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelvaro.gotomeeting.auth.AuthActivity;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.meetings.MeetingServices;
import standin.oauth.OAuthStandIn;

/**
 * Job: the organizer signs in on the sign-in page (stand-in sign-in service) and the host page
 * lists the meetings that the meeting service (stand-in) holds for the organizer.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS reaches the sign-in stand-in; Robolectric's Conscrypt provider lacks its curves
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class MyMeetingsJobTest {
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
        // a sign-in that the test left standing does not reach the next tests
        com.seltaren.universal.helpers.preferences.G2MSharedPreferences.setAuthPersistentState(null);
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        COLServicesURL.getInstance().setGlobalAuthURI(COLServicesURL.getDefaultAuthURI());
        COLServicesURL.getInstance().setGlobalMeetingURL(COLServicesURL.getDefaultGlobalMeetingServiceUrl());
        oauth.stop();
        meetings.stop();
    }

    /** Waits, letting the app's background calls and the main looper run, until the condition holds. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            Screens.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void myMeetingsAfterSigningIn() throws Exception {
        // a meeting the organizer scheduled on the web
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US);
        long start = System.currentTimeMillis() + 24 * 3600000L;
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(meetings.url() + "/meeting/rest/2/meetings/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer web");
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(new org.json.JSONObject().put("subject", "Design review").put("meetingType", "scheduled")
                .put("scheduledStartTime", time.format(new java.util.Date(start)))
                .put("scheduledEndTime", time.format(new java.util.Date(start + 3600000L))).toString().getBytes("UTF-8"));
        assertEquals(201, post.getResponseCode());

        final HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        home.findViewById(R.id.LoginButton).performClick();
        final AuthActivity auth = Screens.next();
        await(() -> find(auth.getWindow().getDecorView()) != null);
        WebView page = find(auth.getWindow().getDecorView());
        // the user signs in on the sign-in page
        String redirect = oauth.signIn(shadowOf(page).getLastLoadedUrl(), "olive@example.test", "secret");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        await(() -> auth.isFinishing());

        // the host page lists the organizer's meetings
        await(() -> {
            ListView l = home.findViewById(R.id.myMeetingsList);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
        });
        ListView list = home.findViewById(R.id.myMeetingsList);
        com.seltaren.universal.ui.helpers.MyMeetingsItem item = (com.seltaren.universal.ui.helpers.MyMeetingsItem) list.getAdapter().getItem(0);
        assertEquals("Design review", item.getMeetingInfo().getSubject());

        // signed out from the settings
        home.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        final com.seltaren.universal.ui.activities.ApplicationSettingsActivity settings = Screens.next();
        assertTrue(settings.findViewById(R.id.logout).isShown());
        settings.findViewById(R.id.logout).performClick();
        Screens.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> settings.isFinishing());
        assertFalse(com.seltaren.universal.helpers.preferences.G2MSharedPreferences.getAuthPersistentState() != null);
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
