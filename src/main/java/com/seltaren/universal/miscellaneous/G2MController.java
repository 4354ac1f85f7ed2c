/*
 * Manages the lifecycle of one meeting session on a device: starting the needed services, joining,
 * reacting to session callbacks, reconnecting and leaving. startServices runs a background task
 * that starts the voice service and marks the in-session side bound, and onVoiceServiceStarted
 * marks the voice side bound. Whichever of the two arrives second lets handleBind join through the
 * session connector. Connector callbacks arrive in SessionListener, which mostly turns them into
 * Handler messages by code. Leaving either disposes at once or sends a leave and disposes on the
 * leftSession callback, and dispose notifies a joining thread blocked in waitOnDispose on the
 * class monitor.
 */
package com.seltaren.universal.miscellaneous;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.businesscard.IBusinessCardMgr;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.Capabilities;
import com.seltaren.universal.helpers.G2MBusinessCard;
import com.seltaren.universal.helpers.IMeetingPasswordHandler;
import com.seltaren.universal.helpers.IScreenSharingModel;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.helpers.ParticipantDB;
import com.seltaren.universal.helpers.ScreenSharingModel;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.HandModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IAudioModel;
import com.seltaren.universal.models.IHandModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.IParticipantModel;
import com.seltaren.universal.models.IVideoSessionModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.IWebinarPollModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.QAndAModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.models.WebinarPollModel;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.services.ChatService;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.services.QAndAService;
import com.seltaren.universal.services.SessionService;
import com.seltaren.universal.services.WebinarPollService;
import com.seltaren.universal.ui.helpers.G2MNotification;
import com.seltaren.universal.ui.helpers.PhoneCallHandler;
import com.seltaren.universal.ui.helpers.StartAndEndMeetingUtil;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.util.ConnectionDetector;
import com.seltaren.universal.util.DeviceID;
import com.seltaren.universal.util.IConnectionDetectorCallback;
import com.seltaren.universal.util.NetworkInformation;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import com.seltaren.foundation.basicLogger.Log;

/**
 * As a Binder subclass an instance can be handed to clients of a bound service. As a voice model
 * listener, registered in the constructor, every voice state update republishes this participant's
 * business card.
 */
public class G2MController extends Binder implements IG2MController, IVoiceModel.IVoiceModelListener {

    /** ServiceBindStates we track as either BOUND or NOT_BOUND */
    private enum ServiceBindState {
        /**
         * Only these two states exist, so handleBind's four branches cover every combination of
         * the in-session and voice flags.
         */
        NOT_BOUND, BOUND
    }

    /**
     * These fields are filled by Guice field injection, so they stay null if the controller is
     * built with plain new instead of through the injector; joinSucceeded and leaveMeeting
     * dereference _context, _organizerModel and _joinMeetingFlowController.
     */
    @Inject
    private BusinessCardManagerSingleton     _businessCardManagerSingleton;
    @Inject
    private Context                          _context;
    @Inject
    private SharedSpaceSingleton             _sharedSpaceSingleton;
    @Inject
    private SharedSettingsMgrSingleton        _sharedSettingsMgrSingleton;
    @Inject
    private IOrganizerModel                  _organizerModel;
    @Inject
    private IJoinMeetingFlowController       _joinMeetingFlowController;

    /**
     * These are set once in the constructor from the model singletons and kept for the
     * controller's lifetime; they are initialised per session in initMCSSession and disposed in
     * invalidateSession or leaveMeeting.
     */
    private IAttendeeListModel               _attendeeListModel;
    private IParticipantModel                _participantModel;
    private IScreenSharingModel              _screenSharingModel;
    private IVideoSessionModel               _videoSessionModel;
    private IWebinarPollModel                _webinarPollModel;
    private IHandModel                       _raiseHandModel;
    private IVoiceModel                      _voiceModel;


