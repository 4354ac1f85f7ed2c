package com.pelvaro.auth.client.persist;

import com.pelvaro.proto.comm.http.auth.AuthPersistence.AccessInfo;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Turns the state of an authorizer into bytes and back, checking on the way back that the state
 * belongs to the flow and settings of the authorizer being built.
 */
public interface IAuthStateSerializer {

	byte[] serializeAuthState(String refreshToken, AccessInfo accessInfo, String[] actualScopes);

	OAuthState deserializeAuthState(byte[] data)
			throws InvalidProtocolBufferException, SerializedParamMismatchException;
}
