/*
 * Keeps the singleton table of participants keyed by participant id and tells registered update
 * listeners whenever a record changes. Records come from business card events, from seeding in
 * init, and from "MachineSupports" shared settings. Mute events carry only a connection id, so a
 * mute for a connection with no matching record goes into a placeholder in an orphan map keyed by
 * that id. When a card with the same connection id arrives, createOrUpdateParticipant adopts the
 * placeholder or copies its mute state. The inner session listener keeps the presenter id and
 * flags current. init must run before events are useful, and dispose clears both maps and
 * unregisters the sources.
 */
package com.seltaren.universal.models;

import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.businesscard.BusinessCardEvent;
import com.seltaren.sharedlib.businesscard.IBusinessCard;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.G2MBusinessCard;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.miscellaneous.BusinessCardManagerSingleton;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ParticipantModel extends EventListener implements IParticipantModel, ISharedSettingsListener
{
	/**
	 * Receives presenter changes from the session and moves the presenter flag between records.
	 */
	private class SessionListener extends MSessionListener
	{
		@Override
		public void presenterChanged(int presenterId)
		{
			// This locks the SessionListener instance, so presenter changes are serialized with
			// each other but not with the model's other methods.
			synchronized (this)
			{
				// A repeated id is a no-op and sends no notifications.
				if (_presenterId != presenterId)
				{
					int oldPresenterId = _presenterId;
					_presenterId = presenterId;

					// clear old presenter
					if (oldPresenterId != 0)
					{
						// An old id of 0 is treated as no previous presenter; an old id with no
						// record is skipped without a notification.
						Participant oldPresenterParticipant = _participantMap.get(oldPresenterId);
						if (oldPresenterParticipant != null)
						{
							oldPresenterParticipant.setIsPresenter(false);
							synchronized (_listeners)
							{
								for (IParticipantUpdateListener listener : _listeners)
								{
									if (listener != null)
									{
										listener.onParticipantUpdated(oldPresenterParticipant);
									}
								}
							}
						}
					}

					// set new presenter
					Participant newPresenterParticipant = _participantMap.get(presenterId);
					if (newPresenterParticipant != null)
					{
						newPresenterParticipant.setIsPresenter(true);
					}

					synchronized (_listeners)
					{
						for (IParticipantUpdateListener listener : _listeners)
						{
							// A presenter whose card has not arrived yet is flagged when it arrives.
							if (listener != null && newPresenterParticipant != null)
							{
								listener.onParticipantUpdated(newPresenterParticipant);
							}
						}
					}
				}
			}
		}
	}

	private SessionListener _sessionListener = new SessionListener();
	/**
	 * Records with a real participant id, which every lookup, count and search uses.
	 */
	private ConcurrentHashMap<Integer, Participant> _participantMap = new ConcurrentHashMap<Integer, Participant>();
	/**
	 * Placeholders keyed by connection id, holding only a mute state; they have no participant id
	 * and are never dispatched.
	 */
	private ConcurrentHashMap<Integer, Participant> _orphanMap = new ConcurrentHashMap<Integer, Participant>();
	private ListenersManager<IParticipantUpdateListener> _listeners = new ListenersManager<IParticipantUpdateListener>();

	private static ParticipantModel _instance;
	/**
	 * Set from the meeting's session info in init, then updated by the session listener.
	 */
	private int _presenterId;

	// replaces the values in the Participant object for the card and returns that object
	// this should NOT be called for updating muting since we dont get participantId with the flat mute event
	private Participant createOrUpdateParticipant(G2MBusinessCard card)
	{
		// The pstn id wins over the voip id: with pstn 7 and voip 5 the result is 7, and with both
		// at 0 the result stays 0 and the orphan lookup is skipped.
		int connectionId = 0;
		if (card.getPstnConnectionId() != 0)
		{
			connectionId = card.getPstnConnectionId();
		}
		else if (card.getVoipConnectionId() != 0)
		{
			connectionId = card.getVoipConnectionId();
		}

		// Three cases follow: adopt an orphan placeholder, create a fresh record, or update the
		// existing record and absorb any orphan mute.
		Participant participant = _participantMap.get(card.getId());
		Participant oldParticipant = null;
		if (participant == null)
		{
			if (connectionId != 0)
			{
				// Adopting the placeholder keeps the mute state received before the card and
				// re-keys the record from connection id to participant id.
				participant = _orphanMap.get(connectionId);

				if (participant != null)
				{
					participant.setId(card.getId());
					_orphanMap.remove(connectionId);
					_participantMap.put(participant.getId(), participant);
				}
			}
			if (participant == null)
			{
				participant = new Participant();
				participant.setId(card.getId());
				_participantMap.put(participant.getId(), participant);
			}
		}
		else
		{
			if (connectionId != 0)
			{
				oldParticipant = _orphanMap.get(connectionId);
			}

			if (oldParticipant != null)
			{
				// Transfer the muting state from the old record that was created in response to flattening event (which has
				// no participant ID) into the new record that was created in response to connecting event (which contains
				// participant ID).
				boolean copyMute =
						(((card.getConnectionType() == VoiceModel.modeVoip) && (connectionId == card.getVoipConnectionId()))
						|| ((card.getConnectionType() != VoiceModel.modeVoip) && (connectionId == card.getPstnConnectionId())));
				// Copying only happens when the chosen id belongs to the card's mode: a voip card
				// with pstn 7 and voip 5 picks 7, which is not 5, so nothing is copied, though the
				// orphan is still removed below.
				if (copyMute)
				{
					participant.setMuteState(oldParticipant.getMuteState());
				}
				_orphanMap.remove(connectionId);
			}
		}

		// Every card field overwrites the record, so a later card fully replaces name, role, state
		// and connection data, but never the mute state or capabilities.
		participant.setName(card.getName());
		participant.setEmail(card.getEmail());
		participant.setRole(card.getRole());
		participant.setState(card.getState());
		participant.setEndpointType(card.getEndpointType());

		participant.setConnectionType(card.getConnectionType());
		participant.setVoipConnectionId(card.getVoipConnectionId());
		participant.setPstnConnectionId(card.getPstnConnectionId());
		// Both flags are recomputed from the session and MeetingModel on every card, so those
		// singletons must have a live session at that point.
		participant.setIsMe(card.getId() == MCSConnector.getInstance().getSession().getParticipantId());
		participant.setIsPresenter(card.getId() == MeetingModel.getInstance().getSessionInfo().getPresenterId().intValue());

		return participant;
	}

	private ParticipantModel()
	{
	}

	/**
	 * Created lazily on the first call; synchronized so concurrent first calls share one instance.
	 */
	public synchronized static ParticipantModel getInstance()
	{
		if (_instance == null)
		{
			_instance = new ParticipantModel();
		}

		return _instance;
	}

	@Override
	public void dispose()
	{
		Log.debug("ParticipantModel.dispose()");
		// Registered update listeners are not removed here, only the records.
		_participantMap.clear();
		_orphanMap.clear();
		MCSConnector.getInstance().unregisterListener(_sessionListener);

		// The business card and settings listeners are removed only while a session still exists.
		if (MCSConnector.getInstance().sessionExists())
		{
			BusinessCardManagerSingleton.getInstance().removeEventListener(BusinessCardEvent.BUSINESS_CARD_CHANGE, this);
			SharedSettingsMgrSingleton.getInstance().removeListener("MachineSupports");
		}
	}

	@Override
	public ArrayList<Participant> getActiveOrganizers()
	{
		ArrayList<Participant> organizerList = new ArrayList<Participant>();
		// Builds a new list each call of records that are both organizer and eActive.
		for (Participant participant : _participantMap.values())
		{
			if (participant.getRole() == Participant.Role.eOrganizer
					&& participant.getState() == Participant.State.eActive)
			{
				organizerList.add(participant);
			}
		}
		return organizerList;
	}
	
	@Override
	public Integer getActiveParticipantCount()
	{
		Integer nActiveParticipants = 0;
		// Counts only eActive records; idle, gone and uninitialized ones are skipped.
		if(_participantMap != null)
		{
			for(Participant p : _participantMap.values())
				nActiveParticipants = p.getState() == Participant.State.eActive 
									? nActiveParticipants + 1
									: nActiveParticipants;
		}
		return nActiveParticipants;
	}

	@Override
	public Participant getMe()
	{
		Participant result = null;
		// Returns the first record flagged isMe; if none exists yet it logs an error with a stack
		// trace and returns null.
		for (Participant participant : _participantMap.values())
		{
			if (participant.isMe())
			{
				result = participant;
				break;
			}
		}
		if (result == null)
		{
			Log.error("ParticipantModel.getMe(): could not find my participant object!", new Exception());
		}

		return result;
	}

	@Override
	public Participant getParticipant(int participantId)
	{
		return _participantMap.get(participantId);
	}

	// This method can return null if you query a non-existing ConnectionId
	@Override
	public Participant getParticipantByConnectionId(int connectionId)
	{
		// Linear scan that returns the first record whose voip or pstn id matches; a query of 0
		// matches any record with an unset id.
		for (Participant participant : _participantMap.values())
		{
			if ((participant.getVoipConnectionId() == connectionId) || (participant.getPstnConnectionId() == connectionId))
			{
				return participant;
			}
		}
		return null;
	}

	@Override
	public ArrayList<Participant> getParticipants()
	{
		// A snapshot copy, so callers can sort or change it without touching the map.
		return new ArrayList<Participant>(_participantMap.values());
	}

	@Override
	public int getPresenterId()
	{
		return _presenterId;
	}

	@Override
	public void handleEvent(Event event)
	{
		// The event must be a BusinessCardEvent carrying a G2MBusinessCard, or the casts throw
		// ClassCastException.
		BusinessCardEvent bcEvent = (BusinessCardEvent) event;
		Participant participant = createOrUpdateParticipant((G2MBusinessCard) bcEvent.businessCard);
		Log.debug("DISPATCH: bizcard: " + ((G2MBusinessCard) bcEvent.businessCard).toString());
		// Listeners are told after the record is fully updated, all under the listener manager's
		// lock.
		synchronized (_listeners)
		{
			for (IParticipantUpdateListener listener : _listeners)
			{
				if (listener != null)
				{
					listener.onParticipantUpdated(participant);
				}
			}
		}
	}

	// This routine receives flat mute events and routes them to appropriate Participant
	// object. When no participant record matches the connection yet, we maintain an
	// orphanMap to store the muting state until enough information is available.
	@Override
	public void handleMuteEvent(int connectionId, Participant.MuteState muteState)
	{
		if (connectionId != 0)
		{
			Participant participant = null;
			for (Participant p : _participantMap.values())
			{
				if ((connectionId == p.getVoipConnectionId()) || (connectionId == p.getPstnConnectionId()))
				{
					participant = p;
					// A stale orphan for a connection that now has a real record is dropped, so
					// the dispatch check below passes.
					if (_orphanMap.containsKey(connectionId))
					{
						_orphanMap.remove(connectionId);
					}
					break;
				}
			}
			if (participant == null)
			{
				// create a placeholder and put it in the orphanMap
				participant = new Participant();
				_orphanMap.put(connectionId, participant);
			}
			// A full record takes the mute only on the id of its current mode: a voip record with
			// voip 5 and pstn 7 ignores a mute on 7.
			if ((participant.getConnectionType() == Participant.ConnectionType.eModeNone)
					|| ((participant.getConnectionType() == Participant.ConnectionType.eModeVoip) && (connectionId == participant.getVoipConnectionId()))
					|| ((participant.getConnectionType() != Participant.ConnectionType.eModeVoip) && (connectionId == participant.getPstnConnectionId())))
			{
				participant.setMuteState(muteState);
			}

			// only dispatch if we have a full Participant object.
			if (!_orphanMap.containsKey(connectionId))
			{
				synchronized (_listeners)
				{
					for (IParticipantUpdateListener listener : _listeners)
					{
						if (listener != null)
						{
							listener.onParticipantUpdated(participant);
						}
					}
				}
			}
		}
		else
		{
			Log.error("ParticipantModel.handleMuteEvent( int connectionId, MuteState muteState): called with connectionId of 0, this shouldn't happen!", new Exception());
		}
	}

	@Override
	public void init()
	{
		// Listeners are attached before seeding, so cards that change during init still arrive as
		// events.
		BusinessCardManagerSingleton.getInstance().addEventListener(BusinessCardEvent.BUSINESS_CARD_CHANGE, this);

		SharedSettingsMgrSingleton.getInstance().addListener("MachineSupports", this);

		MCSConnector.getInstance().registerListener(_sessionListener);
		_presenterId = MeetingModel.getInstance().getSessionInfo().getPresenterId();

		// Initialize to current business card state
		IBusinessCard[] cards = BusinessCardManagerSingleton.getInstance().getAll();
		for (IBusinessCard card : cards)
		{
			// Seeding builds records silently, without notifying update listeners.
			createOrUpdateParticipant((G2MBusinessCard) card);
		}
	}

	@Override
	public boolean isOrganizer(int participantId)
	{
		Participant participant = _participantMap.get(participantId);
		return (participant != null) && (participant.getRole() == Participant.Role.eOrganizer);
	}

	@Override
	public void newGlobalSettingEvent(String name, ECContainer value)
	{
	}

	@Override
	public void newSettingEvent(String name, int id, ECContainer value)
	{
		// A capability update for an unknown id creates a bare record holding only the id; the
		// later card fills it in through the normal map lookup. No listener is notified.
		if ("MachineSupports".equals(name))
		{
			Participant p = _participantMap.get(id);
			if (p == null)
			{
				p = new Participant();
				p.setId(id);
				_participantMap.put(p.getId(), p);
			}
			p.getCapabilities().setCapabilities(value);
		}
	}

	@Override
	public void registerListener(IParticipantUpdateListener listener)
	{
		_listeners.registerListener(listener);
	}

	@Override
	public void sharedSettingsEnabled()
	{
	}

	@Override
	public void unregisterListener(IParticipantUpdateListener listener)
	{
		_listeners.unregisterListener(listener);
	}
}
