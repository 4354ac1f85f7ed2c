/*
 * Runs one authorization-code exchange for the authorizer. activate() builds the authorization URL
 * and asks the code source for a code; the source answers on this object with inspectNavigation
 * for each URI it reaches, or with grantAcquisitionFailure. The first navigation that starts with
 * the redirect URI is kept, and run() is queued on the off-thread executor, which parses out the
 * code and trades it for tokens at the token endpoint. The _complete flag lets only the first
 * matching navigation or failure take effect, so the completion hears at most one outcome.
 */
package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeResponseUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.json.JsonFactory;

import java.util.Arrays;
import java.util.concurrent.Executor;

class OAuthCodeGrantTokenFlow
   implements IAuthorizationFlow, IOAuthCodeGrantConsumer, Runnable {
   /**
    * Guarded by this, and set once by whichever callback arrives first.
    */
   private boolean _complete = false;
   private final IAuthFlowCompletion _completion;
   private String _clientId;
   private String _grantUri;
   private String _redirectUri;
   private String _matchRedirectUri;
   private String _tokenUri;
   private Executor _offThreadExecutor;
   private Executor _callbackExecutor;
   private com.google.api.client.http.HttpTransport _httpTransport;
   private JsonFactory _jsonFactory;
   private HttpExecuteInterceptor _clientAuthentication;
   private IOAuthCodeGrantSource _codeGrantSource;
   private String[] _scopes;
   private String _redirectedUri;

   OAuthCodeGrantTokenFlow(
         IAuthFlowCompletion completion,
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
      _completion = completion;
      _clientId = clientId;
      _grantUri = grantUri;
      _redirectUri = redirectUri;
      _matchRedirectUri = matchRedirectUri;
      _tokenUri = tokenUri;
      _offThreadExecutor = offThreadExecutor;
      _callbackExecutor = callbackExecutor;
      _httpTransport = httpTransport;
      _jsonFactory = jsonFactory;
      _clientAuthentication = clientAuthentication;
      // Calls to the source go through a CallbackExecutor proxy built with the callback executor
      // and an error handler that reports to this flow's completion.
      _codeGrantSource = CallbackExecutor.proxy(
                              IOAuthCodeGrantSource.class,
                              codeGrantSource,
                              _callbackExecutor,
                              new AuthFlowCompletionProxyErrorHandler(completion));
      // A null or empty scope list leaves _scopes null, so no scope parameter is added to the
      // grant URL.
      if (scopes != null && scopes.length > 0) {
         _scopes = Scope.makeCanonical(scopes);
      }
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.IAuthorizationFlow#activate()
    */
   @Override
   public void activate() {
      AuthorizationCodeRequestUrl urlBuilder = new AuthorizationCodeRequestUrl(
                  _grantUri,
                  _clientId);
      if (_scopes != null && _scopes.length > 0) {
         urlBuilder.setScopes(Arrays.asList(_scopes));
      }
      // The redirect URI sent here may be an out-of-band URN; run() sends the same one.
      String fullGrantUri =
         urlBuilder
            .setRedirectUri(_redirectUri)
            .build();
      _codeGrantSource.requestAuthorizationCode(
                  fullGrantUri,
                  this);
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.IOAuthCodeGrantConsumer#inspectNavigation(java.lang.String)
    */
   @Override
   public boolean inspectNavigation(String navigationUri) {
      // Uses a prefix match, so a redirect that carries query parameters still matches. Other URIs
      // return false and leave the flow untouched; once the flow is complete, matches still return
      // true but do nothing.
      boolean match = navigationUri.startsWith(_matchRedirectUri);
      if (!match) {
         return false;
      }
      synchronized (this) {
         if (_complete) {
            return match;
         }
         _complete = true;
      }
      // Written before execute, which gives run() on the executor a consistent view of it.
      _redirectedUri = navigationUri;
      try {
         _offThreadExecutor.execute(this);
      } catch(Exception x) {
         _completion.handleAuthFailure(x);
      }
      return match;
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.IOAuthCodeGrantConsumer#grantAcquisitionFailure(java.lang.Exception)
    */
   @Override
   public void grantAcquisitionFailure(Exception reason) {
      synchronized (this) {
        if (_complete) {
           return;
        }
        _complete = true;
      }
      _completion.handleAuthFailure(reason);
   }

   protected String parseAuthorizationCodeFromRedirectUri() throws Exception {
      AuthorizationCodeResponseUrl responseParser =
         new AuthorizationCodeResponseUrl(_redirectedUri);
      String errorInResponse = responseParser.getError();
      // An error parameter in the redirect becomes an AuthorizationFailureException that carries
      // the error and its description.
      if (errorInResponse != null) {
         throw new AuthorizationFailureException(
            errorInResponse,
            responseParser.getErrorDescription());
      }
      String authCode = responseParser.getCode();
      if (authCode == null) {
         throw new Exception("Unexpected: no auth code found in redirect URI");
      }
      return authCode;
   }

   /* (non-Javadoc)
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run() {
      // This runs on an executor.
      try {
         String authCode = parseAuthorizationCodeFromRedirectUri();
         AuthorizationCodeTokenRequest request = 
            new AuthorizationCodeTokenRequest(
               _httpTransport,
               _jsonFactory,
               new GenericUrl(_tokenUri),
               authCode);
         // The token endpoint requires the same redirect URI that was sent in the grant request.
         request
            .setRedirectUri(_redirectUri)
            .setClientAuthentication(_clientAuthentication);
         TokenResponse response = request.execute();
         _completion.handleAuthSuccess(response);
      } catch(TokenResponseException trx) {
         _completion.handleAuthFailure(
            ExceptionUtils.createAuthFailExceptionFor(trx));
      } catch(Exception x) {
         _completion.handleAuthFailure(x);
      }
   }
}
