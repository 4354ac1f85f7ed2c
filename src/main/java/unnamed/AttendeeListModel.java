/*
 * Tracks whether the local user may view the attendee list, and passes roster and setting events
 * on to two listener lists. start() must run first: it installs the permission checker, takes the
 * participant registry, and subscribes to its roster events and to the "CanViewAttendees" setting;
 * stop() undoes this. Roster updates flow through handleParticipant, which may turn viewing on and
 * announces the organizer once. Setting values flow through onParticipantValue and onGlobalValue.
 * These paths share the viewable and organizer flags, which start and stop reseed or clear.
 */
package unnamed;

public class AttendeeListModel implements AudioController, RosterSource.RosterEntryListener, SharedSettingListener {
	/**
	 * Created lazily by getInstance; the same object serves every caller.
	 */
	private static AudioController instance = null;

	private IdMatcher permissionChecker;

	private boolean viewable = true;
	private RosterSource attendeeRegistry;
	/**
	 * Seeded from the session role in start, set on the first sharing organizer seen in
	 * handleParticipant, and cleared by stop.
	 */
	private boolean organizer;

	private final ListenerList<AudioEventListener> attendeeListeners = new ListenerList<AudioController.AudioEventListener>();
	private final ListenerList<AudioStateListener> changeListeners = new ListenerList<AudioController.AudioStateListener>();

	private AttendeeListModel() {
	}

	public static synchronized AudioController getInstance() {
		if (instance == null) {
			instance = new AttendeeListModel();
		}
		return instance;
	}

	/**
	 * Stores the flag and notifies state listeners even if the value is unchanged; the callbacks
	 * run while the list lock is held.
	 */
	private void updateViewable(boolean a_viewable) {
		this.viewable = a_viewable;

		synchronized (this.changeListeners) {
			for (AudioStateListener listener : this.changeListeners) {
				if (null != listener) {
					listener.onViewableChanged(this.viewable);
				}
			}
		}
	}

	private void handleParticipant(Participant a_participant) {
		try {
			// If this is the organizer, allow the view
			if (a_participant.isSharing()
					&& a_participant.getRole() == Participant.Role.eOrganizer) {
				updateViewable(true);
			}
			// update attendee view
			synchronized (this.attendeeListeners) {
				for (AudioEventListener listener : this.attendeeListeners) {
					if (null != listener) {
						listener.onAttendeeUpdated(a_participant);
					}
				}
			}

			// Update information related to organizer.
			// Only have to do this once.
			if (a_participant.isSharing() && !this.organizer
					&& a_participant.getRole() == Participant.Role.eOrganizer) {
				// Guarded by the organizer flag, so onOrganizerChanged fires only for the first
				// sharing organizer after start. The payload is the local user's own attendee
				// entry, not a_participant.
				synchronized (this.changeListeners) {
					for (AudioStateListener listener : this.changeListeners) {
						if (null != listener) {
							listener.onOrganizerChanged(this.attendeeRegistry
									.getAttendee(getMyId()));
						}
					}
				}
			}
			// Set after the notification so the check above still sees the old value; later
			// updates skip the announcement until stop clears the flag.
			if (a_participant.isSharing()
					&& a_participant.getRole() == Participant.Role.eOrganizer) {
				this.organizer = true;
			}
		}
		catch (Exception e) {
			// An exception from the registry or a listener ends processing here, so the remaining
			// steps for this participant are skipped.
			Log3.log("AttendeeListModel.onParticipantUpdated() participant: "
					+ a_participant.toString(), e);
		}
	}

	@Override
	public void addListener(AudioController.AudioEventListener a_AttendListListener) {
		this.attendeeListeners.add(a_AttendListListener);
	}

	@Override
	public void addChangeListener(AudioController.AudioStateListener a_AttendListChangeListener) {
		this.changeListeners.add(a_AttendListChangeListener);
	}

	@Override
	public void onParticipantUpdated(Participant a_participant) {
		handleParticipant(a_participant);

	}

