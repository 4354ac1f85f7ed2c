/*
 * Holds one meeting participant's identity, role, presence state, connection ids, mute state and
 * capabilities. Its setters turn raw inputs into enum values: role strings, connection type
 * integers, business card states and endpoint strings. The permission checks combine what the
 * machine supports (from Capabilities) with flags the organizer can switch off. Sorting by
 * compareTo puts organizers first, then the presenter, then everyone else, and breaks ties by
 * case-insensitive name, while equals matches on id alone.
 */
package com.seltaren.universal.models;

import com.seltaren.sharedlib.businesscard.BusinessCardState;
import com.seltaren.universal.helpers.Capabilities;

public class Participant implements Comparable
{
	public enum State
	{
		eActive,
		eIdle,
		eGone,
		eUninitialized
	}

	public enum Role
	{
		eOrganizer,
		ePanelist,
		eAttendee,
		eUninitialized
	}

	public enum ConnectionType
	{
		eModeNone,
		eModeVoip,
		eModePstnWaiting,
		eModePstn
	}

	public enum MuteState
	{
		eUnmuted,
		eSelf,
		eForced
	}

	public enum EndpointType
	{
		eWebViewer,
		eUninitialized
	}

	/**
	 * Stays eUninitialized until setRole receives one of the three exact role strings.
	 */
	private Role _role = Role.eUninitialized;
	private int _id;
	private boolean _isPresenter;
	private boolean _isMe;

	private State _state = State.eUninitialized;
	private String _name = "";
	private String _email = "";
	private Capabilities _capabilities = new Capabilities();

	/**
	 * Both must hold: the machine capability and the organizer flag, which defaults to true.
	 */
	public boolean canViewAttendeeList()
	{
		return _capabilities.machineSupportsViewAttendeeList() && _organizerAllowsViewAttendeeList;
	}

	public boolean canOrganize()
	{
		return _capabilities.machineSupportsOrganizer();
	}

	public boolean canPresent()
	{
		return _capabilities.machineSupportsPresenter();
	}

	public boolean canChat()
	{
		return _capabilities.machineSupportsChat() && _organizerAllowsChat;
	}

	@Override
	public String toString()
	{
		return _id + " " + _name + " " + _email + " " + _state + " " + _role + " " + _isPresenter + " " + _isMe;
	}

	// used to make list sorts unambiguous. need to sort first by role (organizer, then presenter, then panelist/attendee)
	// and then by name
	private int computeRoleScore()
	{
		// Organizer adds 2 and presenter adds 1, so an organizer who presents scores 3, an
		// organizer 2, a presenting panelist or attendee 1, and anyone else 0.
		int roleScore = 0;

		if (_role.equals(Role.eOrganizer))
		{
			roleScore += 2;
		}

		if (_isPresenter)
		{
			roleScore++;
		}

		return roleScore;
	}

	/**
	 * Both start true, and setRole with "ORGANIZER" forces the chat flag back to true.
	 */
	private boolean _organizerAllowsChat = true;
	private boolean _organizerAllowsViewAttendeeList = true;

	@Override
	public int compareTo(Object other)
	{
		int comparisonValue = 0;

		// A null or non-Participant argument yields 0, so it ranks as equal.
		if ((other != null) && (other instanceof Participant))
		{
			Participant otherParticipant = (Participant) other;
			comparisonValue = computeRoleScore();
			int otherRoleScore = otherParticipant.computeRoleScore();

			// Higher scores sort first: for an organizer (2) against a presenter (1), the result
			// is 1 - 2 = -1, so the organizer comes first; equal scores fall back to names,
			// compared in lower case.
			if (comparisonValue == otherRoleScore)
				comparisonValue = _name.toLowerCase().compareTo(otherParticipant.getName().toLowerCase());
			else
				// reverse
				comparisonValue = otherRoleScore - comparisonValue;
		}

		return comparisonValue;
	}

	@Override
	public boolean equals(Object other)
	{
		// Only the id is compared, so two records with the same id but different names or roles
		// are equal.
		return (other != null) && (other instanceof Participant) && (_id == ((Participant) other).getId());
	}

