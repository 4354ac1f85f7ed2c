/*
 * Connects the public session API to a session-layer endpoint session. join builds a connect
 * request from the caller's parameters and starts an EPSession wired with state managers. The
 * session then reports back through the ISessionListener callbacks, which move the state string
 * between INIT, JOINED, DISCONNECTED and TERMINATED. Channels are kept in maps keyed by channel
 * id. Subscriptions made before join are wired when the join succeeds, and subscriptions to
 * channels not yet advertised wait in _speculated until an advertisement arrives. Mutable state is
 * guarded by one lock object that is also handed to the transport factory, the EPSession and each
 * MChannel, and listener events are queued on the scheduler rather than called directly.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.crypto.SecureRandom;
import com.seltaren.foundation.event.EventDispatcher;
import com.seltaren.foundation.scheduler.CallbackTask;
import com.seltaren.platform.schedulingLayer.ICallbackDriver;
import com.seltaren.foundation.scheduler.Scheduler;
import com.seltaren.foundation.timeUtils.TimeProvider;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.foundation.utils.TextUtil;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.routingLayer.EngineFactory;
import com.seltaren.platform.sessionLayer.ChannelStateMgr;
import com.seltaren.platform.sessionLayer.EPSession;
import com.seltaren.platform.sessionLayer.GroupStateMgr;
import com.seltaren.platform.sessionLayer.IEPSession;
import com.seltaren.platform.sessionLayer.ISessionListener;
import com.seltaren.platform.sessionLayer.MCSStateMgr;
import com.seltaren.platform.sessionLayer.ParticipantElement;
import com.seltaren.platform.sessionLayer.ParticipantStateMgr;
import com.seltaren.platform.sessionLayer.SessionElement;
import com.seltaren.platform.sessionLayer.SessionStateMgr;
import com.seltaren.platform.transportLayer.AutoSubscribeOptions;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ChuuMap;
import com.seltaren.platform.transportLayer.ConnectRequest;
import com.seltaren.platform.transportLayer.ITransportFactory;
import com.seltaren.platform.transportLayer.JoinOptions;
import com.seltaren.platform.transportLayer.TransportFactory;

import java.util.Enumeration;

/**
 * The MSession class implements IMSession along with the methods necessary for 
 * connecting the session layer to the implementation of a concrete transport.
 *
 ****/
public class MSession extends EventDispatcher implements IMSession, ISessionListener {
	/**
	 * Default sender and receiver ACL that activateShared and activate substitute when the caller
	 * passes null; it holds the single value 2.
	 */
	static final public IntegerSet participantACL;

	static {
			participantACL = new IntegerSet(new int[] { 2 });
	}

	/**
	 * Runs the callback tasks that _dispatch queues, so listeners are reached through this
	 * scheduler.
	 */
	protected Scheduler _scheduler = Scheduler.getScheduler();
	/**
	 * Guards every field below; the same object is given to EPSession, TransportFactory and each
	 * MChannel, so they all share this one monitor.
	 */
	protected Object _sessionLock;
	
	private MSessionParam _param;
	private int _pid;
	/**
	 * Sixteen random bytes made once per instance and sent as the cookie in every request that
	 * _createRequest builds.
	 */
	private final byte[] _cookie;
	private IEPSession _session;
	private ParticipantStateMgr _participantStateMgr;
    private GroupStateMgr _groupStateMgr;
    private SessionStateMgr _sessionStateMgr;
	/**
	 * Holds one of the MSessionState strings and is always compared with equals.
	 */
	private String _state;
	private boolean _leaving;	// flag true when leaving session.
	/**
	 * Set from the server time in handleJoinSuccess and replaced later by handleTimeSkew.
	 */
	private long _deltaTS;		// Time skew between client and server.
    /**
     * Starts at 1, is reset to the join time, and otherwise only rises in getTime.
     */
    private long _lastTime;		// Last value returned by getTime().
    private long _joinTime;
	
