package com.seltaren.universal.miscellaneous;

import android.os.Handler;

/** <p>It's a G2MController interface.
*  <p>An IG2MController instance can be used to start services required for an
*  instance of a meeting.
 */
public interface IG2MController 
{
	/**
     * <p>Implement this interface to listen for G2MController events.</p>
     */
    public interface IG2MControllerListener {
        public void g2mControllerEvent(int status);
    }

    public static final int SERVICES_STARTED = 0;
    public static final int BROKER_CONNECT_FAILED = 1;
    public static final int IN_SESSION_SERVICE_START_FAILED = 2;
    public static final int VOICE_SERVICE_START_FAILED = 3;
    public static final int JOINED_SUCCEEDED = 4;
    public static final int JOINED_FAILED = 5;
    public static final int SESSION_STATUS_STARTED = 6;
    public static final int SESSION_STATUS_NOT_STARTED = 7;
    public static final int SESSION_STATUS_NO_SUCH_MEETING = 8;
    public static final int SESSION_STATUS_EXPIRED = 9;
    public static final int SESSION_STATUS_UNKNOWN = 10;
    public static final int SESSION_PRESENTER_CHANGED = 11;
    public static final int SESSION_SHUTDOWN = 12;
    public static final int SESSION_GLOBAL_BROKER = 42;

    public static final int START_SCREEN_SHARING = 20;
    public static final int STOP_SCREEN_SHARING = 21;
    public static final int JOIN_RECENT_MEETING = 18;
    public static final int LOST_CONNECTION = 22;
    public static final int SERVER_ERROR = 25;
    public static final int CONNECTION_ERROR = 26;
    public static final int JOIN_TIMEOUT_ERROR = 27;
    public static final int SECURITY_ERROR = 28;
    public static final int NETWORK_CONNECTIVITY_ERROR = 29;
    public static final int SUCCESSFUL_RECONNECT = 40;

    public static final int SOCKET_TIMEOUT_ERROR = 32;
    
    public static final int USER_CANCELED_JOIN = 49;
    public static final int MAX_PASSWORD_ATTEMPTS_REACHED = 50;
    
    public static final int NO_ACCESS = 9010;
    public static final int NOT_FOUND = 9011;
    public static final int NO_MESSAGE = -1;
    
    public static final String BUNDLENAME_PRESENTER = "PRESENTER";
    
    public static final int MEETING_PASSWORD_MAXIMUM_ATTEMPTS_REACHED = 15;
    public static final int MEETING_PASSWORD_REQUIRED = 16;
    public static final int MEETING_PASSWORD_INVALID = 17;
    
    public static final int STATUS_JOIN_CANCELED = 46;
    public static final int SESSION_TRAINING_UNABLE_TO_JOIN = 47;
    public static final int USER_LEFT_HALLWAY = 48;
    public static final int UNABLE_TO_PROCESS = 44;
    public static final int DIALOG_DISMISSED = 43;
    
    public static final int WEB_ONLY_MEETING = 53;

    public static final int BAD_PROTOCOL = 9012;
    public static final int E_SOME_ERROR = 2001;
    public static final int USER_CANCELED_PASSWORD = 52;
    
    public static final int USER_CANCELED_END_OTHER_MEETING = 51;

    final static int SESSION_WEBINAR_UNABLE_TO_JOIN = 45;
    
    public static final int SCREEN_SHARING_NOT_SUPPORTED = 34;
    public static final int SESSION_NOT_SUPPORTED = 35;
    public static final int SESSION_IS_G2W_SESSION = 41;
    public static final int NO_VOIP_MEETING = 36;
    public static final int NEW_EP_AVAILABLE = 37;
    public static final int NEW_EP_AVAILABLE_FORCE_UPGRADE = 38;

    /**
     * G2M Infrastructure group
     */
    public static final int MC_INFRASTRUCTURE_GRP = 1;

    /**
    * G2M Attendees group
    */
    public static final int MC_PARTICIPANTS_GRP = 2;

    /**
     * G2M SuperUsers group
     */
    public static final int MC_SUPERUSERS_GRP = 3;

    /**
     * G2M dismissed group
     */
    public static final int MC_DISMISSED_GRP = 4;

    /**
     * G2M presenters group
     */
    public static final int MC_PRESENTERS_GRP = 5;

    /**
     * G2M e2esecinit group
     */
    public static final int MC_E2ESECINIT_GRP = 6;

    /**
     * G2M authenticated group
     */
    public static final int MC_AUTHENTICATED_GRP = 7;

    /**
     * G2M authenticators group
     */
    public static final int MC_AUTHENTICATORS_GRP = 8;

    /**
     * G2M authors group
     */
    public static final int MC_AUTHORS_GRP = 9;

    /**
     * G2M auth file volunteers group
     */
    public static final int MC_AUTHVOLUNTEERS_GRP = 10;
    
    /**
     * G2M gone group
     */
    public static final int MC_GONE_GRP = 11;

    public static final int PARTICIPANT_HAS_GONE = 9006;

    public static final int PARTICIPANT_IS_DISMISSED = 9008;
    public static final int SESSION_IS_FULL = 9007;

    public static final int TP_DISPLAY_INFO = 200;
    public static final int TP_ACK_EPOCH_INFO = 205;
    public static final int TP_CURSOR_IMAGE_INFO = 203;
    public static final int TP_CURSOR_POSITION_INFO = 202;
    public static final int TP_INPUT_TOKENS_INFO = 204;
    public static final int TP_SCREEN_INFO = 201;

    public static final int UNDEFINED = 9009;
    
    public final static int CHANGE_CHROME_VISIBILITY = 0x1F;

    public static final int CH_SALT = 5;

    /*
     * chat messages to send from a client
     */
    public static final int CH_ANSWERS = 0x1F;
    public static final int CH_CHAT_ALL = CH_SALT + 15;
    public static final int CH_CHAT_ORGANIZERS = CH_SALT + 16;
    public static final int CH_CHAT_PANELISTS = CH_SALT + 18;
    public static final int CH_CHAT_PRESENTERS = CH_SALT + 17;
    // Control messages
    public static final int CH_CONTROL_ATTENDEES = 11;
    public static final int CH_CONTROL_AUTHORS = 10;
    public static final int CH_FEEDBACK = 50;
    /*
     * represent materials that are being sent from an operator to a client
     */
    public static final int CH_MATERIALS = 60;
    public static final int CH_MATERIALS_SET = 61;
    public static final int CH_POLLING_RESPONSE = 41;
    public static final int CH_POLLS = 42;
    public static final int CH_QUESTIONS = 30;
    public final static int CH_ACK_BASE = CH_SALT + 998;
    public final static int CH_INPUT_BASE = CH_SALT + 997;
    public static final int CH_SCREENSHARING = CH_SALT + 10;
    public static final int CH_TESTING = 70;
    public static final int CH_TESTS_SUBMITTED = 71;
    
    /**
     *  Register a G2M handler with G2M Controller so that it can interact with a G2M service
     */
    public void registerHandler(Handler handler);
    
    /**
     *  Unregister a G2M handler from G2M Controller
     */
    public void unregisterHandler();
    
    /**
     * Sends a client message to the registered handler.
     * @param what
     *      message type
     * @param args
     *      generic argument for the message
     */
    public void sendMessageToHandler(int what, Object args);
    
    /**
     * Starts the services required for the meeting.
     */
    public void startServices();

    public void setService(G2MService service);

	public void leaveMeeting(boolean endForAll);

	public void publishMyBusinessCard();

	public void intializationForJoinMeeting();

}
