package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.seltaren.universal.helpers.preferences.InstallReferrerSharedPreferences;
import com.seltaren.universal.ui.activities.LauncherActivity;
import com.seltaren.universal.ui.receivers.InstallReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the store hands the referrer of the installation to the app, which keeps its campaign
 * fields; a referrer from the launcher service with a meeting ID opens that meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void installed(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        Screens.idle();
    }

    @Test
    public void referrerKept() {
        installed("utm_source%3Dnewsletter%26utm_medium%3Demail%26utm_term%3Dvideo%2Bcalls%26utm_content%3Dbanner%26utm_campaign%3Dspring");
        assertEquals("newsletter", InstallReferrerSharedPreferences.getReferrerSource());
        assertEquals("email", InstallReferrerSharedPreferences.getReferrerMedium());
        assertEquals("video calls", InstallReferrerSharedPreferences.getReferrerTerm());
        assertEquals("banner", InstallReferrerSharedPreferences.getReferrerContent());
        assertEquals("spring", InstallReferrerSharedPreferences.getReferrerCampaign());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A meeting ID from the launcher service opens the meeting and is not kept as campaign content. */
    @Test
    public void launcherServiceReferrerOpensMeeting() {
        installed("utm_source%3D" + InstallReferrerReceiver.REFERRER_LAUNCHER_SERVICE + "%26utm_content%3D123456789%26utm_campaign%3Djoin");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getDataString().endsWith("/join/123456789"));
        assertTrue(open.getBooleanExtra(InstallReferrerReceiver.EXTRA_FROM_INSTALL_RECEIVER, false));
        assertEquals("", InstallReferrerSharedPreferences.getReferrerContent());
        assertEquals("join", InstallReferrerSharedPreferences.getReferrerCampaign());
    }

    /** A percent sign in a campaign field is kept as it is; the other fields are kept too. */
    @Test
    public void referrerWithPercentSignKept() {
        installed("utm_source%3Dnewsletter%26utm_term%3D50%25%20off%26utm_campaign%3Dsale");
        assertEquals("newsletter", InstallReferrerSharedPreferences.getReferrerSource());
        assertEquals("50% off", InstallReferrerSharedPreferences.getReferrerTerm());
        assertEquals("sale", InstallReferrerSharedPreferences.getReferrerCampaign());
    }
}