	private final ChuuMap _channels;			// Map of subscribed MChannel's.
	private final ChuuMap _advertised;			// Map of activated, i.e. advertised, channels and their types.
	/**
	 * Maps a channel id to the type that was requested; handleAdvertisedChannel consumes the entry
	 * when that id is advertised.
	 */
	private final ChuuMap _speculated;			// List of pending subscriptions for channels not yet activated.
	/**
	 * Keys are channel numbers registered with ePresenterGrp, values the last anchor seen (0 until
	 * a change arrives); not final because _dispose sets it to null.
	 */
	private IntKeyedHashtable _anchors;			// Map of auto-subscribed channels for anchor-tracking.
	/**
	 * Filled by subscribeOnJoin and attached to the connect request in join, so these channels are
	 * requested together with the join.
	 */
	private final JoinOptions _autoChannels;		// List of auto-subscribed channels.

	/**
	 * Keyed by participant id with ParticipantState values, created and updated in
	 * handleParticipantState.
	 */
	private final IntKeyedHashtable _participants;			// Map of participant's state.

	public MSession()
	{
		Log.info("Platform V1.5.149 Built from flash branch on 09/11/2014 at 02:40 PM using JDK 1.6.0_27");

		_sessionLock = new Object();
		_param = null;
		_pid = 0;
		_cookie = new SecureRandom().generateSeed(16);
		_session = null;
		_participantStateMgr = new ParticipantStateMgr();
        _groupStateMgr = new GroupStateMgr();
		_sessionStateMgr = new SessionStateMgr();
		_state = MSessionState.INIT;
		_leaving = false;
		_deltaTS = 0;
		_lastTime = 1;
		_joinTime = 0;
		_channels = new ChuuMap();
		_advertised = new ChuuMap();
		_speculated = new ChuuMap();
		_anchors = new IntKeyedHashtable();
		_autoChannels = new JoinOptions();
		_participants = new IntKeyedHashtable();
	}
	
	public int getType() { return 0; } 

	public String getState() { synchronized (_sessionLock) { return _state; } }

	/** Caches the assigned participant id.  
	 * @return 0 until the point at which this session is joined. */
	public int getParticipantId() { synchronized (_sessionLock) { return _pid; } }

	/** While state is INIT return 0;
	 * Otherwise get the session time, i.e. the local time corrected
	 * by the skew against the server.
	 * It cannot ever decrease,
	 * so if the new assumed server time is less, use the last time retrieved. */
	public long getTime()
	{
		long r;
		synchronized (_sessionLock) {
			if (_state.equals(MSessionState.INIT))
				r = 0;
			else {
				// Example: local clock 1000 with _deltaTS 50 gives t = 1050; if _lastTime is
				// already 1100 after a larger earlier skew, 1100 is returned again until the
				// corrected clock passes it.
				long t = TimeProvider.getProvider().getCurrentTime() + _deltaTS;
				if (_lastTime < t)
					_lastTime = t;
				r = _lastTime;
			}
		}
		return r;
	}
	
	/*
	 * Time passed to handleJoinSuccess(t). */
	public long getJoinTime() {
		synchronized(_sessionLock) { return _joinTime; }
		}
	
	public void join(MSessionParam param) {
		Log.info("MSession.join(): session=" + param.sessionID + " CPV=" + param.commProtoVersion +
				" method=" + param.connSpec + " servers: " + TextUtil.arrayToString(param.serverList));
		// Invalid parameters or a state other than INIT throw before any field is changed.
		if (!param.isValid())
			throw new COLException(this, "Invalid session parameter.");
		if (!_state.equals(MSessionState.INIT))
			throw new COLException(this, "Cannot join in state " + _state);
		if (!param.useTLS)
			Log.warn("MSession: join without TLS.");

		synchronized (_sessionLock) {
			// _param must be set before _createRequest and _createEPSession run, because both read
			// it.
			_param = param;
			ConnectRequest request = _createRequest();
			// Channels registered by subscribeOnJoin are sent with the request itself.
			request.joinOptions = _autoChannels;

			_session = _createEPSession();
			try {
				// The state stays INIT here; it becomes JOINED only in handleJoinSuccess.
				_session.join(request, param.connectionTimeout);
			} catch (Exception e) {
				// Any failure to start the join is rethrown, and the state remains INIT. The new
				// session is shut down and cleared, so a retry does not leak it.
				_session.setListener(null);
				_session.shutdown();
				_session = null;
				throw new COLException(this, "Unable to join session.", e);
			}
		}
	}

