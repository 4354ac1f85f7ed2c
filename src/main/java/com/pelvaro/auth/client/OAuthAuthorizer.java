/*
 * Hands out HTTP token agents to consumers, running an OAuth 2 refresh flow or an initial flow
 * when no usable agent exists, and also persists encrypted authorization state and revokes tokens.
 * Token requests and revokes are queued as tasks on a serialized task runner, and each task does
 * its work on the off-thread executor. Consumer and revoke callbacks are proxied onto the callback
 * executor. The credential, token agent, scopes, flow in progress, waiting consumer and dead flag
 * are guarded by this object's monitor. A request task hands its completion callback to the flow
 * it starts, so the task ends when the flow reports success or failure.
 */
package com.pelvaro.auth.client;

import com.pelvaro.auth.client.persist.CommonMessage;
import com.pelvaro.auth.client.persist.IAuthStateSerializer;
import com.pelvaro.auth.client.persist.IPersistCryptoAgent;
import com.pelvaro.foundation.AsyncTaskSerializedRunner;
import com.pelvaro.foundation.IAsyncTask;
import com.pelvaro.foundation.IAsyncTaskCompletionCallback;
import com.pelvaro.proto.comm.http.auth.AuthPersistence;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.JsonFactory;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Acts as the authorizer, as the token agents' failure listener, as the refresh listener of every
 * credential it builds, and as completion target for flows.
 */
