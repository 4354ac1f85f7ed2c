/*
 * Converts redirect modes both ways between the builder's enum and the enum of the persisted
 * state.
 */
package com.pelvaro.auth.client.persist;

import com.pelvaro.auth.client.IOAuthCodeGrantAuthorizerBuilder;
import com.pelvaro.proto.comm.http.auth.AuthPersistence.OAuthState;

/**
 * Maps the builder's redirect mode to the persisted one and back.
 */
final class RedirectMode {

	static OAuthState.RedirectMode apiToProto(IOAuthCodeGrantAuthorizerBuilder.RedirectMode mode) {
		switch (mode) {
		case REDIRECT_OOB:
			return OAuthState.RedirectMode.eRedirectOob;
		case REDIRECT_OOB_AUTO:
			return OAuthState.RedirectMode.eRedirectOobAuto;
		// Every mode other than the two out-of-band ones maps to normal; a null mode throws
		// NullPointerException at the switch.
		default:
			return OAuthState.RedirectMode.eRedirectNormal;
		}
	}

	static IOAuthCodeGrantAuthorizerBuilder.RedirectMode protoToApi(OAuthState.RedirectMode mode) {
		switch (mode) {
		case eRedirectOob:
			return IOAuthCodeGrantAuthorizerBuilder.RedirectMode.REDIRECT_OOB;
		case eRedirectOobAuto:
			return IOAuthCodeGrantAuthorizerBuilder.RedirectMode.REDIRECT_OOB_AUTO;
		// Any other persisted value also falls back to a normal redirect.
		default:
			return IOAuthCodeGrantAuthorizerBuilder.RedirectMode.REDIRECT_NORMAL;
		}
	}

	private RedirectMode() {
	}
}