    /**
     * It is set through setService; leaveMeeting and joinSucceeded call it without a null check,
     * so setService must run before either.
     */
    private G2MService                       _g2mService = null;
    /**
     * While this is null, sendMessageToHandler silently drops every message.
     */
    private Handler                          _handler;
    /**
     * Set just before a reconnect attempt in connectionEstablished and cleared by joinReconnect.
     * While it is set, a join failure with eNoAccess is treated as a session shutdown instead of a
     * NO_ACCESS message.
     */
    private boolean                          _reconnecting = false;
    private SessionListener                  _sessionListener;
    private ConnectionDetectorListener       _connectionDetectorListener;
    private AudioModelListener               _audioModelListener;
    private Semaphore                        _bindStateSemaphore       = new Semaphore(1);
    /**
     * Both flags are set to BOUND under this controller's monitor (the StartServices block and the
     * synchronized onVoiceServiceStarted), so handleBind sees a consistent pair; leaveMeeting
     * resets them.
     */
    private ServiceBindState                 _inSessionServiceState    = ServiceBindState.NOT_BOUND;
    private ServiceBindState                 _voiceServiceState        = ServiceBindState.NOT_BOUND;
    /**
     * Reset for each join, set when the session reports this attendee dismissed, and read by
     * connectionEstablished under _attendeeDismissedLock, so a dismissed attendee never starts a
     * reconnect.
     */
    private Boolean                          _attendeeDismissed        = false;
    private final Object                     _attendeeDismissedLock    = new Object();

    /** Milliseconds to wait per iteration for dispose of a previous meeting. */
    private static final int                 _waitTime                 = 1000;
    /**
     * With _waitTime this caps waitOnDispose at 5 waits of 1000 ms, about 5 seconds.
     */
    private static final int                 _waitIterations           = 5;
    /**
     * Error codes that joinFailed maps to a specific handler message or action. Any other code is
     * only forwarded as the raw number.
     */
    private static final int                 eUndefined                = 0;
    private static final int                 eNoAccess                 = 2006;
    private static final int                 eNotFound                 = 2008;
    private static final int                 eBadProtocol              = 2025;
    private static final int                 eParticipantIsGone        = 6009;
    private static final int                 eSessionIsFull            = 6011;
    private static final int                 eParticipantIsDismissed   = 6016;

    /** Constructor */
    public G2MController() {
        // The models are process-wide singletons, so the controller shares their state with every
        // other user of getInstance.
        _attendeeListModel = AttendeeListModel.getInstance();
        _participantModel = ParticipantModel.getInstance();
        _screenSharingModel = ScreenSharingModel.getInstance();
        _videoSessionModel = VideoSessionModel.getInstance();
        _webinarPollModel = WebinarPollModel.getInstance();
        _raiseHandModel = HandModel.getInstance();
        _voiceModel = VoiceModel.getInstance();
        // Registering here means voice model callbacks can reach this instance before any session
        // exists.
        _voiceModel.registerListener(this);
    }

    private void dispose() {
        // The class object is the monitor shared with waitOnDispose, which waits on it. Running
        // dispose under it lets the final notifyAll wake a join that is blocked waiting for the
        // previous session to go away.
        synchronized (G2MController.class) {
            // The listener is unregistered first, so no further session callbacks reach this
            // controller while the models are being torn down.
            if (null != _sessionListener) {
                MCSConnector.getInstance().unregisterListener(_sessionListener);

                _sessionListener = null;
            }

            MeetingModel meetingModel = MeetingModel.getInstance();
            ISessionInfo sessionInfo = meetingModel.getSessionInfo();

            // Without session info the session id stays "N/A" and amid stays empty. An empty or
            // null amid then falls back to the meeting id, so a meeting with no session info
            // records its meeting id as amid.
            String sessionId = "N/A";
            String amid = "";
            if (null != sessionInfo) {
                amid = sessionInfo.getAmid();
                sessionId = sessionInfo.getSessionId();
            }

            if (null == amid || amid.equals("")) {
                amid = meetingModel.getMeetingId();
            }

            ParticipantModel pModel = ParticipantModel.getInstance();
            Participant meParticipant = pModel.getMe();
            // The role is "Organizer" only when the local participant is known and is an
            // organizer; a missing participant counts as "Attendee".
            String role = "Attendee";
            if (null != meParticipant) {
                if (meParticipant.isOrganizer()) {
                    role = "Organizer";
                }
            }

            // These values are copied out before invalidateSession, which disposes the meeting and
            // participant models they are read from.
            OutOfSessionModel.getInstance().setAmid(amid);
            OutOfSessionModel.getInstance().setSessionId(sessionId);
            OutOfSessionModel.getInstance().setMeetingId(meetingModel.getMeetingId());
            OutOfSessionModel.getInstance().setSessionTrackingId(meetingModel.getSessionTrackingId());
            OutOfSessionModel.getInstance().setRole(role);
            OutOfSessionModel.getInstance().setAudioMode(VoiceModel.getInstance().getConnectionType().name());

            // name() is called on the leave reason, so a leave reason must already be set when
            // dispose runs, or this throws a NullPointerException.
            LoggingService.LogBuilder logBuilder = new LoggingService.LogBuilder();
            logBuilder.setSource("G2MController");
            logBuilder.setMessage("Left session");
            logBuilder.setLeaveReason(OutOfSessionModel.getInstance().getLeaveReason().name());
            LoggingService.getInstance().log(logBuilder.create(), null);

            invalidateSession();

            Log.debug("G2MController.dispose() notifying it is done");
            // This wakes any thread in waitOnDispose, which then sees whether a session still
            // exists.
            G2MController.class.notifyAll();
        }
    }

