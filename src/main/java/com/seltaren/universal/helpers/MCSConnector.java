/*
 * Holds one process-wide MCAPI session and turns its events into calls on registered
 * IMSessionListener objects. makeSession must run first: it creates the scheduler driver and picks
 * a plain or a secure session depending on whether the session info carries a secret. connect then
 * registers the event handler and joins on a worker thread, and blocks until that thread ends. The
 * nested EventHandler dispatches each event type under the listener manager's lock, and for secure
 * sessions the E2EAuthenticator callbacks decide when listeners hear joinSucceeded or a failure.
 * disconnect tears down the driver and the event registrations; invalidate also drops the
 * singleton.
 */
package com.seltaren.universal.helpers;

import android.util.Base64;
import android.webkit.URLUtil;

import com.seltaren.foundation.crypto.TLSSocketFactory;
import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.scheduler.Scheduler;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.foundation.utils.ServerUrl;
import com.seltaren.platform.MCAPI.AnchorChangeEvent;
import com.seltaren.platform.MCAPI.ChannelAdvertiseEvent;
import com.seltaren.platform.MCAPI.ConnectionSpec;
import com.seltaren.platform.MCAPI.GroupEvent;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.JoinFailureEvent;
import com.seltaren.platform.MCAPI.MChannelParams;
import com.seltaren.platform.MCAPI.MSession;
import com.seltaren.platform.MCAPI.MSessionParam;
import com.seltaren.platform.MCAPI.ParticipantStatusEvent;
import com.seltaren.platform.MCAPI.SecureSession;
import com.seltaren.universal.miscellaneous.G2MSSLSocketFactory;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.session.NetworkConnection;
import com.seltaren.universal.networking.rest.session.StripeMember;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/*
 * Connects to MCS.
 */
public class MCSConnector implements IE2EAuthenticatorListener, IMeetingPasswordHandler {

  /**
   * Receives every event named in _mSessionEvents once connect has registered it, and forwards
   * each one to all non-null listeners.
   */
  class EventHandler extends EventListener {

