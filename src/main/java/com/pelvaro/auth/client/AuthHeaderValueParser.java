package com.pelvaro.auth.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses one WWW-Authenticate challenge (RFC 6750 section 3), for example
 * <code>Bearer realm="example", error="invalid_token", error_description="The token expired"</code>.
 */
class AuthHeaderValueParser {

	private String _scheme;
	private final Map<String, String> _params = new HashMap<String, String>();

	AuthHeaderValueParser( String headerValue ) {
		if ( headerValue == null ) {
			return;
		}
		String value = headerValue.trim();
		int space = value.indexOf( ' ' );
		_scheme = ( space < 0 ) ? value : value.substring( 0, space );
		if ( _scheme.length() == 0 ) {
			_scheme = null;
		}
		if ( space >= 0 ) {
			parseParams( value.substring( space + 1 ) );
		}
	}

	/** auth-param: name=token or name="quoted string", separated by commas. */
	private void parseParams( String s ) {
		int i = 0;
		int n = s.length();
		while ( i < n ) {
			while ( i < n && ( s.charAt( i ) == ',' || Character.isWhitespace( s.charAt( i ) ) ) ) {
				i++;
			}
			int eq = s.indexOf( '=', i );
			if ( eq < 0 ) {
				return;
			}
			String name = s.substring( i, eq ).trim().toLowerCase();
			i = eq + 1;
			while ( i < n && Character.isWhitespace( s.charAt( i ) ) ) {
				i++;
			}
			StringBuilder value = new StringBuilder();
			if ( i < n && s.charAt( i ) == '"' ) {
				i++;
				while ( i < n && s.charAt( i ) != '"' ) {
					if ( s.charAt( i ) == '\\' && i + 1 < n ) {
						i++;
					}
					value.append( s.charAt( i++ ) );
				}
				i++;
			}
			else {
				while ( i < n && s.charAt( i ) != ',' ) {
					value.append( s.charAt( i++ ) );
				}
			}
			_params.put( name, value.toString().trim() );
		}
	}

	/** The scheme, such as "Bearer", or null. */
	String getScheme() {
		return _scheme;
	}

	/** The error parameter, or null. */
	String getError() {
		return _params.get( "error" );
	}

	/** The error_description parameter, or null. */
	String getErrorDescription() {
		return _params.get( "error_description" );
	}
}
