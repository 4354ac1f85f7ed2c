/*
 * Caches the certificate type and logging level and keeps them in step with G2MSharedPreferences.
 * G2MApplication.onCreate calls initialize, which fills both caches from the stored values. An
 * empty stored value falls back to the live certificate type or to the logger's current level.
 * Each setter compares against its cache, so setting the same value again does nothing. A new
 * certificate type reloads the trust managers and the SSL factory, then tells native code whether
 * to use the live certificate. The environment is passed straight through to the preferences and
 * is not cached.
 */
package com.seltaren.android.gotomeeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.G2MSSLSocketFactory;
import com.seltaren.universal.miscellaneous.KeyStoreLoader;

import unnamed.G2MLog;

public class G2MDebugSetting {
	/**
	 * Both caches stay empty until initialize runs, so before then any non-empty value counts as a
	 * change.
	 */
	private static String certType = "";
	private static String loggingLevel = "";

	/**
	 * Only a changed value is acted on. The value is stored and cached before the trust managers
	 * reload; if the reload throws, the cached value reverts so a second call with the same value retries.
	 */
	public static void setCertificateType(String certificateType) {
		if (!certType.equals(certificateType)) {
			G2MSharedPreferences.setCertificateType(certificateType);
			String previousCertType = certType;
			certType = certificateType;
			try {
				KeyStoreLoader.loadTrustManager();
				G2MSSLSocketFactory.resetFactory();
	
				String storedCertType = G2MSharedPreferences.getCertificateType();
				String liveCert = G2MSharedPreferences.CertType.LIVE.toString();
				// An empty stored type counts as live, matching the fallback in loadDefaults; for
				// example, a stored "" gives useLiveCert true.
				boolean useLiveCert = storedCertType.equals("") ||
				                      storedCertType.equals(liveCert);
				_useLiveCert(useLiveCert);
				Log.info("certType = " + storedCertType + " liveCert = " +
				          liveCert + " useLive = " + useLiveCert);
			} catch (Exception ex) {
				Log.error("Unable to initialize KeyStoreLoader, will not be able to authenticate ssl connections. KeyStore loaded="
						+ KeyStoreLoader.isKeyStoreLoaded());
				certType = previousCertType;
			}
		}
	}

	public static void setUseLiveCert(boolean useLiveCert) {
		_useLiveCert(useLiveCert);
	}

	/**
	 * Native method: calling it before the library that holds it is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private static native void _useLiveCert(boolean useLiveCert);

	/**
	 * Always returns true; its only work is filling the caches.
	 */
	static boolean initialize() {
	    loadDefaults();
		return true;
	}

	public static String getCertificateType() {
		return certType;
	}
	
	// Persists and applies the logging level
	public static void setLoggingLevel(String level) {
		if (!loggingLevel.equals(level)) {
		    G2MSharedPreferences.setLoggingLevel(level);

		    G2MLog.setLevel(level);
			// The cache is updated only after G2MLog.setLevel returns, so if that call throws, the
			// same level is retried on the next call.
			loggingLevel = level;
		}
	}
	
	public static String getLoggingLevel() {
		return loggingLevel;
	}
	
	public static void setEnvironment(String environment) {
		G2MSharedPreferences.setSelectedEnvironment(environment);
	}
	
	/**
	 * Read from the preferences on every call, since no cache is kept.
	 */
	public static String getSelectedEnvironment() {
		return G2MSharedPreferences.getSelectedEnvironment();
	}
	
	// load stored settings, falling back to defaults when empty
	private static void loadDefaults() {
	    String value = G2MSharedPreferences.getCertificateType();
	    certType = (value.equals("")) ? G2MSharedPreferences.CertType.LIVE.toString() : value;

	    value = G2MSharedPreferences.getLoggingLevel();
	    loggingLevel = (value.equals("")) ? G2MLog.getLevelName() : value;
	}

}