    /**
     * Called when one of the required services has started. Joins the
     * meeting session once both the in-session and voice services are bound.
     * 
     * @throws Exception
     */
    private void handleBind() throws Exception {
        // if in session and voip services are bound, join the session
        if ((_inSessionServiceState == ServiceBindState.BOUND) && (_voiceServiceState == ServiceBindState.BOUND)) {
            // handleBind is reached from both the StartServices background task and
            // onVoiceServiceStarted. Whichever of the two marks its service bound second triggers
            // the join: each marks and checks under this controller's lock, so only one joins.
            Log.debug("InSessionService and VoiceService bound!");

            // joinMCSSession creates and registers a fresh listener, so a leftover one here would
            // mean two listeners registered on the connector.
            if (null != _sessionListener) {
                Log.error("Unexpected: G2MController.handleBind() _sessionListener should be null");
            }

            // This runs on whichever thread marked the second service bound: the StartServices
            // worker or the voice-service callback.
            joinMCSSession();
        } else if (_inSessionServiceState == ServiceBindState.BOUND) {
            Log.debug("InSessionService bound, waiting for VoiceService...");
        } else if (_voiceServiceState == ServiceBindState.BOUND) {// if voip
                                                                  // service is
                                                                  // bound
            Log.debug("VoiceService bound, waiting for InSessionService...;");
        } else {
            // It is reached only if a caller invokes handleBind without setting either flag first.
            Log.error("Neither InSessionService or VoiceService was bound, but handleBind was called.");
        }
    }

    /**
     * Called after the session has been made and before connecting. Initializes
     * the models and channels needed during the meeting.
     */
    private void initMCSSession() {
        // Called only from joinMCSSession, after makeSession and before connect, so channels and
        // models exist before any connection callback arrives. The presenter id is reset to 0 for
        // the new session.
        MeetingModel.getInstance().getSessionInfo().setPresenterId(0);
        _participantModel.init();
        _videoSessionModel.init();
        _attendeeListModel.init();
        _screenSharingModel.init();
        _webinarPollModel.init();

        // Webinars get Q&A, poll channels and the raise-hand model; other meetings get chat
        // channels only. invalidateSession mirrors this split when it disposes them.
        if (MeetingModel.getInstance().isWebinar()) {
            QAndAService.getInstance().initChannels();
            WebinarPollService.getInstance().initChannels();
            _raiseHandModel.init();
        } else {
            ChatService.getInstance().initChannels();
        }

        MeetingModel.getInstance().prepareToJoinSession();
        AudioModel.getInstance().initSharedSettingsMgr();
    }

    /**
     * Disposes the session models, services and singletons when leaving the
     * session.
     */
    private void invalidateSession() {
        // Teardown mirrors initMCSSession. The webinar check needs meeting info to be present;
        // without it the chat branch runs, even for a webinar.
        _videoSessionModel.dispose();
        _attendeeListModel.dispose();
        
        _participantModel.dispose();
        if (MeetingModel.getInstance().getMeetingInfo() != null
                && MeetingModel.getInstance().isWebinar()) {
            QAndAService.getInstance().dispose();
            QAndAModel.getInstance().dispose();
            WebinarPollService.getInstance().dispose();
            WebinarPollModel.getInstance().dispose();
        	HandModel.getInstance().dispose();
        } else {
            ChatService.getInstance().dispose();
            ChatModel.getInstance().dispose();
        }
        // The meeting model is disposed only after isWebinar has been read from it above.
        MeetingModel.getInstance().dispose();
        InSessionModel.getInSessionModel().reInitialize();
        // any of the business card or shared space dispose need to happen
        // before MCSConnector.invalidate()
        if (MCSConnector.getInstance().sessionExists()) {
            BusinessCardManagerSingleton.getInstance().dispose();
            BusinessCardManagerSingleton.invalidate();
            
            SharedSettingsMgrSingleton.getInstance().dispose();
            SharedSettingsMgrSingleton.invalidate();
            
            SharedSpaceSingleton.getInstance().dispose();
            SharedSpaceSingleton.invalidate();
            // The connector is invalidated last, so sessionExists turns false only after the
            // business card, shared settings and shared space have been disposed.
            MCSConnector.invalidate();
        }
    }

