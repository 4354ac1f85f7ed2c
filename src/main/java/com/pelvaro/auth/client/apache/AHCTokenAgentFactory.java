package com.pelvaro.auth.client.apache;

import com.pelvaro.auth.client.TokenAgent;
import com.pelvaro.auth.client.TokenAgentFactory;

/**
 * The token agent factory to set on the builder of an authorizer that an
 * {@link AuthorizedHttpClient} uses.
 */
public class AHCTokenAgentFactory extends TokenAgentFactory {

	@Override
	protected TokenAgent newTokenAgent() {
		return new AHCTokenAgent();
	}
}
