package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.Credential;

/**
 * The token agent factory to set on a builder: it makes {@link TokenAgent} instances. A subclass
 * may make agents of a subclass of TokenAgent.
 */
public class TokenAgentFactory implements ITokenAgentFactory {

	IHttpTokenAgent create( Credential credential, String[] scopes, ITokenType tokenType, ITokenAgentListener listener ) {
		return newTokenAgent()
			.setCredential( credential )
			.setScopes( scopes )
			.setTokenType( tokenType )
			.setListener( listener );
	}

	protected TokenAgent newTokenAgent() {
		return new TokenAgent();
	}
}
