package com.seltaren.android.gotomeeting;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.telemetry.FreeJoinFlowEventBuilder;
import com.seltaren.universal.telemetry.FreeSessionEventBuilder;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.telemetry.SessionEventBuilder;
import com.seltaren.universal.telemetry.WearableEventBuilder;
import com.seltaren.universal.ui.helpers.G2MNotification;
import com.seltaren.universal.ui.helpers.IUIMessageListener;
import com.seltaren.universal.ui.helpers.PhoneCallModel;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.util.DeviceID;
import com.seltaren.universal.util.LocaleUtil;
import com.seltaren.universal.util.Memory;

import unnamed.G2MLog;

/**
 * Holds process-wide meeting state in statics; onCreate fixes the order in which shared singletons
 * are set up before any activity or service runs.
 */
public class G2MApplication extends Application {
	public static enum MeetingStage {PreMeeting, Joining, Hallway, WaitingRoom, CallInProgress, PostMeeting}
	public static enum JoinMode {Normal, ReJoin, ViaURL}

	public static JoinMode joinMode;

	/**
	 * The state of the application, set by {@link #doOperation(int)} and by the controller's
	 * messages. FreeInSession is a free video session, which runs without the controller.
	 */
	public static enum EnumApplicationState {PreMeeting, Joining, Hallway, WaitingRoom, CallInProgress, PostMeeting, FreeInSession}

	/**
	 * How the join page is reached next: typed in, from a meeting link, or to rejoin after a phone
	 * call ended the session.
	 */
	public static enum EnumJoinMeetingState {Normal, ViaURL, ReJoin}

	public static EnumJoinMeetingState enumJoinMeetingState = EnumJoinMeetingState.Normal;

	/** Set in onCreate; the process has one application object. */
	public static G2MApplication instance;

	private static EnumApplicationState _applicationState = EnumApplicationState.PreMeeting;
	private static IG2MController _g2mController;
	private static boolean _nativeLibraryLoaded = false;

	/** Screens are started by name, so that this class does not depend on the screens it starts. */
	private static final String SCREENS = "com.seltaren.universal.ui.activities.";

	private Activity _currentActivity;
	private boolean _serviceBound = false;

	private JoinFlowEventBuilder _joinFlowEventBuilder;
	private FreeJoinFlowEventBuilder _freeJoinFlowEventBuilder;
	private SessionEventBuilder _sessionEventBuilder;
	private FreeSessionEventBuilder _freeSessionEventBuilder;
	private WearableEventBuilder _wearableEventBuilder;

