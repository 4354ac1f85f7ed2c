package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.IOrganizerModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Sign in and out of the organizer's account (login page, account status, sign-out). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OrganizerSignInTest {
    private StandIns _standIns;

    @Before
    public void setUp() throws Exception {
        _standIns = new StandIns();
    }

    @After
    public void tearDown() {
        _standIns.close();
    }

    @Test
    public void signInThenSignOut() throws Exception {
        IOrganizerModel organizer = StandIns.organizerModel();
        _standIns.signIn();
        assertTrue(G2MSharedPreferences.getAuthPersistentState() != null);
        assertTrue(organizer.getOrganizerOptionsInfo().isMeetingEnabled());

        final AtomicInteger signedOut = new AtomicInteger();
        organizer.registerListener(new IOrganizerModel.IAuthenticationListener() {
            @Override
            public void onOrganizerLoggedIn() {
            }

            @Override
            public void onOrganizerLoggedOut() {
                signedOut.incrementAndGet();
            }
        });
        organizer.logoutOrganizer();
        assertEquals(1, signedOut.get());
        assertFalse(organizer.isLoggedIn());
        assertNull(G2MSharedPreferences.getAuthPersistentState());
    }

    @Test
    public void accountWithoutMeetingPlanIsTurnedAway() throws Exception {
        _standIns.meetings.organizer.meetingEnabled = false;
        final AtomicInteger refused = new AtomicInteger();
        StandIns.organizerModel().registerListener(new IOrganizerModel.IAuthenticationFailedListener() {
            @Override
            public void onLoginValidAccountWithoutG2M() {
                refused.incrementAndGet();
            }
        });
        _standIns.signIn(false);
        StandIns.await(() -> refused.get() == 1);
        assertFalse(StandIns.organizerModel().isLoggedIn());
    }
}
