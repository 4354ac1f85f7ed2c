package com.seltaren.android.gotomeeting;

import unnamed.G2MLog;
import unnamed.G2MSslSocketFactory;
import unnamed.KeyStoreLoader;
import unnamed.Log2;
import unnamed.SecurePrefs;

public class G2MDebugSetting {
	private static String certType = "";
	private static String serverHost = "";

	/**
	 * Only a changed value is acted on. The value is stored and cached before the trust managers
	 * reload, so if the reload throws, a second call with the same value does nothing.
	 */
	public static void setCertType(String m) {
		if (!certType.equals(m)) {
			SecurePrefs.setCertType(m);
			certType = m;
			try {
				KeyStoreLoader.loadTrustManagers();
				G2MSslSocketFactory.reset();
	
				String storedCertType = SecurePrefs.getCertType();
				String liveCert = SecurePrefs.ServerMode.LIVE.toString();
				// An empty stored type counts as the live certificate, matching the default in
				// loadDefaults.
				boolean useLiveCert = storedCertType.equals("") ||
				                      storedCertType.equals(liveCert);
				_useLiveCert(useLiveCert);
				Log2.info("certType = " + storedCertType + " liveCert = " +
				          liveCert + " useLive = " + useLiveCert);
			} catch (Exception ex) {
				Log2.error("Unable to initialize KeyStoreLoader, will not be able to authenticate ssl connections. KeyStore loaded="
						+ KeyStoreLoader.isLoaded());
			}
		}
	}

	public static void setUseLiveCert(boolean useLiveCert) {
		_useLiveCert(useLiveCert);
	}

	private static native void _useLiveCert(boolean useLiveCert);

	static boolean initialize() {
	    loadDefaults();
		return true;
	}

	public static String getCertType() {
		return certType;
	}
	
	// Persists and applies the logging level
	public static void setServerHost(String loggingLevel) {
		if (!serverHost.equals(loggingLevel)) {
		    SecurePrefs.setLoggingLevel(loggingLevel);

		    G2MLog.setLevel(loggingLevel);
			serverHost = loggingLevel;
		}
	}
	
	public static String getServerHost() {
		return serverHost;
	}
	
	public static void setDebugFlag(String debugFlag) {
		SecurePrefs.setSelectedEnvironment(debugFlag);
	}
	
	public static String getStoredSetting() {
		return SecurePrefs.getSelectedEnvironment();
	}
	
	// load stored settings, falling back to defaults when empty
	private static void loadDefaults() {
	    String value = SecurePrefs.getCertType();
	    certType = (value.equals("")) ? SecurePrefs.ServerMode.LIVE.toString() : value;

	    value = SecurePrefs.getLoggingLevel();
	    serverHost = (value.equals("")) ? G2MLog.getLevelName() : value;
	}

}
