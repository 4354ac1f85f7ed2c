/*
 * Holds the code-grant settings assembled by the builder and creates a fresh
 * OAuthCodeGrantTokenFlow for each completion passed to createInitialFlow.
 */
package com.pelvaro.auth.client;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.json.JsonFactory;

import java.util.concurrent.Executor;

class OAuthCodeGrantTokenFlowFactory
 implements IOAuthInitialFlowFactory {

   private String _clientId;
   private String _grantUri;
   private String _redirectUri;
   private String _matchRedirectUri;
   private String _tokenUri;
   /**
    * Stored as given; each flow passes them through Scope.makeCanonical itself.
    */
   private String[] _scopes;
   private HttpExecuteInterceptor _clientAuthentication;
   private Executor _offThreadExecutor;
   private Executor _callbackExecutor;
   private com.google.api.client.http.HttpTransport _httpTransport;
   private JsonFactory _jsonFactory;
   /**
    * Shared by every flow created here. A one-shot source from setGrantCode serves its code to the
    * first flow that asks, and later flows that request a code get the "already consumed" failure.
    */
   private IOAuthCodeGrantSource _codeGrantSource;

   OAuthCodeGrantTokenFlowFactory(
      String clientId,
      String grantUri,
      String redirectUri,
      String matchRedirectUri,
      String tokenUri,
      String[] scopes,
      IOAuthCodeGrantSource codeGrantSource,
      Executor offThreadExecutor,
      Executor callbackExecutor,
      com.google.api.client.http.HttpTransport httpTransport,
      JsonFactory jsonFactory,
      HttpExecuteInterceptor clientAuthentication) {

      _clientId = clientId;
      _grantUri = grantUri;
      _redirectUri = redirectUri;
      _matchRedirectUri = matchRedirectUri;
      _tokenUri = tokenUri;
      _scopes = scopes;
      _codeGrantSource = codeGrantSource;
      _offThreadExecutor = offThreadExecutor;
      _callbackExecutor = callbackExecutor;
      _httpTransport = httpTransport;
      _jsonFactory = jsonFactory;
      _clientAuthentication = clientAuthentication;
   }

   /**
    * Each call returns a new flow with its own _complete flag, so one flow finishing does not
    * block a later one.
    */
   @Override
   public IAuthorizationFlow createInitialFlow(
         IAuthFlowCompletion completion) {
      return new OAuthCodeGrantTokenFlow(
         completion,
         _clientId,
         _grantUri,
         _redirectUri,
         _matchRedirectUri,
         _tokenUri,
         _scopes,
         _codeGrantSource,
         _offThreadExecutor,
         _callbackExecutor,
         _httpTransport,
         _jsonFactory,
         _clientAuthentication);
   }

}
