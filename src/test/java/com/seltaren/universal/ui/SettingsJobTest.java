package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.ui.activities.ApplicationSettingsActivity;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job: the settings, opened from the home screen's menu, are changed (default audio, mute on
 * join, meeting reminders, name and e-mail) and kept for the next time they are opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Values of the three flags as found before the test, written back by restore whatever the
     * test changed.
     */
    private boolean voip, mute, notify;

    // The preferences outlive a test in this process: the next tests find them as they were.
    @Before
    public void keep() {
        voip = G2MSharedPreferences.getUseVoIP();
        mute = G2MSharedPreferences.getMuteOnJoin();
        notify = G2MSharedPreferences.getNotifyBeforeSession();
    }

    /**
     * Runs even when an assertion fails, so a failing test still leaves the flags as it found
     * them.
     */
    @After
    public void restore() {
        G2MSharedPreferences.setUseVoIP(voip);
        G2MSharedPreferences.setMuteOnJoin(mute);
        G2MSharedPreferences.setNotifyBeforeSession(notify);
    }

    /**
     * Starts the home screen, clicks its settings menu item and returns the next screen Screens
     * reports; the cast assumes the home screen is the phone variant.
     */
    private static ApplicationSettingsActivity openSettings() {
        HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        home.onMenuItemClick(new RoboMenuItem(R.id.action_settings));
        return Screens.next();
    }

    @Test
    public void settingsChangedAndKept() {
        ApplicationSettingsActivity settings = openSettings();
        CheckBox mute = settings.findViewById(R.id.mute_checkbox);
        // The test flips the mute flag rather than setting it, so it passes whatever state the
        // previous test or run left behind.
        boolean muteBefore = mute.isChecked();

        // phone audio as the default: mute on join does not apply
        settings.findViewById(R.id.settings_audio_toggle_default_phone).performClick();
        // Choosing phone audio clears the VoIP flag immediately and disables the mute box, since
        // muting on join only matters for internet audio.
        assertFalse(G2MSharedPreferences.getUseVoIP());
        assertFalse(mute.isEnabled());
        settings.findViewById(R.id.settings_audio_toggle_default_internet).performClick();
        assertTrue(G2MSharedPreferences.getUseVoIP());
        assertTrue(mute.isEnabled());

        // Taps the whole row, not the checkbox, so the row's own click handling is what toggles
        // the flag.
        Screens.tap(settings.findViewById(R.id.mute_upon_joining_layout));
        assertEquals(!muteBefore, G2MSharedPreferences.getMuteOnJoin());
        Screens.tap(settings.findViewById(R.id.notify_before_session_layout));
        // One tap must leave reminders off, so the test expects them to be on when it starts.
        assertFalse(G2MSharedPreferences.getNotifyBeforeSession());

        // The personal info page opens asynchronously, hence the idle before its fields exist.
        settings.findViewById(R.id.personal_info).performClick();
        Screens.idle();
        ((EditText) settings.findViewById(R.id.Name)).setText("Ann Example ");
        ((EditText) settings.findViewById(R.id.Email)).setText("ann@example.test");
        settings.findViewById(R.id.Save_PersonalInfo).performClick();
        // The name was entered with a trailing space and is stored trimmed, and saving updates the
        // shared MeetingModel as well as the screen.
        assertEquals("Ann Example", MeetingModel.getInstance().getUserName());
        // The first back press only leaves the personal info page; the activity stays open until
        // the second one.
        settings.onBackPressed();
        Screens.idle();
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // opened again, the settings show what was chosen
        ApplicationSettingsActivity again = openSettings();
        // Reopening builds a new activity, so these values can only come from storage, not from
        // the previous instance's views.
        assertEquals(!muteBefore, ((CheckBox) again.findViewById(R.id.mute_checkbox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.notify_checkbox)).isChecked());
        assertTrue(again.findViewById(R.id.settings_audio_toggle_default_internet).isSelected());
        again.findViewById(R.id.personal_info).performClick();
        Screens.idle();
        assertEquals("Ann Example", ((EditText) again.findViewById(R.id.Name)).getText().toString());
        assertEquals("ann@example.test", ((EditText) again.findViewById(R.id.Email)).getText().toString());
    }

    /** Job: a wrong e-mail on the personal info page is refused with a message; closed, it holds no screen. */
    @Test
    public void wrongEmailRefusedAndMessageClosed() throws Exception {
        // The address has nothing after the at sign, so validation must reject it before anything
        // is saved.
        ApplicationSettingsActivity settings = openSettings();
        settings.findViewById(R.id.personal_info).performClick();
        Screens.idle();
        ((EditText) settings.findViewById(R.id.Name)).setText("Bea Example");
        ((EditText) settings.findViewById(R.id.Email)).setText("bea@");
        settings.findViewById(R.id.Save_PersonalInfo).performClick();
        Screens.idle();
        // The latest dialog Robolectric has seen is taken to be the error message raised by the
        // save.
        android.app.AlertDialog message = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // The message's only button is the neutral one; pressing it must dismiss the dialog.
        message.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertFalse(message.isShowing());

        // the dialog helper keeps no queue for a screen whose dialogs are all closed
        java.lang.reflect.Field queues = com.seltaren.universal.ui.helpers.G2MDialogHelper.class.getDeclaredField("dialogQueues");
        queues.setAccessible(true);
        // Once its last dialog is closed, the activity must not remain as a key, which would keep
        // a finished screen referenced.
        assertFalse(((java.util.Map<?, ?>) queues.get(com.seltaren.universal.ui.helpers.G2MDialogHelper.getInstance())).containsKey(settings));
    }

    /** Job: about, version and copyright pages, each a step down from the settings, back steps up. */
    @Test
    public void aboutVersionAndCopyrightPages() {
        ApplicationSettingsActivity settings = openSettings();
        settings.findViewById(R.id.about_g2m).performClick();
        Screens.idle();
        // Each page is recognised only by the title it writes into the settings container.
        assertEquals(settings.getString(R.string.About_G2M), title(settings));

        settings.findViewById(R.id.version).performClick();
        Screens.idle();
        assertEquals(settings.getString(R.string.Version), title(settings));
        // Compares against a literal version name, so this line must change whenever the build's
        // version name does.
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.versionName)).getText().toString());
        settings.findViewById(R.id.settings_backbutton).performClick();
        Screens.idle();

        settings.findViewById(R.id.copyright).performClick();
        Screens.idle();
        assertEquals(settings.getString(R.string.Copyright), title(settings));
        assertEquals(settings.getString(R.string.OpenSSLCopyright),
                ((TextView) settings.findViewById(R.id.OpenSSLCopyright)).getText().toString());

        settings.onBackPressed();
        Screens.idle();
        assertEquals(settings.getString(R.string.About_G2M), title(settings));
    }

    /**
     * Looks the title up inside settings_container, so a view elsewhere with the same ID is never
     * read.
     */
    private static String title(ApplicationSettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.settings_container).findViewById(R.id.settings_title)).getText().toString();
    }
}