class OAuthAuthorizer
    implements IHttpAuthorizer, ITokenAgentListener, CredentialRefreshListener, IAuthFlowCompletion
{
    private static final Logger _log = AuthLogger.get();

    /**
     * Set by the first revoke attempt or by an AuthorizationFailureException from a flow; nothing
     * here clears it, so afterwards requests fail with "Token revoked." and getPersistentState
     * throws.
     */
    private boolean _dead;

    private final Executor _callbackExecutor;
    private final Executor _offThreadExecutor;
    /**
     * Runs queued request and revoke tasks one after another, each signalling its end through its
     * completion callback.
     */
    private AsyncTaskSerializedRunner _taskRunner;

    /**
     * Non-null only while a flow is in progress; the completion handlers clear it and drop any
     * result that arrives when it is already null.
     */
    private IAuthorizationFlow _authFlow;
    /**
     * Consumer whose request started the current flow; it receives the flow's outcome and is
     * cleared when its task completes.
     */
    private IHttpTokenConsumer _waitingConsumer;

    private Credential _credential;
    /**
     * Can be cleared while the credential is kept, which makes the next request run a refresh flow
     * instead of the initial flow.
     */
    private IHttpTokenAgent _tokenAgent;
    /**
     * Canonical scopes; stays null until a non-empty scope array is seen.
     */
    private String[] _scopes;

    private final com.google.api.client.http.HttpTransport _httpTransport;
    private final JsonFactory _jsonFactory;
    private final IPersistCryptoAgent _cryptoAgent;
    private final IAuthStateSerializer _serializer;

    private final String _tokenUri; //used for making the credential when reloading
    private final String _revokeUri; //used to revoke token

    /**
     * Used both to authenticate refresh requests of built credentials and on the revoke POST.
     */
    private final HttpExecuteInterceptor _clientAuthentication;
    private final Credential.AccessMethod _accessMethod;

    private final IOAuthInitialFlowFactory _initialFlowFactory;

    private final TokenAgentFactory _tokenAgentFactory;

    /**
     * Turn an exception thrown from a proxied callback into that callback's own failure method.
     */
    private final TokenConsumerErrorHandler _tokConsumerErrorHandler;
    private final RevokeCallbackErrorHandler _revokeCallbackErrorHandler;

    public OAuthAuthorizer(
        String clientId, String tokenUri, String revokeUri, String[] scopes,
        HttpExecuteInterceptor clientAuthentication, Credential.AccessMethod accessMethod,
        IOAuthInitialFlowFactory initialFlowFactory, IOAuthRefreshFlowFactory refreshFlowFactory,
        ITokenAgentFactory tokenAgentFactory,
        IPersistCryptoAgent cryptoAgent, IAuthStateSerializer serializer,
        Executor callbackExecutor, Executor executor, com.google.api.client.http.HttpTransport transport,
        JsonFactory json,
        AuthPersistence.OAuthState persistedState)
    {
        _callbackExecutor = callbackExecutor;
        _offThreadExecutor = executor;
        _taskRunner = new AsyncTaskSerializedRunner(_offThreadExecutor, _log);

        _httpTransport = transport;
        _jsonFactory = json;
        _cryptoAgent = cryptoAgent;
        _serializer = serializer;
        _tokenUri = tokenUri;
        _revokeUri = revokeUri;
        // Null or empty scopes leave _scopes null here.
        setScopes(scopes);

        _clientAuthentication = clientAuthentication;
        _accessMethod = accessMethod;

        _initialFlowFactory = initialFlowFactory;
        // The factory must be a TokenAgentFactory, otherwise construction fails with
        // ClassCastException.
        _tokenAgentFactory = (TokenAgentFactory)tokenAgentFactory;

        _tokConsumerErrorHandler = new TokenConsumerErrorHandler();
        _revokeCallbackErrorHandler = new RevokeCallbackErrorHandler();

        // Without saved state the authorizer starts unauthorized, and the first request runs the
        // initial flow.
        if (persistedState != null)
        {
            processPersistentState(persistedState);
        }
    }

    /**
     * Ignores null and empty arrays, so the scopes already held are kept when a source reports
     * none.
     */
    private void setScopes(String[] scopes)
    {
        if (scopes != null && scopes.length != 0)
        {
            _scopes = Scope.makeCanonical(scopes);
        }
    }

    @Override
    public void requestTokenAgent(IHttpTokenConsumer tokenConsumer)
    {
        // decouple the token agent request from the business of the current thread
        tokenConsumer = CallbackExecutor.proxy(
            IHttpTokenConsumer.class, tokenConsumer, _callbackExecutor, _tokConsumerErrorHandler);

        // Returns at once; the agent or failure reaches the consumer later from the task.
        IAsyncTask requestTask = new RequestTokenAgentTask(tokenConsumer);
        _taskRunner.addTask(requestTask);
    }

    /**
     See {@link IHttpAuthorizer#revoke} for detailed contract of the interface method.
    */
    @Override
    public void revoke(IRevokeTokenCallback callback)
    {
        // decouple the revoke request from the business of the current thread
        final IRevokeTokenCallback clientCallback = CallbackExecutor.proxy(
            IRevokeTokenCallback.class, callback, _callbackExecutor, _revokeCallbackErrorHandler);

        // revokeToken catches every exception itself, so the task completes after each revoke
        // attempt, successful or not.
        IAsyncTask revokeTask = new IAsyncTask()
        {
            @Override
            public void start(final IAsyncTaskCompletionCallback completionCallback)
            {
                _offThreadExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        revokeToken(clientCallback);
                        completionCallback.complete();
                    }
                });
            }
        };

        _taskRunner.addTask(revokeTask);
    }

    @Override
    public byte[] getPersistentState()
    {
        byte[] serializedState;
        // The credential, agent type and scopes are read together under the lock; encryption and
        // framing run after it is released.
        synchronized (this)
        {
            if (_dead || _tokenAgent == null || _credential == null)
            {
                throw new IllegalStateException("not authorized");
            }

            TokenAgent agent = (TokenAgent)_tokenAgent;
            // The current agent's token type decides how the access token details are written.
            AuthPersistence.AccessInfo accessInfo = agent.tokenType().persistAccessInfo(_credential);
            serializedState = _serializer.serializeAuthState(
                _credential.getRefreshToken(), accessInfo, _scopes);
        }

        byte[] cypherText = _cryptoAgent.encryptMessage(serializedState);

        return CommonMessage.composer().compose(cypherText);
    }

    @Override
    public String[] getAuthorizedScopes()
    {
        // Returns a copy so callers cannot change the held scopes; null when none are known.
        return _scopes == null ? _scopes : Arrays.copyOf(_scopes, _scopes.length);
    }

    @Override
    public void handleAuthSuccess(TokenResponse response)
    {
        // Called by an initial flow; no credential exists yet, so one is built from the response.
        handleAuthSuccess(response, null);
    }

    @Override
    public void handleAuthFailure(Exception reason)
    {
        synchronized (this)
        {
            // No flow in progress means this result is stale or repeated, so it is dropped.
            if (_authFlow == null)
            {
                return;
            }

            _authFlow = null;

            assert(!(reason instanceof TokenResponseException));
            // Only an AuthorizationFailureException is permanent; any other failure leaves the
            // authorizer able to try again on the next request.
            if (reason instanceof AuthorizationFailureException)
            {
                _dead = true;
            }
        }
        // The consumer is told outside the lock.
        if (_waitingConsumer != null)
        {
            _waitingConsumer.authorizationFailed(reason);
        }
    }

    @Override
    public synchronized void accessTokenFailed(IHttpTokenAgent tokenAgent)
    {
        // Only the current agent's failure counts, so a late report from a replaced agent cannot
        // discard a newer one.
        if (tokenAgent == _tokenAgent)
        {
            _tokenAgent = null;
        }
    }

    @Override
    public synchronized void onTokenResponse(Credential credential, TokenResponse tokenResponse)
        throws IOException
    {
        // Refresh result from the client library for a credential built here; it is reused as is,
        // and if no flow is in progress handleAuthSuccess ignores it.
        if (credential == _credential)
        {
            handleAuthSuccess(tokenResponse, credential);
        }
    }

    @Override
    public synchronized void onTokenErrorResponse(
        Credential credential, TokenErrorResponse tokenErrorResponse)
        throws IOException
    {
        if (credential == _credential)
        {
            // The server's error response becomes an exception, which may mark the authorizer
            // dead.
            handleAuthFailure(ExceptionUtils.createAuthFailExceptionFor(tokenErrorResponse));
        }
    }

    protected void processPersistentState(AuthPersistence.OAuthState state)
    {
        try
        {
            // The credential, scopes and agent are all built before any field is set, so a parse
            // error leaves the authorizer unauthorized instead of half restored.
            ITokenType tokenType = TokenTypeFactory.createTokenTypeFor(state);
            Credential credential = tokenType.createCredential(
                state, makeSelfRefreshCredentialBuilder());

            String[] scopes = Scope.makeCanonical(state.getAuthScope());
            IHttpTokenAgent tokenAgent = _tokenAgentFactory.create(
                credential, scopes, tokenType, this);

            setScopes(scopes);
            _credential = credential;
            _tokenAgent = tokenAgent;
        }
        catch (InvalidProtocolBufferException x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Registering this object as refresh listener makes every refresh of the built credential
     * report back through onTokenResponse or onTokenErrorResponse.
     */
    protected Credential.Builder makeSelfRefreshCredentialBuilder()
    {
        return new Credential.Builder(_accessMethod)
            .setTransport(_httpTransport)
            .setJsonFactory(_jsonFactory)
            .setTokenServerEncodedUrl(_tokenUri)
            .setClientAuthentication(_clientAuthentication)
            .addRefreshListener(this);
    }

    // an existing credential is reused when given, otherwise one is built from the response
    protected void handleAuthSuccess(TokenResponse response, Credential cloneCredential)
    {
        String[] scopes = _scopes;

        // Scopes the server returns replace the held ones; a response without a scope list passes
        // the current _scopes through unchanged.
        String[] acceptedScopes = Scope.makeCanonical(response.getScope());
        if (acceptedScopes != null && acceptedScopes.length > 0)
        {
            scopes = acceptedScopes;
        }

        ITokenType tokenType = TokenTypeFactory.createTokenTypeFor(response);
        // A refresh reuses the existing credential object; an initial flow gets a new
        // self-refreshing one.
        Credential newCredential = cloneCredential == null
            ? tokenType.createCredential(response, makeSelfRefreshCredentialBuilder())
            : cloneCredential;
        IHttpTokenAgent tokenAgent = _tokenAgentFactory.create(
            newCredential, scopes, tokenType, this);

        handleAuthSuccess(newCredential, tokenAgent);
    }

    /**
     * Takes effect only while a flow is in progress, and then installs the credential and agent
     * and adopts the agent's scopes.
     */
    protected void handleAuthSuccess(Credential newCredential, IHttpTokenAgent tokenAgent)
    {
        synchronized (this)
        {
            if (_authFlow == null)
            {
                return;
            }
            _authFlow = null;

            _credential = newCredential;
            _tokenAgent = tokenAgent;
            setScopes(_tokenAgent.getAuthorizedScopes());
        }

        if (_waitingConsumer != null)
        {
            _waitingConsumer.acceptTokenAgent(tokenAgent);
        }
    }

    /**
     * Any thrown exception, including those from the checks below, reaches the client through
     * onFailure.
     */
    private void revokeToken(IRevokeTokenCallback clientCallback)
    {
        try
        {
            String token;
            String tokenTypeHint;
            /*
            If the revoke uri is null or credential is null or It is already revoked or
            no token is available, then an exception will be thrown to client and
            will not proceed further.
            */

            synchronized (this)
            {
                if (_dead)
                {
                    throw new IllegalStateException("Token already revoked.");
                }
                // Set before the remaining checks, so even an attempt that fails for a missing URI
                // or token leaves the authorizer dead.
                _dead = true;
                if (_revokeUri == null)
                {
                    throw new IllegalStateException("No revoke URI provided.");
                }
                if (_credential == null)
                {
                    throw new IllegalStateException("No token to revoke.");
                }
                _credential.getRefreshToken();
                // If refresh token is not available use an access token to revoke.
                token = _credential.getRefreshToken();
                // Refresh token is preferred; for example, with no refresh token but an access
                // token present, that access token is sent with hint "access_token".
                if (token != null)
                {
                    tokenTypeHint = "refresh_token";
                }
                else
                {
                    token = _credential.getAccessToken();
                    if (token != null)
                    {
                        tokenTypeHint = "access_token";
                    }
                    else
                    {
                        throw new IllegalStateException("No token to revoke.");
                    }
                }
            }
            // The network call runs outside the lock; an IOException from it goes to onFailure
            // instead of onSuccess.
            sendRevokeTokenRequest(token, tokenTypeHint);
            clientCallback.onSuccess();
        }
        catch (Exception e)
        {
            clientCallback.onFailure(e);
        }
    }

    /**
     * Posts the token as a form-encoded body to the revoke URI with client authentication; with
     * the client library's default settings an error status throws, and the response body is not
     * read.
     */
    private void sendRevokeTokenRequest(String token, String tokenTypeHint) throws IOException
    {
        /*
            Sending request to revoke uri and this call will revoke the token associated
            with the oauth 2 server.
         */
        // Create a HTTP request.
        HttpRequestFactory requestFactory = _httpTransport.createRequestFactory();

        // token_type_hint is optional, so put in only if available.
        HashMap<String, String> revokeParams = new HashMap<String, String>(2);
        revokeParams.put("token", token);

        if (tokenTypeHint != null && !tokenTypeHint.isEmpty())
        {
            revokeParams.put("token_type_hint", tokenTypeHint);
        }

        HttpContent requestBody = new UrlEncodedContent(revokeParams);

        HttpRequest revokeRequest;
        revokeRequest = requestFactory.buildPostRequest(new GenericUrl(_revokeUri), requestBody);
        revokeRequest.getHeaders().setContentType("application/x-www-form-urlencoded");
        revokeRequest.setInterceptor(_clientAuthentication);
        HttpResponse revokeResponse = revokeRequest.execute();
        revokeResponse.disconnect();
    }

    /**
     * Fails the underlying consumer directly, without going through the proxy again.
     */
    class TokenConsumerErrorHandler implements CallbackExecutor.IErrorHandler
    {
        public void onError(Exception x, Object target, Method method, Object[] args)
        {
            IHttpTokenConsumer consumer = (IHttpTokenConsumer)target;
            consumer.authorizationFailed(x);
        }
    }

    /**
     * Fails the underlying revoke callback directly with the exception raised by the proxied call.
     */
    class RevokeCallbackErrorHandler implements CallbackExecutor.IErrorHandler
    {
        public void onError(Exception x, Object target, Method method, Object[] args)
        {
            IRevokeTokenCallback callback = (IRevokeTokenCallback)target;
            callback.onFailure(x);
        }
    }

    /**
     * One queued request for a token agent from one consumer.
     */
    class RequestTokenAgentTask implements IAsyncTask
    {
        /**
         * For example, a credential reporting 3 seconds left is treated as expired and refreshed
         * before it is handed out.
         */
        static final long kExpirationClockErrorMargin = 5; // seconds

        private final IHttpTokenConsumer _tokenConsumer;

        public RequestTokenAgentTask(IHttpTokenConsumer tokenConsumer)
        {
            _tokenConsumer = tokenConsumer;
        }

        /**
         * If the executor rejects the work, the consumer is failed and the task completes at once,
         * so the runner is not left blocked.
         */
        public void start(final IAsyncTaskCompletionCallback completionCallback)
        {
            // whatever the client gets to do in its callback
            // we must ensure that we release task lock
            try
            {
                // The waiting consumer is cleared before the task completes, so the next queued
                // request finds no waiting consumer.
                final IAsyncTaskCompletionCallback clearWaitingConsumerOnCompletion =
                    new IAsyncTaskCompletionCallback()
                    {
                        public void complete()
                        {
                            synchronized (OAuthAuthorizer.this)
                            {
                                _waitingConsumer = null;
                            }
                            completionCallback.complete();
                        }
                    };
                _offThreadExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        taskBody(clearWaitingConsumerOnCompletion);
                    }
                });
            }
            catch (Throwable t)
            {
                _tokenConsumer.authorizationFailed(ExceptionUtils.toException(t));
                completionCallback.complete();
            }
        }

        private void taskBody(IAsyncTaskCompletionCallback completionCallback)
        {
            // At most one of the flow and the failure reason is set by the decision under the
            // lock, and the chosen action runs after it.
            IHttpTokenAgent tokenAgent = null;
            IAuthorizationFlow authFlow = null;
            Exception failReason = null;

            synchronized (OAuthAuthorizer.this)
            {
                // Once dead, every request fails at once without starting a flow.
                if (_dead)
                {
                    failReason = new IllegalStateException("Token revoked.");
                }
                else
                {
                    // if the token will expire within a few seconds then we pronounce it dead right
                    // here and now so we can trigger the refresh flow in the consumer thread,
                    // not deep down in http layer
                    if (_credential != null)
                    {
                        Long expiresIn = _credential.getExpiresInSeconds();
                        if (expiresIn != null && expiresIn <= kExpirationClockErrorMargin)
                        {
                            // The credential is kept, so the refresh flow below uses it.
                            _tokenAgent = null;
                        }
                    }

                    // An existing agent is returned as is; the rest of this block runs only when
                    // none is usable.
                    tokenAgent = _tokenAgent;
                    if (_tokenAgent == null)
                    {
                        if (_waitingConsumer == null)
                        {
                            _waitingConsumer = _tokenConsumer;
                            // A flow left running by an earlier task makes this request fail, but
                            // this consumer is still recorded as waiting.
                            if (_authFlow != null)
                            {
                                // another flow is still running
                                failReason = new IllegalStateException(
                                    "Authorizer already has flow in progress.");
                            }
                            else
                            {
                                if (_credential != null)
                                {
                                    // The refresh flow receives the task's completion callback and
                                    // reports its result to this authorizer.
                                    _authFlow = new OAuthRefreshTokenFlow(
                                        _credential, _offThreadExecutor, OAuthAuthorizer.this,
                                        completionCallback);
                                }
                                else
                                {
                                    // Sends the initial flow's result through the authorizer first
                                    // and then completes the task.
                                    IAuthFlowCompletion authFlowCompletionInterceptor =
                                        new IAuthFlowCompletion()
                                        {
                                            @Override
                                            public void handleAuthSuccess(
                                                TokenResponse tokenResponse)
                                            {
                                                OAuthAuthorizer.this.handleAuthSuccess(
                                                    tokenResponse);
                                                completionCallback.complete();
                                            }

                                            @Override
                                            public void handleAuthFailure(Exception reason)
                                            {
                                                OAuthAuthorizer.this.handleAuthFailure(reason);
                                                completionCallback.complete();
                                            }
                                        };

                                    _authFlow = _initialFlowFactory.createInitialFlow(
                                        authFlowCompletionInterceptor);
                                }

                                authFlow = _authFlow;
                            }
                        }
                        else
                        {
                            // another consumer is already waiting for a token agent
                            failReason = new IllegalStateException(
                                "Unrecoverable inconsistent authorizer state.");
                        }
                    }
                }
            }

            // in any event, we don't call client consumer from within synced body
            if (authFlow != null)
            {
                // The flow's completion handlers deliver the result and complete the task later.
                authFlow.activate();
            }
            else
            {
                // Without a flow the consumer is answered and the task completes right here.
                if (failReason == null)
                {
                    _tokenConsumer.acceptTokenAgent(tokenAgent);
                }
                else
                {
                    _tokenConsumer.authorizationFailed(failReason);
                }

                completionCallback.complete();
            }
        }
    }
}
