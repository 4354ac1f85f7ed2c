/*
 * Tracks whether the local user may view the attendee list and whether they are an organizer, and
 * relays participant and shared-setting changes to two listener sets. init() must run first: it
 * wires this singleton to ParticipantModel updates and to the "CanViewAttendees" shared setting,
 * and it seeds the organizer flag from the session role. Participant updates flow through
 * updateOrAddParticipant to the info listeners. Setting events reach the setting listeners through
 * setCanViewAttendeeList, or go out as per-participant info callbacks. dispose() undoes the
 * wiring.
 */
package com.seltaren.universal.models;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.util.ListenersManager;

public class AttendeeListModel implements IAttendeeListModel, ISharedSettingsListener, IParticipantModel.IParticipantUpdateListener {

    private static final String CANVIEWATTENDEES = "CanViewAttendees";
    private static IAttendeeListModel _instance;

    /**
     * Starts true and is forced back to true once the local user appears as organizer; only a
     * shared-setting event turns it off, and dispose() leaves it as is.
     */
    private boolean _canView = true;
    /**
     * Latches the move into the organizer role, so the role switch and voice reconnect in
     * updateOrAddParticipant happen once per init/dispose cycle.
     */
    private boolean _iamOrganizer;
    private IOrganizerUtility _organizerUtility;
    private IParticipantModel _participantModel;

    private final ListenersManager<IAttendeeInfoUpdatedListener> _infoListenersManager = new ListenersManager<>();

    private final ListenersManager<IAttendeeSettingUpdatedListener> _settingListenersManager = new ListenersManager<>();

    private AttendeeListModel() {
    }

    /**
     * Lazily creates the singleton under the class lock; the instance does nothing until init() is
     * called.
     */
    public synchronized static IAttendeeListModel getInstance() {
        if (_instance == null) {
            _instance = new AttendeeListModel();
        }
        return _instance;
    }

    /**
     * Stores the flag, then pushes it to each non-null setting listener on the caller's thread
     * while holding the manager's monitor.
     */
    private void setCanViewAttendeeList(boolean canView) {
        _canView = canView;
        synchronized (_settingListenersManager) {
            for (IAttendeeSettingUpdatedListener listener : _settingListenersManager) {
                if (listener != null) {
                    listener.updateICanViewAttendeeList(_canView);
                }
            }
        }
    }

    private void updateOrAddParticipant(Participant participant) {
        try {
            // An organizer can always view the list, so this lifts any earlier restriction before
            // the info listeners see the update.
            if (participant.isMe() && participant.getRole() == Participant.Role.eOrganizer) {
                setCanViewAttendeeList(true);
            }

            // Update info for main attendee list.
            synchronized (_infoListenersManager) {
                for (IAttendeeInfoUpdatedListener listener : _infoListenersManager) {
                    if (listener != null) {
                        listener.updateParticipant(participant);
                    }
                }
            }

            // Fires only on the first update that shows the local user as organizer; later updates
            // find _iamOrganizer already true.
            if (participant.isMe() && !_iamOrganizer && participant.getRole() == Participant.Role.eOrganizer) {
                _iamOrganizer = true;
                synchronized (_settingListenersManager) {
                    for (IAttendeeSettingUpdatedListener listener : _settingListenersManager) {
                        if (listener != null) {
                            listener.updateICanOrganize(_participantModel.getMe().canOrganize());
                        }
                    }
                }

                InSessionModel.getInSessionModel().setUserRole(IInSessionModel.UserRole.ORGANIZER);

                // Refresh the voice connection
                IVoiceModel voiceModel = VoiceModel.getInstance();
                // Reconnects only when voice is not disconnected, so a user without voice is not
                // connected just by being promoted.
                if (!voiceModel.getVoiceState().equals(IVoiceModel.VoiceState.DISCONNECTED)) {
                    voiceModel.disconnect();
                    voiceModel.connect();
                }
            }
        } catch (Exception e) {
            // Exceptions from listeners, the session model or the voice model are logged with the
            // participant instead of reaching the participant model.
            ExceptionLogger.log("AttendeeListModel.onParticipantUpdated() participant: " + participant.toString(), e);
        }
    }

    public void dismissAttendee(int participantID) {
        MCSConnector aMCSConnector = MCSConnector.getInstance();
        aMCSConnector.getSession().dismissParticipant(participantID);
    }