    /**
     * Registers the session listener and connects to the session, or
     * reconnects if the connector is disconnected.
     * 
     * @throws Exception
     */
    private void joinMCSSession() throws Exception {
        // The listener is registered before reconnect or connect, so callbacks fired during
        // connection are not missed.
        MCSConnector connector = MCSConnector.getInstance();

        _sessionListener = new SessionListener();
        connector.registerListener(_sessionListener);

        // A disconnected connector reuses its existing session through reconnect, without calling
        // makeSession or initMCSSession again. Otherwise a new session is made, the models are
        // initialised, and then it connects.
        if (connector.isDisconnected()) {

            connector.reconnect();
        } else {
            connector.makeSession();
            initMCSSession();
            connector.connect();
        }
    }

    /**
     * This only drops the reference, so the next lostConnection will start a new detector.
     * Stopping the detector itself happens in endConnectionDetection.
     */
    private void unregisterConnectionDetectionListener() {
        _connectionDetectorListener = null;
    }

    /**
     * Loops while a session exists, waiting up to _waitTime each time. A notifyAll from dispose
     * ends a wait early, but that wait still counts as an iteration. Example: if the session never
     * goes away, 5 waits of 1000 ms pass, waitCount reaches 5 and a warning is logged. wait
     * releases the class monitor, so dispose can run in between. Any exception, including an
     * interrupt, is logged and swallowed.
     */
    private void waitOnDispose() {
        synchronized (G2MController.class) {
            Log.debug("G2MController waiting for dispose...");
            int waitCount = 0;
            try {
                while (waitCount < _waitIterations) {
                    if (!MCSConnector.getInstance().sessionExists()) {
                        break;
                    }
                    G2MController.class.wait(_waitTime);
                    waitCount++;
                }
                if (waitCount == _waitIterations) {
                    if (MCSConnector.getInstance().sessionExists()) {
                        String logEntry = "G2MController.waitOnDispose() waited for " + _waitIterations
                                + " seconds and was never notified by dispose().";
                        Log.warn(logEntry);
                    }
                }
            } catch (Exception e) {
                Log.error("G2MController waitOnDispose(): ", e);

            }
        }
    }

    /**
     * Waits for a previous session to be disposed and restarts the app if a
     * session still exists.
     */
    @Override
    public synchronized void intializationForJoinMeeting() {
        // The method holds this instance's monitor while waitOnDispose waits on the class monitor,
        // which is a different lock. Clearing the flag lets a new session reconnect even if the
        // previous one ended by dismissal.
        _attendeeDismissed = false;
        waitOnDispose();

        // If the old session survived the whole wait, the join does not go on with it; the app is
        // restarted instead.
        if (MCSConnector.getInstance().sessionExists()) {
            Exception e = new RuntimeException("G2MController.join() - Called while session already exists.");
            Log.error("Already joined, restart the app again", e);
            G2MApplication.restartApp();
        }

    }

