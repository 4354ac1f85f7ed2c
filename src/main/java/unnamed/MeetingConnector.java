/*
 * Owns the meeting session connection: it builds the session object, runs the join, turns session
 * topics into MeetingListener callbacks and drives end-to-end key exchange. The order is
 * createSession, then connect. createSession builds the packet pump, reads the key and picks a
 * plain or secure session. connect subscribes the topic handler, starts the pump and hands over
 * the join request from buildJoinRequest. On "joined" an organizer publishes a salt and opens
 * channels in setPermissions; a non-organizer subscribes to the salt when a group 6 member list
 * arrives. The authenticator reports back through onSucceeded and onFailed, and disconnect stops
 * the pump, unsubscribes and drops the session.
 */
package unnamed;

import android.util.Base64;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.Enumeration;

public class MeetingConnector implements SaltChannelListener, ChatSender {
	private static MeetingConnector instance = null;

	/**
	 * Created by startSession or setPermissions and released in onSucceeded; sendMessage needs it
	 * to be non-null.
	 */
	private E2EAuthenticator transport;
	/**
	 * disconnect unsubscribes with this field, so it must hold the instance that connect
	 * subscribed.
	 */
	private SessionEventHandler eventHandler;

	/**
	 * Set by leaveSession and cleared by the next "joined" or "joinFailed" topic.
	 */
	private boolean leavePending = false;

	/**
	 * Topic names subscribed in connect and unsubscribed in disconnect; a topic not listed here
	 * never reaches handleTopic.
	 */
	private static final String[] EVENT_NAMES = {
		"joined",
		"joinFailed",
		"joinTimeout",
		"reconnected",
		"reconnectFailed",
		"connectionLost",
		"securityError",
		"leftSession",
		"sessionShutdown",
		"dismissed",
		"anchorChanged",
		"channelAdvertised",
		"groupMembers",
		"participantStatus"
	};

	private CommPump sessionManager;
	protected ChannelManager session = null;
	/**
	 * Decoded from the conference password in createSession; null selects a plain ClientSession,
	 * and handleTopic then reports the join without key exchange.
	 */
	private byte[] e2eSecurityKey = null;


	private ListenerList<MeetingListener> listeners = new ListenerList<MeetingListener>();

	private MeetingConnector() {
	}

	public static synchronized MeetingConnector getInstance() {
		if (null == instance)
			instance = new MeetingConnector();

		return instance;
	}

	/**
	 * Non-organizer side of key exchange: subscribes to the salt on the given channel using the
	 * session key, which requires the session to be a SecureSession. Results come back through
	 * onSucceeded or onFailed, since this object is the listener.
	 */
	private void startSession(int channel) {
		this.transport = new E2EAuthenticator();
		this.transport.setListener(this);
		this.transport.subscribeToSalt((SecureSession) this.session, this.e2eSecurityKey, 5,
				channel);
	}

	/**
	 * Disconnects and drops the singleton so the next getInstance builds a fresh one; it needs an
	 * instance to exist when called.
	 */
	public static void releaseInstance() {
		instance.disconnect();
		instance = null;
	}

	/**
	 * Organizer side of key exchange: publishes the salt, then opens the session channels. For the
	 * three channels that take two member sets, the features flag chooses between alternative
	 * sets; otherwise those channels reuse the default set.
	 */
	private void setPermissions() {
		this.transport = new E2EAuthenticator();
		this.transport.setListener(this);
		this.transport.publishSalt((SecureSession) this.session, this.e2eSecurityKey, 5);

		IntSet defaultRoles = new IntSet();
		defaultRoles.add(2);

		IntSet rolesThree = new IntSet();
		rolesThree.add(3);

		IntSet rolesNineAndFive = new IntSet();
		rolesNineAndFive.add(9);
		rolesNineAndFive.add(5);

		IntSet rolesFive = new IntSet();
		rolesFive.add(5);

		IntSet rolesNine = new IntSet();
		rolesNine.add(9);

		boolean enabledFeatures = MeetingInfoModelImpl.getInstance().getFeatures().isEnabled();

		// Open the session channels with the member sets allowed on them
		this.session.openChannelWithEpoch(10, 3, defaultRoles);
		this.session.openChannelWithEpoch(11, 3, defaultRoles);
		this.session.openChannelWithEpoch(15, 1, defaultRoles);
		this.session.openChannelWithEpochs(20, defaultRoles,
				enabledFeatures ? rolesThree : defaultRoles);
		this.session.openChannelWithEpochs(21, rolesThree,
				enabledFeatures ? rolesNineAndFive : defaultRoles);
		this.session.openChannelWithEpochs(22, rolesFive,
				enabledFeatures ? rolesNine : defaultRoles);
		this.session.openChannelWithEpoch(23, 3, rolesNine);
	}

