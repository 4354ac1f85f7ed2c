/*
 * Builds RestRequest instances, passing true for authenticated requests and false for plain ones.
 */
package com.seltaren.universal.networking.rest;

public class RestRequestFactory implements IRestRequestFactory {

	@Override
	public RestRequest createAuthenticatedRestRequest() {
		return new RestRequest(true);
	}

	@Override
	public RestRequest createRestRequest() {
		return new RestRequest(false);
	}

}
