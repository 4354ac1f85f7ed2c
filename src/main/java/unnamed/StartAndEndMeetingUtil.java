/*
 * Starts and ends meetings through LegacyMeetingService and reacts to its answers, all through
 * static state. The static context, session and flow fields are injected and must be set before
 * any method runs. StartMeetingListener receives each start answer. On success it records the
 * organizer role and meeting id, copies the user's name and email into the session models, and
 * either joins or launches the meeting. When another session is already running, it refreshes the
 * session records and lets sessionListener decide whether to join.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StartAndEndMeetingUtil {

    @Inject
    private static Context context;
    
    @Inject
    private static SessionControl meetingSession;
    
    @Inject
    private static MeetingFlow meetingUtil;
    
    /**
     * Set anew by each isMeetingOwnedByOrganizer call that has to wait for a refresh.
     */
    private static CountDownLatch joinLatch;
    
    /**
     * The meeting currently being started; read by applyJoinedState and sessionListener.
     */
    private static String meetingId;

    /**
     * Added only for response code 21. It removes itself first, so it handles a single refresh
     * result.
     */
    private static SessionControl.SessionToggleListener sessionListener = new SessionControl.SessionToggleListener() {
        @Override
        public void onSessionsRefreshed() {
            meetingSession.removeSessionToggleListener(this);

            List<SessionRecord> records = meetingSession.getSessionRecords();

            // Only the first enabled record is examined; if no record is enabled, error 20 is
            // shown.
            for (SessionRecord record : records) {
                if (record.isEnabled()) {
                    // meetingId is the static field stored by startMeeting (null for a meet-now).
                    if (record.getTimestamp().toString().equals(meetingId)) {
                        // The running session is this meeting, so it is joined without the
                        // starting flag set.
                        applyJoinedState(false);
                        joinMeeting4();
                    } else {
                        meetingSession.showError(6);
                    }

                    return;
                }
            }

            meetingSession.showError(20);

        }

        @Override
        public void onSessionsRefreshFailed() {
            meetingSession.showError(6);
            meetingSession.removeSessionToggleListener(this);
        }
    };

    public static void joinMeeting4() {
        Log2.error("** JOIN FLOWS ** 5. StartAndEndMeetingUtil joinMeeting() call");

        meetingUtil.join();
    }

    public static void startMeetingNow(AuthTokenInfo token) {
        // The new meeting's id comes with the answer; until then no earlier id may stand for it.
        meetingId = null;
        LegacyMeetingService.getInstance().startNamedMeeting(token, context.getString(R.string.MeetNow), new StartMeetingListener());
    }

    public static void startMeeting(AuthTokenInfo token, String meetingId) {
        try {
            // Stored before the request so that the listener and applyJoinedState see the id this
            // start refers to.
            StartAndEndMeetingUtil.meetingId = meetingId;
            LegacyMeetingService.getInstance().startMeetingById(token, meetingId, new StartMeetingListener());
        } catch (IllegalArgumentException e) {
            Log3.log ("Unable to start meeting.", e);
        }
    }

    /**
     * Synchronized so that only one caller at a time sets up joinLatch and waits. An empty id or
     * no account answers false at once.
     */
    public static synchronized boolean isMeetingOwnedByOrganizer(String meetingId) {
        if (TextUtils.isEmpty(meetingId)) {
            return false;
        }

        if (meetingSession.getAccount() == null) {
            return false;
        }

        List<SessionRecord> records = meetingSession.getSessionRecords();
        if (records == null) {
            /*
             * Block the current thread until the session records have been refreshed
             */
            joinLatch = new CountDownLatch(1);

            // The listener counts down on success and on failure alike, so the wait ends either
            // way, and then removes itself.
            meetingSession.addSessionToggleListener(new SessionControl.SessionToggleListener() {
                @Override
                public void onSessionsRefreshed() {
                    joinLatch.countDown();
                    meetingSession.removeSessionToggleListener(this);
                }

                @Override
                public void onSessionsRefreshFailed() {
                    joinLatch.countDown();
                    meetingSession.removeSessionToggleListener(this);
                }
            });

            meetingSession.refreshSessionRecords();
            meetingSession.getSessionRecords();

            try {
                // An interrupt, or records still null after the refresh, both answer false and log
                // that ownership could not be determined.
                joinLatch.await();
            } catch (InterruptedException e) {
                Log2.error("Could not successfully determine if meeting [" + meetingId + "] belongs to organizer");
                return false;
            }

            records = meetingSession.getSessionRecords();

            if (records == null) {
                Log2.error("Could not successfully determine if meeting [" + meetingId + "] belongs to organizer");
                return false;
            }
        }

        // Ids are compared numerically against record timestamps; a non-numeric id throws
        // NumberFormatException here.
        Long meetingIdAsLong = Long.parseLong(meetingId);

        for (SessionRecord record : records) {
            if (meetingIdAsLong.longValue() == record.getTimestamp().longValue()) {
                return true;
            }
        }

        return false;
    }
    
    public static void endMeeting(AuthTokenInfo token, String meetingId) {
        try {
            LegacyMeetingService.getInstance().endMeetingById(token, meetingId, new EndMeetingListener());
        } catch (IllegalArgumentException e) {
            Log3.log("Unable to end meeting.", e);
        }
    }

    /**
     * Copies the user's name and email and the current meetingId into the session status and info
     * models. The flag tells the state model whether this user is starting the meeting.
     */
    private static void applyJoinedState(boolean startingMeeting) {
        SessionStateModel.getInstance().setStartingMeeting(startingMeeting);

        MeetingStatus session = meetingUtil.getSession();

        String name = SecurePrefs.getUserName();
        String email = SecurePrefs.getEmailName();

        session.setMeetingId(meetingId);

        // The first space-separated word becomes the first name and the trimmed rest the last
        // name: "A B C" gives "A" and "B C", and a single word leaves the last name empty.
        String[] nameTokens = name.split(" ");
        String firstname = nameTokens[0];
        String lastname = name.substring(firstname.length()).trim();

        session.setFirstName(firstname);
        session.setLastName(lastname);
        session.setEmail(email);
        session.setJoining(true);

        MeetingInfoModel meetingInfo = MeetingInfoModelImpl.getInstance();
        meetingInfo.setUserName(name);
        meetingInfo.setUserEmail(email);

        SessionInfoCache sessionInfo = SessionInfoCache.getInstance();
        sessionInfo.setUserName(name.trim());
        sessionInfo.setUserEmail(email.trim());
    }

    /**
     * Passes the end-meeting response code straight to the session control.
     */
    static class EndMeetingListener implements ResponseCallback {
        private EndMeetingListener() {
        }

        @Override
        public void onResult(int responseCode, Object frameworkData) {
            meetingSession.handleEndMeetingResult(responseCode);
        }
    }

    /**
     * Maps the start response code to an action: 0 expires the auth token, 1 starts as organizer,
     * 5 joins without the starting flag, and 21 checks the other running session. Codes 2 and 3,
     * and any other code, show an error.
     */
    static class StartMeetingListener implements ResponseCallback {
        private StartMeetingListener() {
        }

        @Override
        public void onResult(int responseCode, Object frameworkData) {
            switch (responseCode) {
            case 0:
                meetingSession.showError(0);
                meetingSession.expireAuthToken();
                Log2.debug("Start Meeting: Auth token expired");
                break;

            case 1:
                SessionState sessionState = SessionStateModel.getInstance();
                // State is reset before the organizer role is set, so nothing from an earlier
                // session carries over.
                sessionState.reset();
                sessionState.setRole(SessionState.SessionRole.ORGANIZER);
                // the started meeting (a meet-now id is known only from the answer)
                meetingId = MeetingInfoModelImpl.getInstance().getMeetingId();
                boolean autoJoin = meetingSession.getAccount().isAutoJoinEnabled();
                if (autoJoin) {
                    applyJoinedState(true);
                    joinMeeting4();
                } else {
                    // applyJoinedState runs first, so the organizer's name set next replaces the
                    // user name it stored in the meeting info model.
                    applyJoinedState(true);
                    MeetingInfoModelImpl.getInstance().setUserName(MeetingInfoModelImpl.getInstance().getMeetingInfo().getOrganizerName());
                    AudioInfo2.getInstance().initialize();
                    G2MApplication.getController().launchMeeting();
                }

                break;

            case 2:
                meetingSession.showError(2);
                Log2.debug("View My Meetings: UNRECOVERABLE_ERROR");
                break;

            case 3:
                meetingSession.showError(3);
                Log2.debug("Start Meeting : Meeting expired or does not exist");
                break;

            case 5:
                applyJoinedState(false);
                joinMeeting4();
                break;

            case 21:
                // The listener is added before the refresh is requested so that its result is not
                // missed.
                meetingSession.addSessionToggleListener(sessionListener);
                meetingSession.refreshSessionRecords();
                Log2.debug("Start Meeting: Other session (either a g2m or a webinar) already in progress");
                break;

            default:
                meetingSession.showError(2);
                Log2.debug("Start Meeting: Unexpected Response Code");
                break;
            }
        }
    }
}