    /**
     * Unregisters first so no further updates arrive; the shared-setting listener is removed only
     * while a session still exists.
     */
    public void dispose() {
        if (_participantModel != null) {
            _participantModel.unregisterListener(this);
            _participantModel = null;
        }
        _organizerUtility = null;
        _iamOrganizer = false;

        if (MCSConnector.getInstance().sessionExists()) {
            SharedSettingsMgrSingleton.getInstance().removeListener("CanViewAttendees");
        }
    }

    public int getMyId() {
        MCSConnector aMCSConnector = MCSConnector.getInstance();
        return aMCSConnector.getSession().getParticipantId();
    }

    public boolean iCanViewAttendeeList() {
        return _canView;
    }

    /**
     * Must precede event handling, because the event handlers and promoteToOrganizer use the
     * models set here. Seeding _iamOrganizer from the current role keeps a user who is already
     * organizer from triggering the reconnect.
     */
    public void init() {
        _organizerUtility = new OrganizerUtility();
        _participantModel = ParticipantModel.getInstance();
        _participantModel.registerListener(this);
        SharedSettingsMgrSingleton.getInstance().addListener("CanViewAttendees", this);
        _iamOrganizer = InSessionModel.getInSessionModel().getUserRole() == IInSessionModel.UserRole.ORGANIZER;
    }

    /**
     * Passes a one-element set holding only this ID as the presenters group.
     */
    public void makePresenter(int participantID) {
        IntegerSet aIntSet = new IntegerSet();
        aIntSet.add(participantID);
        MCSConnector aMCSConnector = MCSConnector.getInstance();
        aMCSConnector.getSession().setGroup(IG2MController.MC_PRESENTERS_GRP, aIntSet);
    }

    public void newGlobalSettingEvent(String aSettingName, ECContainer aSettingsContainer) {
        try {
            // Organizers ignore the setting, which keeps _canView true for them; a Value of false
            // hides the list only for a non-organizer.
            if (!_participantModel.isOrganizer(getMyId())) {
                setCanViewAttendeeList(aSettingsContainer.getBool("Value"));
            }
        } catch (Exception aException) {
            ExceptionLogger.log("AttendeeListModel.newGlobalSettingEvent() name: "
                    + aSettingName + " " + aSettingsContainer.serializeToString(), aException);
        }
    }

    public void newSettingEvent(String name, int participantID, ECContainer container) {
        // The name match ignores case; events for other settings are dropped.
        if (CANVIEWATTENDEES.equalsIgnoreCase(name)) {
            if (participantID == getMyId()) {
                // A setting aimed at the local user is handled as the global event, so the
                // organizer check applies to it.
                newGlobalSettingEvent(CANVIEWATTENDEES, container);
            } else {
                Participant participant = _participantModel.getParticipant(participantID);
                if (participant != null) {
                    participant.setOrganizerAllowsViewAttendeeList(container.getBool("Value"));
                }
                // Info listeners are told even when the participant model does not know the
                // participant.
                synchronized (_infoListenersManager) {
                    for (IAttendeeInfoUpdatedListener listener : _infoListenersManager) {
                        if (listener != null) {
                            listener.updateParticipantCanViewAttendeeList(participantID, container.getBool("Value"));
                        }
                    }
                }
            }
        }
    }

    public void onParticipantUpdated(Participant participant) {
        updateOrAddParticipant(participant);
    }

    /**
     * Only an active, known participant is passed on; in every other case the result is false.
     */
    public boolean promoteToOrganizer(int participantID) {
        boolean promoted = false;
        Participant participant = _participantModel.getParticipant(participantID);
        if (participant != null && participant.getState() == Participant.State.eActive) {
            promoted = _organizerUtility.promoteToOrganizer(participantID);
        }
        return promoted;
    }

    public void registerListener(IAttendeeInfoUpdatedListener listener) {
        _infoListenersManager.registerListener(listener);
    }

    public void registerListener(IAttendeeSettingUpdatedListener listener) {
        _settingListenersManager.registerListener(listener);
    }

    public void sharedSettingsEnabled() {
        // We dont care
    }

    public void unregisterListener(IAttendeeInfoUpdatedListener listener) {
        _infoListenersManager.unregisterListener(listener);
    }

    public void unregisterListener(IAttendeeSettingUpdatedListener listener) {
        _settingListenersManager.unregisterListener(listener);
    }
}
