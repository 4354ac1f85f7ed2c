package com.pelvaro.auth.client.persist;

import com.pelvaro.auth.client.Scope;
import com.pelvaro.proto.comm.http.auth.AuthPersistence;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.AccessInfo;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A base class for implementing serializers for any of the OAuth flows.
 */
abstract class AuthStateSerializerBase implements IAuthStateSerializer {

	/**
	 * Create a base-class serializer.
	 * @param tokenUri An absolute URI pointing to the place where we obtain oauth access tokens
	 * @param requestedScopes An array of scope strings or null
	 */
	protected AuthStateSerializerBase(String tokenUri, String[] requestedScopes) {
		_tokenUri = tokenUri;
		_requestedScopes = requestedScopes;
	}

	/**
	 * Serializes an oauthstate structure
	 */
	public byte[] serializeAuthState(String refreshToken, AccessInfo accessInfo, String[] actualScopes) {
		// Protobuf setters reject null, so tokenUri and refreshToken must be non-null here, even
		// though deserialization accepts a null token URI.
		AuthPersistence.OAuthState.Builder state = OAuthState.newBuilder()
			.setTokenUri(_tokenUri)
			.setRefreshToken(refreshToken);
		
		configAuthStateBuilderForType(state);
		
		if (accessInfo != null) {
			state.setAccessInfo(accessInfo);
		}
		
		// Granted scopes are stored in canonical form. If none are given, the requested scopes are
		// stored as passed, which may be null.
		String[] scopes = (actualScopes == null) 
			? _requestedScopes
			: Scope.makeCanonical(actualScopes);
		String scope = Scope.fromMulti(scopes);
		// Null means no scopes. It is stored as the empty string because the builder cannot take
		// null.
		if (scope == null) {
			scope = "";
		}
		state.setAuthScope(scope);
		
		return state.build().toByteArray();
	}


	/**
	 * Deserializes an oauthstate structure
	 */
	public OAuthState deserializeAuthState(byte[] data)
			throws InvalidProtocolBufferException,
			SerializedParamMismatchException {
		// Malformed bytes fail here with InvalidProtocolBufferException before any field is
		// compared.
		OAuthState state = OAuthState.parseFrom(data);
		
		// A null token URI accepts whatever URI was stored.
		if (_tokenUri != null) {
			if (!_tokenUri.equals(state.getTokenUri())) {
				throw new SerializedParamMismatchException();
			}
		}
		
		validateAuthStateBuilderForType(state);
		
		if (_requestedScopes != null && state.hasAuthScope()) {
			
		}
		
		return state;
	}
	
	/**
	 * Add the state-specific fields to a newly created state builder.
	 */
	abstract void configAuthStateBuilderForType(OAuthState.Builder builder);
	
	/**
	 * Validate fields specific to this state type.  Throw a mismatch exception if
	 * any problems are found.
	 */
	abstract void validateAuthStateBuilderForType(OAuthState state) throws SerializedParamMismatchException;
	
	///////////////////////////////////////////////////////////////////////////
	// DATA
	///////////////////////////////////////////////////////////////////////////

	private String _tokenUri;
	private String[] _requestedScopes;
}
