package com.pelvaro.auth.client.persist;

import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState.AuthType;

/**
 * An implementation for serializing the state of the "user name and password" flow.
 */
public class PasswordStateSerializer extends AuthStateSerializerBase {

	/**
	 * Create a serializer for the User Name/Password flow state.
	 */
	public PasswordStateSerializer(String tokenUri, String[] requestedScopes) {
		super(tokenUri, requestedScopes);
	}

	@Override
	void configAuthStateBuilderForType(OAuthState.Builder builder) {
		// Only the type is stored for this flow. The token URI, refresh token and scope are
		// written by the base class.
		builder.setAuthType(AuthType.eAuthPassword);
	}

	@Override
	void validateAuthStateBuilderForType(OAuthState state)
			throws SerializedParamMismatchException {
		// State saved by another flow, such as the code grant, is rejected here.
		if (state.getAuthType() != AuthType.eAuthPassword) {
			throw new SerializedParamMismatchException();
		}
	}

}
