/*
 * Login state lives in SecurePrefs rather than in this object: notifyLogin stores the serialized
 * token, and isLoggedIn and loadAuthToken read it back on every call. login records the email,
 * creates a LoginCallback, marks the session started and calls the injected LoginApi. The callback
 * ends the session, then on success stores the token, notifies login listeners and fetches
 * meetings. The MeetingsCallback stores the list, or retries login with the saved credential after
 * an authorization failure. Each of the five listener lists has its own notify method, and each
 * such method skips null entries.
 */
package unnamed;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Organizer login session: handles login, logout, login status and
 * retrieval of meetings, and notifies the registered listeners.
 */

public class ConferenceSession implements SessionControl
{
    /**
     * True from startSession until endSession; login sets it, and every uncancelled login result
     * or stopSession clears it.
     */
    private boolean sessionStarted = false;
    private final ListenerList<SessionStageListener> authListeners = new ListenerList<SessionStageListener>();
    private final ListenerList<SessionActionListener> stateListeners = new ListenerList<SessionActionListener>();
    private final ListenerList<SessionToggleListener> meetingsListeners = new ListenerList<SessionToggleListener>();
    /**
     * Receives onStarted and onStopped from onStatusChanged and notifyStopped.
     */
    private final ListenerList<SessionVolumeListener> errorListeners = new ListenerList<SessionVolumeListener>();
    private final ListenerList<SessionPanelListener> sessionListeners = new ListenerList<SessionPanelListener>();
    /**
     * Null until a meetings load or a logout sets it; this class replaces it whole and never edits
     * it in place.
     */
    private List<SessionRecord> meetings;
    /**
     * The callback of the latest login; stopSession cancels it so that a late result is ignored.
     */
    private LoginCallback loginCallback;

    /**
     * Set by Guice field injection, so it stays null on an instance built without the injector;
     * login and logout both call it.
     */
    @Inject
    private LoginApi authService;

    /**
     * Handles the result of one login call. Its username field holds the second argument of login,
     * which is saved through setAudioPadding after a level-0 result.
     */
    class LoginCallback implements ResponseCallback
    {
        private boolean cancelled = false;
        private String username = null;

        public LoginCallback(String username)
        {
            this.username = username;
        }

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public void onResult(int status, Object rdata)
        {
            //test for a cancel condition
            if (!cancelled)
            {
                // The session ends before the outcome is handled, so session listeners hear
                // onSessionEnded before any login or state event.
                endSession();
                AuthTokenInfo token = (AuthTokenInfo) rdata;
                // Status 1 with a null token falls to the else branch, where status 1 matches no
                // case and the default raises onHandRaised.
                if (status == 1 && token != null)
                {
                    // A token level other than 0 or 1 only ends the session.
                    switch (token.getLevel())
                    {
                        case 0:
                            // Saving the credential lets MeetingsCallback and refreshSession log
                            // in again later; the field is then cleared.
                            SecurePrefs.setAudioPadding(username);
                            username = null;
                            // notifyLogin persists the token first, so the isLoggedIn check inside
                            // fetchMeetings passes.
                            notifyLogin(token);
                            fetchMeetings();
                            break;
                        case 1:
                            Log2.debug("Login as Organizer: ACCOUNT_LOCKED");
                            notifyAllStateListenersRetry();
                            break;
                    }
                }
                else
                {
                    switch (status)
                    {
                        case 0:
                            Log2.debug("Login as Organizer: AUTHORIZATION_FAILED");
                            notifyAllStateListenersGone();
                            break;
                        case 2:
                            Log2.debug("Login as Organizer: UNRECOVERABLE_ERROR");
                            notifyAllStateListenersHandRaised();
                            break;
                        case 23:
                            Log2.debug("Login as Organizer: Account is valid but missing the ROLE_G2M_ORGANIZER authority");
                            notifyAllStateListenersNotValid();
                            break;
                        case 37:
                        case 38:
                            // Codes 37 and 38 go to the application controller's error handling
                            // with the login dialog source, and listeners here are not notified.
                            G2MApplication.getController().handleError(status, DialogHelper.DialogSource.LOGIN);
                            break;
                        default:
                            Log2.debug("Login Organizer: Unexpected response code");
                            notifyAllStateListenersHandRaised();
                            break;
                    }
                    // After any failure, a token that is still stored is cleared through logout,
                    // which also fires onLogout.
                    if (isLoggedIn())
                        logout();
                }
            }
        }
    }

    class MeetingsCallback implements ResponseCallback
    {
        private MeetingsCallback()
        {
        }

