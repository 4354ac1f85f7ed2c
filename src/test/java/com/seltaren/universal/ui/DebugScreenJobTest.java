/*
 * Tests the debug screen. Typing a particular meeting ID on the start screen opens
 * G2MDebugActivity, and choosing Stage in its spinner fills its URL fields. OK with the right
 * passkey applies those URLs to COLServicesURL and to the preferences, while a wrong passkey
 * leaves the URLs unchanged. The @After method resets every service URL to its default, so the
 * changed environment does not carry over through the shared singleton.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.ui.activities.G2MDebugActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the debug screen opens behind its meeting ID on the join page and, with its passkey,
 * changes the environment that the app's services are reached at.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenJobTest {

    /**
     * Runs after each test, whether it passes or fails, and resets all seven service URLs.
     */
    @After
    public void liveAgain() {
        COLServicesURL urls = COLServicesURL.getInstance();
        urls.setGlobalMeetingURL(COLServicesURL.getDefaultGlobalMeetingServiceUrl());
        urls.setLegacyBrokerURL(COLServicesURL.getDefaultLegacyBrokerUrl());
        urls.setGlobalAuthURI(COLServicesURL.getDefaultAuthURI());
        urls.setGlobalWebinarURL(COLServicesURL.getDefaultGlobalWebinarServiceUrl());
        urls.setVideoURL(COLServicesURL.getDefaultVideoServiceUrl());
        urls.setLoggingURL(COLServicesURL.getDefaultLoggingServiceUrl());
        urls.setDialoutURL(COLServicesURL.getDefaultDialoutServiceUrl());
    }

    @Test
    public void debugScreenChangesEnvironment() {
        // Screens.start opens the program's first screen.
        android.app.Activity home = Screens.start();
        ((EditText) home.findViewById(R.id.JoinMeetingId)).setText("007-007-007");
        home.findViewById(R.id.JoinMeetingButton).performClick();
        // Instead of a join, the click opens the debug screen, which Screens.next returns.
        G2MDebugActivity debug = Screens.next();

        Spinner systems = debug.findViewById(R.id.systems);
        // Stage's position is looked up by its name among the environments, so the test does not
        // depend on their order.
        int stage = java.util.Arrays.asList(G2MSharedPreferences.Environment.toStringArray()).indexOf("Stage");
        systems.setSelection(stage);
        // the user's choice, as the spinner reports it
        systems.getOnItemSelectedListener().onItemSelected(systems, systems.getSelectedView(), stage, stage);
        String stageMeetings = ((EditText) debug.findViewById(R.id.default_global_meeting_service)).getText().toString();
        // Choosing Stage fills the meeting-service field with a URL other than the default.
        assertFalse(stageMeetings.equals(COLServicesURL.getDefaultGlobalMeetingServiceUrl()));

        // a wrong passkey changes nothing
        ((EditText) debug.findViewById(R.id.passKey)).setText("guess");
        debug.findViewById(R.id.Ok_button).performClick();
        Screens.idle();
        // A wrong passkey keeps the screen open and the meeting URL at its default.
        assertFalse(debug.isFinishing());
        assertEquals(COLServicesURL.getDefaultGlobalMeetingServiceUrl(), COLServicesURL.getInstance().getGlobalMeetingURL());

        ((EditText) debug.findViewById(R.id.passKey)).setText("colpasskey");
        debug.findViewById(R.id.Ok_button).performClick();
        // The right passkey finishes the screen and applies the Stage URL to the singleton, to the
        // preferences and to the selected environment.
        assertTrue(debug.isFinishing());
        assertEquals(stageMeetings, COLServicesURL.getInstance().getGlobalMeetingURL());
        assertEquals(stageMeetings, G2MSharedPreferences.getDefaultGlobalMeetingService());
        assertEquals("Stage", G2MSharedPreferences.getSelectedEnvironment());
    }
}