    @Override
    public void handleEvent(Event event) {

      // Holding the listener manager's monitor keeps the E2E callbacks, which lock the same
      // object, from reporting in the middle of a dispatch.
      synchronized (MCSConnector.this._listenersManager) {

        // An exception from a cast or a listener ends this dispatch early; it is logged together
        // with the event and is not rethrown to the caller.
        try {

          // Detail is appended per event type, and the message is logged once at the end, only
          // when no exception occurred.
          String logMessage = "Event Received: " + event;

          if (event.getType().equals("joined")) {

            // Records this participant's ID in the participant database before any listener is
            // notified.
            ParticipantDB.getParticipantDB().setMyID(_session.getParticipantId());

            // The first organizer sets up the channels and publishes the E2E challenge instead of
            // answering one, and its listeners are told of success straight away.
            if (InSessionModel.getInSessionModel().isFirstOrganizer()) {
              setupChannels();
              for (IMSessionListener sl : _listenersManager) {
                if (sl != null) {
                  sl.joinSucceeded();
                }
              }
            }
            // No session secret: there is no E2E authentication to wait for.
            if (_sessionSecret == null) {
              for (IMSessionListener sl : _listenersManager) {
                if (sl != null) {
                  sl.joinSucceeded();
                }
              }
            }

            // A join that follows reconnect() also reports joinReconnect, and the flag is cleared
            // so that later joins are not treated as reconnections.
            if (_reconnecting) {
              _reconnecting = false;
              for (IMSessionListener sl : _listenersManager) {
                if (sl != null) {
                  sl.joinReconnect();
                }
              }
            }
          } else if (event.getType().equals("joinFailed")) {

            // Clearing the flag on a failed join stops a later ordinary join from reporting
            // joinReconnect.
            if (_reconnecting) {
              _reconnecting = false;
            }

            // The cast relies on the session posting a JoinFailureEvent under this type; any other
            // class throws here and is logged by the catch below.
            JoinFailureEvent jfe = (JoinFailureEvent) event;
            logMessage += " currentState " + jfe.currentState + " reason: " + jfe.reason;

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.joinFailed(jfe.reason);
              }
            }
          } else if (event.getType().equals("joinTimeout")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.joinTimeout();
              }
            }
          } else if (event.getType().equals("connectionLost")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.lostConnection();
              }
            }
          } else if (event.getType().equals("securityError")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.securityError();
              }
            }
          } else if (event.getType().equals("leftSession")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.leftSession();
              }
            }
          } else if (event.getType().equals("sessionShutdown")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.sessionShutdown();
              }
            }
          } else if (event.getType().equals("anchorChanged")) {

            AnchorChangeEvent ace = (AnchorChangeEvent) event;
            logMessage += " channel " + ace.channel + " anchor " + ace.anchor;

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.anchorChanged();
              }
            }
          } else if (event.getType().equals("channelAdvertised")) {

            ChannelAdvertiseEvent cae = (ChannelAdvertiseEvent) event;
            logMessage += cae.currentState + " Channel:" + cae.number + " Anchor:" + cae.anchor + " ChannelType:" + cae.channelType + " State:" + cae.currentState;

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                // The advertised channel's number, anchor, type and state are passed through to
                // listeners unchanged.
                sl.channelAdvertised(cae.number, cae.anchor, cae.channelType, cae.currentState);
              }
            }
          } else if (event.getType().equals("groupMembers")) {

            GroupEvent ge = (GroupEvent) event;
            logMessage += ge.currentState + " " + ge.id;

            // Membership of the E2E init group starts the handshake; one member, taken with any(),
            // is passed on as the expected ID.
            if (ge.id == IG2MController.MC_E2ESECINIT_GRP) {
              // The first organizer doesn't need to authenticate.
              if (!InSessionModel.getInSessionModel().isFirstOrganizer()) {
                // initialize E2E security
                initializeE2ESecurity(ge.members.any());
              }
            } else if (ge.id == IG2MController.MC_PRESENTERS_GRP) {
              // presenter group changed
              if (ge.members.size() > 0) {
                // When the group holds several presenters, only the one returned by any() is
                // recorded and reported.
                int presenterID = ge.members.any();
                // The session info is updated before listeners run, so they can read the new
                // presenter ID from it.
                MeetingModel.getInstance().getSessionInfo().setPresenterId(presenterID);
                for (IMSessionListener sl : _listenersManager) {
                  if (sl != null) {
                    sl.presenterChanged(presenterID);
                  }
                }
              }
            } else {
              // Changes to any other group only notify listeners, without passing member details.
              for (IMSessionListener sl : _listenersManager) {
                if (sl != null) {
                  sl.groupMembers();
                }
              }
            }
          } else if (event.getType().equals("participantStatus")) {

            ParticipantStatusEvent pse = (ParticipantStatusEvent) event;
            logMessage += "PARTICIPANT_STATUS - " + pse.currentState;

            // Participant IDs are the keys of the event's table, wrapped as IntegerValue; here
            // they are used only for the log.
            Enumeration keys = pse.participants.keys();
            while (keys.hasMoreElements()) {
              logMessage += " " + ((IntegerValue) keys.nextElement()).value;
            }

            logMessage += " IMSessionState: " + pse.session;

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.participantStatus();
              }
            }
          } else if (event.getType().equals("dismissed")) {

            logMessage += "DISMISSED";

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.attendeeDismissed();
              }
            }
          } else if (event.getType().equals("reconnected")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.reconnected();
              }
            }
          } else if (event.getType().equals("reconnectFailed")) {

            for (IMSessionListener sl : _listenersManager) {
              if (sl != null) {
                sl.reconnectFailed();
              }
            }
          }

          com.seltaren.foundation.basicLogger.Log.info(logMessage);
        } catch (Exception ex) {
          com.seltaren.sharedlib.shared.ExceptionLogger.log("MCSConnector.eventHandler() " + event, ex);
        }
      }
    }
  }

  // Singleton Instance
  private static MCSConnector _instance;

  /**
   * Port used when a connection lists none; see _port.
   */
  private static final int SSL_PORT_NUMBER = 443;

  /**
   * Every event type registered in connect and removed in disconnect; EventHandler has a branch
   * for each of the fourteen.
   */
  private static final String[] _mSessionEvents = { "joined", "joinFailed", "joinTimeout", "reconnected", "reconnectFailed", "connectionLost", "securityError", "leftSession", "sessionShutdown", "dismissed", "anchorChanged",
      "channelAdvertised", "groupMembers", "participantStatus", };

  /*
   * Used for security.
   */
  private E2EAuthenticator _e2eAuthenticator;

  /*
   * References to the scheduler driver and event handler.
   */
  private G2MSchedulerDriver _driver;

  /**
   * Created in makeSession and again in connect; disconnect removes the instance that connect
   * registered.
   */
  private EventHandler _eventHandler;

  /**
   * Set by reconnect() and cleared by the next joined or joinFailed event.
   */
  private boolean _reconnecting = false;

  /*
   * The actual MCAPI session itself.
   */
  protected IMSession _session = null;

  /**
   * Decoded secret from makeSession; null selects a plain MSession and skips E2E authentication.
   */
  private byte[] _sessionSecret = null;

  // Event listeners
  private com.seltaren.universal.util.ListenersManager<IMSessionListener> _listenersManager = new com.seltaren.universal.util.ListenersManager<IMSessionListener>();

  /**
   * Private so that instances come only from getInstance.
   */
  private MCSConnector() {
  }

  /**
   * Returns the singleton instance, creating it if needed.
   */
  public static synchronized MCSConnector getInstance() {
    // Lazy creation under the class lock, so concurrent callers share one instance.
    if (_instance == null) {
      _instance = new MCSConnector();
    }
    return _instance;
  }

  /*
   * Perform the End to End Security handshake.
   */
  private void initializeE2ESecurity(int expectedMaxmid) {

    // Replaces any earlier authenticator, disposing it first.
    if (_e2eAuthenticator != null) {
      // Disposes the old authenticator before the reference is replaced, because a later group
      // event can restart the handshake.
      _e2eAuthenticator.dispose();
    }
    _e2eAuthenticator = new E2EAuthenticator();

    // Register for callbacks
    _e2eAuthenticator.registerListener(this);

    // Start authentication protocol and wait for challenge.
    int challengeChannelNumber = 5;

    // Results come back through e2eSecurityAuthenticated or e2eSecurityFailed, because this
    // connector was registered as the listener.
    _e2eAuthenticator.beginAuthentication((SecureSession) _session, _sessionSecret, challengeChannelNumber, expectedMaxmid);

  }

  /**
   * Disconnects and drops the singleton instance.
   */
  public static void invalidate() {
    // Disconnects before clearing the reference; getInstance afterwards builds a new, unconnected
    // instance.
    _instance.disconnect();
    _instance = null;
  }

  /*
   * Setup all of the channels we need to talk over.
   */

  private void setupChannels() {

    // 1) Create an instance of E2EAuthenticator and register for callbacks
    _e2eAuthenticator = new E2EAuthenticator();
    // Registering this connector routes authentication results to e2eSecurityAuthenticated and
    // e2eSecurityFailed.
    _e2eAuthenticator.registerListener(this);

    // 2) Publish the auth challenge on channel 5.
    int challengeChannelNumber = 5;
    // The organizer publishes on channel 5, the same channel number that beginAuthentication uses
    // for the other participants.
    _e2eAuthenticator.publishAuthentication((SecureSession) _session, _sessionSecret, challengeChannelNumber);

    // Participant sets used when activating the channels:
    IntegerSet allParticipants = new IntegerSet();
    // Each IntegerSet holds IG2MController group IDs and is passed to activate and activateShared
    // below.
    allParticipants.add(IG2MController.MC_PARTICIPANTS_GRP);
    allParticipants.add(IG2MController.MC_SUPERUSERS_GRP);
    allParticipants.add(IG2MController.MC_PRESENTERS_GRP);

    IntegerSet superusers = new IntegerSet();
    superusers.add(IG2MController.MC_SUPERUSERS_GRP);

    IntegerSet authorsAndPresenters = new IntegerSet();
    authorsAndPresenters.add(IG2MController.MC_AUTHORS_GRP);
    authorsAndPresenters.add(IG2MController.MC_PRESENTERS_GRP);

    IntegerSet presenters = new IntegerSet();
    presenters.add(IG2MController.MC_PRESENTERS_GRP);

    IntegerSet authors = new IntegerSet();
    authors.add(IG2MController.MC_AUTHORS_GRP);

    // Determine if this is a webinar or an online meeting.
    boolean isWebinar = MeetingModel.getInstance().isWebinar();

    // Activate the channels:
    _session.activate(10, MChannelParams.eShared, allParticipants);
    // Channels 10, 11 and 15 use all three groups in every meeting type.
    _session.activate(11, MChannelParams.eShared, allParticipants);
    _session.activate(15, MChannelParams.eMulticast, allParticipants);

    // In webinars the shared channels are restricted to narrower sets.
    _session.activateShared(20, allParticipants, isWebinar ? superusers : allParticipants);
    // In a webinar, shared channels 20 to 22 get a narrower second set, otherwise all
    // participants; for example, channel 21 uses authorsAndPresenters in a webinar.
    _session.activateShared(21, superusers, isWebinar ? authorsAndPresenters : allParticipants);
    _session.activateShared(22, presenters, isWebinar ? authors : allParticipants);
    // Channel 23 uses the authors set in both meeting types.
    _session.activate(23, MChannelParams.eShared, authors);

  }

  /**
   * The first port the session info gives for a connection, 443 when it gives none.
   */
  private static int _port(NetworkConnection conn) {
    // Example: ports [8443, 80] give 8443, while a null or empty list gives 443.
    return (conn.getPorts() == null || conn.getPorts().isEmpty()) ? SSL_PORT_NUMBER : conn.getPorts().get(0);
  }

  /**
   * Probes each address on its port one at a time with a 3-second timeout, so ten unreachable
   * addresses block for about 30 seconds. Reachability is stored as 1 or 0 before each list is
   * sorted by its natural ordering.
   */
  private void sortStripeMembers(final List<StripeMember> stripeMembers) {
    Log.info("Stripe Members before sorting: " + stripeMembers.toString());
    // One Socket variable is reused, but each probe creates a fresh socket.
    Socket sock = null;
    for (StripeMember member : stripeMembers) {
      for (NetworkConnection conn : member.getNetworkConnections()) {
        boolean reachable = false;
        try {
          sock = new Socket();
          sock.connect(new InetSocketAddress(conn.getIpAddress(), _port(conn)), 3000);
          // connect returns only once it is connected and throws otherwise, so reaching this point
          // marks the address reachable.
          if (sock.isConnected()) {
            reachable = true;
            sock.close();
          }
        } catch (Exception e) {
          // unreachable connections are logged below
        } finally {
          // The finally block records a result for every connection, including those whose connect
          // threw.
          Log.info(conn.getIpAddress() + " is " + (reachable ? " reachable." : " not reachable."));
          // The stored 1 or 0 is in place for all of a member's connections before the sort below
          // runs.
          conn.setReachability(reachable ? 1 : 0);
        }
      }
      // Each member's connections are sorted only after all of them have been probed.
      Collections.sort(member.getNetworkConnections());
    }
    // The members themselves are sorted last, after every connection has its reachability set.
    Collections.sort(stripeMembers);
    Log.info("Stripe Members after sorting: " + stripeMembers.toString());
  }

  /*
   * Builds the session param
   */
  protected MSessionParam _makeSessionParam() {
    MSessionParam sessionParam = null;

    final ISessionInfo sessionInfo = MeetingModel.getInstance().getSessionInfo();
    sessionParam = new MSessionParam();

    // With no session info, an empty MSessionParam is returned and only the error is logged.
    if (sessionInfo == null) {
      Log.error("Session Info object is null");
    } else {
      // Probing and sorting run before the server and URL arrays below are filled.
      sortStripeMembers(sessionInfo.getStripeMembers());

      final List<StripeMember> stripeMembers = sessionInfo.getStripeMembers();
      final int NumStripeMembers = stripeMembers.size();

      final ServerDef[] serverList = new ServerDef[NumStripeMembers];
      for (int stripIndex = 0; stripIndex < NumStripeMembers; stripIndex++) {
        final StripeMember stripeMember = stripeMembers.get(stripIndex);
        // One ServerDef per stripe member, keyed by its participant ID; the second argument is 0
        // for every member.
        final ServerDef serverDef = new ServerDef(stripeMember.getParticipantId().intValue(), 0);
        final List<NetworkConnection> networkConnections = stripeMember.getNetworkConnections();
        final int NumNetCons = networkConnections.size();
        final ServerUrl[] urlList = new ServerUrl[NumNetCons];
        for (int urlIndex = 0; urlIndex < NumNetCons; urlIndex++) {
          final NetworkConnection networkConnection = networkConnections.get(urlIndex);
          // Each URL is built with the literal 1 as its first argument and with the connection's
          // first port, or 443.
          urlList[urlIndex] = new ServerUrl(1, networkConnection.getIpAddress(), _port(networkConnection));
        }
        serverDef.urlList = urlList;
        serverList[stripIndex] = serverDef;
      }
      sessionParam.serverList = serverList;

      // The session ID string must parse as a decimal long, or parseLong throws
      // NumberFormatException.
      sessionParam.sessionID = Long.parseLong(sessionInfo.getSessionId());
      // TLS is requested on every join; connect installs the TLS socket factory before calling
      // join.
      sessionParam.useTLS = true;

      sessionParam.connSpec = new ConnectionSpec();

      final int roleDef = sessionInfo.getRole();

      // Role mapping: 0 gives 272, 1 gives 274 and 2 gives 273; any other value is logged and
      // falls back to 272, the same as 0.
      if (roleDef == 0) {
        sessionParam.role = 272;
      } else if (roleDef == 1) {
        sessionParam.role = 274;
      } else if (roleDef == 2) {
        sessionParam.role = 273;
      } else {
        Log.error("Unexpected user role value (" + roleDef + ").  Expected values are 0(attendee), 1(panelist), 2(organizer)");
        sessionParam.role = 272;
      }

      sessionParam.roleToken = sessionInfo.getRoleToken();
      sessionParam.commProtoVersion = sessionInfo.getCommProtocolVersion();

    }

    return sessionParam;
  }

  /**
   * Connects and registers callbacks.
   * 
   * @return The MCAPI IMSession object for the connected session
   * @throws Exception
   */
  public IMSession connect() throws Exception {

    // makeSession must have run first; otherwise this throws before any thread starts.
    if (_session == null)
      throw new IllegalStateException("_session is null");

    // Socket setup, listener registration and the join run on a separate thread that this method
    // waits on.
    Thread mcsJoiner = new Thread() {
      @Override
      public void run() {

        // Install global SSL factory
        try {
          // An installation failure is only printed, and the join still goes ahead.
          TLSSocketFactory.install(G2MSSLSocketFactory.getFactory());
        } catch (IOException e) {
          e.printStackTrace();
        }

        // Register the event handler for every session event.
        _eventHandler = new EventHandler();
        // A fresh handler is registered for every event type and replaces the one that makeSession
        // stored in _eventHandler.
        for (String eventName : _mSessionEvents) {
          _session.addEventListener(eventName, _eventHandler);
        }

        // Start the scheduler driver
        _driver.run();

        // Join the session.
        _session.join(_makeSessionParam());

      }
    };

    mcsJoiner.start();
    // The wait ends when run() finishes, so the session is returned after join was called; an
    // exception inside run() ends that thread without reaching this caller.
    mcsJoiner.join(); // have to block until session startup, etc is done

    return _session;
  }

  /*
   * Disconnect MCS.
   */
  public void disconnect() {

    com.seltaren.foundation.basicLogger.Log.debug("MCSConnector.disconnect()");

    // Requires makeSession to have created _driver and _session since the last disconnect.
    _driver.cleanup();
    _driver = null;

    // Un-register for all events
    for (String eventName : _mSessionEvents) {
      // Removes the handler instance that connect registered.
      _session.removeEventListener(eventName, _eventHandler);
    }

    // Once _session is cleared, sessionExists is false and getSession throws until makeSession
    // runs again.
    _session = null;
  }

  /* 
   * E2E security is valid on this session. Notify the listeners that
   * the join succeeded.
   */
  @Override
  public void e2eSecurityAuthenticated() throws Exception {

    // Disable callbacks and destroy object not needed anymore
    _e2eAuthenticator.dispose();
    // Cleared so that initializeE2ESecurity finds no authenticator to dispose the next time it
    // runs.
    _e2eAuthenticator = null;

    // Takes the same lock as EventHandler, so success is not reported in the middle of a dispatch.
    synchronized (_listenersManager) {

      for (IMSessionListener sl : _listenersManager) {
        if (sl != null) {
          sl.joinSucceeded();
        }
      }
    }

  }

  /* 
   * E2E security failed.  Determine what the reason was and pass it along 
   * to the listeners.
   */
  @Override
  public void e2eSecurityFailed(int reason) {

    synchronized (_listenersManager) {

      // SOME_ERROR and unknown reasons become joinFailed(E_SOME_ERROR), too many attempts becomes
      // joinFailed with the maximum-attempts code, and the two password cases hand this connector
      // to listeners as the password handler.
      switch (reason) {
      case IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR:

        for (IMSessionListener sl : _listenersManager) {
          if (sl != null) {
            sl.joinFailed(IG2MController.E_SOME_ERROR);
          }
        }
        break;
      case IE2EAuthenticatorListener.E2E_AUTHENTICATOR_PASSWORD_REQUIRED:
        for (IMSessionListener sl : _listenersManager) {
          if (sl != null) {
            // Listeners answer through setPassword on this connector, which forwards the password
            // to the current authenticator.
            sl.meetingPasswordRequired(this);
          }
        }
        break;
      case IE2EAuthenticatorListener.E2E_AUTHENTICATOR_PASSWORD_INVALID:
        for (IMSessionListener sl : _listenersManager) {
          if (sl != null) {
            sl.meetingPasswordInvalid(this);
          }
        }
        break;
      case IE2EAuthenticatorListener.E2E_AUTHENTICATOR_PASSWORD_MAXIMUM_ATTEMPTS_REACHED:
        for (IMSessionListener sl : _listenersManager) {
          if (sl != null) {
            sl.joinFailed(IG2MController.MEETING_PASSWORD_MAXIMUM_ATTEMPTS_REACHED);
          }
        }
        break;
      default:
        com.seltaren.foundation.basicLogger.Log.error("MCSConnector.e2eSecurityFailed: Unexpected failure reason(" + reason + ")");
        for (IMSessionListener sl : _listenersManager) {
          if (sl != null) {
            sl.joinFailed(IG2MController.E_SOME_ERROR);
          }
        }
        break;
      }
    }

  }

  /*
   * Return the MCSSession
   */
  public IMSession getSession() {

    // Unlike sessionExists, this throws when no session is present.
    if (_session == null) {
      throw new IllegalStateException("MCSConnector.getSession() called before session was created.");
    }
    return _session;
  }

  public boolean isDisconnected() {
    // Returns false when no session exists, so this is not the inverse of sessionExists.
    return _session != null && "DISCONNECTED".equals(_session.getState());
  }

  /*
   * Leave the MC Session
   */
  public void leave() {
    com.seltaren.foundation.basicLogger.Log.debug("MCSConnector.leave()");
    // Unlike disconnect, this keeps the driver, the event registrations and _session.
    _session.leave();
  }

  /* 
   * Creates the session, a secure one when a session secret is present.
   */
  public IMSession makeSession() {

    // The returned scheduler is not used here.
    Scheduler.getScheduler();
    _driver = new G2MSchedulerDriver();

    // A reference to the event handler
    _eventHandler = new EventHandler();

    final String sessionSecret = MeetingModel.getInstance().getSessionInfo().getSessionSecret();
    // The secret string is URL-decoded and then Base64-decoded with flag 0 (Base64.DEFAULT); a
    // null string leaves _sessionSecret null.
    _sessionSecret = sessionSecret == null ? null : Base64.decode(URLUtil.decode(sessionSecret.getBytes()), 0);
    // The presence of the secret alone decides the session class, and later whether the handler
    // reports success without authentication.
    if (_sessionSecret == null) {
      com.seltaren.foundation.basicLogger.Log.info("No E2Esec.");
      _session = new MSession();
    } else {
      _session = new SecureSession();
    }

    return _session;
  }

  /*
   * Allows the app to try and reconnect an already established connection.
   */
  public void reconnect() {

    // The flag makes the next joined event also call joinReconnect, and the session is handed a
    // new ConnectionSpec.
    _reconnecting = true;
    _session.setConnectionSpec(new ConnectionSpec());
  }

  /*
   * Register for session events
   */
  public void registerListener(IMSessionListener listener) {
    _listenersManager.registerListener(listener);
  }

  /*
   * Checks whether a session exists
   */
  public boolean sessionExists() {
    return _session != null;
  }

  /**
   * IMeetingPasswordHandler interface implementation
   */
  @Override
  public void setPassword(String password) {
    // Works only while an authenticator exists, that is from the start of a handshake until its
    // successful end.
    _e2eAuthenticator.attemptNewPassword(password);
  }

  /*
   * Unregister the Events
   */
  public void unregisterListener(IMSessionListener listener) {
    _listenersManager.unregisterListener(listener);
  }
}
