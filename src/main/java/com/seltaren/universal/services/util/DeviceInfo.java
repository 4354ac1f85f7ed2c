/*
 * Collects device, platform and network facts as strings, mostly read directly from Build fields,
 * the default Locale, the VM runtime, Android system services and /proc/version.
 * getDeviceInfoString joins most of these facts into one multi-line block between a header line
 * and a footer line. It calls the private helpers for the kernel version, carrier, mobile network
 * type, device ID and current connection. The helpers that need a Context take it from the
 * ApplicationModel singleton. When no context is available, they return a fixed placeholder such
 * as "No connection", "Unknown" or "NotAvaliable".
 */
package com.seltaren.universal.services.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

	/**
	 * Reports the kind of the active network. A network that is only connecting still counts. WIFI
	 * and MOBILE get their own labels, and every other type reads "UnKnown". With no context, no
	 * active network, or one that is neither connected nor connecting, the result is "No
	 * connection".
	 */
	private static String getEnabledNetwork() {
		NetworkInfo netInfo = null;
		Context context = ApplicationModel.getInstance().getContext();
		if (context != null) {
			ConnectivityManager connManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = connManager.getActiveNetworkInfo();
			if(netInfo != null && netInfo.isConnectedOrConnecting())
			{
				int netType = netInfo.getType();
				if(netType == ConnectivityManager.TYPE_WIFI)
					return "Wifi connection";
				else if(netType == ConnectivityManager.TYPE_MOBILE)
					return "Mobile data connection";
				else 
					return "UnKnown";
			}			
		}
		return "No connection";
	}
	
	private static String getFormattedKernelVersion() {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				String procVersionStr = br.readLine();

				// Add non-capturing group in order to rule matching against "(gcc version ...)"
				// 		Example:
				//			Linux version 2.6.32.9-g103d36e (user@host) 
				//			(gcc version 3.4.3 (CodeSourcery ARM 2005q3-2) ) #1 PREEMPT Fri Apr 27 15:21:40 EDT 2012
				final String PROC_VERSION_REGEX =
						"\\w+\\s+" +		// "Linux"
						"\\w+\\s+" +		// "version"
						"([^\\s]+)\\s+" +	// version string
						"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + 	// user@host
						"\\(.*?" +														// "gcc compiler" (can appear in */proc/version if kernel is compiled with compiler)
						"(?:\\(.*?\\)" + 
						").*?\\)\\s+" +	
						"([^\\s]+)\\s+" +	// "#11"
						"(?:PREEMPT\\s+)?" + // "PREEMPT" (optional)
						"(.+)";				// date

				Pattern p = Pattern.compile(PROC_VERSION_REGEX);
				Matcher m = p.matcher(procVersionStr);

				// matches() requires the whole line to fit the pattern, not just a prefix of it.
				if (!m.matches()) {
					Log.error("Regex did not match on /proc/version: " + procVersionStr);
					return "Unavailable";
				} else if (m.groupCount() < 4) {
					Log.error("Regex match on /proc/version only returned " + m.groupCount() + " groups");
					return "Unavailable";
				} else {
					return (new StringBuilder(m.group(1)).append(", ") // 2.6.32.9-g103d36e 
							.append(m.group(2)).append(" ") // user@host
							.append(m.group(3)).append(", ") // #1
							.append(m.group(4))).toString(); // Fri Apr 27 15:21:40 EDT 2012
				}
			}
			finally {
				// Runs on every return path above, including both "Unavailable" returns, so the
				// reader is closed before the method leaves. An IOException from close is caught
				// below in the same way as one from reading.
				br.close();
			}
		} catch (IOException e) {
			Log.error("IO Exception when getting kernel version for Device Info screen", e);
			return "Unavailable";
		}
	}
	
	public static String getAdvertisingId(){
		return "";
	}
	
	/**
	 * Returns the Settings.Secure ANDROID_ID read through the application context. It keeps
	 * "NotAvaliable" when the ApplicationModel or its context is null.
	 */
	public static String getDeviceID(){
		String deviceId = "NotAvaliable";
		if (ApplicationModel.getInstance()!=null && ApplicationModel.getInstance().getContext()!=null){
			Context context= ApplicationModel.getInstance().getContext().getApplicationContext();
			if (context!=null){
				deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
			}
		}
		return deviceId;
	}
	
	/**
	 * Writes one "label: value" line per fact between the header and footer. The kernel, carrier,
	 * network type, device ID and connection lines query the system at call time, so repeated
	 * calls can differ.
	 */
	public static String getDeviceInfoString() {
		StringBuffer buffer = new StringBuffer();

		 buffer.append("---------------- DEVICE INFO ----------------  \n");

		 buffer.append("android.os.Build.DEVICE: " + android.os.Build.DEVICE + "\n");
		 buffer.append("android.os.Build.MANUFACTURER : " + android.os.Build.MANUFACTURER + "\n");
		 buffer.append("android.os.Build.BRAND : " + android.os.Build.BRAND + "\n");
		 buffer.append("android.os.Build.MODEL: " + android.os.Build.MODEL + "\n");
		 buffer.append("android.os.Build.PRODUCT: " + android.os.Build.PRODUCT + "\n");
		 buffer.append("android.os.Build.DEVICE : " + android.os.Build.DEVICE+ "\n");
		 buffer.append("android.os.Build.DISPLAY : " + android.os.Build.DISPLAY+ "\n");
		 buffer.append("android.os.Build.CPU_ABI : " + android.os.Build.CPU_ABI+ "\n");
		 buffer.append("android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE + "\n");
		 buffer.append("android.os.Build.VERSION.SDK: " + android.os.Build.VERSION.SDK + "\n");
		 buffer.append("android.os.Build.VERSION.SDK_INT: " + String.valueOf(android.os.Build.VERSION.SDK_INT) + "\n");
		 buffer.append("Kernel Version: " + getFormattedKernelVersion() + "\n");
		 buffer.append("GoToMeeting Application Version: " + VersionCheck.getInstance().getVersion() + "\n");
		 buffer.append("Network Operator: " + getNetworkOperatorName() + "\n");
		 buffer.append("Network Type: " + getNetworkType() + "\n");
		 buffer.append("Device ID: " + getDeviceID() + "\n");
		 buffer.append("Current Network : " + getEnabledNetwork() + "\n");

		 buffer.append("---------------- DEVICE INFO END ----------------  \n");

		 return buffer.toString();
	} /* getDeviceInfoString */

	/*
	 * Hardware make
	 */
	public static String getHardwareMake() {
    	return Build.MANUFACTURER;
	}

	/*
	 * Total memory currently held by the VM
	 */
	public static String getHardwareMemory() {
		// totalMemory is the number of bytes currently reserved by the VM, not the device's RAM,
		// given here as a decimal string.
		return  Long.toString((Runtime.getRuntime().totalMemory()));
	}
	
	public static String getHardwareModel() {
		return Build.MODEL;
	}

	public static String getHardwareName() {
		return Build.BRAND;
	}

	/*
	 * Get the name of the wireless carrier
	 */
	public static String getNetworkOperatorName() {
		// Falls back to "Unknown" only when no context is available; otherwise the
		// TelephonyManager's carrier name is returned unchanged.
		TelephonyManager manager = getTelephonyService();
		if (manager != null) {
			return manager.getNetworkOperatorName();
		}

		return "Unknown"; // Default value
	}
	
	/*
	 * Current network type
	 */
	private static String getNetworkType() {
		// Stays "unknown" when there is no context or when the reported code is not one of the
		// listed cases, for example NETWORK_TYPE_LTE. Only NETWORK_TYPE_UNKNOWN itself produces
		// the upper-case label.
		String ret = "unknown";

		TelephonyManager telephonyManager = getTelephonyService();
		if (telephonyManager != null) {
			int type = telephonyManager.getNetworkType();
			switch (type) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				ret = "NETWORK_TYPE_1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				ret = "NETWORK_TYPE_CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				ret = "NETWORK_TYPE_EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				ret = "NETWORK_TYPE_EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				ret = "NETWORK_TYPE_EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				ret = "NETWORK_TYPE_GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				ret = "NETWORK_TYPE_HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				ret = "NETWORK_TYPE_HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				ret = "NETWORK_TYPE_HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				ret = "NETWORK_TYPE_UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				ret = "NETWORK_TYPE_UNKNOWN";
				break;
			}
		}

		return ret;
	}

	/** Device Platform */
	
	/*
	 * Platform architecture
	 */
    public static String getPlatformArch() {
    	return android.os.Build.CPU_ABI;
    }

	/*
	 * Platform build
	 */
	public static String getPlatformBuild() {
		// This is the SDK level as a number, for example "23", not a build identifier.
		return String.valueOf(android.os.Build.VERSION.SDK_INT);
	}

	/*
	 * Platform locale
	 */
	public static String getPlatformLocale() {
		// Locale.toString joins language and country with an underscore, for example "en_US".
		return Locale.getDefault().toString();
	}
	
	/*
	 * Platform name
	 */
    public static String getPlatformName() {
    	return android.os.Build.DEVICE;
    }

	/*
	 * Platform version
	 */
	public static String getPlatformVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/*
	 * Engine RunID
	 */
    public static String getRunId() {
    	return "";
    }

    /*
     * Get the telephony manager instance
     */
	private static TelephonyManager getTelephonyService() {
		// Used by both telephony readers; a null return is how they learn that no context exists.
		Context context = ApplicationModel.getInstance().getContext();
		if (context != null) {
			return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		return null;		
	}
}