    @Override
    public void leaveMeeting(boolean appClose) {

        Log.debug("G2MController.leaveMeeting()");
        // _g2mService and the injected flow controller must already be set, since both are
        // dereferenced here without checks.
        _g2mService.setServiceBackground();
        _joinMeetingFlowController.getFlowSession().invalidate();
        Log.debug("G2MController: call to disconnectVoIP ");
        _voiceModel.disconnect();
        // Unregistering before the session goes away stops AudioModelListener from calling
        // joinAudio again after the disconnect above.
        if (null != _audioModelListener) {
            AudioModel.getInstance().unregisterListener(_audioModelListener);
            _audioModelListener = null;
        }
        if (_connectionDetectorListener != null) {
            _connectionDetectorListener.endConnectionDetection();
        }
        _videoSessionModel.disconnect();
        if (_videoSessionModel.getVideoSession() != null) {
            // endSession runs only when a video session exists and the active organizer list has
            // exactly one entry; with none or several it is skipped.
            if (_participantModel.getActiveOrganizers().size() == 1) {
                _videoSessionModel.endSession();
            }
        }

        // A full dispose happens here only when the app is closing, the session was shut down
        // (also when this user ended it for all, a reason that the shutdown does not replace), or
        // no session exists; otherwise leave() is sent and dispose() runs later from the
        // leftSession callback.
        IOutOfSessionModel.LeaveReason reason = OutOfSessionModel.getInstance().getLeaveReason();
        if (appClose || reason == IOutOfSessionModel.LeaveReason.SESSION_SHUTDOWN || reason == IOutOfSessionModel.LeaveReason.ENDED_FOR_ALL || !MCSConnector.getInstance().sessionExists()) {
            dispose();
        } else {
            MCSConnector.getInstance().leave();
        }

        // Resetting both flags means the next join needs both services to report bound again
        // before handleBind will connect. The voice service is stopped only if it had been marked
        // bound.
        if (_inSessionServiceState == ServiceBindState.BOUND) {
            _inSessionServiceState = ServiceBindState.NOT_BOUND;
        }
        if (_voiceServiceState == ServiceBindState.BOUND) {
            _voiceModel.stopService();
            _voiceServiceState = ServiceBindState.NOT_BOUND;
        }

        // These teardowns run whether dispose ran now or is deferred to leftSession.
        _screenSharingModel.dispose();

        PhoneCallHandler.getInstance().cleanup();

        AudioModel.getInstance().dispose();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onVoiceServiceStarted() {
        // The method is synchronized on this instance, the same monitor StartServices uses, so
        // marking voice bound and checking both flags cannot interleave with the in-session side.
        // Any exception from init or handleBind is logged and not rethrown.
        try {
            _voiceServiceState = ServiceBindState.BOUND;
            PhoneCallHandler.getInstance().init();
            handleBind();
        } catch (Exception e) {
            ExceptionLogger.log("_voipServiceConnection.onServiceConnected() failed", e);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onVoiceConnected() {

    }

    /** {@inheritDoc} */
    @Override
    public void onVoiceDisconnected() {

    }

    /** {@inheritDoc} */
    @Override
    public void onVoiceStateUpdated() {
        // Republishing on each voice state change keeps the card's VoIP/PSTN connection ids and
        // connection type current for other participants.
        publishMyBusinessCard();
    }

    /** {@inheritDoc} */
    @Override
    public void onSelfMuted(boolean selfMuted, boolean systemMuted) {

    }

    /** {@inheritDoc} */
    @Override
    public void onOrganizerMuted() {

    }

    /**
     * Receives connector callbacks for the current session; it is registered in joinMCSSession and
     * unregistered in dispose. Most callbacks only forward an IG2MController code to the
     * registered handler.
     */
    private class SessionListener extends MSessionListener {
        @Override
        public void anchorChanged() {
            Log.info("Inside anchorChanged() of Session Listener ");
        }

        @Override
        public void attendeeDismissed() {
            // The flag is set under the same lock connectionEstablished uses, so a reconnect
            // cannot start between the dismissal and the leave.
            synchronized (_attendeeDismissedLock) {
                _attendeeDismissed = true;
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.DISMISSED);
                G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
            }
        }

        @Override
        public void channelAdvertised(int channel, int type, int memberCount, String group) {
            Log.info("Inside channelAdvertised() of Session Listener ");

        }

        @Override
        public void connectionError() {
            // The message carries no payload; the handler decides what to show or do.
            sendMessageToHandler(IG2MController.CONNECTION_ERROR, null);
        }

        @Override
        public void groupMembers() {
            Log.info("Inside groupMembers() of Session Listener ");
        }

        /**
         * Called from joinSucceeded. Only the first organizer publishes the view-attendees and
         * chat settings. Every participant publishes capabilities, with MachineSupportsOrganizer
         * true for ordinary meetings and false for webinars.
         */
        private void startSharedSpace() {
            SharedSpaceSingleton.getInstance().start();
            ISharedSettingsPublisher settingsPublisher = SharedSettingsPublisher.getInstance();
            if (InSessionModel.getInSessionModel().isFirstOrganizer()) {
                settingsPublisher.publishCanViewAttendeesSharedSetting();
                settingsPublisher.publishChatSharedSetting();
            }

            Capabilities capabilities = new Capabilities();
            capabilities.getCapabilities().setBool("MachineSupportsOrganizer",
                    !MeetingModel.getInstance().isWebinar());
            settingsPublisher.publishMyCapabilitiesSharedSetting(capabilities);
        }

        /** {@inheritDoc} */
        @Override
        public void joinFailed(int errorCode) {

            // Known codes produce a specific message or action, and the raw code is then always
            // sent as well, so the handler gets two messages for them. Example: 6011 sends
            // SESSION_IS_FULL, then 6011. eNoAccess during a reconnect clears the flag and takes
            // the shutdown path before the raw 2006 is still sent. A dismissal code sends no
            // specific message but leaves the meeting.
            switch (errorCode) {
            case eParticipantIsGone:
                sendMessageToHandler(IG2MController.PARTICIPANT_HAS_GONE, null);
                break;
            case eSessionIsFull:
                sendMessageToHandler(IG2MController.SESSION_IS_FULL, null);
                break;
            case eNoAccess:
                if (_reconnecting) {
                    _reconnecting = false;
                    sessionShutdown();
                    break;
                } else {
                    sendMessageToHandler(IG2MController.NO_ACCESS, null);
                }
                break;
            case eNotFound:
                sendMessageToHandler(IG2MController.NOT_FOUND, null);
                break;
            case eBadProtocol:
                sendMessageToHandler(IG2MController.BAD_PROTOCOL, null);
                break;
            case eUndefined:
                sendMessageToHandler(IG2MController.UNDEFINED, null);
                break;
            case eParticipantIsDismissed:
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.DISMISSED);
                G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
                break;
            default:
                break;
            }
            // This line runs after every case, including default, so unknown codes still reach the
            // handler.
            sendMessageToHandler(errorCode, null);
        }

        /** {@inheritDoc} */
        @Override
        public void joinReconnect() {
            /* Reset reconnecting flag. */
            _reconnecting = false;
        }

        /** {@inheritDoc} */
        @Override
        public void joinSucceeded() {

            // Any exception aborts the remaining steps, including registering the audio listener
            // and sending JOINED_SUCCEEDED. It is only logged.
            try {
                if (null != _audioModelListener) {
                    Log.error("Unexpected: _audioInfoListener should be null");
                }

                ParticipantDB participantDB = ParticipantDB.getParticipantDB();
                IMeetingModel meetingModel = MeetingModel.getInstance();
                Long sessionKey = meetingModel.getSessionInfo().getSessionKey();
                String webinarKey = meetingModel.getWebinarKey();
                // The meeting info and its id must be present; a null here throws and is caught
                // below.
                String meetingId = meetingModel.getMeetingInfo().getMeetingId().toString();
                String email = participantDB.getMyEmail();

                meetingModel.setSessionStartTime();

                // When the meeting belongs to the logged-in organizer, the organizer's email
                // replaces the one from the participant database in the attendee info.
                if (StartAndEndMeetingUtil.meetingBelongsToLoggedInOrganizer(meetingId)) {
                    email = _organizerModel.getEmail(); // the logged-in organizer's email
                }
                // The call's result is only logged, and a failing result code does not stop the
                // join.
                SessionService.getSessionService().addAttendeeInfo(meetingId, sessionKey,
                        DeviceID.getDeviceID(), participantDB.getMyID(),
                        participantDB.getMyName(), email, meetingModel.isWebinar(),
                        webinarKey, NetworkInformation.getInstance().getIPAddress(),
                        new IServiceResponseListener() {

                            @Override
                            public void processResponse(int resultCode, Object obj) {
                                Log.debug("addAttendeeInfo result: " + resultCode);
                            }

                        });
                startSharedSpace();
                publishMyBusinessCard();
                if (InSessionModel.getInSessionModel().isFirstOrganizer()) {
                    _videoSessionModel.publishVideoSharedSettings();
                }
                // A new listener is created for each successful join; leaveMeeting unregisters it
                // and sets the field back to null.
                _audioModelListener = new AudioModelListener();
                AudioModel.getInstance().registerListener(_audioModelListener);

                _voiceModel.joinAudio();

                G2MNotification.getInstance(_context.getApplicationContext()).setState(G2MNotification.EnumNotificationState.INSESSION);

                // The service is moved to the foreground only once the session is joined, and
                // leaveMeeting moves it back to the background.
                _g2mService.setServiceForeground();

                G2MApplication.getApplication().messageWearable("com.seltaren.android.gotomeeting.MEETING_STARTED");
    
               sendMessageToHandler(IG2MController.JOINED_SUCCEEDED, null);
            } catch (Exception e) {
                ExceptionLogger.log("G2MController.joinSucceeded()", e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void joinTimeout() {
            // A timeout only notifies the handler; nothing here leaves or retries.
            sendMessageToHandler(IG2MController.JOIN_TIMEOUT_ERROR, null);
        }

        @Override
        public void leftSession() {
            Log.info("Inside leftSession() of Session listener :session left cleanly");
            // This is the deferred half of leaveMeeting, which sends leave instead of disposing
            // while a session exists.
            dispose();
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void lostConnection() {
            if (_connectionDetectorListener == null) {
                sendMessageToHandler(IG2MController.LOST_CONNECTION, null);
                _connectionDetectorListener = new ConnectionDetectorListener();
            } else {
                Log.error("G2MController: lostConnection() has been called more than once.");
            }
        }

        @Override
        public void meetingPasswordInvalid(IMeetingPasswordHandler passwordHandler) {
            // The password handler goes to the UI as the message object so a new password can be
            // supplied through it.
            sendMessageToHandler(IG2MController.MEETING_PASSWORD_INVALID, passwordHandler);
        }

        @Override
        public void meetingPasswordRequired(IMeetingPasswordHandler passwordHandler) {
            sendMessageToHandler(IG2MController.MEETING_PASSWORD_REQUIRED, passwordHandler);
        }

        /** {@inheritDoc} */
        @Override
        public void presenterChanged(int presenterId) {

            // The int presenter id is boxed into msg.obj, so the handler reads it as an Integer.
            sendMessageToHandler(IG2MController.SESSION_PRESENTER_CHANGED, presenterId);
        }

        @Override
        public void reconnectFailed() {
            // The reason is set before the leave operation so that dispose logs and records it.
            OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.RECONNECTION_FAILED);
            G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
        }

        /** {@inheritDoc} */
        @Override
        public void securityError() {
            sendMessageToHandler(IG2MController.SECURITY_ERROR, null);
        }

        /** {@inheritDoc} */
        @Override
        public void sessionShutdown() {
            // Also reached from joinFailed for eNoAccess during a reconnect. With this reason,
            // leaveMeeting disposes at once instead of sending leave.
            OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.SESSION_SHUTDOWN);
            G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
        }
    }

    /**
     * Created by lostConnection; its detector starts in the constructor and reports back through
     * connectionEstablished.
     */
    private class ConnectionDetectorListener implements IConnectionDetectorCallback {

        ConnectionDetector _connectionDetector = new ConnectionDetector(this);

        public ConnectionDetectorListener() {
            _connectionDetector.start();
        }

        /** {@inheritDoc} */
        @Override
        public void connectionEstablished() {
            // If the attendee was dismissed, nothing happens and detection keeps running.
            // Otherwise _reconnecting is set first, so a following eNoAccess join failure is read
            // as a shutdown. If reconnect throws, the success message and endConnectionDetection
            // are skipped.
            synchronized (_attendeeDismissedLock) {
                try {
                    if (!_attendeeDismissed) {
                        _reconnecting = true;
                        MCSConnector.getInstance().reconnect();
                        sendMessageToHandler(IG2MController.SUCCESSFUL_RECONNECT, null);
                        Log.info("G2MController: connectionEstablished successfully ");
                        endConnectionDetection();
                    }
                } catch (Exception e) {
                    ExceptionLogger.log("G2MController: Failed to reconnect ", e);
                }
                
            }
        }

        /**
         * The null check makes repeated calls harmless: leaveMeeting and connectionEstablished may
         * both reach it. Clearing the outer field allows a later lostConnection to start fresh.
         */
        void endConnectionDetection() {
            if (_connectionDetector != null) {
                _connectionDetector.endConnectionDetection();
                _connectionDetector = null;
            }
            unregisterConnectionDetectionListener();
        }

    }

    private class AudioModelListener implements IAudioModel.Listener {
        /** {@inheritDoc} */
        @Override
        public void changed() {
            try {
                /* Drop VoIP if it is no longer available; join audio when disconnected. */
                IVoiceModel.ConnectionType type = _voiceModel.getConnectionType();
                IVoiceModel.VoiceState state = _voiceModel.getVoiceState();
                
                if (state == IVoiceModel.VoiceState.CONNECTED || state == IVoiceModel.VoiceState.CONNECTING) {
                    // Only an active VoIP connection is dropped, and only when the audio model
                    // reports VoIP unavailable.
                    if (type == IVoiceModel.ConnectionType.VOIP && !AudioModel.getInstance().voipAvailable()) {
                        _voiceModel.disconnect();
                    } else if (type == IVoiceModel.ConnectionType.PSTN && !AudioModel.getInstance().pstnAvailable()) {
                    }
                }
                // The state is read again after the possible disconnect above, so if it now
                // reports DISCONNECTED, joinAudio runs in this same call.
                if (_voiceModel.getVoiceState() == IVoiceModel.VoiceState.DISCONNECTED) {
                	_voiceModel.joinAudio();
                }

            } catch (Exception e) {
                ExceptionLogger.log("AudioModelListener.changed()", e);
            }
        }
    }

    @Override
    public void publishMyBusinessCard() {
        try {
            // The session, participant database and business card manager must all exist, so this
            // needs a joined session; a missing session throws before anything is published.
            IMSession session = MCSConnector.getInstance().getSession();
            ParticipantDB pdb = ParticipantDB.getParticipantDB();

            IBusinessCardMgr businessCardMgr = BusinessCardManagerSingleton.getInstance();
            // The cast assumes the manager's card is a G2MBusinessCard; any other type throws
            // ClassCastException.
            G2MBusinessCard bc = (G2MBusinessCard) businessCardMgr.getBusinessCard();

            bc.setName(pdb.getMyName());
            bc.setEmail(pdb.getMyEmail());
            bc.setJoinTime(session.getJoinTime());
            bc.setId(session.getParticipantId());
            String userId = MeetingModel.getInstance().getUserID();
            // A null or empty user id becomes 0. Any other value is parsed with Long.parseLong,
            // which throws NumberFormatException if it is not numeric.
            bc.setUserId(TextUtils.isEmpty(userId) ? 0L : Long.parseLong(userId));

            IVoiceModel voiceModel = VoiceModel.getInstance();
            
            Log.debug("G2MController publishing my businesscard with values: voip: " + voiceModel.getVoipConnectionId() + " pstn: " + voiceModel.getPstnConnectionId() + " type: " + voiceModel.getConnectionState());
            
            // These values come from the voice model at call time, so calls after each voice state
            // update keep the card current.
            bc.setVoipConnectionId(voiceModel.getVoipConnectionId());
            bc.setPstnConnectionId(voiceModel.getPstnConnectionId());
            bc.setConnectionType(voiceModel.getConnectionState());
            
            IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();
            if (audioInfo != null) {
                // The audio key is set only when meeting audio info exists and carries a pin;
                // otherwise the card keeps whatever key it had.
                Integer pin = audioInfo.getAudioPin();

                if (pin != null)
                    bc.setAudioKey(pin);
            }

            // Publishing is left to the manager, which publishes only when the card is complete.
            businessCardMgr.publishIfComplete();
        } catch (IOException e) {
            // IOException is wrapped unchecked, so callers such as onVoiceStateUpdated get a
            // RuntimeException instead of a checked exception.
            throw new RuntimeException("G2MModel.publishMyBusinessCard()", e);
        }
    }

    @Override
    public void registerHandler(Handler handler) {
        // Only one handler is kept, and a later registration replaces the earlier one.
        _handler = handler;
    }

    @Override
    public void sendMessageToHandler(int what, Object object) {
        if (null != _handler) {
            // Message.obtain takes a pooled message already targeted at the handler. obj is set
            // only for a non-null payload, and sendToTarget queues it on that handler's thread.
            Message msg = Message.obtain(_handler, what);

            if (null != object) {
                msg.obj = object;
            }
            msg.sendToTarget();
        }
    }

    @Override
    public void setService(G2MService g2mService) {
        // This must be called before leaveMeeting or joinSucceeded, since both use the service
        // without a null check.
        _g2mService = g2mService;
    }
    
    
    @Override
    public void startServices() {
        // The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        new StartServices().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } // startServices()

    @Override
    public void unregisterHandler() {
        // After this, messages are dropped until a new handler registers.
        _handler = null;
    }

    /**
     * AsyncTask to start services in the background.
     */
    private class StartServices extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            // A voice start failure is recorded, but the in-session side is still marked bound. If
            // handleBind also throws, that code overwrites the voice code, so only
            // IN_SESSION_SERVICE_START_FAILED is reported.
            Integer failCode = null;

                    if (!_voiceModel.startService()) {
                        Log.error("Unable to start VoiceService.\n");
                        failCode = IG2MController.VOICE_SERVICE_START_FAILED;
                    }

                    try {
                        // Locking this instance matches the synchronized onVoiceServiceStarted, so
                        // only the second of the two to mark its service bound sees both flags set
                        // and joins.
                        synchronized (G2MController.this) {
                            _inSessionServiceState = ServiceBindState.BOUND;
                            handleBind();
                        }
                    } catch (Exception e) {
                        failCode = IG2MController.IN_SESSION_SERVICE_START_FAILED;
                    }

            // null when all services started
            return failCode;
        } // do in background

        @Override
        protected void onPostExecute(Integer failCode) {
            // This runs on the UI thread after the background work. A null code means success and
            // sends nothing.
            if (failCode != null) {
                sendMessageToHandler(failCode, null);
            }
            super.onPostExecute(failCode);
        } // onPostExecute()
    }
}
