/*
 * Publishes this client's meeting and video state as shared settings. Global settings go through
 * updateGlobalSetting, and per-participant settings go through updateSetting keyed by the current
 * MCS session's participant id. Each publish method fetches the settings manager, and the session
 * where needed, at call time, and builds ECContainer payloads, mostly a single "Value" entry. Each
 * method catches IOException and logs it rather than rethrowing. One lazily created instance
 * registers itself with the video session model as a video-shared-settings listener when
 * constructed, and dispose removes that registration.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr;
import com.seltaren.universal.helpers.Capabilities;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IVideoSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.networking.rest.IVideoSession;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashSet;
import com.seltaren.foundation.basicLogger.Log;

public class SharedSettingsPublisher implements
        ISharedSettingsPublisher, IVideoSessionModel.IVideoSharedSettingsListener {

    /**
     * Setting keys passed as the first argument to updateGlobalSetting or updateSetting; the other
     * keys in this class are written inline as literals.
     */
    private static final String CANCHAT = "CanChat";
    private static final String CANVIEWATTENDEES = "CanViewAttendees";
    private static final String RAISEDHAND = "RaisedHand";

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still
     * construct, and register as a listener, only one object.
     */
    private static ISharedSettingsPublisher _instance;
    /**
     * Assigned in the field initializer, which runs before the constructor body, so the
     * registerListener call in the constructor has a model to register with.
     */
    private IVideoSessionModel _videoSessionModel = VideoSessionModel.getInstance();

    @Inject
    private static IOrganizerModel _organizerModel;

    /**
     * Private, so getInstance is the only way to build one; registering here makes the model
     * deliver video-shared-settings callbacks to this object from creation on.
     */
    private SharedSettingsPublisher() {
        _videoSessionModel.registerListener(this);
    }

    public synchronized static ISharedSettingsPublisher getInstance() {
        if (_instance == null) {
            _instance = new SharedSettingsPublisher();
        }
        return _instance;
    }

    @Override
    public void dispose() {
        // Undoes the registration made in the constructor, after which the video session model no
        // longer calls back into this object.
        _videoSessionModel.unregisterListener(this);
    }

    @Override
    public void publishCanViewAttendeesSharedSetting() {
        try {
            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            ECContainer container = new ECContainer();
            container.setBool("Value", true);
            settingsMgr.updateGlobalSetting(CANVIEWATTENDEES, container);
        } catch (IOException ex) {
            Log.error("Error publishing CanViewAttendees shared setting", ex);
        }
    }

    @Override
    public void publishChatSharedSetting() {
        try {
            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            ECContainer container = new ECContainer();
            container.setBool("Value", true);
            settingsMgr.updateGlobalSetting(CANCHAT, container);
        } catch (IOException ex) {
            Log.error("Error publishing CanChat shared setting", ex);
        }
    }

    @Override
    public void publishMyCapabilitiesSharedSetting(Capabilities myCapabilities) {
        try {
            IMSession mcsSession = MCSConnector.getInstance().getSession();
            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            settingsMgr.updateSetting("MachineSupports",
                                      mcsSession.getParticipantId(),
                                      myCapabilities.getCapabilities());
        } catch (IOException ex) {
            Log.error("Error publishing my capabilities shared setting", ex);
        }
    }

    @Override
    public void publishRaiseHand(boolean isRaised) {
        try {
            ECContainer container = new ECContainer();

            // Raise time in whole seconds, truncated by the division: 5,250 ms gives 5. A lowered
            // hand writes 0, so 0 marks no raised hand and any other value is the time it was
            // raised.
            int raisedTime = (int)(System.currentTimeMillis()/1000);
            container.setInt("Value", isRaised?raisedTime:0);
            IMSession mcsSession = MCSConnector.getInstance().getSession();
            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            // Keyed by this session's participant id, so each participant's raised-hand state is a
            // separate entry.
            settingsMgr.updateSetting(RAISEDHAND,
                                      mcsSession.getParticipantId(),
                                      container);

        } catch (IOException ex) {
            Log.error("Error publishing my capabilities shared setting", ex);
        }
    }

    @Override
    public void publishVideoConferenceState(VideoSessionModel.EConferenceState eConferenceState) {
        try {
            ECContainer container = new ECContainer();
            // Publishes the enum ordinal, so the number sent depends on the order of constants in
            // EConferenceState; reordering them changes what is published.
            container.setInt("Value", eConferenceState.ordinal());

            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            settingsMgr.updateGlobalSetting("VcsSessionState", container);
        } catch (IOException ex) {
            Log.error("Error publishing video conference state " + eConferenceState
                      + " Exception: ", ex);
        }
    }

    @Override
    public void publishVideoConferenceStateOnConnectionChange(boolean isCameraOpen) {
        try {
            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            IMSession mcsSession = MCSConnector.getInstance().getSession();
            // Only an open camera resets the global session state to idle; when the camera is
            // closed the global state is left as it was.
            if (isCameraOpen) {
                // Change video conference state
                ECContainer value = new ECContainer();
                VideoSessionModel.EConferenceState eConferenceState = VideoSessionModel.EConferenceState.eConferenceIdle;
                value.setInt("Value", eConferenceState.ordinal());
                SharedSettingsMgrSingleton.getInstance().updateGlobalSetting(
                        "VcsSessionState", value);
            }

            // Publish whether this participant can share and has video
            ECContainer canShareContainer = new ECContainer();
            // VcsPtCanShare and VcsPtHasVideo both mirror isCameraOpen: opening writes true to
            // both, closing writes false to both.
            canShareContainer.setBool("Value", isCameraOpen);
            settingsMgr.updateSetting("VcsPtCanShare",
                                      mcsSession.getParticipantId(), canShareContainer);

            ECContainer stopVideoContainer = new ECContainer();
            stopVideoContainer.setBool("Value", isCameraOpen);

            settingsMgr.updateSetting("VcsPtHasVideo",
                                      mcsSession.getParticipantId(), stopVideoContainer);
        } catch (IOException e) {
            Log.error("Error publishing shared settings for video conference state "
                      + isCameraOpen + " Exception: ", e);
        }
    }

    @Override
    public void publishVideoSharedSettings() {
        // Makes seven separate writes in order. An IOException stops at the failing one, leaving
        // earlier settings published and later ones unwritten.
        try {
            IVideoSession videoSessionInfo = MeetingModel.getInstance().getVideoSessionInfo();
            IMSession mcsSession = MCSConnector.getInstance().getSession();

            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();

            // This participant starts unable to share, without video and with VcsPtStopVideo
            // false, while the global VcsAllCanShare flag below is set true.
            ECContainer canShareContainer = new ECContainer();
            canShareContainer.setBool("Value", false);
            settingsMgr.updateSetting("VcsPtCanShare",
                                      mcsSession.getParticipantId(), canShareContainer);

            ECContainer stopVideoContainer = new ECContainer();
            stopVideoContainer.setBool("Value", false);
            settingsMgr.updateSetting("VcsPtHasVideo",
                                      mcsSession.getParticipantId(), stopVideoContainer);

            ECContainer canAllShareContainer = new ECContainer();
            canAllShareContainer.setBool("Value", true);
            settingsMgr.updateGlobalSetting("VcsAllCanShare", canAllShareContainer);

            ECContainer approvedECContainer = new ECContainer();
            approvedECContainer.setBool("Value", false);
            settingsMgr.updateSetting("VcsPtStopVideo", mcsSession
                    .getParticipantId(),
                                      approvedECContainer);

            ECContainer conferenceStateECContainer = new ECContainer();
            // A literal here, unlike the ordinal used in publishVideoConferenceState, so it does
            // not track changes to that enum.
            conferenceStateECContainer
                    .setInt("Value", 2);
            settingsMgr.updateGlobalSetting("VcsSessionState",
                                            conferenceStateECContainer);

            ECContainer organizerSettingsECContainer = new ECContainer();
            // The logon servers are copied into a HashSet, so duplicates are dropped and the
            // published list does not keep the original order.
            organizerSettingsECContainer.setStringSetAsList("serverList", new HashSet<String>(videoSessionInfo.getLogonServers()));
            organizerSettingsECContainer.setString("sessionId", videoSessionInfo.getVcsSessionId());
            // The organizer container carries the moderator token and the attendee container
            // carries the participant token; the server list and session id are the same in both.
            organizerSettingsECContainer.setString("token", videoSessionInfo.getModeratorToken());

            settingsMgr.updateGlobalSetting("VcsOrganizerSettings", organizerSettingsECContainer);

            ECContainer attendeeSettingsECContainer = new ECContainer();
            attendeeSettingsECContainer.setStringSetAsList("serverList", new HashSet<String>(videoSessionInfo.getLogonServers()));
            attendeeSettingsECContainer.setString("sessionId", videoSessionInfo.getVcsSessionId());
            attendeeSettingsECContainer.setString("token", videoSessionInfo.getParticipantToken());

            settingsMgr.updateGlobalSetting("VcsAttendeeSettings", attendeeSettingsECContainer);
        } catch (IOException ex) {
            Log.error("Error setting video session shared settings", ex);
        }
    }

    @Override
    public void publishVideoSharingState(boolean sendingVideoIsSuspended) {
        try {
            ISharedSettingsMgr settingsMgr = SharedSettingsMgrSingleton.getInstance();
            IMSession mcsSession = MCSConnector.getInstance().getSession();
            ECContainer container = new ECContainer();
            // VcsPtStopVideo holds the inverse of the argument: suspended (true) publishes false,
            // and resumed (false) publishes true.
            container.setBool("Value", !sendingVideoIsSuspended);
            settingsMgr.updateSetting("VcsPtStopVideo",
                                      mcsSession.getParticipantId(),
                                      container);

        } catch (IOException ex) {
            Log.error("Error publishing my capabilities shared setting", ex);
        }

    }
}
