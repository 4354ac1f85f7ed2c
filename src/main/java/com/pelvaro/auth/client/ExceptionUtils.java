/*
 * Static helpers for error handling: render a stack trace as a string, map OAuth token errors to
 * AuthorizationFailureException, and widen any Throwable to an Exception.
 */
package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ExceptionUtils {
	
	public static String getStackTraceAsString( Throwable t )
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		t.printStackTrace( pw );
		
		return sw.toString();
	}

	public static AuthorizationFailureException createAuthFailExceptionFor(
			TokenErrorResponse tokenError )
	{
		return new AuthorizationFailureException(
			tokenError.getError(),
			tokenError.getErrorDescription()
		);
	}

	public static AuthorizationFailureException createAuthFailExceptionFor(
			TokenResponseException trx )
	{
		TokenErrorResponse tokenError = trx.getDetails();
		// With no parsed error body, the cause-only constructor sets the error code to
		// "(unknown)".
		if ( tokenError == null )
		{
			return new AuthorizationFailureException( trx );
		}
		else
		{
			return new AuthorizationFailureException(
				tokenError.getError(),
				tokenError.getErrorDescription(),
				trx
			);
		}
	}

	public static Exception toException( Throwable t )
	{
		Exception x;
		// An Exception is returned unchanged, while an Error or other Throwable is wrapped as the
		// cause of a new RuntimeException.
		if ( t instanceof Exception )
		{
			x = (Exception)t;
		}
		else
		{
			x = new RuntimeException( t );
		}
		return x;
	}

	/**
	 * The private constructor prevents instantiation.
	 */
	private ExceptionUtils() {
	}
}
