package com.seltaren.universal.ui;

import static com.seltaren.universal.services.StandIns.await;
import static com.seltaren.universal.services.StandIns.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.pelvaro.gotomeeting.auth.AuthActivity;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.ui.activities.LauncherActivity;



import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.meetings.MeetingServices;
import standin.oauth.OAuthStandIn;

/** Test helper: starts the program as Android does and follows the activities that it starts. */
final class Screens {
    private Screens() {
    }

    /** Starts the launcher from the home screen of the device; returns the screen it opens. */
    static Activity start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        Robolectric.buildActivity(LauncherActivity.class, main).setup();
        return next();
    }

    /** Starts the activity that the program asked for last (skipping the ones before it). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() {
        idle();
        Intent intent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = i;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on a view that reads touches rather than clicks. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The user signs in from the home screen's sign-in button on the sign-in stand-in's page. */
    static void signIn(Activity home, OAuthStandIn oauth, String user, String password) throws Exception {
        home.findViewById(R.id.LoginButton).performClick();
        final AuthActivity auth = next();
        await(() -> find(auth.getWindow().getDecorView(), WebView.class) != null);
        WebView page = find(auth.getWindow().getDecorView(), WebView.class);
        String redirect = oauth.signIn(shadowOf(page).getLastLoadedUrl(), user, password);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        await(() -> auth.isFinishing());
    }

    /** The e-mail that the app handed to the device's mail apps (through the chooser), on the meeting of that subject: its text. */
    static String mailedInvitation(String subject) {
        Application app = RuntimeEnvironment.getApplication();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(String.format(app.getString(R.string.EmailSubject), subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The organizer schedules a meeting on the web (the meetings stand-in), an hour long, with the
     * given audio (none: the service's default); the service's answer.
     */
    static JSONObject scheduleOnTheWeb(MeetingServices meetings, String subject, long start, JSONObject audio) throws Exception {
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US);
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(meetings.url() + "/meeting/rest/2/meetings/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer web");
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(new JSONObject().put("subject", subject).put("meetingType", "scheduled")
                .put("scheduledStartTime", time.format(new java.util.Date(start)))
                .put("scheduledEndTime", time.format(new java.util.Date(start + 3600000L))).put("audio", audio).toString().getBytes("UTF-8"));
        assertEquals(201, post.getResponseCode());
        return new JSONObject(new String(post.getInputStream().readAllBytes(), "UTF-8"));
    }

    /**
     * The sign-in and meetings stand-ins, with the app's settings pointed at them, around each test
     * of a class (its {@code @Rule}). The class keeps Robolectric's Conscrypt out: it lacks the
     * curves of the JDK's TLS, which reaches the sign-in stand-in.
     */
    static final class StandIns extends ExternalResource {
        OAuthStandIn oauth;
        MeetingServices meetings;
        private com.seltaren.universal.services.StandIns standIns;

        @Override
        protected void before() throws Exception {
            standIns = new com.seltaren.universal.services.StandIns();
            oauth = standIns.oauth;
            meetings = standIns.meetings;
        }

        @Override
        protected void after() {
            // a sign-in that the test left standing does not reach the next tests
            G2MSharedPreferences.setAuthPersistentState(null);
            standIns.close();
        }

        /** The organizer signs in from the home screen (see {@link Screens#signIn}). */
        void signIn(Activity home) throws Exception {
            Screens.signIn(home, oauth, com.seltaren.universal.services.StandIns.USER, com.seltaren.universal.services.StandIns.PASSWORD);
        }
    }
}
