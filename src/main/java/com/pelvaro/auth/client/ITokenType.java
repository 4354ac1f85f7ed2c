package com.pelvaro.auth.client;

import com.pelvaro.proto.comm.http.auth.AuthPersistence;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.protobuf.InvalidProtocolBufferException;

/** Abstracts variation in code related to an OAuth 2.0 token type. */
interface ITokenType {

	/** The authentication scheme name. */
	public String scheme();

	/** Get the Authorization header value, given method and URI. */
	public String getAuthorizationHeaderValue( String method, String uri,
	       Credential credential ) throws RequestNotInitializedException;
	
	/**
	 * Return a Credential based on persisted state.
	 * 
	 * NOTE: The refresh token, if present, is loaded as well.
	 */
	public Credential createCredential( AuthPersistence.OAuthState state, Credential.Builder builder ) throws InvalidProtocolBufferException;

	/** Load the response into a new credential. */
	public Credential createCredential(TokenResponse response,
			Credential.Builder builder);

	/** Persist the access information of the credential.
	 * The refresh token is saved elsewhere.
	 */
	public AuthPersistence.AccessInfo persistAccessInfo(Credential credential);
	
}
