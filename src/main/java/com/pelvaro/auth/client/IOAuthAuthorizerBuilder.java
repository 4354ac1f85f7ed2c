package com.pelvaro.auth.client;

import com.pelvaro.auth.client.persist.IPersistCryptoAgent;

import java.net.URISyntaxException;
import java.util.concurrent.Executor;

/**
 * Builder of OAuth authorizers. The user of the client library sets parameters
 * by calling set methods on a builder instance.
 */
public interface IOAuthAuthorizerBuilder<IDerivedAuthBuilder extends IOAuthAuthorizerBuilder<?>> {

	/**
	 * Set the URI where the finished product should look to obtain an access token.
	 * 
	 * @param uri requires https.
	 */
	IDerivedAuthBuilder setTokenUri( String uri ) throws InsecureSchemeUriException, URISyntaxException;

    /**
     * Set the URI where the finished product can revoke
     * the refresh token and forget access tokens
     * 
     * @param uri
     */
    IDerivedAuthBuilder setRevokeUri( String uri ) throws InsecureSchemeUriException, URISyntaxException;

	/**
	 * Set the OAuth 2.0 client id.
	 */
	IDerivedAuthBuilder setClientId( String clientId );
	
	/**
	 * Set the OAuth 2.0 client secret.
	 */
	IDerivedAuthBuilder setClientSecret( String clientSecret );

	/**
	 * Set a space delimited list of requested authorization scopes.
	 */
	IDerivedAuthBuilder setScope(String scope);

	/**
	 * Set a list of requested authorization scopes.
	 */
	IDerivedAuthBuilder setScopes(String[] scopes);

	/**
	 * Set the client authentication method
	 */
	IDerivedAuthBuilder setClientAuthenticationMethod(ClientAuthenticationMethod method);
	
  	/**
  	 * Set a crypto agent (an object implementing the {@link IPersistCryptoAgent}
  	 * interface) used for the persistent state.
  	 */
  	IDerivedAuthBuilder setCryptoAgent(IPersistCryptoAgent cryptoAgent);

	/**
	 * Set a token agent factory.
	 * 
	 * @param tokenAgentFactory
	 */
	IDerivedAuthBuilder setTokenAgentFactory(ITokenAgentFactory tokenAgentFactory);

	/**
	 * Set an HTTP transport.
	 */
	IDerivedAuthBuilder setHttpTransport(HttpTransport transport);

	/**
	 * Set a JSON processor.
	 */
	IDerivedAuthBuilder setJsonProcessor(JsonProcessor json);
	
	/**
	 * Set the Executor for executing HTTP requests, waiting for the response and examining it for authentication.
	 * <p>
	 * This can be the same Executor used for executing callbacks, but doesn't need to be.
	 */
	IDerivedAuthBuilder setOffThreadExecutor(Executor offThreadExecutor);

	/**
	 * Set the Executor for executing callbacks.
	 * <p>
	 * This can be the same Executor used for executing off-thread requests, but it doesn't need to be.
	 */
	IDerivedAuthBuilder setCallbackExecutor(Executor callbackExecutor);
	
	/**
	 * This <i>byte[]</i> contains serialized state of an authorizer. An
	 * <b>IHttpAuthorizer</b> instance provides this value in its getPersistentState()
	 * method and you can pass this value to the setter here to restore the
	 * <b>IHttpAuthorizer</b>.
	 * 
	 * @param persistentState is the stored state of an authorizer instance.
	 * 
	 * @see IHttpAuthorizer#getPersistentState()
	 */
	IDerivedAuthBuilder setPersistentState(byte[] persistentState);
	
	/**
	 * Chooses how the client id and client secret set on the builder are presented to the token
	 * endpoint.
	 */
	public enum ClientAuthenticationMethod {
		
		/**
		 * HTTP Basic Authentication.
		 */
		BASIC_AUTHENTICATION,
		
		/**
		 * Client credentials passed as request parameters.
		 */
		CLIENT_PARAMETERS_AUTHENTICATION
	}
}