	/**
	 * Stores the method in _param so an EPSession created later uses it, and switches an existing
	 * session at once; before join either target may be null.
	 */
	public void setConnectionSpec(ConnectionSpec connSpec) {
		int method = connSpec.method;
		synchronized (_sessionLock) {
			Log.info("MSession.setConnectionSpec(): method= " + method);
			if (_param != null)
				_param.connSpec = connSpec;
			if (_session != null)
				_session.setConnectionMethod(method);
		}
	}

	public void leave() {
		synchronized (_sessionLock) {
			Log.info("MSession: leaving session, current state " + _state);
			// Set first so that a disconnect reported afterwards ends in LEFT instead of
			// LOST_CONNECTION.
			_leaving = true;
			// While joined, leaving is delegated to the participant state manager and nothing
			// terminates here; in every other state the session terminates at once with LEFT.
			if (_state.equals(MSessionState.JOINED))
				_participantStateMgr.leave();
			else	
				_terminateSession(MSessionEvent.LEFT);
		}
	}

	public void dismissParticipant(int pid) {
		synchronized (_sessionLock) {
			_participantStateMgr.dismiss(pid);
		}
	}

	public void promoteParticipant(int pid, int role) {
		synchronized (_sessionLock) {
			// The API role value is mapped to the protocol role by _convertRole before it is sent.
			_participantStateMgr.promote(pid, _convertRole(role));
		}
	}

	public void setGroup(int groupId, IntegerSet members) {
		synchronized (_sessionLock) {
			// An unknown group only logs an error; nothing is thrown.
			if (!_groupStateMgr.setMembers(groupId, members))
				Log.error("MSession: group does not exist.");
		}
	}

	public void endSession() {
		synchronized (_sessionLock) {
			_sessionStateMgr.endSession();
		}
	}

	/* ------------- Subscribing to channels. ------------------ */
	/*
	 * Activate a shared channel with the given number.
	 * ACLs default to participantACL if null. */
	public IMChannel activateShared(int number, IntegerSet senderAcl, IntegerSet receiverAcl) {
		// Null ACLs are replaced before the lock is taken, so _subscribe always receives both
		// ACLs.
		if (senderAcl == null)
			senderAcl = participantACL;
		if (receiverAcl == null)
			receiverAcl = participantACL;
		synchronized (_sessionLock) {
			if (!_state.equals(MSessionState.JOINED)) {
				Log.error("MSession: activate channel in state " + _state);
				return null;
			}
			// Shared channels use the fixed anchor 2000000000, the same value _deduceAnchor
			// assigns, so both paths address one channel id.
			return _subscribe(new ChannelUUId(2000000000, number),
					MChannelParams.eShared,
					senderAcl, receiverAcl);
		}
	}

	/** Locally create and activate a channel anchored at this participant.
	 * The ACL defaults to participantACL if null. */
	public IMChannel activate(int number, int channelType, IntegerSet acl) {
		MChannel myChannel = null;
		synchronized (_sessionLock) {
			if (!_state.equals(MSessionState.JOINED)) {
				Log.error("MSession: activate channel in state " + _state);
			}
			else {
				// Shared channels take the fixed anchor; any other type uses this participant's
				// id, which must be positive or _deduceAnchor throws.
				int anchor = _deduceAnchor(channelType, _session.getParticipantId());
				ChannelUUId channeluuid = new ChannelUUId(anchor, number);
				if (acl == null) acl = participantACL;
				// Multicast gets only a sender ACL, fan-in only a receiver ACL and shared gets
				// both. Because one ACL is always non-null, _subscribe creates the channel but
				// never enables flow for it; any other type logs and returns null.
				switch(channelType) {
				case MChannelParams.eMulticast:
					myChannel = _subscribe(channeluuid, channelType, acl, null);
					break;
					
				case MChannelParams.eFanIn:
					myChannel = _subscribe(channeluuid, channelType, null, acl);
					break;
					
				case MChannelParams.eShared:
					myChannel = _subscribe(channeluuid, channelType, acl, acl);
					break;
					
				default:
					Log.error("MSession: activate unsupported channel type " + channelType);
				}
			}
		}
		return myChannel;
	}
	/**
	 * Passes a null ACL, which the three-argument overload replaces with participantACL.
	 */
	public IMChannel activate(int number, int channelType) { synchronized (_sessionLock) {return activate(number,channelType,null);} }
	
