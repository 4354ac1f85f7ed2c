package com.pelvaro.auth.client;

import java.net.URISyntaxException;

/**
 * This type of authorizer obtains its initial token through an authorization code grant.
 * 
 * @see IHttpAuthorizer
 */
public interface IOAuthCodeGrantAuthorizerBuilder extends IOAuthAuthorizerBuilder<IOAuthCodeGrantAuthorizerBuilder> {
	
	/**
	 * Build the token authorizer.
	 * 
	 * @return a new token authorizer instance
	 */
	IHttpAuthorizer build();
	
	/**
	 * Set the code grant source object.
	 * 
	 * @param codeGrantSource A source of OAuth2 authorization grants.
	 */
	IOAuthCodeGrantAuthorizerBuilder setCodeGrantSource( IOAuthCodeGrantSource codeGrantSource );
	
	/**
	 * Set a code grant.
	 * 
	 * @param grantCode An authorization code from the authorization service.
	 */
	IOAuthCodeGrantAuthorizerBuilder setGrantCode( String grantCode );
	
	/**
	 * Set the URI of the authorization grant endpoint.
	 * 
	 * @param uri requires https.
	 */
	IOAuthCodeGrantAuthorizerBuilder setGrantUri( String uri ) throws InsecureSchemeUriException, URISyntaxException;
	
	/**
	 * Set the redirect URI.
	 * 
	 * @param uri requires https.
	 */
	IOAuthCodeGrantAuthorizerBuilder setRedirectUri( String uri ) throws InsecureSchemeUriException, URISyntaxException;

	/**
	 * Set the redirect mode for this workflow.
	 */
	IOAuthCodeGrantAuthorizerBuilder setRedirectMode( RedirectMode mode );

    /**
     * This is the value passed to setRedirectMode.
     */
    public enum RedirectMode {
        REDIRECT_NORMAL,
        
        REDIRECT_OOB,
        
        REDIRECT_OOB_AUTO
    }
}
