/*
 * Picks the token type for a fresh token response or for restored state, and throws
 * IllegalArgumentException for any scheme other than bearer.
 */
package com.pelvaro.auth.client;

import com.pelvaro.proto.comm.http.auth.AuthPersistence;
import com.google.api.client.auth.oauth2.TokenResponse;

/**
 * Chooses the token type of a token response or of persisted state. Bearer is the only one.
 */
final class TokenTypeFactory {

	static ITokenType createTokenTypeFor( TokenResponse response ) {
		String type = response.getTokenType();
		// The comparison ignores case, so a lower-case type still matches; a missing type fails
		// the same way as an unknown one.
		if ( type == null || !type.equalsIgnoreCase( BearerTokenType.OAUTH2_BEARER_AUTH_SCHEME ) ) {
			throw new IllegalArgumentException( "Token type \"" + type + "\" not supported." );
		}
		return new BearerTokenType();
	}

	static ITokenType createTokenTypeFor( AuthPersistence.OAuthState state ) {
		if ( state.getAccessInfo().getAuthScheme() != AuthPersistence.AccessInfo.AuthScheme.eSchemeBearer ) {
			throw new IllegalArgumentException( "Persisted auth scheme not supported." );
		}
		return new BearerTokenType();
	}

	private TokenTypeFactory() {
	}
}