	/*
	 * Subscribe to a session channel. */
	public IMChannel subscribe(int anchor, int number, int channelType) {
		MChannel channel = null;
		synchronized (_sessionLock) {
			if (!_state.equals(MSessionState.JOINED)) {
				Log.error("MSession: subscribe to channel in state " + _state);
			}
			else {
				// With null ACLs, flow is enabled if the id is already advertised with this type;
				// otherwise the subscription is queued in _speculated.
				ChannelUUId channeluuid = new ChannelUUId(_deduceAnchor(channelType, anchor), number);
				channel = _subscribe(channeluuid, channelType, null, null);
			}
		}
		return channel;
	}

	/** Create and/or auto-subscribe a channel on join.
	@param number channel number.
	@param channelType the channel type.
	@param option the auto-subscribe option.
	*/
	public IMChannel subscribeOnJoin(int number, int channelType, int option) {
		MChannel channel = null;
		synchronized (_sessionLock) {
			// Only allowed before join, so the channel is stored unwired and handleJoinSuccess
			// enables it later.
			if (!_state.equals(MSessionState.INIT)) {
				Log.error("MSession: subscribeOnJoin in state " + _state);
			}
			else if (!_verifySubscribeParams(number, channelType, option)) {
				Log.error("MSession: invalid subscribeOnJoin parameter(s)");
			}
			else {
				int anchor;
				// Presenter-group channels start at anchor 0 and are registered in _anchors for
				// handleAnchorChange. For eAnchored, a shared type gets the fixed anchor, while
				// any other type makes _deduceAnchor throw because 0 is not positive.
				if (option == AutoSubscribeOptions.ePresenterGrp) {
					// Register the channel for anchor-tracking.
					_anchors.put(number, new IntegerValue(0));
					anchor = 0;
				}
				else
					anchor = ((option == AutoSubscribeOptions.eAnchored) ? _deduceAnchor(channelType, 0) : 0);
				ChannelUUId chuu = new ChannelUUId(anchor, number);
				channel = _subscribe(chuu, channelType, null, null);
				// Appends the id to the list for this option inside _autoChannels, which join
				// attaches to the request.
				_autoChannels.getAutoSubscribeOption(option).channels.addElement(chuu);
			}
		}
		return channel;
	}

	private int _deduceAnchor(int channelType, int anchor)
	{
		// Example: shared type with anchor 7 returns 2000000000; a non-shared type with anchor 7
		// returns 7, and with anchor 0 it throws.
		if (channelType == MChannelParams.eShared)
			anchor = 2000000000;	// all shared channels have the same anchor
		else if (anchor <= 0)
			throw new COLException(this, "unsupported channel type");
		return anchor;
	}
	
	
	private boolean _verifySubscribeParams(int number, int channelType, int option)
	{
        // eAnchored accepts any type, ePresenterGrp only multicast, and every other option is
        // rejected.
        boolean is_valid = false;
        if (option == AutoSubscribeOptions.eAnchored)
            is_valid = true;
        else if (option == AutoSubscribeOptions.ePresenterGrp)
            is_valid = (channelType == MChannelParams.eMulticast);
        return is_valid;
	}

	/************************ Implementation of ISessionListener ******************/

