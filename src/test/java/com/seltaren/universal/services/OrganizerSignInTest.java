package com.seltaren.universal.services;

import static org.junit.Assert.assertFalse;

import com.seltaren.universal.models.IOrganizerModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The account status turns away an account without a meeting plan at sign-in (signing in and out
 * of one with a plan is MyMeetingsJobTest's, from the home screen).
 */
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
