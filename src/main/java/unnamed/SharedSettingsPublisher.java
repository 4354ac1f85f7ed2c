/*
 * Publishes this participant's shared meeting settings through the manager from SettingsHolder.
 * One lazily created instance injects its ShareControl and SessionControl with RoboGuice and
 * registers itself as a share listener. Each publishing method wraps its data in an XmlStruct,
 * usually under the key "Value". It stores the struct either as a global value or as a participant
 * value keyed by the session's participant id. An IOException from building or sending is logged
 * and swallowed, so callers get no failure signal.
 */
package unnamed;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashSet;

import roboguice.RoboGuice;

public class SharedSettingsPublisher implements ShareControl.ShareListener, SessionController
{
    private static SessionController instance;
    @Inject
    private ShareControl shareControl;
    @Inject
    private SessionControl sessionControl;
    
    private SharedSettingsPublisher() {
        super();
        // Injection must come before addListener, because shareControl stays null until the
        // injector fills it.
        RoboGuice.getInjector(AppEnvironment.getInstance().getContext()).injectMembers(this);
        this.shareControl.addListener(this);
    }
    
    public static synchronized SessionController getInstance() {
        if (SharedSettingsPublisher.instance == null) {
            SharedSettingsPublisher.instance = new SharedSettingsPublisher();
        }
        return SharedSettingsPublisher.instance;
    }
    
    @Override
    public void start() {
        try {
            final XmlStruct canViewAttendees = new XmlStruct(new DefaultXmlBuilderFactory());
            canViewAttendees.setBoolean("Value", true);
            SettingsHolder.getInstance().setGlobalValue("CanViewAttendees", canViewAttendees);
        }
        catch (IOException e) {
            Log2.error("Error publishing CanViewAttendees shared setting", e);
        }
    }
    
    @Override
    public void setRoster(final MachineSupport machineSupport) {
        try {
            final ChannelManager session = MeetingConnector.getInstance().getSession();
            // The MachineSupport's own settings struct is published as it is, under
            // MachineSupports for this participant.
            SettingsHolder.getInstance().setParticipantValue("MachineSupports", session.getParticipantId(), machineSupport.getSettings());
        }
        catch (IOException e) {
            Log2.error("Error publishing my capabilities shared setting", e);
        }
    }
    
    @Override
    public void setMuted(final boolean raised) {
        try {
            // For example, raising the hand at 5,000,999 ms gives a Value of 5,000, because
            // integer division drops the milliseconds.
            final XmlStruct raisedHand = new XmlStruct(new DefaultXmlBuilderFactory());
            // Raised hand is published as the time in seconds, 0 when lowered
            raisedHand.setInt("Value", (int)(raised ? (System.currentTimeMillis() / 1000L) : 0L));
            final ChannelManager session = MeetingConnector.getInstance().getSession();
            SettingsHolder.getInstance().setParticipantValue("RaisedHand", session.getParticipantId(), raisedHand);
        }
        catch (IOException e) {
            Log2.error("Error publishing my capabilities shared setting", e);
        }
    }
    
    @Override
    public void stop() {
        try {
            final XmlStruct canChat = new XmlStruct(new DefaultXmlBuilderFactory());
            canChat.setBoolean("Value", true);
            SettingsHolder.getInstance().setGlobalValue("CanChat", canChat);
        }
        catch (IOException e) {
            Log2.error("Error publishing CanChat shared setting", e);
        }
    }
    
    @Override
    public void publishVideoSession() {
        try {
            // While the session control reports an active state, the video profile comes from the
            // share control; otherwise it comes from the meeting info model. A null profile would
            // throw further down, and only IOException is caught.
            final ProfileInfo profileInfo = this.sessionControl.getState().isActive() ? this.shareControl.getVideoSession() : MeetingInfoModelImpl.getInstance().getVideoSession();
            final ChannelManager session = MeetingConnector.getInstance().getSession();
            final SharedSettingsManager settingsManager = SettingsHolder.getInstance();
            final XmlStruct canShare = new XmlStruct(new DefaultXmlBuilderFactory());
            canShare.setBoolean("Value", false);
            // The participant-level flags VcsPtCanShare and VcsPtHasVideo are both published as
            // false, while the global VcsAllCanShare is published as true.
            settingsManager.setParticipantValue("VcsPtCanShare", session.getParticipantId(), canShare);
            final XmlStruct hasVideo = new XmlStruct(new DefaultXmlBuilderFactory());
            hasVideo.setBoolean("Value", false);
            settingsManager.setParticipantValue("VcsPtHasVideo", session.getParticipantId(), hasVideo);
            final XmlStruct allCanShare = new XmlStruct(new DefaultXmlBuilderFactory());
            allCanShare.setBoolean("Value", true);
            settingsManager.setGlobalValue("VcsAllCanShare", allCanShare);
            final XmlStruct sessionState = new XmlStruct(new DefaultXmlBuilderFactory());
            sessionState.setInt("Value", 2);
            settingsManager.setGlobalValue("VcsSessionState", sessionState);
            final XmlStruct organizerSettings = new XmlStruct(new DefaultXmlBuilderFactory());
            // Copying the names into a HashSet drops duplicates and their order before they become
            // serverList.
            organizerSettings.setStringSet("serverList", new HashSet<String>(profileInfo.getNames()));
            organizerSettings.setString("sessionId", profileInfo.getName());
            // The organizer and attendee settings share the server list and session id and differ
            // only in the token: the auth token here, the session token below.
            organizerSettings.setString("token", profileInfo.getAuthToken().getValue());
            settingsManager.setGlobalValue("VcsOrganizerSettings", organizerSettings);
            final XmlStruct attendeeSettings = new XmlStruct(new DefaultXmlBuilderFactory());
            attendeeSettings.setStringSet("serverList", new HashSet<String>(profileInfo.getNames()));
            attendeeSettings.setString("sessionId", profileInfo.getName());
            attendeeSettings.setString("token", profileInfo.getSessionToken().getValue());
            settingsManager.setGlobalValue("VcsAttendeeSettings", attendeeSettings);
        }
        catch (IOException e) {
            Log2.error("Error setting video session shared settings", e);
        }
    }
}