	public void handleJoinSuccess(long time) {
		synchronized (_sessionLock) {
			if (_state.equals(MSessionState.INIT)) {
				_pid = _session.getParticipantId();
				_state = MSessionState.JOINED;
				_joinTime = time;
				_lastTime = time;
				// Skew is server time minus the local clock. Example: join time 5000 with local
				// clock 4800 gives 200, so getTime then reads local time plus 200.
				_deltaTS = time - TimeProvider.getProvider().getCurrentTime();
				
				// Enable any pre-wired channels.
                for (Enumeration ke = _channels.elements(); ke.hasMoreElements(); )
                {
                	MChannel channel = (MChannel) ke.nextElement();
                	_enablePreWiredChannel(channel);
                }
                
				// MSessionEvent records getState() when it is built, so the state must become
				// JOINED before the event is created.
				_dispatch(new MSessionEvent(this, MSessionEvent.JOINED));
			}
			else if (_state.equals(MSessionState.DISCONNECTED)) {
				Log.info("MSession: reconnected");
				_state = MSessionState.JOINED;
				_dispatch(new MSessionEvent(this, MSessionEvent.RECONNECTED));
			}
			else {
				Log.warn("MSession: unexpected handleJoinSuccess() in state " + _state);
			}
		}
	}

	public void handleJoinFailure(int reason) {
		synchronized (_sessionLock) {
			// A dismissal ends with DISMISSED; any other reason ends with a JoinFailureEvent
			// carrying that reason. Both paths terminate the session.
			if (reason == JoinFailureEvent.eParticipantIsDismissed)
				_terminate(new MSessionEvent(this, MSessionEvent.DISMISSED));
			else
				_terminate(new JoinFailureEvent(this,reason));
		}
	}

	public void handleDisconnect(int reason) {
		synchronized (_sessionLock) {
			Log.warn("MSession.handleDisconnect(): reason = " + reason + " state=" + _state + " leaving=" + _leaving);

			// Checks run in order: a pending leave always ends in LEFT whatever the reason,
			// reasons 6 and 7 terminate in any other state, and only then does the current state
			// decide.
			if (_leaving)
				_terminateSession(MSessionEvent.LEFT);
			else if (reason == 6)
				_terminateSession(MSessionEvent.ERROR);
			else if (reason == 7)
				_terminateSession(MSessionEvent.SECURITY_ERROR);
			else if (_state.equals(MSessionState.INIT)) {
				// During join, reason 5 dispatches JOIN_TIMEOUT and other reasons a
				// JoinFailureEvent with reason 0; the state stays INIT and the session is not
				// terminated.
				if (reason == 5)
					_dispatch(new MSessionEvent(this, MSessionEvent.JOIN_TIMEOUT));
				else
					_dispatch(new JoinFailureEvent(this, 0));
			} else if (_state.equals(MSessionState.JOINED) || _state.equals(MSessionState.DISCONNECTED)) {
				// Marks the session DISCONNECTED and keeps all channels; a later handleJoinSuccess
				// sets JOINED again.
				_state = MSessionState.DISCONNECTED;
				_dispatch(new MSessionEvent(this, MSessionEvent.LOST_CONNECTION));
			} else {
				Log.error("MSession.handleDisconnect(): invalid state/event");
			}
		}
	}

	public void handleTimeSkew(long deltaTS) {
		synchronized (_sessionLock) {
			// getTime still never returns a smaller value, even when the new skew is smaller.
			_deltaTS = deltaTS;
		}
	}

	/** Notification that a channel has switched anchor.
	 * Only channels registered for anchor-tracking are handled.
	 * 
	 * @param anchor the new anchor
	 * @param number the channel number
	 */
	public void handleAnchorChange(int anchor, int number) {
	  synchronized(_sessionLock) {
		// if the channel is registered for anchor-tracking then listen to it, 
		Log.info("MSession: channel " + number + " changed anchor to " + anchor);
		// Only numbers registered by subscribeOnJoin with ePresenterGrp have an entry here.
		IntegerValue value = (IntegerValue) _anchors.get(number);
		if (value==null) { 
			Log.error("MSession.handleAnchorChange: channel " + number + " NOT registered for anchor-tracking.");
			return;
		}
		ChannelUUId chuu = new ChannelUUId(anchor, number);
		MChannel channel = (MChannel) _channels.getItem(chuu);
		// The first time this anchor is seen, a channel with the type of the anchor-0 channel is
		// created, stored and enabled; a channel already known at this anchor is rewired to it
		// instead.
		if (channel == null) {					
			MChannel oldChannel = (MChannel) _channels.getItem(new ChannelUUId(0, number));
			channel = _createChannel(oldChannel.getType(), chuu);
			_channels.put(chuu, channel);			
			_enablePreWiredChannel(channel);
		}
		else {
			if (!_session.wireAnchorlessPCA(chuu)) {
				Log.error("MSession.handleAnchorChange: Unable to switch to " + chuu);
				return;
			}
			channel.setRoute(_session.getUserPeer(), anchor, 0);
		}	
		// The stored anchor is updated and the event dispatched only when the anchor really
		// changed, so a repeated notification rewires without a duplicate event.
		if (value.value != anchor) {
				// store the anchor change
			_anchors.put(number, new IntegerValue(anchor));
			_dispatch(new AnchorChangeEvent(this, anchor, number));
		}
	  }
	}