	@Override
	public void onParticipantValue(String a_name, int a_id, XmlStruct a_settings) {
		// Only the "CanViewAttendees" name is handled, matched ignoring case; other names are
		// dropped.
		if ("CanViewAttendees".equalsIgnoreCase(a_name)) {
			// A value addressed to the local id changes the local viewing right, so it is routed
			// through onGlobalValue.
			if (a_id == getMyId()) {
				onGlobalValue("CanViewAttendees", a_settings);
			}
			else {
				Participant participant = this.attendeeRegistry.getParticipant(a_id);
				if (participant != null) {
					// The flag is stored on the participant only if the registry knows the id, but
					// listeners are told in either case.
					participant.setVideoEnabled(a_settings.getBoolean("Value"));
				}
				synchronized (this.attendeeListeners) {
					for (AudioEventListener listener : this.attendeeListeners) {
						if (null != listener) {
							listener.onAttendeeValue(a_id, a_settings.getBoolean("Value"));
						}
					}
				}
			}
		}
	}

	@Override
	public void onGlobalValue(String a_name, XmlStruct a_settings) {
		try {
			// A global value applies only when the local id is absent from the attendee registry.
			// Before start or after stop the registry is null, and the resulting exception is
			// caught and logged below.
			if (!this.attendeeRegistry.hasAttendee(getMyId())) {
				updateViewable(a_settings.getBoolean("Value"));
			}
		}
		catch (Exception e) {
			Log3.log("AttendeeListModel.newGlobalSettingEvent() name: " + a_name + " "
					+ a_settings.toXmlString(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.AudioController#canView(int)
	 */
	@Override
	public boolean canView(int a_id) {
		Participant participant = this.attendeeRegistry.getParticipant(a_id);
		// Example: a known participant whose presence is eActive still gets false if the
		// permission checker does not match the id.
		return participant != null
				&& participant.getPresence() == Participant.Presence.eActive
				&& permissionChecker.matches(a_id);
	}

	@Override
	public void start() {
		permissionChecker = new AudioParamsManager();

		this.attendeeRegistry = ParticipantModel.getInstance();
		this.attendeeRegistry.addRosterListener(this);

		// Listen for global settings changes
		SettingsHolder.getInstance().addSettingListener("CanViewAttendees", this);

		// Seeds the organizer flag from the session role, so a local organizer never triggers the
		// organizer announcement in handleParticipant.
		this.organizer = SessionStateModel.getInstance().getRole() == SessionState.SessionRole.ORGANIZER;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.AudioController#sendAttendeeCommand
	 * (int)
	 */
	@Override
	public void sendAttendeeCommand(int participantId) {
		// Wraps the single id in a set, the form setChannelEpoch takes.
		IntSet epoch = new IntSet();
		epoch.add(participantId);

		MeetingConnector.getInstance().getSession().setChannelEpoch(5, epoch);
	}

	@Override
	public void removeListener(AudioController.AudioEventListener a_AttendListListener) {
		this.attendeeListeners.remove2(a_AttendListListener);
	}

	@Override
	public void removeChangeListener(AudioController.AudioStateListener a_AttendListChangeListener) {
		this.changeListeners.remove2(a_AttendListChangeListener);
	}

	@Override
	public void stop() {
		// The null check lets stop run twice, or before start, without touching a registry.
		if (this.attendeeRegistry != null) {
			this.attendeeRegistry.removeRosterListener(this);
			this.attendeeRegistry = null;
		}
		this.permissionChecker = null;
		this.organizer = false;
		// Stop global settings changes
		SettingsHolder.getInstance().removeSettingListener("CanViewAttendees");
	}

	@Override
	public void onReset() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * unnamed.AudioController#setRole(int)
	 */
	@Override
	public void setRole(int a_participantId) {
		MeetingConnector.getInstance().getSession().removeChannel(a_participantId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.AudioController#isViewable()
	 */
	@Override
	public boolean isViewable() {
		return this.viewable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.AudioController#getMyId()
	 */
	@Override
	public int getMyId() {
		// Goes through MeetingConnector.getSession, which throws IllegalStateException when no
		// session exists.
		return MeetingConnector.getInstance().getSession().getId();
	}
}