        @Override
        public void onResult(int status, Object rdata)
        {
            switch (status)
            {
                case 0:
                    Log2.debug("View My Meetings: AUTHORIZATION_FAILED");
                    // An empty saved credential means no retry is possible, so listeners get the
                    // failure and the session logs out. Otherwise it logs in again, and a
                    // successful login fetches the meetings once more.
                    if (SecurePrefs.getAudioPadding().equals(""))
                    {
                        notifyMeetingsFailed();
                        logout();
                    }
                    else
                    {
                        login(SecurePrefs.getOrganizerEmailName(), SecurePrefs.getAudioPadding());
                    }
                    break;
                case 1:
                    // A success with null data keeps the old list and notifies nobody.
                    if (rdata != null)
                    {
                        // The cast is unchecked, so the element type is not verified here.
                        setMeetings((List<SessionRecord>) rdata);
                    }
                    else
                    {
                        Log2.debug("View My Meetings: Unexpected Response Object");
                    }
                    break;
                case 2:
                    notifyMeetingsFailed();
                    Log2.debug("View My Meetings: UNRECOVERABLE_ERROR");
                    break;
                default:
                    notifyMeetingsFailed();
                    Log2.debug("View My Meetings: Unexpected Response Code");
                    break;
            }
        }
    }

    /**
     * The token is persisted before listeners run, so a listener calling isLoggedIn sees the new
     * state. A null token stores an empty string and sends onLogout instead of onLogin.
     */
    private void notifyLogin(AuthTokenInfo token)
    {
        SecurePrefs.setOrganizerAuthToken(token == null ? "" : token.serialize());
        synchronized (authListeners)
        {
            Iterator<SessionStageListener> it = authListeners.iterator();
            while (it.hasNext())
            {
                SessionStageListener next = it.next();
                if (next != null)
                {
                    if (token != null)
                        next.onLogin();
                    else
                        next.onLogout();
                }
            }
        }
    }

    /**
     * One of four notifiers for stateListeners, and LoginCallback picks one per failure: onGone
     * for status 0, onHandRaised for 2 or unknown codes, onNotValid for 23, and onRetry for a
     * level-1 token.
     */
    public void notifyAllStateListenersGone()
    {
        Iterator<SessionActionListener> it = stateListeners.iterator();
        while (it.hasNext())
        {
            SessionActionListener next = it.next();
            if (next != null)
                next.onGone();
        }
        return;
    }

    public void notifyAllStateListenersHandRaised()
    {
        Iterator<SessionActionListener> it = stateListeners.iterator();
        while (it.hasNext())
        {
            SessionActionListener next = it.next();
            if (next != null)
                next.onHandRaised();
        }
        return;
    }

    public void notifyAllStateListenersNotValid()
    {
        Iterator<SessionActionListener> it = stateListeners.iterator();
        while (it.hasNext())
        {
            SessionActionListener next = it.next();
            if (next != null)
                next.onNotValid();
        }
        return;
    }

    public void notifyAllStateListenersRetry()
    {
        Iterator<SessionActionListener> it = stateListeners.iterator();
        while (it.hasNext())
        {
            SessionActionListener next = it.next();
            if (next != null)
                next.onRetry();
        }
        return;
    }

    private void notifyMeetingsFailed()
    {
        synchronized (meetingsListeners)
        {
            Iterator<SessionToggleListener> it = meetingsListeners.iterator();
            SessionToggleListener next;
            while (it.hasNext())
            {
                next = it.next();
                if (next != null)
                {
                    next.onMeetingsFailed();
                }
            }
        }
    }

    private void setMeetings(List<SessionRecord> list)
    {
        // The list is stored before notifying, so onMeetingsLoaded handlers can read it through
        // getMeetings.
        meetings = list;
        synchronized (meetingsListeners)
        {
            Iterator<SessionToggleListener> it = meetingsListeners.iterator();
            while (it.hasNext())
            {
                SessionToggleListener next = it.next();
                if (next != null)
                    next.onMeetingsLoaded();
            }
        }
    }

    private void notifyStarted(int reason)
    {
        synchronized (errorListeners)
        {
            Iterator<SessionVolumeListener> it = errorListeners.iterator();
            SessionVolumeListener next;
            while (it.hasNext())
            {
                next = it.next();
                if (next != null)
                    next.onStarted(reason);
            }
        }
    }

    @Override
    public void onStatusChanged(int status)
    {
        // Status changes reach error listeners as onStarted, carrying the same value.
        notifyStarted(status);
    }

    @Override
    public void notifyStopped(int status)
    {
        synchronized (errorListeners)
        {
            Iterator<SessionVolumeListener> it = errorListeners.iterator();
            SessionVolumeListener next;
            while (it.hasNext())
            {
                next = it.next();
                if (next != null)
                    next.onStopped(status);
            }
        }
    }