	public void handleChannelActivation(ChannelUUId chuu) {
		synchronized(_sessionLock) {
			Log.debug("Channel enabled: " + chuu);
			MChannel channel = (MChannel) _channels.getItem(chuu);
			// Only a known channel that is not yet enabled is enabled, so repeated activations
			// have no effect.
			if (channel != null && !channel.isEnabled()) {
				channel.handleEnable();
			}
		}
	}

	public void handleAdvertisedChannel(ChannelUUId chuu, DeliveryProperties dp) {
		synchronized(_sessionLock) {		
			// Types that fromProperties maps to eInvalid are neither recorded nor announced.
			int channelType = MChannelParams.fromProperties(dp);
			if (Log.isLevelActive(10))
				Log.debug("Channel advertised: " + chuu + "," + channelType );
			if (channelType != MChannelParams.eInvalid) {
				_advertised.put(chuu, new IntegerValue(channelType));
				if (channelType != MChannelParams.eInvalid) {
					// Completes a subscription made before the advertisement: the pending entry is
					// removed in every case, and flow is enabled only when the requested type
					// matches.
					IntegerValue pending = (IntegerValue) _speculated.getItem(chuu);
					// Enable the flow if required.
					if (pending != null) {
						Log.debug("Enable flow on speculated channel " + chuu);
						_speculated.remove(chuu);
						if (pending.value == channelType)
							_session.enableFlow(chuu, dp);
						else
							Log.error("MSession: attempt to subscribe to channel " + chuu + "," + channelType + " as type " + pending);
					}
					// The event is built only when something listens for CHANNEL_ADVERTISE.
					if (hasEventListener(MSessionEvent.CHANNEL_ADVERTISE))
						_dispatch(new ChannelAdvertiseEvent(this, chuu.anchor, chuu.number, channelType));
				}
			}
		}
	}

	public void handleSessionState(int state) {
		// Any of the four shutting-down or destroyed states terminates with SESSION_SHUTDOWN, and
		// _leaving makes a later disconnect count as a leave; other states are ignored.
		switch(state) {
		case SessionElement.eShuttingDown:
		case SessionElement.eShutDown:
		case SessionElement.eDestroying:
		case SessionElement.eDestroyed:
			_leaving = true;
			_terminateSession(MSessionEvent.SESSION_SHUTDOWN);
			break;
		}
	}

    public void handleGroupState(int groupId, IntegerSet members) {
		if(this.hasEventListener(MSessionEvent.GROUP_MEMBERS)) {
			this._dispatch(new GroupEvent(this,groupId,members));
		}
	}

	public void handleParticipantState(ParticipantElement pe) {
        // A null element dispatches the whole _participants table in one ParticipantStatusEvent;
        // otherwise the entry for pe.pid is created if absent and updated.
        if (pe==null) {
            if (hasEventListener(MSessionEvent.PARTICIPANT_STATUS))
                _dispatch(new ParticipantStatusEvent(this,_participants));
        } else {
            ParticipantState ps=(ParticipantState)_participants.get(pe.pid);
            if (ps==null) {
                ps = new ParticipantState();
                _participants.put(pe.pid,ps);
            }
            ps.isLive = (pe.liveness == ParticipantElement.eLive);
            ps.isActive= (pe.state == ParticipantElement.eActive);
            // An unrecognised role leaves ps.role as it was, which is eUnknown for a new entry.
            switch(pe.role) {
                case ParticipantElement.eParticipant: ps.role=ParticipantState.eRoleParticipant; break;
                case ParticipantElement.eAuthor: ps.role=ParticipantState.eRoleAuthor; break;
                case ParticipantElement.eSuperuser: ps.role=ParticipantState.eRoleSuperuser; break;
            }
        }
    }

