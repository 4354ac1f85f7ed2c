/*
 * Configures and builds an authorizer whose initial tokens come from an OAuth authorization-code
 * exchange. build() first creates a serializer from the grant settings and then runs the shared
 * baseBuild. It then chooses a code source, picks the redirect URI sent to the grant endpoint, and
 * assembles a token flow factory and the authorizer. A code given through setGrantCode becomes a
 * one-shot source that replays it as a redirect, so it cannot be combined with setCodeGrantSource.
 */
package com.pelvaro.auth.client;

import com.pelvaro.auth.client.persist.CodeGrantStateSerializer;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class OAuthCodeGrantAuthorizerBuilder
   extends OAuthAuthorizerBuilder<IOAuthCodeGrantAuthorizerBuilder>
   implements IOAuthCodeGrantAuthorizerBuilder
{
   private String _grantUri;
   /**
    * Always the registered redirect URI; flows match navigations against it even when an
    * out-of-band URI is sent in the grant request.
    */
   private String _matchRedirectUri;
   private IOAuthCodeGrantSource _codeGrantSource;
   private String _authCode;
   private RedirectMode _redirectMode;

   public OAuthCodeGrantAuthorizerBuilder() {
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.OAuthAuthorizerBuilder#_this()
    */
   @Override
   IOAuthCodeGrantAuthorizerBuilder _this() {
      return this;
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.IOAuthCodeGrantAuthorizerBuilder#setGrantUri(java.lang.String)
    */
   @Override
   public IOAuthCodeGrantAuthorizerBuilder setGrantUri(String grantUri) throws URISyntaxException, InsecureSchemeUriException {
      validateUri(grantUri);
      _grantUri = grantUri;
      return this;
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.IOAuthCodeGrantAuthorizerBuilder#setRedirectUri(java.lang.String)
    */
   @Override
   public IOAuthCodeGrantAuthorizerBuilder setRedirectUri(String redirectUri)
      throws URISyntaxException, InsecureSchemeUriException {
      validateUri(redirectUri);
      _matchRedirectUri = redirectUri;
      return this;
   }

   @Override
   public IOAuthCodeGrantAuthorizerBuilder setRedirectMode(RedirectMode mode) {
      _redirectMode = mode;
      return this;
   }

   @Override
   public IOAuthCodeGrantAuthorizerBuilder setCodeGrantSource(IOAuthCodeGrantSource codeGrantSource) {
      _codeGrantSource = codeGrantSource;
      return this;
   }

   @Override
   public IOAuthCodeGrantAuthorizerBuilder setGrantCode(String authCode) {
      _authCode = authCode;
      return _this();
   }

   private void createSerializer() {
      // Runs before baseBuild, so it sees the scopes from the setters rather than any restored
      // from persisted state; a null mode is recorded as REDIRECT_NORMAL.
      setSerializer(new CodeGrantStateSerializer(
                         tokenUri(),
                         _grantUri,
                         _matchRedirectUri,
                         _redirectMode != null ? _redirectMode : RedirectMode.REDIRECT_NORMAL,
                         scopes()));
   }

   @Override
   public IHttpAuthorizer build() {
      createSerializer();
      baseBuild();
      IOAuthCodeGrantSource codeGrantSource = _codeGrantSource;
      // A literal code replaces a missing source but must not be combined with one.
      if (_authCode != null) {
         if (_codeGrantSource != null) {
            throw new IllegalStateException("The code grant source and the grant code should not both be set.");
         }
         codeGrantSource = new CodeGrantSource(_authCode);
      }
      // Checked after baseBuild, so the shared missing-data error is raised first.
      if (_grantUri == null ||
          _matchRedirectUri == null ||
          codeGrantSource == null) {
         throw new IllegalStateException("the builder has insufficient data");
      }
      if (_redirectMode == null) {
         _redirectMode = RedirectMode.REDIRECT_NORMAL;
      }
      String redirectUri;
      // Picks the redirect URI sent with the grant and token requests: the matching URN for either
      // out-of-band mode, otherwise the registered redirect URI.
      switch (_redirectMode) {
      case REDIRECT_OOB:
         redirectUri = REDIRECT_OOB_URI;
         break;
      case REDIRECT_OOB_AUTO:
         redirectUri = REDIRECT_OOB_AUTO_URI;
         break;
      default:
         redirectUri = _matchRedirectUri;
         break;
      }
      IOAuthInitialFlowFactory initialFlowFactory =
         new OAuthCodeGrantTokenFlowFactory(
                  clientId(),
                  _grantUri,
                  redirectUri,
                  _matchRedirectUri,
                  tokenUri(),
                  scopes(),
                  codeGrantSource,
                  offThreadExecutor(),
                  callbackExecutor(),
                  transport(),
                  jsonFactory(),
                  clientAuthentication());
      // The authorizer gets no refresh flow factory.
      IOAuthRefreshFlowFactory refreshFlowFactory = null;  // no refresh provider
      return new OAuthAuthorizer(
                    clientId(),
                    tokenUri(),
                    revokeUri(),
                    scopes(),
                    clientAuthentication(),
                    accessMethod(),
                    initialFlowFactory,
                    refreshFlowFactory,
                    tokenAgentFactory(),
                    cryptoAgent(),
                    serializer(),
                    callbackExecutor(),
                    offThreadExecutor(),
                    transport(),
                    jsonFactory(),
                    persistedState());
   }

   /**
    * Being an inner class, it reads the outer _matchRedirectUri when a code is requested, not when
    * it is created.
    */
   private class CodeGrantSource implements IOAuthCodeGrantSource {

      private String _authCode;

      CodeGrantSource(String authCode) {
         _authCode = authCode;
      }

      @Override
      public void requestAuthorizationCode(String fullGrantUri, IOAuthCodeGrantConsumer consumer) {
         if (_authCode == null) {
            consumer.grantAcquisitionFailure(new Exception("The auth code was already consumed."));
         } else {
            String encodedCode;
            try {
               encodedCode = URLEncoder.encode(_authCode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
               throw new IllegalStateException(e);
            }
            String separator = _matchRedirectUri.indexOf('?') >= 0 ? "&" : "?";
            consumer.inspectNavigation(_matchRedirectUri + separator + "code=" + encodedCode);
            _authCode = null;
         }

      }

   }

}