    @Override
    public void addStateListener(SessionActionListener listener)
    {
        stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(SessionActionListener listener)
    {
        stateListeners.removeListener(listener);
    }

    @Override
    public void addLoginListener(SessionStageListener listener)
    {
        authListeners.add(listener);
    }

    @Override
    public void removeLoginListener(SessionStageListener listener)
    {
        authListeners.removeListener(listener);
    }

    @Override
    public void addMeetingsListener(SessionToggleListener listener)
    {
        meetingsListeners.add(listener);
    }

    @Override
    public void removeMeetingsListener(SessionToggleListener listener)
    {
        meetingsListeners.removeListener(listener);
    }

    @Override
    public void addSessionListener(SessionPanelListener l)
    {
        sessionListeners.add(l);
    }

    @Override
    public void removeSessionListener(SessionPanelListener l)
    {
        sessionListeners.removeListener(l);
    }

    @Override
    public void addErrorListener(SessionVolumeListener l)
    {
        errorListeners.add(l);
    }

    @Override
    public void removeErrorListener(SessionVolumeListener l)
    {
        errorListeners.removeListener(l);
    }

    @Override
    public AuthTokenInfo loadAuthToken()
    {
        // Each call deserializes a fresh token from SecurePrefs; any failure returns null instead
        // of throwing.
        AuthToken authToken = new AuthToken();
        try
        {
            authToken.deserialize(SecurePrefs.getOrganizerAuthToken());
        }
        catch (Exception e)
        {
            authToken = null;
            Log2.debug("Failed to unserialize AuthToken from G2MSharedPreferences");
        }
        return authToken;
    }

    @Override
    synchronized public void login(final String email, final String password)
    {
        SecurePrefs.setOrganizerEmailName(email);
        // The password goes to the callback, which saves it only after a level-0 result.
        loginCallback = new LoginCallback(password);
        startSession();
        authService.loginGlobal(email, password, loginCallback);
    }

    @Override
    public String getUsername()
    {
        return SecurePrefs.getOrganizerEmailName();
    }

    @Override
    public boolean isLoggedIn()
    {
        String token = null;
        AuthTokenInfo tokenInfo = loadAuthToken();
        if (tokenInfo != null)
            token = (tokenInfo).getToken();
        // True only for a loaded token with a non-empty string; a failed load, or a null or empty
        // token string, gives false.
        return (!(token == null || token.equals("")));
    }

    @Override
    public List<SessionRecord> getMeetings()
    {
        return meetings;
    }

    @Override
    synchronized public void logout()
    {
        // Does nothing when no token loads. The server call's result is ignored, and the saved
        // credential, meetings list, mute state and login listeners are reset at once.
        if (loadAuthToken() != null)
        {
            authService.authenticate(loadAuthToken(), new ResponseCallback()
            {
                @Override
                public void onResult(int status, Object rdata)
                {
                }
            });
            SecurePrefs.setAudioPadding(null);
            meetings = new ArrayList<SessionRecord>();
            SessionStateModel.getInstance().setMuted(false);
            notifyLogin(null);
        }
    }

    @Override
    public SessionRecord getOrganizerMeeting()
    {
        // Returns the first enabled record in list order, or null when none is enabled.
        Iterator<SessionRecord> iter = meetings.iterator();
        SessionRecord record;
        while (iter.hasNext())
        {
            record = iter.next();
            if ((record).isEnabled())
            {
                return record;
            }
        }
        return null;
    }

    @Override
    public boolean isSessionStarted()
    {
        return sessionStarted;
    }

    @Override
    public void refreshSession()
    {
        // Logs in again with the stored email and the credential saved after the last level-0
        // login.
        login(SecurePrefs.getOrganizerEmailName(), SecurePrefs.getAudioPadding());
    }

    @Override
    synchronized public boolean stopSession()
    {
        // Returns true only when a login was pending. Cancelling turns that callback's later
        // result into a no-op, and the session ends now.
        boolean result = false;
        if (loginCallback != null)
        {
            loginCallback.cancel();
            loginCallback = null;
            endSession();
            result = true;
        }
        return result;
    }

    @Override
    public void fetchMeetings()
    {
        if (!isLoggedIn())
        {
            // Without a token, the failure is delivered on a new thread rather than the caller's,
            // so listeners run outside this call.
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    notifyMeetingsFailed();
                }
            });
            thread.start();
        }
        else
        {
            LegacyMeetingService.getInstance().fetchMeetings(loadAuthToken(), new MeetingsCallback());
        }
    }

    public void startSession()
    {
        // The flag is set before notifying, so listeners already see isSessionStarted as true.
        sessionStarted = true;
        Iterator<SessionPanelListener> iter = sessionListeners.iterator();
        SessionPanelListener next;
        while (iter.hasNext())
        {
            next = iter.next();
            if (next != null)
                next.onSessionStarted();
        }
    }

    public void endSession()
    {
        // The flag is cleared before notifying, so listeners already see isSessionStarted as
        // false.
        sessionStarted = false;
        Iterator<SessionPanelListener> iter = sessionListeners.iterator();
        SessionPanelListener next;
        while (iter.hasNext())
        {
            next = iter.next();
            if (next != null)
                next.onSessionEnded();
        }
    }
}