	@Override
	public void onSucceeded() throws Exception {
		// Key exchange is finished, so the authenticator is disposed before listeners hear of the
		// join.
		this.transport.dispose();
		this.transport = null;
		synchronized (this.listeners) {
			for (MeetingListener listener : this.listeners) {
				if (null != listener) {
					listener.onSessionJoined();
				}
			}
		}
	}

	@Override
	public void onFailed(int reason) {
		synchronized (this.listeners) {
			// Maps authenticator reasons to callbacks: reason 1 and any unknown value report
			// onJoinFailed(2001), and 4 reports onJoinFailed(15). Reasons 2 and 3 report security
			// ready or rejected and pass this object along.
			switch (reason) {
				case 1:
					for (MeetingListener listener : this.listeners) {
						if (null != listener) {
							listener.onJoinFailed(2001);
						}
					}
					break;
				case 2:
					for (MeetingListener listener : this.listeners) {
						if (null != listener) {
							listener.onSecurityReady(this);
						}
					}
					break;
				case 3:
					for (MeetingListener listener : this.listeners) {
						if (null != listener) {
							listener.onSecurityRejected(this);
						}
					}
					break;
				case 4:
					for (MeetingListener listener : this.listeners) {
						if (null != listener) {
							listener.onJoinFailed(15);
						}

					}
					break;
				default:
					Log2.error("MCSConnector.e2eSecurityFailed: Unexpected failure reason(" + reason + ")");
					for (MeetingListener listener : this.listeners) {
						if (null != listener) {
							listener.onJoinFailed(2001);
						}
					}
					break;
			}
		}
	}

	public void addListener(MeetingListener a_MCSListener) {
		this.listeners.add(a_MCSListener);
	}

	@Override
	public void sendMessage(String message) {
		// Hands the text to the authenticator as the password, so it works only while transport is
		// set, between startSession or setPermissions and onSucceeded.
		this.transport.submitPassword(message);
	}

	public void removeListener(MeetingListener a_MCSListener) {
		this.listeners.remove2(a_MCSListener);
	}

