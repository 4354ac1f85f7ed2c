package com.pelvaro.auth.client;

import java.util.logging.Logger;

public final class AuthLogger {

	public static Logger get() {
		// The logger is named after this package, "com.pelvaro.auth.client", so package-level
		// logging configuration applies to it.
		return Logger.getLogger( AuthLogger._getName() );
	}
	
	// IMPLEMENTATION
	
	private static String _getName() {
		return AuthLogger.class.getPackage().getName();
	}
}
