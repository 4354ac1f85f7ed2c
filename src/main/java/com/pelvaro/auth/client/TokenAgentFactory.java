package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.Credential;

/**
 * The token agent factory to set on a builder: it makes {@link TokenAgent} instances.
 */
public class TokenAgentFactory implements ITokenAgentFactory {

	IHttpTokenAgent create( Credential credential, String[] scopes, ITokenType tokenType, ITokenAgentListener listener ) {
		return new TokenAgent()
			.setCredential( credential )
			.setScopes( scopes )
			.setTokenType( tokenType )
			.setListener( listener );
	}
}