	public void killConnection() {
		Log.error("MSession: killing connection on user request.");
		((EPSession)_session).killConnection();
	}
	
	/* ---------------------- PRIVATE METHODS -------------------------------- */
	/* Methods names should have a leading underscore. */


	protected IEPSession _createEPSession() {
		// The EPSession shares _sessionLock, reads _param and reports to this object as its
		// listener.
		EPSession s = new EPSession(this._createTransportFactory(), 
                                    new EngineFactory(), _sessionLock);
		s.setConnectionMethod(_param.connSpec.method);
		s.setServers(_param.serverList);
		s.setListener(this);
		// Install the participant state manager.
		s.installStateManager(_participantStateMgr);
        // Install the group state manager.
        s.installStateManager(_groupStateMgr);
		// Install the session state manager.
		s.installStateManager(_sessionStateMgr);
		// Install the channel state manager.
		s.installStateManager(new ChannelStateMgr());
		// Install the MCS state manager.
		s.installStateManager(new MCSStateMgr());
		return s;
	}

	protected ITransportFactory _createTransportFactory() {
		// TLS follows the caller's useTLS flag from _param.
		return new TransportFactory(_param.useTLS, true, _sessionLock);
	}
	
	/**
	 * Protected, like _createEPSession and _createTransportFactory, so a subclass can override how
	 * channels are built.
	 */
	protected MChannel _createChannel(int channelType, ChannelUUId chuu) {
		return new MChannel(channelType, chuu, _sessionLock);
	}
	
	/*
	 * Terminal error occurred on the session.
	 */
	private void _terminateSession(String type) {
		_terminate(new MSessionEvent(this, type));
	}
	
	private void _terminate(MSessionEvent event) {
		// A second termination only logs, so at most one terminal event is dispatched.
		if (_state.equals(MSessionState.TERMINATED))
			Log.info("MSession._terminate(): already terminated");
		else {
			Log.info("MSession: terminating, reason " + event.getType());
			// Callers build the event before this point, so it carries the state from before
			// TERMINATED.
			_dispose();
			_state = MSessionState.TERMINATED;
			_dispatch(event);
		}
	}

	/*
	 * Clean up channels and shut down the underlying session.
	 */
	private void _dispose() {
		Log.info("MSession: disposing session.");
		// _cleanUpChannel logs and skips a failing channel, so the loop still reaches the rest.
		for (Enumeration ke = _channels.elements(); ke.hasMoreElements(); )
			_cleanUpChannel((MChannel)ke.nextElement());
		if (_session != null) {
			// The listener is detached before shutdown so this object is no longer the session's
			// listener while it closes.
			_session.setListener(null);
			_session.shutdown();
		}
		_session = null;
		_anchors = null;
	}

