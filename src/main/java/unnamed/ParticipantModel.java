/*
 * Keeps a table of participants keyed by card id, built from the cards in the card store and kept
 * current from card change events, shared setting values and presenter changes. register must run
 * first: it fetches the card store and settings hub, subscribes to card events and the
 * "MachineSupports", "CanChat" and "MachineSupportsPresenter" settings, seeds the presenter id
 * from the meeting's organizer id and loads every card. dispose undoes those subscriptions and
 * empties the table. Each card update goes through updateParticipant, which overwrites the
 * participant's fields from the card; applyUpdate then may push a new session role and notifies
 * participant listeners, while chat settings update attendees' audio flag and notify roster
 * listeners.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import unnamed.Participant.Presence;
import unnamed.Participant.Role;
import unnamed.SessionState.SessionRole;

public class ParticipantModel extends TopicListener implements RosterSource, SharedSettingListener {

	/**
	 * Static lookup tables translating role names, card states and roles; unknown roles fall back
	 * to defaults, while an unmapped card state is rejected.
	 */
	static class RoleMapper {
		static HashMap<String, Role> roleByName = new HashMap<String, Role>();
		static HashMap<CardState, Presence> stateByCode = new HashMap<CardState, Presence>();
		static HashMap<Role, SessionRole> apiRoleByRole = new HashMap<Role, SessionRole>();
		
		static {
			roleByName.put("ATTENDEE", Role.eAttendee);
			roleByName.put("PANELIST", Role.ePanelist);
			roleByName.put("ORGANIZER", Role.eOrganizer);

			stateByCode.put(CardState.ACTIVE, Presence.eActive);
			stateByCode.put(CardState.GONE, Presence.eGone);
			stateByCode.put(CardState.IDLE, Presence.eIdle);
			stateByCode.put(CardState.UNINITIALIZED, Presence.eUninitialized);

			apiRoleByRole.put(Role.eAttendee, SessionRole.ATTENDEE);
			apiRoleByRole.put(Role.ePanelist, SessionRole.PANELIST);
			apiRoleByRole.put(Role.eOrganizer, SessionRole.ORGANIZER);
		}

		/**
		 * Any role without an entry, such as eUninitialized, maps to ATTENDEE.
		 */
		private static SessionRole toApiRole(Role role) {
			SessionRole sessionRole = apiRoleByRole.get(role);
			if (sessionRole == null) {
				return SessionRole.ATTENDEE;
			}
			return sessionRole;
		}

		/**
		 * Exact, case-sensitive match on the three uppercase names; anything else, including null,
		 * yields eUninitialized.
		 */
		private static Role parseRole(String roleName) {
			Role role = roleByName.get(roleName);
			if (role == null) {
				return Role.eUninitialized;
			}
			return role;
		}

		/**
		 * Throws for any state not in the table; inside updateParticipants that exception ends the
		 * whole pass over the cards.
		 */
		private static Presence toParticipantState(final CardState cardState) {
			Presence state = stateByCode.get(cardState);
			if (state == null) {
				throw new IllegalArgumentException("Invalid BusinessCardState: " + cardState);
			}
			return state;
		}
		

	}


	class SessionListener extends ResumableTask {      

		private SessionListener() {

		}

		@Override
		public void onPresenterChanged(int currentPresenter) {
			try {
				// Refreshes the old and new presenter from their cards so listeners get a change
				// for each; a previous id of 0 is treated as no presenter and is not reloaded. Any
				// exception is logged, not rethrown.
				if (presenterId != currentPresenter) {
					int previousPresenter = presenterId;
					presenterId = currentPresenter;
					if (previousPresenter != 0) {
						reloadParticipant(previousPresenter);
					}
					reloadParticipant(currentPresenter);
				}
			} catch (Exception e) {				
				Log3.log("AttendeeListModel.SessionListener.presenterChanged()", e);
			}
		}	

	}

	/**
	 * 0 means no presenter; set from the organizer id in register and reset in applyUpdate.
	 */
	private int presenterId;

	private static RosterSource instance;

	private BusinessCardManager participantStore;

	private SharedSettingsManager messageHub;

	private ListenerList<RosterEntryListener> participantListeners = new ListenerList<RosterEntryListener>();

	private ListenerList<RosterListener> attendeeListeners = new ListenerList<RosterListener>();

	private ParticipantModel.SessionListener sessionListener = new ParticipantModel.SessionListener();

	/**
	 * Keyed by card id; entries are created on demand by getOrCreateParticipant and leave the
	 * table only when dispose clears it.
	 */
	private Hashtable<Integer, Participant> participants = new Hashtable<Integer, Participant>();

	private ParticipantModel() {

	}

	/**
	 * Copies the card onto the stored participant in place, so the returned object is the one
	 * already held in the table. The sharing flag is true only for the local user's card and the
	 * connected flag only for the meeting organizer's card; the card's voipConnId and pstnConnId
	 * are stored as video width and height.
	 */
	private Participant updateParticipant(final BusinessCard businessCard) {
		ChannelManager client = MeetingConnector.getInstance().getSession();
		int cardId = businessCard.getCardId();
		Participant p = getOrCreateParticipant(cardId);		
		p.setEmail(businessCard.email);
		p.setName(businessCard.getName());
		p.setSharing(cardId == client.getSelfId());
		p.setConnected(cardId == MeetingInfoModelImpl.getInstance().getMeetingInfo().getOrganizerId());
		p.setRole(RoleMapper.parseRole(businessCard.getRole()));		
		CardState businessCardState = businessCard.getState();
		p.setPresence(RoleMapper.toParticipantState(businessCardState));
		p.setVideoWidth(businessCard.voipConnId);
		p.setVideoHeight(businessCard.pstnConnId);
		participants.put(cardId, p);
		return p;
	}

	/**
	 * Reads the old role first because updateParticipant mutates the participant stored under the
	 * card's id, which is the same object as oldValue whenever cardId equals that id; in that case
	 * the sharing, connected and presence checks below read the updated fields.
	 */
	private void applyUpdate(int cardId, BusinessCard businessCard) {
		Participant oldValue = getOrCreateParticipant(cardId);
		Role oldRole = oldValue.getRole();
		Participant participant = updateParticipant(businessCard);
		// A role change on the local user's entry is pushed to the session state as its API role.
		if (oldValue.isSharing() && oldRole != participant.getRole()) {
			applySessionRole(participant.getRole());
		}
		// Resets the presenter to 0 when the entry flagged connected, which updateParticipant sets
		// for the organizer's card, is now gone.
		if (oldValue.isConnected() && oldValue.getPresence() == Presence.eGone) {
			presenterId = 0;
		}
		synchronized (participantListeners) {
			for (RosterEntryListener l : participantListeners) {
				if (l != null) {
					l.onParticipantChanged(participant);
				}
			}
		}
	}

	private void applySessionRole(Role role) {
		//Update the current SessionRole
		SessionStateModel.getInstance().setRole(RoleMapper.toApiRole(role));
	}

	/**
	 * Creates and stores a participant with only its id set when none exists, so this method never
	 * returns null.
	 */
	private Participant getOrCreateParticipant(final int participantId) {
		Participant participant = participants.get(participantId);
		if (participant == null) {
			participant = new Participant();
			participant.setId(participantId);
			participants.put(participantId, participant);
		}
		return participant;
	}

	/**
	 * Does nothing when the card store has no card for the id.
	 */
	private void reloadParticipant(int participantId) {
		BusinessCard bci = (BusinessCard) participantStore.getCard(participantId);
		if (bci != null) {
			applyUpdate(participantId, bci);
		}
	}

	public static RosterSource getInstance() {
		if (ParticipantModel.instance == null) {
			ParticipantModel.instance = new ParticipantModel();
		}
		return ParticipantModel.instance;
	}

	@Override
	public synchronized ArrayList<Participant> getParticipants() {
		updateParticipants();
		return new ArrayList<Participant>(participants.values());
	}

	@Override
	public void handleTopic(SessionEvent e) {
		// Casts without checking, relying on register subscribing this listener only to card
		// change events.
		BusinessCardChangeEvent businessCardChangeEvent = (BusinessCardChangeEvent) e;
		BusinessCard card = (BusinessCard) businessCardChangeEvent.businessCard;
		applyUpdate(businessCardChangeEvent.participantId, card);
	}

	@Override
	public void addAttendeeListener(RosterListener l) {
		attendeeListeners.add(l);
	}

	@Override
	public void addParticipantListener(RosterEntryListener l) {
		participantListeners.add(l);
	}

	@Override
	public void onParticipantValue(final String name, int participantId, final XmlStruct data) { 
		ListenerList<RosterListener> tmp;
		boolean allChatEnabled;
		Participant p = getOrCreateParticipant(participantId);
		ChannelManager client = MeetingConnector.getInstance().getSession();

		if ("CanChat".equals(name)) {
			allChatEnabled = data.getBoolean("Value");

			// Participant Chat
			p.setAudioEnabled(allChatEnabled);
			participants.put(participantId, p);

			// All Chat
			tmp = attendeeListeners;
			for (RosterListener l : tmp) { 
				if(l != null) {
					if (participantId == client.getSelfId()) {
						l.onAllChatEnabledChanged(allChatEnabled);
					} else {
						l.onParticipantChatChanged(p, allChatEnabled);
					}
				}
			}
		} else if ("MachineSupports".equals(name)) {
			// The raw setting structure is handed to the participant as it arrived.
			p.updateState(data);
			participants.put(participantId, p);
		} 
	}

	@Override
	public void onGlobalValue(final String name, final XmlStruct data) {
		// Applies the flag to every attendee and tells listeners about each one except the local
		// user, then reports the meeting-wide change once; panelists and organizers keep their
		// flag.
		if(name.equals("CanChat")) {
			boolean allChatEnabled = data.getBoolean("Value");
			//Update Participants
			Collection<Participant> tmpCol = participants.values();
			ListenerList<RosterListener> tmpList;
			ChannelManager client = MeetingConnector.getInstance().getSession();

			for(Participant p : tmpCol) {
				if(p.getRole() == Role.eAttendee) {

					p.setAudioEnabled(allChatEnabled);		
					participants.put(p.getId(),p);

					tmpList = attendeeListeners;

					for(RosterListener l : tmpList) {
						if(l != null) {			
							if(p.getId() != client.getSelfId())
								l.onParticipantChatChanged(p, allChatEnabled);				
						}
					}
				}
			}

			//Update AllChat
			tmpList = attendeeListeners;
			for(RosterListener l : tmpList) {
				if(l != null)
					l.onAllChatEnabledChanged(allChatEnabled);
			}
		} 
	}

	@Override
	public boolean isChatEnabled(int participantId) {
		final Participant participant = participants.get(participantId);
		return participant != null && participant.canUseAudio();
	}

	@Override
	public synchronized MachineSupport getSelfProperties() {
		ChannelManager client = MeetingConnector.getInstance().getSession();
		int selfId = client.getSelfId();
		Participant participant = participants.get(selfId);
		if (participant == null) {
			participant = getOrCreateParticipant(selfId);
		}
		MachineSupport machineProperties = participant.getState();
		XmlStruct data = machineProperties.getSettings();
		data.setBoolean("MachineSupportsOrganizer", !MeetingInfoModelImpl.getInstance().getOrganizerSettings().isRestricted());
		data.setBoolean("MachineSupportsChat", !MeetingInfoModelImpl.getInstance().getOrganizerSettings().isRestricted());
		participant.updateState(data);
		participants.put(selfId, participant);
		return participant.getState();
	}

	@Override
	public void removeParticipantListener(RosterEntryListener listener) {
		participantListeners.removeListener(listener);
	}

	@Override
	public boolean isHandRaised(int participantId) {
		final Participant participant = participants.get(participantId);
		// Reports the video flag; false for unknown ids.
		return participant != null && participant.canUseVideo();
	}

	@Override
	public Participant getParticipant(int participantId) {
		return participants.get(participantId);
	}

	@Override
	public ArrayList<Participant> getActiveOrganizers() {
		final ArrayList<Participant> activePanelists = new ArrayList<Participant>();
		for (Participant participant : getParticipants()) {
			if (participant.getPresence() == Presence.eActive && participant.getRole() == Role.eOrganizer) {
				activePanelists.add(participant);
			}
		}
		return activePanelists;
	}

	@Override

	public int getPresenterId() {

		return presenterId;

	}

	@Override
	public Role getRole(int participantId) {
		final Participant participant = participants.get(participantId);	
		// Returns null, not eUninitialized, for an id with no entry.
		return (participant != null) ? participant.getRole(): null;
	}

	@Override
	public void register() {
		this.participantStore = BusinessCardGroupHolder.getInstance();
		this.messageHub = SettingsHolder.getInstance();
		MeetingConnector connector = MeetingConnector.getInstance();		
		connector.addListener(sessionListener);
		messageHub.register("MachineSupports", this);
		messageHub.register("CanChat", this);
		messageHub.register("MachineSupportsPresenter", this);
		participantStore.addListener(BusinessCardChangeEvent.TYPE, this);		
		// The presenter starts as the meeting organizer until the session reports a change.
		presenterId = MeetingInfoModelImpl.getInstance().getMeetingInfo().getOrganizerId();
		updateParticipants();
	}

	@Override
	public boolean isOrganizer(int participantId) {
		final Participant participant = participants.get(participantId);
		return participant != null && participant.getRole() == Role.eOrganizer;
	}

	@Override
	public void onReset() {
	}

	@Override
	public void dispose() {
		Log2.debug("ParticipantModel.dispose()");
		participantStore.removeListener(BusinessCardChangeEvent.TYPE, this);
		participants.clear();
		messageHub.unregister("CanChat");
		messageHub.unregister("MachineSupports");
		messageHub.unregister("MachineSupportsPresenter");
		MeetingConnector.getInstance().removeListener(sessionListener);
	}

	public synchronized void updateParticipants() {
		if(participants == null) {
			participants = new Hashtable<Integer, Participant>();
		}
		// A failure on one card ends this pass; the error is logged and the cards after it keep
		// their previous values.
		try {
			BusinessCard2[] businessCards = participantStore.getCards();
			for (BusinessCard2 bci : businessCards) {				
				updateParticipant((BusinessCard)bci);								
			}
		} catch (Exception e) {
			Log3.log("ParticipantModel.updateParticipants()", e);
		}	
	}




}
