package com.seltaren.android.gotomeeting;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppEnvironment;
import unnamed.DeviceIdGenerator;
import unnamed.G2MLog;
import unnamed.Log2;
import unnamed.MemoryMonitor;
import unnamed.PhoneCallStateListener;
import unnamed.SecurePrefs;
import unnamed.VersionChecker;

/**
 * Holds process-wide meeting state in statics; onCreate fixes the order in which shared singletons
 * are set up before any activity or service runs.
 */
public class G2MApplication extends Application {
	public static enum MeetingStage {PreMeeting, Joining, Hallway, WaitingRoom, CallInProgress, PostMeeting}
	public static enum JoinMode {Normal, ReJoin, ViaURL}

	public static JoinMode joinMode;

	public static UILauncherActivity launcherActivity;
	private static IG2MController controller;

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

	static void setController(IG2MController controller) {
		G2MApplication.controller = controller;
	}

	public static IG2MController getController() {
		return controller;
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
					Log2.error("Regex did not match on /proc/version: "
							+ procVersionString);
					return "Unavailable";
				} else if (matcher.groupCount() < 4) {
					Log2.error("Regex match on /proc/version only returned "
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
			Log2.error(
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
	 * Calls VersionChecker and the system services, so it is only logged at the end of onCreate,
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
				.append("GoToMeeting Application Version: " + VersionChecker.getInstance().getInstalledVersion() + "\n");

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

		// The context and logger come first because the steps below may log or need the context.
		AppEnvironment.getInstance().setContext(this);
		G2MLog.init(this);
		DeviceIdGenerator.initDeviceId((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), getContentResolver());
		
		// Initialize SecurePrefs
		SecurePrefs.init(this);
		
		// SecurePrefs must be initialized before this point, because the version check's disabled
		// flag is read from it.
		VersionChecker.getInstance().init(this);
		// are we disabling the version checker
		VersionChecker.getInstance().setDisabled(SecurePrefs.isDefaultDisableVersionCheck());
		VersionChecker.getInstance().logVersion();
		
		// Reads stored cert type and logging level from SecurePrefs, so it has to come after
		// SecurePrefs.init.
		G2MDebugSetting.initialize();
		
		// Initialize JNI with the app's files directory
		JNI.initialize(getFilesDir().getAbsolutePath() + "/");

		// The path always ends in "/". Native loading runs in the background, so onCreate does not
		// wait for it.
		PhoneCallStateListener.getInstance().startListening();

		// Set memory thresholds for this device.
		MemoryMonitor.setAdditionalThresholdBytes2(524288);
		MemoryMonitor.setTargetVmHeapSize(10 * 1024 * 1024);
		MemoryMonitor.setArtificialNhas(2*1024*1024);
		
		Log2.info(getDeviceInfo());
	}

}