	/*
	 * Create the channel, or return the existing one if it has the same type.
	 * Once joined, the channel is wired and its flow is enabled if it was advertised,
	 * otherwise the subscription is kept pending until it is.
	 */
	private MChannel _subscribe(ChannelUUId channeluuid, int channelType, IntegerSet senderAcl, IntegerSet receiverAcl) {
		// Check if channel has already been subscribed.
		MChannel existingChannel = (MChannel) _channels.getItem(channeluuid);
		// Returns the existing channel when the id and type match, and null for a type mismatch or
		// an unsupported type.
		MChannel myChannel = null;
		if (existingChannel != null) {   
			if (existingChannel.getType() == channelType)  // Multiple subscription OK as long as same type.
				myChannel = existingChannel;
			else
				myChannel = null;
		}
		else {
			DeliveryProperties dp = MChannelParams.toProperties(channelType);
			if (dp == null) {
				Log.warn("MSession: creating channel " + channeluuid + " of unsupported type " + channelType);
				myChannel = null;
			}
			else {
				Log.debug("Creating channel " + channeluuid + " of type " + channelType);
				myChannel = _createChannel(channelType, channeluuid);
				_channels.put(channeluuid, myChannel);
				// Before join the channel is only stored; handleJoinSuccess wires it later.
				if (!_state.equals(MSessionState.INIT)) {
										
					Log.debug("Enable channel " + channeluuid);
					// Wire the MChannel at this point.
					myChannel.setRoute(_session.getUserPeer(), channeluuid.anchor, _session.getParticipantId());
					// Create channel in portal engine.
					_session.createUserChannel(channeluuid, dp, myChannel, senderAcl, receiverAcl);
					// Enable flow only for subscriptions without ACLs.
					if (senderAcl == null && receiverAcl == null) {

				        // For an anchor-tracked number, subscribing at the anchor currently
				        // tracked returns without enabling flow; any other anchor continues with a
				        // warning.
				        IntegerValue anchor = (IntegerValue) _anchors.get(channeluuid.number);
				        if (anchor != null) {
					        if (anchor.value == channeluuid.anchor) 
					        	return myChannel;
					        Log.warn("MSession: subscribing to anchor-tracked channel " + channeluuid);
				        }
						// An unadvertised id is queued for handleAdvertisedChannel; an advertised
						// type mismatch returns null while the created channel stays in _channels.
						IntegerValue advertised = (IntegerValue) _advertised.getItem(channeluuid);
						if (advertised == null) { 
							Log.debug("subscribe to " + channeluuid + "," + channelType + " not activated");
							_speculated.put(channeluuid, new IntegerValue(channelType));
						}
						else if (advertised.value == channelType) { 
							_session.enableFlow(channeluuid, dp);
						}
						else {
							Log.error("MSession: attempt to subscribe to channel " + channeluuid + "," + advertised + " as type " + channelType);
							myChannel = null;
						}
					}
				}
			}
		}
		return myChannel;
	}
	
	
	private void _enablePreWiredChannel(MChannel channel)
	{
		Log.debug("Enable channel " + channel.toString());
		int anchor = channel.getAnchor();
		// Needs a joined session: routes through the user peer with this participant's id,
		// registers the channel with the EPSession, then marks it enabled.
		channel.setRoute(_session.getUserPeer(), anchor, _session.getParticipantId());
	    ChannelUUId chuu = new ChannelUUId(anchor, channel.getNumber());
	    DeliveryProperties dp = MChannelParams.toProperties(channel.getType());
	    _session.enableChannel(chuu, dp, channel);
	    channel.handleEnable();
	}

	private void _cleanUpChannel(MChannel channel) {
		try {
			channel.cleanup();
		}
		catch (Exception e) {
		    Log.error("MSession: error cleaning up channel " + channel.toString() + "\n" + e.toString());
		}
	}
	
	/* Call listeners in callback driver. */
	protected void _dispatch(final MSessionEvent event) {
        
        final MSession dispatcher = this; // each class needs a final reference to "this"
        // Listeners are invoked from a task queued on the scheduler rather than directly from this
        // call.
        ICallbackDriver driver = new ICallbackDriver() {
            public void driveCallback() {
            	dispatcher.dispatch(event);
            }
        };
        CallbackTask task = new CallbackTask(driver);
        _scheduler.schedule(task);
	}

	/*
	 * Convert API ENUM's to Protocol ENUM's.
	 */
	private ConnectRequest _createRequest() {
		ConnectRequest request = new ConnectRequest();
		request.protoVersion = _param.commProtoVersion;
		// The request always identifies this side as an endpoint.
		request.entity = ParticipantElement.eEP;
		request.cookie = _cookie;
		request.sessionId = _param.sessionID;
		request.roleToken = _param.roleToken;
		request.role = _convertRole(_param.role);
		return request;
	}
	
	private int _convertRole(int role) {
		// Any value other than author or superuser, including eRoleParticipant and unknown values,
		// becomes the participant role.
		int r = ParticipantElement.eParticipant;
		switch (role) 
		{
			case ParticipantState.eRoleAuthor:
				r = ParticipantElement.eAuthor;
				break;
			case ParticipantState.eRoleSuperuser:
				r = ParticipantElement.eSuperuser;
				break;
		}
		return r;
	}

}