	public ChannelManager connect() throws Exception {
		// createSession must have run first, since the thread below uses the session and the pump
		// it created.
		if (null == this.session) {
			throw new IllegalStateException("_session is null");
		}

		// Setup runs on its own thread, but join() below blocks the caller until that thread ends,
		// so connect returns only after the join request is handed to the session.
		Thread connectThread = new Thread() {
			@Override
			public void run() {
				try {
					// Installs the SSL socket factory; an IOException is printed and setup
					// continues.
					SslFactoryHolder.trySetFactory(G2MSslSocketFactory.getInstance());
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// Replaces the handler created in createSession; this new instance is the one
				// disconnect later unsubscribes.
				MeetingConnector.this.eventHandler = new SessionEventHandler();
				for (String eventName : EVENT_NAMES) {
					MeetingConnector.this.session.subscribe(eventName, MeetingConnector.this.eventHandler);
				}

				MeetingConnector.this.sessionManager.start2();

				// Join the session
				SessionParams sessionParams = MeetingConnector.this.buildJoinRequest();
				MeetingConnector.this.session.setHandler(sessionParams);
			}
		};

		connectThread.start();
		connectThread.join();
		return this.session;
	}

	public boolean isConnected() {
		// True as soon as createSession has built a session, even before connect or a successful
		// join.
		return this.session != null;
	}

	public boolean isDisconnected() {
		// With no session object this returns false rather than throwing.
		return this.session != null && "DISCONNECTED".equals(this.session.getState());
	}

	public ChannelManager getSession() {
		if (null == this.session)
			throw new IllegalStateException("MCSConnector.getSession() called before session was created.");

		return this.session;
	}

	public void leave() {
		Log2.debug("MCSConnector.leave()");
		this.session.closeAll();
	}

	public void disconnect() {
		Log2.debug("MCSConnector.disconnect()");
		// Requires createSession to have run. The pump stops before the topic subscriptions are
		// removed, and the session is dropped last, so isConnected turns false.
		this.sessionManager.stop();
		this.sessionManager = null;

		for (String eventName : EVENT_NAMES) {
			this.session.unsubscribe(eventName, this.eventHandler);
		}
		this.session = null;
	}

	public void leaveSession() {
		// handleTopic consumes the flag: a following "joined" topic clears it and reports
		// onLeaveCompleted, and "joinFailed" clears it without a callback.
		this.leavePending = true;
		this.session.addListener(new TransportType(0));
	}

	public ChannelManager createSession() {
		PacketHandlers sessionHandlers = new PacketHandlers();

		this.sessionManager = new CommPump(sessionHandlers);

		// Create session handler
		this.eventHandler = new SessionEventHandler();
		// Read in E2E Security info
		ConferenceInfo confInfo = MeetingInfoModelImpl.getInstance().getConferenceInfo();
		// The password bytes are URL-decoded, then Base64-decoded with default flags; the result
		// chooses between a secure and a plain session below.
		this.e2eSecurityKey =  Base64.decode(URLUtil.decode(confInfo.getPassword().getBytes()), 0);

		if (null == this.e2eSecurityKey) { // NO E2E Security
			Log2.info("No E2Esec.");
			this.session = new ClientSession(sessionHandlers);
		}
		else {
			this.session = new SecureSession(sessionHandlers);
		}

		return this.session;
	}

	protected SessionParams buildJoinRequest() {
		// Connect to session using SessionParam
		ConferenceInfo confInfo = MeetingInfoModelImpl.getInstance().getConferenceInfo();
		SessionParams sessionParams = new SessionParams();

		// With no conference info the parameters are returned with no fields set, after logging.
		if (confInfo == null) {
			Log2.error("Session Info object is null");
		}
		else {
			// A single endpoint built from the conference info's email field and port 443, placed
			// on one server.
			Endpoint endpoint1 = new Endpoint(1, confInfo.getEmail(), 443);
			int id = confInfo.getMaxSizeValue();
			Server server2 = new Server(id, 0);
			server2.addresses = new Endpoint[] { endpoint1 };
			sessionParams.servers = new Server[] { server2 };
			// Throws NumberFormatException if the session key is not a decimal long.
			sessionParams.sessionId = Long.parseLong(confInfo.getSessionKey());
			sessionParams.encrypted = true;
			sessionParams.connectionSpec = new TransportType(0);
			// Maps the role from the retry-count field: 0 gives 272, 1 gives 274 and 2 gives 273;
			// any other value is logged and falls back to 272, the attendee type.
			int role = confInfo.getRetryCount();
			if (role == 0) {
				sessionParams.channelType = 272;
			}
			else if (role == 1) {
				sessionParams.channelType = 274;
			}
			else if (role == 2) {
				sessionParams.channelType = 273;
			}
			else {
				Log2.error("Unexpected user role value (" + role + ").  "
						+ "Expected values are 0(attendee), 1(panelist), 2(organizer)");
				sessionParams.channelType = 272;
			}
			sessionParams.cookie = confInfo.getCertificate();
			sessionParams.protocolVersion = confInfo.getPriority();
		}
		return sessionParams;
	}

	class SessionEventHandler extends TopicListener {
		SessionEventHandler() {
		}

		/**
		 * Event handler.
		 */
		@Override
		public void handleTopic(Topic a_topic) {
			// The listener list lock is held for the whole dispatch, including every callback.
			synchronized (MeetingConnector.this.listeners) {
				try {
					// Extended per topic and logged once at the end; if an exception is thrown,
					// this log is skipped and the topic is logged with the exception instead.
					String logMessage = "Event Received: " + a_topic;
					if (a_topic.getName().equals("joined")) {
						// Set our channel id
						SessionInfoCache.getInstance().setStatus(MeetingConnector.this.session.getId());

						// Dispatch the event
						if( SessionStateModel.getInstance().isOrganizer()){
							// Only an organizer publishes the salt and opens channels here, then
							// reports the join.
							setPermissions();

							for (MeetingListener listener : MeetingConnector.this.listeners) {
								if (null != listener) {
									listener.onSessionJoined();
								}
							}
						}

						// With no key there is no exchange to wait for, so the join is reported
						// here. The two checks are independent, so an organizer without a key is
						// notified twice. A non-organizer with a key gets its report from
						// onSucceeded after key exchange.
						if (null == MeetingConnector.this.e2eSecurityKey) {
							for (MeetingListener listener : MeetingConnector.this.listeners) {
								if (null != listener) {
									listener.onSessionJoined();
								}
							}
						}

						if (MeetingConnector.this.leavePending) {
							MeetingConnector.this.leavePending = false;
							for (MeetingListener listener : MeetingConnector.this.listeners) {
								if (null != listener) {
									listener.onLeaveCompleted();
								}
							}
						}
					}
					else if (a_topic.getName().equals("joinFailed")) {
						if (MeetingConnector.this.leavePending) {
							MeetingConnector.this.leavePending = false;
						}
						JoinFailedEvent joinFailed = (JoinFailedEvent) a_topic;
						logMessage += " currentState "
								+ joinFailed.currentState + " reason: " + joinFailed.reason;
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onJoinFailed(joinFailed.reason);
							}
						}
					}
					else if (a_topic.getName().equals("joinTimeout")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onJoinTimeout();
							}
						}
					}
					else if (a_topic.getName().equals("connectionLost")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onConnectionLost();
							}
						}
					}
					else if (a_topic.getName().equals("securityError")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onSecurityError();
							}
						}
					}
					else if (a_topic.getName().equals("leftSession")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onLeftSession();
							}
						}
					}
					else if (a_topic.getName().equals("sessionShutdown")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onSessionShutdown();
							}
						}
					}
					else if (a_topic.getName().equals("anchorChanged")) {
						AnchorChangedEvent anchorEvent = (AnchorChangedEvent) a_topic;
						logMessage += " channel " + anchorEvent.channel + " anchor "
								+ anchorEvent.anchor;
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onAnchorChanged();
							}
						}
					}
					else if (a_topic.getName().equals("channelAdvertised")) {
						ChannelAdvertisedEvent channelEvent = (ChannelAdvertisedEvent) a_topic;
						logMessage += channelEvent.state + " " + "Channel:"
								+ channelEvent.protocolType + " " + "Anchor:" + channelEvent.channelId
								+ " " + "ChannelType:" + channelEvent.priority + " " + "State:"
								+ channelEvent.state;
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onChannelAdvertised(channelEvent.protocolType, channelEvent.channelId,
										channelEvent.priority, channelEvent.state);
							}
						}
					}
					else if (a_topic.getName().equals("groupMembers")) {
						GroupMembersMessage groupMembersEvent = (GroupMembersMessage) a_topic;
						logMessage += groupMembersEvent.detail + " "
								+ groupMembersEvent.groupId;
						// For group 6, a non-organizer starts key exchange with the first member
						// id as the channel; an organizer does nothing.
						if (groupMembersEvent.groupId == 6) {
							if (!SessionStateModel.getInstance().isOrganizer()) {
								startSession(groupMembersEvent.members.first());
							}
						}
						else if (groupMembersEvent.groupId == 5) {
							// An empty group 5 list is ignored; otherwise its first member is
							// stored as the conference max size and passed to onPresenterChanged.
							if (groupMembersEvent.members.size() > 0) {
								int participantsLimit = groupMembersEvent.members.first();
								MeetingInfoModelImpl.getInstance().getConferenceInfo().setMaxSize(participantsLimit);
								for (MeetingListener listener : MeetingConnector.this.listeners) {
									if (null != listener) {
										listener.onPresenterChanged(participantsLimit);
									}
								}
							}
						}
						else {
							// Any other group id reports onMembersUnknown.
							for (MeetingListener listener : MeetingConnector.this.listeners) {
								if (null != listener) {
									listener.onMembersUnknown();
								}
							}
						}
					}
					else if (a_topic.getName().equals("participantStatus")) {
						ParticipantStatusEvent participantEvent60 = (ParticipantStatusEvent) a_topic;
						logMessage += "PARTICIPANT_STATUS - " + participantEvent60.detail;
						IntBox box;
						// The for-update clause runs after each body, so box is set before its
						// value is appended; an empty enumeration adds nothing.
						for (Enumeration e = participantEvent60.participants.elements(); e.hasMoreElements(); logMessage += " "
								+ box.value) {
							box = (IntBox) e.nextElement();
						}
						logMessage += " IMSessionState: "
								+ participantEvent60.sessionState;
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onParticipantStatus();
							}
						}
					}
					else if (a_topic.getName().equals("dismissed")) {
						logMessage += "DISMISSED";
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onDismissed();
							}
						}
					}
					else if (a_topic.getName().equals("reconnected")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onReconnected();
							}
						}
					}
					else if (a_topic.getName().equals("reconnectFailed")) {
						for (MeetingListener listener : MeetingConnector.this.listeners) {
							if (null != listener) {
								listener.onReconnectFailed();
							}
						}
					}
					// Reached for every topic, including names that match no branch above.
					Log2.info(logMessage);
				}
				catch (Exception e) {
					Log3.log("MCSConnector.eventHandler() " + a_topic, e);
				}
			}
		}
	}
}
