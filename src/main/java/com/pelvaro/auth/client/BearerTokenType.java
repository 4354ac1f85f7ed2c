/*
 * Bearer-scheme ITokenType that formats "Bearer <token>" Authorization headers and converts a
 * Credential to and from persisted AccessInfo. The AccessInfo token bytes hold a serialized
 * BearerTokenInfo. persistAccessInfo writes the access token and expiration time, and
 * createCredential(OAuthState, ...) reads them back along with the refresh token. The
 * TokenResponse overload fills a new credential from a server reply.
 */
package com.pelvaro.auth.client;

import com.pelvaro.proto.comm.http.auth.AuthPersistence;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

class BearerTokenType implements ITokenType {

	@Override
	public String scheme() {
		return OAUTH2_BEARER_AUTH_SCHEME;
	}

	/**
	 * The method and uri arguments are ignored, because a bearer header depends only on the access
	 * token.
	 */
	@Override
	public String getAuthorizationHeaderValue(String method, String uri, Credential credential) {
		// Format: "Bearer <access token>"
		return scheme() + " " + credential.getAccessToken();
	}
	
	@Override
	public Credential createCredential( AuthPersistence.OAuthState state, Credential.Builder builder )
			throws InvalidProtocolBufferException {
		
		Credential credential = builder.build();
		
		if ( state.hasRefreshToken() )
			credential.setRefreshToken( state.getRefreshToken() );
		
		AuthPersistence.AccessInfo accessInfo = state.getAccessInfo();
		
		// A field absent from the persisted state is simply left unset on the credential.
		if ( accessInfo.hasExpirationTime() )
			credential.setExpirationTimeMilliseconds( accessInfo.getExpirationTime() );
		
		if ( accessInfo.hasTokenInfo() )
		{
			ByteString accessTokenInfo = accessInfo.getTokenInfo(); // from bearer token info
			
			// Malformed token bytes make parseFrom throw InvalidProtocolBufferException, which
			// propagates to the caller.
			AuthPersistence.BearerTokenInfo bearerInfo = AuthPersistence.BearerTokenInfo.parseFrom( accessTokenInfo );
			credential.setAccessToken( bearerInfo.getAccessToken() );
		}
		
		return credential;
	}
	
	@Override
	public Credential createCredential( TokenResponse response, Credential.Builder builder )
	{
		return builder.build()
			.setFromTokenResponse( response );
	}

	@Override
	public AuthPersistence.AccessInfo persistAccessInfo(Credential credential) {
		ByteString tokenInfo = AuthPersistence.BearerTokenInfo.newBuilder()
			.setAccessToken( credential.getAccessToken() )
			.build()
			.toByteString();
		
		// A missing expiration time is persisted as 0
		Long expirationTime = credential.getExpirationTimeMilliseconds();
		// An expiration time saved as 0 here is set, so on reload it comes back as 0 rather than
		// as absent.
		if ( expirationTime == null )
			expirationTime = 0L;
		
		return AuthPersistence.AccessInfo.newBuilder()
			.setAuthScheme( authScheme() )
			.setExpirationTime( expirationTime )
			.setTokenInfo( tokenInfo ) // as BearerTokenInfo.
			.build();
	}

	AuthPersistence.AccessInfo.AuthScheme authScheme() {
		return AuthPersistence.AccessInfo.AuthScheme.eSchemeBearer;
	}

	static final String OAUTH2_BEARER_AUTH_SCHEME = "Bearer";
}
