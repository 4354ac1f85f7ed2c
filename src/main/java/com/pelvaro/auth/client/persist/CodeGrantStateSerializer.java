/*
 * Records and checks the authorization-code-flow fields of a persisted OAuth state: on serialize
 * it stamps the auth type, grant URI, redirect URI and redirect mode onto the builder the base
 * class passes in, and on deserialize it rejects any state whose type differs, or whose fields
 * differ from a non-null value this serializer was built with.
 */
package com.pelvaro.auth.client.persist;

import com.pelvaro.auth.client.IOAuthCodeGrantAuthorizerBuilder;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState.AuthType;

/**
 * An implementation for serializing the state of the "authorization code" flow.
 */
public class CodeGrantStateSerializer extends AuthStateSerializerBase {

	/**
	 * Create a serializer for the Authorization Code flow state.
	 */
	public CodeGrantStateSerializer(String tokenUri, String grantUri,
			String redirectUri,
			IOAuthCodeGrantAuthorizerBuilder.RedirectMode redirectMode,
			String[] requestedScopes) {
		super(tokenUri, requestedScopes);
		_grantUri = grantUri;
		_redirectUri = redirectUri;
		_redirectMode = redirectMode;
	}

	@Override
	void configAuthStateBuilderForType(OAuthState.Builder builder) {
		builder
			.setAuthType(AuthType.eAuthCodeGrant)
			.setGrantUri(_grantUri)
			.setRedirectUri(_redirectUri)
			.setRedirectMode(RedirectMode.apiToProto(_redirectMode));
	}

	@Override
	void validateAuthStateBuilderForType(OAuthState state)
			throws SerializedParamMismatchException {
		
		if (state.getAuthType() != AuthType.eAuthCodeGrant) {
			throw new SerializedParamMismatchException();
		}
		// A null constructor argument skips its check, so such a serializer accepts any stored
		// grant URI.
		if (_grantUri != null && !_grantUri.equals(state.getGrantUri()))
			throw new SerializedParamMismatchException();
		if (_redirectUri != null && !_redirectUri.equals(state.getRedirectUri()))
			throw new SerializedParamMismatchException();
		// The stored proto enum is converted back to the API enum before the identity comparison.
		if (_redirectMode != null && _redirectMode != RedirectMode.protoToApi(state.getRedirectMode()))
			throw new SerializedParamMismatchException();
	}

	private String _grantUri;
	private String _redirectUri;
	private IOAuthCodeGrantAuthorizerBuilder.RedirectMode _redirectMode;
}