	/**
	 * Receives the controller's messages on the main thread. Joining and the hallway change the
	 * state and bring up the in-session screen; every other message goes to the current screen.
	 */
	private final Handler _messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IG2MController.JOINED_SUCCEEDED:
				// A join after a reconnect keeps the telemetry of the meeting in progress.
				if (_applicationState != EnumApplicationState.WaitingRoom) {
					onJoinSucceeded();
				}
				// Only the first message after Joining starts the in-session screen, once the screen
				// that joined is told (it closes its password progress); from the hallway that screen
				// is already up and is told of the change.
				if (_applicationState == EnumApplicationState.Joining) {
					setApplicationState(EnumApplicationState.WaitingRoom);
					forwardMessage(msg);
					launchActivity(inSessionScreen(), msg.what);
				} else {
					setApplicationState(EnumApplicationState.WaitingRoom);
					forwardMessage(msg);
				}
				break;
			case IG2MController.SESSION_STATUS_NOT_STARTED:
				// The hallway is entered once; repeated messages go to the current screen.
				if (_applicationState != EnumApplicationState.Hallway) {
					setApplicationState(EnumApplicationState.Hallway);
					launchActivity(inSessionScreen(), msg.what);
				} else {
					forwardMessage(msg);
				}
				break;
			case IG2MController.E_SOME_ERROR:
				leaveMeeting(msg.what);
				break;
			default:
				forwardMessage(msg);
				break;
			}
		}
	};

	/**
	 * Holds the controller that G2MService hands out, and registers for its messages.
	 */
	private final ServiceConnection _serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (!(binder instanceof IG2MController)) {
				Log.error("G2MApplication: expected an IG2MController from " + name);
				return;
			}
			synchronized (G2MApplication.this) {
				_g2mController = (IG2MController) binder;
				_g2mController.registerHandler(_messageHandler);
				// Wakes a join that is waiting for the controller.
				G2MApplication.this.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_g2mController = null;
			_serviceBound = false;
		}
	};

	/**
	 * Codes not listed here, such as newer radio types, report "unknown", which differs from the
	 * "NETWORK_TYPE_UNKNOWN" text for the explicit unknown constant.
	 */
	private String getNetworkTypeName(TelephonyManager manager) {
		String networkTypeName;
		int networkType = manager.getNetworkType();

		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkTypeName = "NETWORK_TYPE_1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkTypeName = "NETWORK_TYPE_CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkTypeName = "NETWORK_TYPE_EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkTypeName = "NETWORK_TYPE_EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkTypeName = "NETWORK_TYPE_EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkTypeName = "NETWORK_TYPE_GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkTypeName = "NETWORK_TYPE_HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkTypeName = "NETWORK_TYPE_HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkTypeName = "NETWORK_TYPE_HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkTypeName = "NETWORK_TYPE_UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkTypeName = "NETWORK_TYPE_UNKNOWN";
			break;
		default:
			networkTypeName = "unknown";
			break;
		}

		return networkTypeName;
	}

	private String getPhoneIdInfo(TelephonyManager manager) {
		String phoneInfo = "";
		String deviceId = manager.getDeviceId();

		// A null device ID is reported as text so the info line is never "null".
		if (deviceId == null) {
			deviceId = "not available";
		}
		int phoneType = manager.getPhoneType();
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:
			phoneInfo = "NONE: " + deviceId;
			break;

		case TelephonyManager.PHONE_TYPE_GSM:
			phoneInfo = "GSM: IMEI=" + deviceId;
			break;

		case TelephonyManager.PHONE_TYPE_CDMA:
			// the MEID or ESN, depending on the CDMA technology
			phoneInfo = "CDMA: MEID/ESN=" + deviceId;
			break;

		default:
			phoneInfo = "UNKNOWN: ID=" + deviceId;
			break;
		}

		return phoneInfo;
	}

	/**
	 * Reads Kernel version from /proc/version.
	 * 
	 * @return Kernel version
	 */
	private static String readKernelVersion() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/version"), 256);
			try {
				// Get the top line of info from /proc/version
				String procVersionString = reader.readLine();

				// Regex: extracts version, build user@host, compiler-free
				// remainder of the /proc/version line
				final String PROC_VERSION_REGEX_SHORT = "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\(.*?(?:\\(.*?\\)).*?\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";
				Pattern regex = Pattern.compile(PROC_VERSION_REGEX_SHORT);
				Matcher matcher = regex.matcher(procVersionString);

				if (!matcher.matches()) {
					Log.error("Regex did not match on /proc/version: "
							+ procVersionString);
					return "Unavailable";
				} else if (matcher.groupCount() < 4) {
					Log.error("Regex match on /proc/version only returned "
							+ matcher.groupCount() + " groups");
					return "Unavailable";
				} else {
					// For a line like "Linux version 2.6.29 (user@host) (gcc version 4.4.0 (GCC) )
					// #1 PREEMPT Mon ..." this returns "2.6.29, user@host #1, Mon ...". The
					// compiler part must hold a nested parenthesis, otherwise nothing matches and
					// "Unavailable" is returned.
					return (new StringBuilder(matcher.group(1))
							.append(", ").append(matcher.group(2)).append(" ")
							.append(matcher.group(3)).append(", ")
							.append(matcher.group(4))).toString();
				}
			} finally {
				reader.close();
			}
		} catch (final IOException e) {
			Log.error(
					"IO Exception when getting kernel version for Device Info screen",
					e);

			return "Unavailable";
		}
	}

	private String getConnectionType() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		String connStateProvider = "No connection";

		// A connection that is still being set up already counts as connected.
		if (info != null && info.isConnectedOrConnecting()) {
			int type = info.getType();

			if (type == ConnectivityManager.TYPE_WIFI) {
				connStateProvider = "Wifi connection";
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				connStateProvider = "GPRS/3G connection";
			} else {
				connStateProvider = "UnKnown";
			}
		}

		return connStateProvider;
	}

	/**
	 * Calls VersionCheck and the system services, so it is only logged at the end of onCreate,
	 * once those are initialized.
	 */
	public String getDeviceInfo() {
		StringBuffer sb = new StringBuffer();

		sb.append("---------------- DEVICE INFO ----------------  \n")
				.append("android.os.Build.DEVICE: " + android.os.Build.DEVICE
						+ "\n")
				.append("android.os.Build.MANUFACTURER : "
						+ android.os.Build.MANUFACTURER + "\n")
				.append("android.os.Build.BRAND : " + android.os.Build.BRAND
						+ "\n")
				.append("android.os.Build.MODEL: " + android.os.Build.MODEL
						+ "\n")
				.append("android.os.Build.PRODUCT: " + android.os.Build.PRODUCT
						+ "\n")
				.append("android.os.Build.DEVICE : " + android.os.Build.DEVICE
						+ "\n")
				.append("android.os.Build.DISPLAY : " + android.os.Build.DISPLAY
						+ "\n")
				.append("android.os.Build.CPU_ABI : " + android.os.Build.CPU_ABI
						+ "\n")
				.append("android.os.Build.VERSION.RELEASE: "
						+ android.os.Build.VERSION.RELEASE + "\n")
				.append("android.os.Build.VERSION.SDK: "
						+ android.os.Build.VERSION.SDK + "\n")
				.append("android.os.Build.VERSION.SDK_INT: "
						+ String.valueOf(android.os.Build.VERSION.SDK_INT)
						+ "\n")
				.append("Kernel Version: " + readKernelVersion() + "\n")
				.append("GoToMeeting Application Version: " + VersionCheck.getInstance().getVersion() + "\n");

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		sb.append("Network Operator: " + telManager.getNetworkOperatorName()
				+ "\n").append(
				"Network Type: " + getNetworkTypeName(telManager) + "\n");
		sb.append("Device ID: " + getPhoneIdInfo(telManager) + "\n");
		sb.append("Current Network : " + getConnectionType() + "\n");

		sb.append("---------------- DEVICE INFO END ----------------  \n");

		return sb.toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// The context and logger come first because the steps below may log or need the context.
		ApplicationModel.getInstance().setContext(this);
		G2MLog.init(this);
		DeviceID.init((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), getContentResolver());

		// Initialize the preferences
		G2MSharedPreferences.init(this);

		// The preferences must be initialized before this point, because the version check's
		// disabled flag is read from them.
		VersionCheck.getInstance().init(this);
		// are we disabling the version checker
		VersionCheck.getInstance().setDisable(G2MSharedPreferences.getDisableVersionCheck());
		VersionCheck.getInstance().logVersion();

		// Reads the stored certificate type and logging level from the preferences, so it has to
		// come after their init.
		G2MDebugSetting.initialize();

		// Set the locale for the application to the system default.
		LocaleUtil.setLocale(getResources().getConfiguration().locale);

		// The native library is loaded here so that the home screen can tell when it is missing;
		// JNI then initializes it with the app's files directory in the background.
		try {
			System.loadLibrary("GoToMeetingJNI");
			_nativeLibraryLoaded = true;
			JNI.initialize(getFilesDir().getAbsolutePath() + "/");
		} catch (UnsatisfiedLinkError e) {
			Log.error("G2MApplication: native library not loaded", e);
		}

		PhoneCallModel.getInstance().startListeningPhoneCall();

		// Set memory thresholds for this device.
		Memory.setAdditionalThresholdBytes(524288);
		Memory.setTargetVMHeapSize(10 * 1024 * 1024);
		Memory.setArtificalNHAS(2*1024*1024);

		// The controller is bound now, so that it is there before the first join.
		bindController();

		Log.info(getDeviceInfo());
	}

	/**
	 * @return the application object, set in onCreate
	 */
	public static G2MApplication getApplication() {
		return instance;
	}

	public static EnumApplicationState getApplicationState() {
		return _applicationState;
	}

	/**
	 * @return the controller of the meeting, or null until G2MService is connected
	 */
	public static IG2MController getG2MController() {
		return _g2mController;
	}

	public static boolean isNativeLibraryLoaded() {
		return _nativeLibraryLoaded;
	}

	/**
	 * Starts the application over at the launcher, in the pre-meeting state, with the screens
	 * before it closed.
	 */
	public static void restartApp() {
		G2MApplication app = getApplication();
		app.setApplicationState(EnumApplicationState.PreMeeting);
		enumJoinMeetingState = EnumJoinMeetingState.Normal;
		Intent intent = new Intent();
		intent.setClassName(app, SCREENS + "LauncherActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}

	public Locale getLocale() {
		return LocaleUtil.getLocale();
	}

	/**
	 * Handles the lifecycle operations of {@link UIOperation}.
	 * 
	 * @param operation The operation to perform.
	 */
	public void doOperation(int operation) {
		Message msg;
		switch (operation) {
		case UIOperation.LEAVE_MEETING:
			leaveMeeting(-1);
			break;

		case UIOperation.PRE_SESSION:
			setApplicationState(EnumApplicationState.PreMeeting);
			break;

		case UIOperation.CLOSE_APPLICATION:
			// The state is reset and the locale reapplied before the current screen is closed.
			setApplicationState(EnumApplicationState.PreMeeting);
			LocaleUtil.setLocale(getResources().getConfiguration().locale);
			launchActivity(null, -1);
			break;

		case UIOperation.JOINING_SESSION:
			setApplicationState(EnumApplicationState.Joining);
			bindController();
			break;

		case UIOperation.INCORRECT_PASSWORD:
			// The password was not given: the session that asked for it is left. When already in
			// PreMeeting the home screen is up, and it is told that the dialog was dismissed.
			if (_g2mController != null) {
				_g2mController.leaveMeeting(false);
			}
			if (_applicationState != EnumApplicationState.PreMeeting) {
				enumJoinMeetingState = EnumJoinMeetingState.Normal;
				setApplicationState(EnumApplicationState.PreMeeting);
				launchActivity(homeScreen(), -1);
			} else {
				msg = new Message();
				msg.what = IG2MController.DIALOG_DISMISSED;
				forwardMessage(msg);
			}
			break;

		case UIOperation.CALL_CONNECTED:
			// The call took the connection: the session is left, to be joined afresh once the call
			// ends. The state is set before the screen starts, so the phone-call notification is shown.
			leaveSession();
			setApplicationState(EnumApplicationState.CallInProgress);
			launchActivity(SCREENS + "PhoneCallActivity", -1);
			break;

		case UIOperation.CALL_END_RECONNECT:
			// ReJoin is set before the home screen starts so that its join page can see it.
			enumJoinMeetingState = EnumJoinMeetingState.ReJoin;
			setApplicationState(EnumApplicationState.PreMeeting);
			launchActivity(homeScreen(), -1);
			break;

		case UIOperation.SESSION_IS_FULL:
			// The join was refused; the dialog is already up on the current screen.
			if (_g2mController != null) {
				_g2mController.leaveMeeting(false);
			}
			setApplicationState(EnumApplicationState.PreMeeting);
			break;

		case UIOperation.VIEW_SCREEN_SETTING_CHANGED:
			msg = new Message();
			msg.what = IUIMessageListener.VIEW_SCREEN_CHANGED;
			forwardMessage(msg);
			break;

		case UIOperation.JOIN_FREE_SESSION_SUCCEEDED:
			getFreeJoinFlowEventBuilder().sendJoinSuccessReport();
			_freeJoinFlowEventBuilder = null;
			_freeSessionEventBuilder = new FreeSessionEventBuilder();
			setApplicationState(EnumApplicationState.FreeInSession);
			launchActivity(SCREENS + "G2MFreeInSessionActivity", -1);
			break;

		case UIOperation.LEAVE_FREE_SESSION:
			if (_freeSessionEventBuilder != null) {
				_freeSessionEventBuilder.cancelMeaningfulSessionTimer();
				_freeSessionEventBuilder.sendSessionStatistics();
				_freeSessionEventBuilder = null;
			}
			setApplicationState(EnumApplicationState.PreMeeting);
			launchActivity(homeScreen(), -1);
			break;

		case UIOperation.LOCKED_ROOM_FREE_SESSION:
			launchActivity(SCREENS + "G2MFreeLockedRoomActivity", -1);
			break;

		default:
			Log.info("G2MApplication: Invalid case reached in doOperation: " + operation);
			break;
		}
	}

	/**
	 * Maps an error code to a user-visible message.
	 * 
	 * @param errorCode the error code
	 * @return the message, or null for an unknown code
	 */
	public String getFailureMessageString(int errorCode) {
		String msg = null;

		// Several codes share one message. For unknown codes null is returned.
		switch (errorCode) {
		case IG2MController.BROKER_CONNECT_FAILED:
		case IG2MController.SESSION_STATUS_UNKNOWN:
		case IG2MController.UNDEFINED:
		case IG2MController.NO_ACCESS:
		case IG2MController.NOT_FOUND:
		case IG2MController.BAD_PROTOCOL:
			msg = getString(R.string.Join_Failed_Message);
			break;
		case IG2MController.IN_SESSION_SERVICE_START_FAILED:
			msg = getString(R.string.In_session_service_start_failed_Error_Message);
			break;
		case IG2MController.VOICE_SERVICE_START_FAILED:
			msg = getString(R.string.Voice_service_start_failed_Error_Message);
			break;
		case IG2MController.SESSION_STATUS_NO_SUCH_MEETING:
			msg = getString(R.string.No_Such_Meeting_Message);
			break;
		case IG2MController.SESSION_STATUS_EXPIRED:
			msg = getString(R.string.Meeting_Is_Expired_Message);
			break;
		case IG2MController.SERVER_ERROR:
			msg = getString(R.string.Server_Error_Message);
			break;
		case IG2MController.CONNECTION_ERROR:
			msg = getString(R.string.Join_Failed_Message);
			break;
		case IG2MController.JOIN_TIMEOUT_ERROR:
		case IG2MController.SOCKET_TIMEOUT_ERROR:
			msg = getString(R.string.Join_timeout_Error_Message);
			break;
		case IG2MController.SECURITY_ERROR:
			msg = getString(R.string.Security_Error_Message);
			break;
		case IG2MController.NETWORK_CONNECTIVITY_ERROR:
			msg = getString(R.string.Lost_Connection);
			break;
		case IG2MController.SCREEN_SHARING_NOT_SUPPORTED:
			msg = getString(R.string.Screen_Sharing_Not_Supported_Message);
			break;
		case IG2MController.SESSION_NOT_SUPPORTED:
		case IG2MController.SESSION_GLOBAL_BROKER:
			msg = getString(R.string.Session_Not_Supported_Message);
			break;
		case IG2MController.SESSION_IS_G2W_SESSION:
			msg = getString(R.string.G2W_Session);
			break;
		case IG2MController.SESSION_WEBINAR_UNABLE_TO_JOIN:
			msg = getString(R.string.Email_Required);
			break;
		case IG2MController.SESSION_TRAINING_UNABLE_TO_JOIN:
			msg = getString(R.string.G2T_Session);
			break;
		case IG2MController.PARTICIPANT_HAS_GONE:
			msg = getString(R.string.Participant_Gone_Message);
			break;
		case IG2MController.SESSION_IS_FULL:
			msg = getString(R.string.Session_Is_Full_Message);
			break;
		default:
			break;
		}

		return msg;
	}

	/**
	 * Sets the screen that receives the controller's messages; null clears it.
	 */
	public void setCurrentActivity(Activity activity) {
		_currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return _currentActivity;
	}

	/**
	 * Attaches a child screen to the current screen, which answers it with its own reference.
	 */
	public void setChildActivity(IUIMessageListener child) {
		Message msg = new Message();
		msg.what = IUIMessageListener.SET_CHILD;
		msg.obj = child;
		forwardMessage(msg);
	}

	public void updateNotification(G2MNotification.EnumNotificationState state) {
		G2MNotification.getInstance(this).setState(state);
	}

	/**
	 * Tells a paired wearable of a meeting event, through WearableService.
	 * 
	 * @param action WearableService's action for the event
	 */
	public void messageWearable(String action) {
		Intent intent = new Intent(action);
		intent.setClassName(this, "com.seltaren.universal.services.WearableService");
		startService(intent);
	}

	public void showToastOnUIThread(final int resId, final int duration) {
		_messageHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(G2MApplication.this, resId, duration).show();
			}
		});
	}

	/**
	 * Starts the telemetry of a join to a meeting: it is timed from now, and the attempt is
	 * reported.
	 */
	public void initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod joinMethod) {
		_joinFlowEventBuilder = new JoinFlowEventBuilder(joinMethod);
		_joinFlowEventBuilder.sendJoinAttemptReport();
	}

	/**
	 * Starts the telemetry of a join to a free session, as for a meeting.
	 */
	public void initiateAndSendFreeJoinFlowTelemetry() {
		_freeJoinFlowEventBuilder = new FreeJoinFlowEventBuilder();
		_freeJoinFlowEventBuilder.sendJoinAttemptReport();
	}

	/**
	 * @return the telemetry of the current join, or null when none was started
	 */
	public JoinFlowEventBuilder getJoinFlowEventBuilder() {
		return _joinFlowEventBuilder;
	}

	/**
	 * @return the telemetry of the current free join; one that was not started is timed from now
	 */
	public FreeJoinFlowEventBuilder getFreeJoinFlowEventBuilder() {
		if (_freeJoinFlowEventBuilder == null) {
			_freeJoinFlowEventBuilder = new FreeJoinFlowEventBuilder();
		}
		return _freeJoinFlowEventBuilder;
	}

	/**
	 * @return the telemetry of the meeting in progress, or null outside a meeting
	 */
	public SessionEventBuilder getSessionEventBuilder() {
		return _sessionEventBuilder;
	}

	public FreeSessionEventBuilder getFreeSessionEventBuilder() {
		return _freeSessionEventBuilder;
	}

	public WearableEventBuilder getWearableEventBuilder() {
		return _wearableEventBuilder;
	}

	/**
	 * Sets the state, and the notification that goes with it.
	 */
	private void setApplicationState(EnumApplicationState state) {
		_applicationState = state;
		Log.debug("Application state set to : " + state);

		G2MNotification.EnumNotificationState notificationState;
		switch (state) {
		case Hallway:
			notificationState = G2MNotification.EnumNotificationState.HALLWAY;
			break;
		case WaitingRoom:
			// The call notification shows only when a phone call interrupts VoIP.
			notificationState = PhoneCallModel.getInstance().isPhoneCallActive() && AudioModel.getInstance().voipAvailable()
					? G2MNotification.EnumNotificationState.GSM_CALL_IN_PROGRESS
					: G2MNotification.EnumNotificationState.INSESSION;
			break;
		case CallInProgress:
			notificationState = G2MNotification.EnumNotificationState.CDMA_CALL_IN_PROGRESS;
			break;
		case FreeInSession:
			notificationState = G2MNotification.EnumNotificationState.FREE_IN_SESSION;
			break;
		default:
			notificationState = G2MNotification.EnumNotificationState.IDLE;
			break;
		}
		updateNotification(notificationState);
	}

	/**
	 * Binds G2MService, which hands out the controller, unless it is bound already.
	 */
	private void bindController() {
		if (!_serviceBound) {
			Intent intent = new Intent();
			intent.setClassName(this, "com.seltaren.universal.miscellaneous.G2MService");
			startService(intent);
			_serviceBound = bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
			if (!_serviceBound) {
				Log.info("Unable to launch G2MService.");
			}
		}
	}

	/**
	 * The join went through: its telemetry is reported, and that of the meeting starts.
	 */
	private void onJoinSucceeded() {
		_sessionEventBuilder = new SessionEventBuilder();
		_wearableEventBuilder = new WearableEventBuilder();
		if (_joinFlowEventBuilder != null) {
			_sessionEventBuilder.setJoinInitiationTime(_joinFlowEventBuilder.getJoinInitiationTime());
			_joinFlowEventBuilder.sendJoinSuccessReport();
			_joinFlowEventBuilder = null;
		}
	}

	/**
	 * Leaves the meeting, reports its telemetry and shows the post-meeting screen.
	 * 
	 * @param reason the message that ended the meeting, or -1
	 */
	private void leaveMeeting(int reason) {
		Log.debug("G2MApplication.leaveMeeting()");
		leaveSession();
		setApplicationState(EnumApplicationState.PostMeeting);
		launchActivity(SCREENS + "PostMeetingActivity", reason);
	}

	/** Leaves the meeting's session and reports its telemetry. */
	private void leaveSession() {
		if (_g2mController != null) {
			_g2mController.leaveMeeting(false);
		}
		if (_sessionEventBuilder != null) {
			_sessionEventBuilder.setLeaveMethod(OutOfSessionModel.getInstance().getLeaveReason());
			_sessionEventBuilder.sendSessionStatistics();
			_sessionEventBuilder.unregisterListeners();
			_sessionEventBuilder = null;
		}
		if (_wearableEventBuilder != null) {
			_wearableEventBuilder.sendWearableStatistics();
			_wearableEventBuilder = null;
		}
	}

	/**
	 * Starts the named screen unless it is the current one; the current screen, if any, is told
	 * that it is being replaced.
	 * 
	 * @param activity Class name of the screen to start, or null to only close the current one
	 * @param source The message causing the launch, or -1 for none
	 */
	private void launchActivity(String activity, int source) {
		if (_currentActivity == null || _currentActivity.isFinishing() || !_currentActivity.getClass().getName().equals(activity)) {
			if (_currentActivity != null) {
				Message msg = new Message();
				msg.what = IUIMessageListener.FINISH;
				forwardMessage(msg);
			}
			if (activity != null) {
				Intent intent = new Intent();
				intent.setClassName(this, activity);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (source != -1) {
					// The source travels as an int extra under the Intent.ACTION_VIEW key.
					intent.putExtra(Intent.ACTION_VIEW, source);
				}
				startActivity(intent);
			}
		}
	}

	/**
	 * Passes a message to the current screen; without one it is dropped.
	 */
	private void forwardMessage(Message msg) {
		if (_currentActivity instanceof IUIMessageListener) {
			((IUIMessageListener) _currentActivity).handleG2MMessage(msg);
		} else {
			Log.error("CurrentActivity is null (cannot handle message). Dropping message [" + msg.what + "]");
		}
	}

	private String homeScreen() {
		return SCREENS + (ApplicationModel.getInstance().isATablet() ? "HomeScreenActivityTablet" : "HomeScreenActivityPhone");
	}

	private String inSessionScreen() {
		return SCREENS + (ApplicationModel.getInstance().isATablet() ? "InSessionActivityTablet" : "InSessionActivityPhone");
	}

}
