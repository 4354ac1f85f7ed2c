/*
 * Connects this client to a meeting video conference and controls sending the local camera.
 * Shared-settings events fill the server list, session id and token, then call connect. connect
 * builds a native video engine and raises _isWaitingForConnectCompleted. The engine's
 * connectCompleted callback clears that flag on success, so startCameraSharing sends video at once
 * instead of showing repeated "connecting" toasts. The first organizer also creates and ends the
 * server-side session through VideoService. Three listener managers pass out publish requests,
 * video state changes, and webcam permission or stop requests, all on one instance from
 * getInstance.
 */
package com.seltaren.universal.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.SurfaceView;
import android.widget.Toast;

import com.pelvaro.video.CitrixApiException;
import com.pelvaro.video.IVcEngine;
import com.pelvaro.video.IVcEngineCallbackHandler;
import com.pelvaro.video.VcEngineConfig;
import com.pelvaro.video.VcEngineFactory;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.NativeEPBuildMapping;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.miscellaneous.SharedSettingsPublisher;
import com.seltaren.universal.networking.rest.IVideoSession;
import com.seltaren.universal.networking.rest.video.VideoSessionResource;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.services.VideoService;
import com.seltaren.universal.telemetry.SessionEventBuilder;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.ui.views.HDFacesContainerView;
import com.seltaren.universal.util.CPUInfo;
import com.seltaren.universal.util.ListenersManager;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoSessionModel implements IVideoSessionModel, ISharedSettingsListener, IVcEngineCallbackHandler, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Within this class only eConferenceIdle is published, right after the engine's connect call
     * is issued and before connectCompleted arrives.
     */
    public static enum EConferenceState
    {
        eConferenceNotInitialized,
        eConferenceInitializing,
        eConferenceIdle,
        eConferenceDisconnected,
        eConferenceConnected,
        eConferenceDisabled,
        eConferenceDead
    }

    /**
     * Reads the outer instance's _vcEngine on every run, so it depends on an engine being present
     * when the timer fires. A failure of the engine's API is logged, not rethrown, so one bad run
     * does not stop the timer.
     */
    class LogStatsTask extends TimerTask
    {
        /**
         * One builder is reused across runs; each run overwrites its video stats before create()
         * builds the log entry.
         */
        final private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();

        @Override
        public void run()
        {
            try
            {
                String stats = VideoSessionModel.this._vcEngine.getStatsForLogging();
                _logBuilder.setVideoStats(stats);
                LoggingService.getInstance().log(_logBuilder.create(), null);
            }
            catch (CitrixApiException e)
            {
                Log.error("Failed to retrieve video stats.", e);
            }
        }
    }

    /**
     * Slot count sent with every createVideoSession request.
     */
    private static final int MEETING_MAX_VIDEO_SLOTS = 6;
    private static final String MEETING_SESSION_TYPE = "MEETING";

    // Interval between the repeated "connecting" toasts while waiting for connectCompleted.
    private static final int CONNECTING_TOAST_DELAY = 10 * 1000;

    /**
     * Keys read inside the organizer or attendee settings container by newGlobalSettingEvent.
     */
    public static final String TOKEN = "token";
    public static final String SESSIONID = "sessionId";
    public static final String SERVERLIST = "serverList";

    /**
     * Setting names on the shared-settings manager. init registers for the organizer, attendee,
     * all-can-share, stop-video and has-video names, and dispose removes those same five.
     */
    public static final String VCSORGANIZERSETTINGS = "VcsOrganizerSettings";
    public static final String VCSATTENDEESETTINGS = "VcsAttendeeSettings";
    public static final String VCSALLCANSHARE = "VcsAllCanShare";
    public static final String VCSPTCANSHARE = "VcsPtCanShare";
    public static final String VCSSESSIONSTATE = "VcsSessionState";
    public static final String VCSPTASKTOSHARE = "VcsPtAskToShare";
    public static final String VCSPTSTOPVIDEO = "VcsPtStopVideo";
    public static final String VCSPTHASVIDEO = "VcsPtHasVideo";

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static IVideoSessionModel _instance = null;
    @Inject
    private static IOrganizerModel _organizerModel;

    /**
     * Starts true, so before the first successful connectCompleted, startCameraSharing only
     * schedules toasts and labs-preference changes are not published. connectCompleted stores
     * !success here.
     */
    AtomicBoolean _isWaitingForConnectCompleted = new AtomicBoolean(true);
    /**
     * Set by connect. showToast and showLongToast cast it to Activity, so the context handed to
     * connect must really be an Activity, or the toasts throw ClassCastException.
     */
    private Context _context;
    private IVcEngine _vcEngine;
    /**
     * Stays -1 until startCameraSharing is called; appInForeground reuses the last stored id.
     */
    private int _cameraId = -1;

    /**
     * connect uses the first element the iterator yields. sessionReconnectFailed may remove that
     * element to move on to the next server.
     */
    private Set<String> _serverList;
    private String _videoSessionId;
    private String _videoSessionPw;

    private HDFacesContainerView _hdFacesContainerView;
    /**
     * Set only when the first organizer's createVideoSession succeeds. Cleared when the end
     * response arrives and by dispose.
     */
    private IVideoSession _videoSession;

    /**
     * The publish methods lock the manager while iterating and skip null entries.
     */
    private ListenersManager<IVideoSharedSettingsListener> _videoSharedSettingslistenersManager = new ListenersManager<IVideoSharedSettingsListener>();
    private ListenersManager<IVideoStateChangedListener> _videoStateChangedListenersManager = new ListenersManager<IVideoStateChangedListener>();
    private ListenersManager<IWebcamShareStateListener> _canSharedSettingListenerManager = new ListenersManager<IWebcamShareStateListener>();

    /**
     * _logTimer is cancelled in disconnect. _connectingToastTimer repeats the connecting toast, is
     * replaced on each waiting startCameraSharing, and is cancelled by connectCompleted.
     */
    private Timer _logTimer;
    private Timer _connectingToastTimer;

    /**
     * Set only after the engine accepts startSendingVideo, and cleared only after stopSendingVideo
     * returns.
     */
    private boolean _cameraSharingInProgress = false;
    /**
     * For non-organizers it is overwritten by VCSALLCANSHARE. It is forced back to true when
     * organize rights arrive.
     */
    private boolean _canUserShareWebcam = true;
    /**
     * Marks a stop caused by backgrounding, so connectCompleted and stop requests leave sharing
     * alone until the app is in the foreground again.
     */
    private boolean _webcamSharingPaused = false;

    /**
     * Passed to the engine only when sending starts, so setting it later does not affect video
     * already being sent.
     */
    private SurfaceView _previewView = null;

    /**
     * Private so every caller goes through getInstance.
     */
    private VideoSessionModel()
    {
    }

    /**
     * The two tokens are random UUIDs made locally and sent with the request; on an OK response
     * they are attached to the returned session. On success, every non-null shared-settings
     * listener is asked to publish. On failure the error is only logged and any previous
     * _videoSession is kept.
     */
    private void createVideoSession(String meetingId, String sessionId, String vcbIp)
    {
        // Provide information about this client - we are an Android device that has this level of video protocol.
        Map<String, String> clientContext = new HashMap<String, String>();
        clientContext.put(VideoSessionResource.Params.ReferenceId.name(), "Android");
        clientContext.put(VideoSessionResource.Params.SessionId.name(), sessionId);
        clientContext.put(
                VideoSessionResource.Params.VideoProtocolVersion.name(),
                Integer.toString(NativeEPBuildMapping.getInstance().getVideoProtocolVersion()));
        clientContext.put(VideoSessionResource.Params.SessionType.name(), MEETING_SESSION_TYPE);

        // Made before the request so the callback can attach the same pair it sent; each call
        // generates a new pair.
        final String moderatorToken = UUID.randomUUID().toString();
        final String participantToken = UUID.randomUUID().toString();

        VideoService.getVideoService().createVideoSession(
                meetingId,
                moderatorToken,
                participantToken,
                MEETING_MAX_VIDEO_SLOTS,
                vcbIp,
                clientContext,
                new IServiceResponseListener()
                {
                    @Override
                    public void processResponse(
                            int responseCode,
                            Object value)
                    {
                        if (responseCode == IServiceResponseListener.OK)
                        {
                            // The response value is cast to IVideoSession only on OK; other codes
                            // may carry a different value.
                            IVideoSession videoSession = (IVideoSession) value;
                            videoSession.setModeratorToken(moderatorToken);
                            videoSession.setParticipantToken(participantToken);
                            // Stored before listeners are told to publish, so listeners that read
                            // getVideoSession see the new session.
                            _videoSession = videoSession;

                            // Always publish the video session when created
                            Iterator<IVideoSharedSettingsListener> iter = _videoSharedSettingslistenersManager.iterator();
                            while (iter.hasNext())
                            {
                                IVideoSharedSettingsListener listener = iter.next();
                                if (listener != null)
                                {
                                    listener.publishVideoSharedSettings();
                                }
                            }
                        }
                        else
                        {
                            Log.error("VideoSessionModel: Could not start videoSession.");
                        }
                    }
                });
    }

    /**
     * Sends the moderator token with the VCS id. The callback clears _videoSession whatever the
     * response code, and a failure is only logged.
     */
    private void endVideoSession(String meetingId, String token, final String videoSessionId)
    {
        // Tell the VCS service that we are ending the video session.
        VideoService.getVideoService().endVideoSession(meetingId, token, videoSessionId, new IServiceResponseListener()
        {
            @Override
            public void processResponse(int responseCode, Object value)
            {
                if (responseCode != IServiceResponseListener.OK)
                {
                    // Don't throw an exception here. The endVideoSession is best effort cleanup
                    Log.error("VideoSessionModel: Could not end videoSession [" + videoSessionId + "]");
                }

                _videoSession = null;
            }
        });
    }

    /**
     * Access to the class
     */
    public static synchronized IVideoSessionModel getInstance()
    {
        // getInstance is synchronized, so callers racing on first use still get a single instance.
        if (_instance == null)
        {
            _instance = new VideoSessionModel();
        }
        return _instance;
    }

    public static boolean isCameraSharingFeatureAvailable()
    {
        // Evaluated left to right and stops at the first false. The last check calls getInstance,
        // which creates the model if it does not exist yet.
        return isHDFacesSupported() &&
                LabsSharedPreferences.isLabsFeatureOn(LabsFeature.CAMERA_SHARING) &&
                G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom &&
                getInstance().getCanShareWebcam();
    }

    public static boolean isHDFacesSupported()
    {
        // Needs ARMv7 as the primary or secondary ABI plus NEON. For example, CPU_ABI "arm64-v8a"
        // with CPU_ABI2 "armeabi-v7a" passes the ABI check, and the result then depends on
        // CPUInfo.isNeon().
        return (Build.CPU_ABI.equals("armeabi-v7a") || Build.CPU_ABI2.equals("armeabi-v7a"))
                && CPUInfo.isNeon();
    }

    private boolean isSesssionOn()
    {
        // Counts as on when an MCS session exists and its state is not "TERMINATED" in any letter
        // case; "terminated" also counts as off.
        MCSConnector connector = MCSConnector.getInstance();
        return connector.sessionExists() && !connector.getSession().getState().equalsIgnoreCase("TERMINATED");
    }

    private void publishCanShareState(boolean canshare)
    {
        // Holds the manager's lock while calling onWebcamPermissionChange on each non-null
        // listener.
        synchronized (_canSharedSettingListenerManager)
        {
            Iterator<IWebcamShareStateListener> iter = _canSharedSettingListenerManager.iterator();
            while (iter.hasNext())
            {
                IWebcamShareStateListener listener = iter.next();
                if (listener != null)
                {
                    listener.onWebcamPermissionChange(canshare);
                }
            }
        }
    }

    private void publishStopVideoRequest()
    {
        // Asks the webcam listeners to stop sharing; this model does not stop the camera itself
        // here.
        synchronized (_canSharedSettingListenerManager)
        {
            Iterator<IWebcamShareStateListener> iter = _canSharedSettingListenerManager.iterator();
            while (iter.hasNext())
            {
                IWebcamShareStateListener listener = iter.next();
                if (listener != null)
                {
                    listener.onWebcamShareStopRequest();
                }
            }
        }
    }

    private void showLongToast(final String toastMessage)
    {
        ((Activity) _context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(_context, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showToast(final String toastMessage)
    {
        ((Activity) _context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(_context, toastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the engine to send from _previewView with _cameraId. The flag, container view,
     * published state, toast and telemetry change only after that call returns, so a failing start
     * leaves them untouched. An engine API exception is only logged; any other exception,
     * including a NullPointerException when _vcEngine is null, shows the failure toast.
     */
    private void startSendingVideo()
    {
        try
        {
            _vcEngine.startSendingVideo(_previewView, _cameraId);

            _cameraSharingInProgress = true;

            if (_hdFacesContainerView != null)
            {
                _hdFacesContainerView.cameraShargingStarted();
            }

            SharedSettingsPublisher.getInstance().publishVideoSharingState(true);

            // Picks a short "started" toast or a long toast, depending on the enabled flag in
            // shared preferences.
            if (G2MSharedPreferences.getHDFacesEnabled())
            {
                showToast(_context.getString(R.string.Webcam_Sharing_Started));
            }
            else
            {
                showLongToast(_context.getString(R.string.Webcam_Sharing_View_Webcam_Off));
            }

            final SessionEventBuilder builder = G2MApplication.getApplication().getSessionEventBuilder();
            // With no telemetry builder the event is skipped.
            if (builder != null)
            {
                builder.onCameraSharingStarted();
            }
        }
        catch (CitrixApiException e)
        {
            Log.error(e.getMessage());
        }
        catch (Exception e)
        {
            showToast(_context.getString(R.string.Webcam_Sharing_Failed));
        }
    }

    @Override
    public void appInBackground()
    {
        // Only acts when the saved camera-sharing preference is on. The preference is left
        // unchanged so appInForeground knows to resume, and the paused flag is set first so a
        // connectCompleted arriving meanwhile does not restart sending.
        if (G2MSharedPreferences.getCameraSharingState())
        {
            // pause sending images as the app has been put to background
            _webcamSharingPaused = true;
            stopCameraSharing();
        }
    }

    @Override
    public void appInForeground()
    {
        if (G2MSharedPreferences.getCameraSharingState())
        {
            // Resumes with the last camera id. If the engine is still waiting for
            // connectCompleted, this only starts the connecting toasts.
            _webcamSharingPaused = false;
            startCameraSharing(_cameraId);
        }
    }

    @Override
    public synchronized void connect(Context applicationContext)
    {
        _context = applicationContext;
        // An engine is built only on a supported device, when none exists yet and all three VCS
        // values are known. Otherwise the call just stores the context and notifies state
        // listeners, so newGlobalSettingEvent can call it after every setting without creating a
        // second engine.
        if (isHDFacesSupported() && _vcEngine == null && _serverList != null && _videoSessionId != null && _videoSessionPw != null)
        {
            try
            {
                VcEngineConfig config = new VcEngineConfig();
                config.maxUpStream = 128000;
                config.appPath = _context.getApplicationInfo().dataDir;
                config.context = _context;
                // Uses the current MCS session's participant id, so a session must exist when the
                // engine is built.
                config.participantId = Integer.toString(MCSConnector.getInstance().getSession().getParticipantId());

                VcEngineFactory.initialize();
                _vcEngine = VcEngineFactory.create(this, config);

                // Covers a view set before the engine existed; setView covers the opposite order.
                if (_hdFacesContainerView != null)
                {
                    _vcEngine.setVideoDestinationCallback(_hdFacesContainerView);
                }

                // An empty set throws here, which the catch below turns into _vcEngine = null.
                String ip = _serverList.iterator().next();

                Log.debug("VideoSessionModel: connecting VCEngine to IP: " + ip);

                // Set before connect is issued, as the engine's thread may complete it before
                // connect returns. startCameraSharing and onSharedPreferenceChanged check this
                // flag, and a successful connectCompleted clears it.
                _isWaitingForConnectCompleted.set(true);

                _vcEngine.connect(ip, _videoSessionId, _videoSessionPw);

                // Published as soon as connect is issued; the connected or not-connected state
                // follows in connectCompleted.
                SharedSettingsPublisher.getInstance().publishVideoConferenceState(EConferenceState.eConferenceIdle);

            }
            catch (Exception e)
            {
                Log.error("VideoSessionModel: VideoSessionModel.connect() failed: ", e);
                // Any failure leaves no engine, so a later connect call can try again from
                // scratch.
                _vcEngine = null;
            }
        }

        // State listeners are notified whether or not an engine was built.
        notifyVideoStateChanged();
    }

    /**
     * Engine callback. It cancels the toast timer, publishes the connection state while the
     * session is on, shows the container view if enabled, and starts sending only when connected,
     * the sharing preference is on and not paused. Example: success true with the labs flag off
     * publishes false.
     */
    @Override
    public void connectCompleted(boolean success)
    {
        Log.debug("VideoSessionModel: connectCompleted ");

        // Cleared on success before the preference listener and camera start run, so they treat the
        // engine as connected from here on.
        _isWaitingForConnectCompleted.set(!success);

        // Also cancelled on failure: the flag stays true, but no more toasts appear until the next
        // startCameraSharing.
        if (_connectingToastTimer != null)
        {
            _connectingToastTimer.cancel();
        }

        if (isSesssionOn())
        {
            SharedSettingsPublisher.getInstance().publishVideoConferenceStateOnConnectionChange(success && LabsSharedPreferences.isLabsFeatureOn(LabsFeature.CAMERA_SHARING));
        }

        if (_hdFacesContainerView != null)
        {
            if (G2MSharedPreferences.getHDFacesEnabled())
            {
                _hdFacesContainerView.show();
            }
        }

        if (success && G2MSharedPreferences.getCameraSharingState())
        {
            if (!_webcamSharingPaused)
            {
                startSendingVideo();
            }
        }
    }

    @Override
    public synchronized void disconnect()
    {
        if (_vcEngine != null)
        {
            try
            {
                if (_logTimer != null)
                {
                    _logTimer.cancel();
                }

                // Must run while _vcEngine is still set, because stopCameraSharing calls
                // stopSendingVideo only when an engine exists.
                stopCameraSharing();

                _vcEngine.disconnect();
            }
            catch (CitrixApiException e)
            {
                Log.error("VideoSessionModel: Failed to disconnect the VCEngine", e);
            }
            _vcEngine = null;
        }
        notifyVideoStateChanged();
    }

    /**
     * Engine callback. It hides the container view and, while the session is on, publishes the
     * not-connected state; _isWaitingForConnectCompleted is left as it was.
     */
    @Override
    public void disconnectCompleted(boolean success)
    {
        Log.debug("VideoSessionModel: disconnectCompleted ");

        if (_hdFacesContainerView != null)
        {
            _hdFacesContainerView.hide();
        }

        if (isSesssionOn())
        {
            SharedSettingsPublisher.getInstance().publishVideoConferenceStateOnConnectionChange(false);
        }
    }

    @Override
    public void dispose()
    {
        // The five settings are unregistered only while the MCS session is still on.
        if (isSesssionOn())
        {
            SharedSettingsMgrSingleton.getInstance().removeListener(VCSORGANIZERSETTINGS);
            SharedSettingsMgrSingleton.getInstance().removeListener(VCSATTENDEESETTINGS);
            SharedSettingsMgrSingleton.getInstance().removeListener(VCSALLCANSHARE);
            SharedSettingsMgrSingleton.getInstance().removeListener(VCSPTSTOPVIDEO);
            SharedSettingsMgrSingleton.getInstance().removeListener(VCSPTHASVIDEO);
        }

        // Cleared before disconnect, so any later connect finds the values missing and builds no
        // engine until new settings arrive.
        _serverList = null;
        _videoSessionId = null;
        _videoSessionPw = null;
        _hdFacesContainerView = null;
        _videoSession = null;
        stopCameraSharing();
        disconnect();

    }

    @Override
    public void endSession()
    {
        // Reads the moderator token and VCS id of the current _videoSession, so a session must
        // have been created first.
        endVideoSession(MeetingModel.getInstance().getMeetingId(), _videoSession.getModeratorToken(), _videoSession.getVcsSessionId());
    }

    @Override
    public boolean getCanShareWebcam()
    {
        return _canUserShareWebcam;
    }

    @Override
    public SurfaceView getPreviewView()
    {
        return _previewView;
    }

    @Override
    public IVideoSession getVideoSession()
    {
        return _videoSession;
    }

    @Override
    public synchronized void handleSpeakers(List<Integer> eventList)
    {
        // Speaker events are dropped when no container view is set.
        if (_hdFacesContainerView != null)
        {
            _hdFacesContainerView.handleSpeakers(eventList);
        }
    }

    @Override
    public void init()
    {
        // Registers for the five names that dispose later removes; values arrive in
        // newGlobalSettingEvent and newSettingEvent.
        SharedSettingsMgrSingleton.getInstance().addListener(VCSORGANIZERSETTINGS, this);
        SharedSettingsMgrSingleton.getInstance().addListener(VCSATTENDEESETTINGS, this);
        SharedSettingsMgrSingleton.getInstance().addListener(VCSALLCANSHARE, this);
        SharedSettingsMgrSingleton.getInstance().addListener(VCSPTSTOPVIDEO, this);
        SharedSettingsMgrSingleton.getInstance().addListener(VCSPTHASVIDEO, this);

        AttendeeListModel.getInstance()
                .registerListener(
                        new IAttendeeListModel.IAttendeeSettingUpdatedListener()
                        {

                            @Override
                            public void updateICanViewAttendeeList(boolean bICanViewAttendeeList)
                            {
                                // ICanViewAttendeeList does not affect webcam sharing
                            }

                            @Override
                            public void updateICanOrganize(boolean bICanOrganize)
                            {
                                // Only the change from false to true notifies listeners; losing
                                // organize rights does not revoke the permission here.
                                if (bICanOrganize && !_canUserShareWebcam)
                                {
                                    _canUserShareWebcam = true;
                                    publishCanShareState(true);
                                }
                            }
                        });

        // register for camera sharing labs feature changes
        LabsSharedPreferences.registerSharedPreferencesListener(this);

    }

    @Override
    public boolean isCameraBeingShared()
    {
        return _cameraSharingInProgress;
    }

    @Override
    public void newGlobalSettingEvent(String settingName, ECContainer settingValue)
    {
        // organizer settings are only for the first organizer, attendee settings for everyone else
        if ((settingName.equals(VCSORGANIZERSETTINGS) && !InSessionModel.getInSessionModel().isFirstOrganizer()) ||
                (settingName.equals(VCSATTENDEESETTINGS) && InSessionModel.getInSessionModel().isFirstOrganizer()))
        {
            return;
        }

        // Parse VCS data from the global setting.
        switch (settingName)
        {
            case VCSORGANIZERSETTINGS:
            case VCSATTENDEESETTINGS:
                // All three connection values are replaced together from the same container.
                _serverList = settingValue.getStringSetFromList(SERVERLIST);
                _videoSessionId = settingValue.getString(SESSIONID);
                _videoSessionPw = settingValue.getString(TOKEN);
                break;
            case VCSALLCANSHARE:
                // Organizers keep their current permission; only other participants take the
                // "Value" flag.
                if (!ParticipantModel.getInstance().getMe().isOrganizer())
                {
                    _canUserShareWebcam = settingValue.getBool("Value");
                    publishCanShareState(_canUserShareWebcam);
                }
                break;
            // Accepted settings that parse nothing, such as VCSPTHASVIDEO, still fall through to
            // the connect call below.
            default:
                break;
        }

        // _context stays null until connect is first called from elsewhere, so until then settings
        // are only stored.
        if (_context != null)
        {
            connect(_context);
        }
    }

    /**
     * Per-participant setting. It acts only when the identifier matches this participant and
     * VCSPTSTOPVIDEO carries true while sharing is on and not paused; the listeners then do the
     * actual stop.
     */
    @Override
    public void newSettingEvent(String settingName, int identifier, ECContainer settingValue)
    {
        Log.debug("VideoSessionModel: newSettingEvent :: " + settingValue.serializeToString());

        // if it's my setting
        if (identifier == MCSConnector.getInstance().getSession().getParticipantId())
        {
            switch (settingName)
            {
                case VCSPTSTOPVIDEO:
                    if (settingValue.getBool("Value"))
                    {
                        if (G2MSharedPreferences.getCameraSharingState() && !_webcamSharingPaused)
                        {
                            publishStopVideoRequest();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void notifyVideoStateChanged()
    {
        // Holds the manager's lock while calling each non-null state listener.
        synchronized (_videoStateChangedListenersManager)
        {
            Iterator<IVideoStateChangedListener> iter = _videoStateChangedListenersManager.iterator();
            while (iter.hasNext())
            {
                IVideoStateChangedListener listener = iter.next();
                if (listener != null)
                {
                    listener.notifyVideoStateChanged();
                }

            }
        }
    }

    /**
     * Only the camera-sharing labs key is handled. The new value is published only once the engine
     * has connected and the session is on; before that, connectCompleted publishes the flag's
     * value at that time instead.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // check that it is for camera sharing
        if (key.equals(LabsFeature.CAMERA_SHARING.getKey()))
        {
            final boolean val = LabsSharedPreferences.isLabsFeatureOn(LabsFeature.CAMERA_SHARING);
            // Example: connect issued but not completed leaves the flag true, so toggling the labs
            // feature publishes nothing yet.
            if (!_isWaitingForConnectCompleted.get() && isSesssionOn())
            {
                SharedSettingsPublisher.getInstance().publishVideoConferenceStateOnConnectionChange(val);
            }
        }
    }

    @Override
    public void publishCameraSharingFeatureState(boolean value)
    {
    }

    @Override
    public void publishVideoSharedSettings()
    {
        // Same locked loop as the other publishers, asking each listener to publish the video
        // shared settings.
        synchronized (_videoSharedSettingslistenersManager)
        {
            Iterator<IVideoSharedSettingsListener> iter = _videoSharedSettingslistenersManager.iterator();
            while (iter.hasNext())
            {
                IVideoSharedSettingsListener listener = iter.next();
                if (listener != null)
                {
                    listener.publishVideoSharedSettings();
                }
            }
        }
    }

    @Override
    public void registerListener(IVideoSharedSettingsListener listener)
    {
        // The registerListener and unregisterListener overloads each delegate to the manager for
        // that listener type.
        _videoSharedSettingslistenersManager.registerListener(listener);
    }

    @Override
    public void registerListener(IVideoStateChangedListener listener)
    {
        _videoStateChangedListenersManager.registerListener(listener);
    }

    @Override
    public void registerListener(IWebcamShareStateListener listener)
    {
        _canSharedSettingListenerManager.registerListener(listener);
    }

    /**
     * Disconnects the engine, may drop the current server, then reconnects the same engine after 3
     * seconds on a pool thread. Example: servers {A,B} with reason 5 drops A and reconnects to B;
     * {A} with reason 5, or any list with reason 0, retries A. An engine API failure on disconnect
     * skips the reconnect.
     */
    @Override
    public void sessionReconnectFailed(final int reason)
    {
        Log.debug("VideoSessionModel: sessionReconnectFailed: " + reason);
        try
        {
            _vcEngine.disconnect();
            // Never removes the last server, so the iterator below always has an element to
            // return.
            if ((_serverList.size() > 1) && (reason != 0))
            {
                _serverList.remove(_serverList.iterator().next());
            }
            final String ip = _serverList.iterator().next();

            // The sleep runs off the caller's thread. ip is fixed now, but _vcEngine and the
            // session values are read after the delay.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        // wait before reconnecting
                        Thread.sleep(3000);

                        Log.debug("VideoSessionModel: reconnecting VCEngine to IP: " + ip);

                        _vcEngine.connect(ip, _videoSessionId, _videoSessionPw);
                    }
                    catch (Exception e)
                    {
                        Log.error("VideoSessionModel: failed to reconnect VCEngine to IP: " + ip, e);
                    }
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (CitrixApiException e1)
        {
            // failed to reconnect
            Log.error("VideoSessionModel: failed to reconnect VCEngine");
        }
    }

    @Override
    public void setPreviewView(SurfaceView previewView)
    {
        // Only stored; it takes effect on the next startSendingVideo.
        _previewView = previewView;
    }

    @Override
    public void setView(HDFacesContainerView container)
    {
        // A non-null view triggers connect when no engine exists, or is attached as the engine's
        // destination otherwise; a null view disconnects the engine.
        _hdFacesContainerView = container;
        if (_hdFacesContainerView != null)
        {
            if (_vcEngine == null)
            {
                connect(_context);
            }
            else
            {
                try
                {
                    _vcEngine.setVideoDestinationCallback(_hdFacesContainerView);
                }
                catch (CitrixApiException e)
                {
                    Log.error("VideoSessionModel:setVideoDestinationCallback failed", e);
                }
            }
        }
        else
        {
            disconnect();
        }
    }

    @Override
    public void sharedSettingsEnabled()
    {
        Log.debug("VideoSessionModel: sharedSettingsEnabled :: ");
    }

    @Override
    public void startCameraSharing(int cameraId)
    {
        // Stored first so connectCompleted and appInForeground start the requested camera later.
        _cameraId = cameraId;

        Log.debug("VideoSessionModel: startCameraSharing");

        // While waiting, the camera is not started here; connectCompleted starts it on success if
        // the sharing preference is on.
        if (_isWaitingForConnectCompleted.get()) // waiting for connectCompleted to be called
        {
            // run after every 10 sec, just to notify the presenter that we are still trying to start camera sharing
            if (_connectingToastTimer != null)
            {
                // Cancelling the old timer keeps at most one toast timer running across repeated
                // calls.
                _connectingToastTimer.cancel();
            }
            _connectingToastTimer = new Timer();
            // First toast fires at once (delay 0), then every CONNECTING_TOAST_DELAY milliseconds.
            _connectingToastTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Checked again on each tick because the flag can clear between ticks.
                    if (_isWaitingForConnectCompleted.get())
                    {
                        showToast(_context.getString(R.string.Webcam_Sharing_Connecting_Video));
                    }
                }
            }, 0, CONNECTING_TOAST_DELAY);
        }
        else
        {
            startSendingVideo();
        }
    }

    @Override
    public void startSession()
    {
        // Only the first organizer creates the server-side session; the session key is sent as a
        // decimal string, along with the VCB IP from the audio info.
        if (InSessionModel.getInSessionModel().isFirstOrganizer())
        {
            IMeetingModel meetingModel = MeetingModel.getInstance();
            createVideoSession(
                    meetingModel.getMeetingId(),
                    Long.toString(meetingModel.getSessionInfo().getSessionKey()),
                    meetingModel.getAudioInfo().getVCBIP());
        }
        else
        {
            Log.debug("Not starting Video Session because we are not the first organizer.");
        }
    }

    @Override
    public void stopCameraSharing()
    {
        // The telemetry stop event is recorded on every call, even when nothing was being shared.
        final SessionEventBuilder builder = G2MApplication.getApplication().getSessionEventBuilder();
        if (builder != null)
        {
            builder.onCameraSharingStopped();
        }

        // The toast and the published false state depend on the saved preference, which this
        // method does not change.
        if (G2MSharedPreferences.getCameraSharingState())
        {
            showToast(_context.getString(R.string.Webcam_Sharing_Stopped));
            if (isSesssionOn())
            {
                SharedSettingsPublisher.getInstance().publishVideoSharingState(false);
            }
        }

        try
        {
            // With no engine, _cameraSharingInProgress keeps its current value.
            if (_vcEngine != null)
            {
                _vcEngine.stopSendingVideo();
                _cameraSharingInProgress = false;
                if (_hdFacesContainerView != null)
                {
                    _hdFacesContainerView.cameraSharingEnded();
                }
            }
        }
        catch (CitrixApiException e)
        {
            Log.error(e.getMessage());
        }
    }

    @Override
    public void unregisterListener(IVideoSharedSettingsListener listener)
    {
        _videoSharedSettingslistenersManager.unregisterListener(listener);
    }

    @Override
    public void unregisterListener(IVideoStateChangedListener listener)
    {
        _videoStateChangedListenersManager.unregisterListener(listener);
    }

    @Override
    public void unregisterListener(IWebcamShareStateListener listener)
    {
        _canSharedSettingListenerManager.unregisterListener(listener);
    }

    @Override
    public void viewWebCamSettingChanged(boolean visibility)
    {
        // Shows or hides the container view when one is set; state listeners are notified either
        // way.
        if (!visibility)
        {
            if (_hdFacesContainerView != null)
            {
                _hdFacesContainerView.hide();
            }
        }
        else
        {
            if (_hdFacesContainerView != null)
            {
                _hdFacesContainerView.show();
            }
        }

        // let listeners know that the video visibility state has changed
        notifyVideoStateChanged();
    }
}
