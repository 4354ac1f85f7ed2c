/*
 * Builds an authorizer whose initial flow comes from an OAuthPasswordTokenFlowFactory fed by an
 * IHttpCredentialsSource. build() installs a serializer based on the token URI and scopes, runs
 * the shared baseBuild, and then passes the resulting settings to the flow factory and the
 * authorizer.
 */
package com.pelvaro.auth.client;

import com.pelvaro.auth.client.persist.PasswordStateSerializer;

public class OAuthPasswordAuthorizerBuilder
   extends OAuthAuthorizerBuilder<IOAuthPasswordAuthorizerBuilder>
   implements IOAuthPasswordAuthorizerBuilder {
   private IHttpCredentialsSource _credentialsSource;

   public OAuthPasswordAuthorizerBuilder() {
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.OAuthAuthorizerBuilder#_this()
    */
   @Override
   IOAuthPasswordAuthorizerBuilder _this() {
      return this;
   }

   /* (non-Javadoc)
    * @see com.pelvaro.auth.client.IOAuthPasswordAuthorizerBuilder#setCredentialsSource(com.pelvaro.auth.client.IHttpCredentialsSource)
    */
   @Override
   public IOAuthPasswordAuthorizerBuilder setCredentialsSource(IHttpCredentialsSource credentialsSource) {
      _credentialsSource = credentialsSource;
      return this;
   }

   private void createSerializer() {
      setSerializer(new PasswordStateSerializer(tokenUri(), scopes()));
   }

   @Override
   public IHttpAuthorizer build() {
      // Must come before baseBuild, which uses the serializer to decode persisted state; it sees
      // the scopes from the setters, not any restored ones.
      createSerializer();
      baseBuild();
      // Checked after baseBuild, so missing shared settings are reported first.
      if (_credentialsSource == null) {
         throw new IllegalStateException("the builder has insufficient data");
      }
      IOAuthInitialFlowFactory initialFlowFactory =
        new OAuthPasswordTokenFlowFactory(
            tokenUri(),
            scopes(),
            _credentialsSource,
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
}