	private ConnectionType _connectionType = ConnectionType.eModeNone;
	private int _voipConnectionId = 0;
	private int _pstnConnectionId = 0;
	/**
	 * Has no initializer, so getMuteState returns null until a mute event or a copied state sets
	 * it.
	 */
	private MuteState _muteState;
	private EndpointType _endpointType = EndpointType.eUninitialized;

	public Capabilities getCapabilities()
	{
		return _capabilities;
	}

	public ConnectionType getConnectionType()
	{
		return _connectionType;
	}

	public String getEmail()
	{
		return _email;
	}

	public EndpointType getEndpointType()
	{
		return _endpointType;
	}

	public int getId()
	{
		return _id;
	}

	public MuteState getMuteState()
	{
		return _muteState;
	}

	public String getName()
	{
		return _name;
	}

	public int getPstnConnectionId()
	{
		return _pstnConnectionId;
	}

	public Role getRole()
	{
		return _role;
	}

	public State getState()
	{
		return _state;
	}

	public int getVoipConnectionId()
	{
		return _voipConnectionId;
	}

	public boolean isMe()
	{
		return _isMe;
	}

	public boolean isOrganizer()
	{
		// The null check guards a role that was set to null; eUninitialized also gives false.
		return (_role != null) && (_role == Role.eOrganizer);
	}

	public boolean isPresenter()
	{
		return _isPresenter;
	}

	public void setConnectionType(int connectionType)
	{
		// Maps the wire codes 1 to voip, 2 to pstn waiting and 3 to pstn; any other value,
		// including 0 or negatives, becomes eModeNone.
		switch (connectionType)
		{
			case 1:
				_connectionType = ConnectionType.eModeVoip;
				break;

			case 2:
				_connectionType = ConnectionType.eModePstnWaiting;
				break;

			case 3:
				_connectionType = ConnectionType.eModePstn;
				break;

			default:
				_connectionType = ConnectionType.eModeNone;
				break;
		}
	}

	public void setEmail(String email)
	{
		_email = email;
	}

	public void setEndpointType(String endpointType)
	{
		// The argument must not be null, since contains is called on it; any string holding
		// "browser" anywhere becomes eWebViewer.
		if (endpointType.contains("browser"))
			_endpointType = EndpointType.eWebViewer;
		else
			_endpointType = EndpointType.eUninitialized;
	}

	public void setId(int id)
	{
		_id = id;
	}

	public void setIsMe(boolean isMe)
	{
		_isMe = isMe;
	}

	public void setIsPresenter(boolean isPresenter)
	{
		_isPresenter = isPresenter;
	}

	public void setMuteState(MuteState state)
	{
		_muteState = state;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setOrganizerAllowsChat(boolean allowChat)
	{
		_organizerAllowsChat = allowChat;
	}

	public void setOrganizerAllowsViewAttendeeList(boolean allow)
	{
		_organizerAllowsViewAttendeeList = allow;
	}

	public void setPstnConnectionId(int pstnConnectionId)
	{
		_pstnConnectionId = pstnConnectionId;
	}

	public void setRole(String role)
	{
		// Matching is exact and case-sensitive, so "organizer" or null falls to eUninitialized;
		// only the organizer branch also re-enables chat.
		if ("ORGANIZER".equals(role))
		{
			_role = Role.eOrganizer;
			_organizerAllowsChat = true;
		}
		else if ("PANELIST".equals(role))
		{
			_role = Role.ePanelist;
		}
		else if ("ATTENDEE".equals(role))
		{
			_role = Role.eAttendee;
		}
		else
		{
			_role = Role.eUninitialized;
		}


	}

	public void setState(BusinessCardState bizCardState)
	{
		// A null state fails every equals check and leaves the participant eUninitialized.
		if (BusinessCardState.ACTIVE.equals(bizCardState))
		{
			_state = State.eActive;
		}
		else if (BusinessCardState.IDLE.equals(bizCardState))
		{
			_state = State.eIdle;
		}
		else if (BusinessCardState.GONE.equals(bizCardState))
		{
			_state = State.eGone;
		}
		else
		{
			_state = State.eUninitialized;
		}
	}

	public void setVoipConnectionId(int voipConnectionId)
	{
		_voipConnectionId = voipConnectionId;
	}
}
