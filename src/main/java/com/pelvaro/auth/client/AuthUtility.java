package com.pelvaro.auth.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs AutoLogin URL requests. HTTP work runs on the off-thread executor, and client callbacks go
 * through the callback executor.
 */
public class AuthUtility implements IAuthUtility {
	
	public AuthUtility(HttpTransport transport,
			JsonProcessor json,
			Executor offThreadExecutor,
			Executor callbackExecutor)
	{
		// callbackExecutor is not checked here. It is handed to CallbackExecutor.proxy as given.
		if ( transport == null || offThreadExecutor == null )
			throw new IllegalArgumentException( "argument must not be null" );
		
		if ( json == null )
		{
			// Pick a reasonable default
			json = JsonProcessor.chooseGson();
		}

		// The transport and JSON factory are created once here and shared by every request this
		// instance starts.
		this._transport = transport.createGoogleTransport();
		this._json = json.createGoogleJson();
		this._offThreadExecutor = offThreadExecutor;
		this._callbackExecutor = callbackExecutor;
	}
	
	/**
	 * Request an AutoLogin URL for the given target URL.
	 * <p>
	 * An authorized HTTP POST request carrying the targetUrl in a JSON body is sent
	 * to the AutoLogin service off-thread, and the "url" property of the JSON response
	 * is delivered to the callback.
	 * 
	 * @param authorizer Supplies the token agent used to authorize the request.
	 * 
	 * @param autoLoginUrlUri The URI of the AutoLogin service.
	 * 
	 * @param targetUrl The URL the AutoLogin URL should lead to.
	 * 
	 * @param clientCallback Receives either the AutoLogin URL or the failure.
	 */
	@Override
	public void requestAutoLoginUrl( IHttpAuthorizer authorizer, String autoLoginUrlUri, String targetUrl, IAutoLoginUrlHandler clientCallback )
	{
		// Each call gets its own request object, so the single retry allowed by _didRetry is
		// counted per call.
		AutoLoginUrlRequest request = new AutoLoginUrlRequest( authorizer, autoLoginUrlUri, targetUrl, clientCallback );
		request.start();
	}

	// IMPLEMENTATION
	
	private class AutoLoginUrlRequest implements IHttpTokenConsumer, CallbackExecutor.IErrorHandler {
		
		public AutoLoginUrlRequest(IHttpAuthorizer authorizer, String autoLoginUrlUri,
				String targetUrl, IAutoLoginUrlHandler clientCallback)
		{
			this._authorizer = authorizer;
			this._autoLoginUrlUri = autoLoginUrlUri;
			this._targetUrl = targetUrl;
			this._directCallback = clientCallback;
			// _clientCallback goes through the callback executor. _directCallback is kept so that
			// a failure inside that proxy can still reach the client without going back through
			// the proxy.
			this._clientCallback = CallbackExecutor.proxy( IAutoLoginUrlHandler.class,
					clientCallback,
					AuthUtility.this._callbackExecutor,
					this );
		}
		
		public void start() {
			// The authorizer answers through either acceptTokenAgent or authorizationFailed.
			_authorizer.requestTokenAgent( this );
		}

		// From IHttpTokenConsumer
		
		@Override
		public void acceptTokenAgent(final IHttpTokenAgent tokenAgent) {
			try
			{
				// The HTTP exchange runs on the off-thread executor, not on the thread that
				// delivered the token agent.
				AuthUtility.this._offThreadExecutor.execute( new Runnable(){

					@Override
					public void run() {
						_sendAutoLoginUrlRequest( tokenAgent );
					}
				});
			}
			catch( RejectedExecutionException x )
			{
				// If the executor refuses the task, the failure goes to the client callback rather
				// than being thrown back to the authorizer.
				_notifyFailure( x );
			}
		}
		
		@Override
		public void authorizationFailed(Exception reason) {
			_notifyFailure( reason );
		}

		// From IErrorHandler
		
		@Override
		public void onError(Exception x, Object target, Method method,
				Object[] args) {
			// The proxied callback failed; report directly to the client callback.
			_directCallback.onFailure( _targetUrl, x );
		}

		// Implementation

		private void _sendAutoLoginUrlRequest( IHttpTokenAgent tokenAgent )
		{
			// Throwable is caught at the end, so no failure escapes onto the executor thread.
			// Every outcome ends in exactly one callback or one retry.
			try {				
				// JSON body content includes targetUrl property containing the target page of the host web app
				GenericData data = new GenericData();
				// This produces a body such as {"targetUrl": "<target page>"}.
				data.put(
					"targetUrl",
					_targetUrl
				);
				HttpContent body = new JsonHttpContent(
					AuthUtility.this._json,
					data
				);

				// HTTP POST Request to the AutoLogin service. This request requires authentication.
				HttpRequest request = AuthUtility.this._transport.createRequestFactory().buildPostRequest(
					new GenericUrl(_autoLoginUrlUri),
					body
				);
				
				// Configure request to parse results as JSON
				request.setParser(AuthUtility.this._json.createJsonObjectParser());
				
				// Format authorization header and add to request headers
				String authorizationHeaderValue = tokenAgent.getAuthorizationHeaderValue(
						"POST",
						_autoLoginUrlUri
				);
				
				// An Authorization value already on the request is kept, and the new value is
				// added to it. Without an existing value, the new one becomes the only value.
				HttpHeaders headers = request.getHeaders();
				List<String> authorizationHeaderValues = headers.getAuthorizationAsList();
				if ( authorizationHeaderValues != null )
				{
					authorizationHeaderValues.add( authorizationHeaderValue );
				}
				else
				{
					// It is null before adding the first authentication header value.
					headers.setAuthorization( authorizationHeaderValue );
				}
				
				// Execute request
				HttpResponse resp = request.execute();
				
				// Provide the token agent with the authentication info obtained from the server
				tokenAgent.inspectResponse(
					resp.getStatusCode(),
					resp.getHeaders().getAuthenticateAsList()
				);
				
				// Handle response
				if ( resp.getStatusCode() != 200 )
				{
					// Any status other than exactly 200, for example 204, is reported as a
					// failure. By this point the token agent has already seen the response.
					throw new HttpResponseException( resp );
				}

				// The parser will throw an IOException if the response doesn't contain a
				// properly formatted JSON object
				String autoLoginUrl = parseAutoLoginUrlFromResponse( resp );

				// Success, like failure, reaches the client through the proxied callback.
				_clientCallback.onSuccess( _targetUrl, autoLoginUrl );
			}
			catch ( InvalidTokenException x ) {
				// Only one retry is allowed. A second InvalidTokenException on the same request is
				// reported as a failure.
				if ( ! _didRetry ) {
					// Get a new token agent and try once more.
					_didRetry = true;
					
					// This restarts from the token request, so the retry comes back through
					// acceptTokenAgent and a new off-thread task.
					_authorizer.requestTokenAgent( this );
				}
				else {
					_notifyFailure( x );
				}
			}
			catch ( com.google.api.client.http.HttpResponseException x ) {
				// The library's exception is wrapped in this package's HttpResponseException, so
				// the client sees this package's type.
				_notifyFailure( new HttpResponseException( x ) );
			}
			catch ( Throwable t ) {
				_notifyFailure( t );
			}
		}
		
		/**
		 * Every failure path ends here and reports through the proxied callback.
		 */
		private void _notifyFailure( Throwable t )
		{
			_clientCallback.onFailure( _targetUrl, t );
		}

		// Private data members
		
		private IHttpAuthorizer _authorizer;
		private String _autoLoginUrlUri;
		private String _targetUrl;
		private IAutoLoginUrlHandler _directCallback;
		private IAutoLoginUrlHandler _clientCallback;
		private boolean _didRetry = false;

		/**
		 * Parse the AutoLogin URL provided as the result of a successful AutoLogin service request.
		 * 
		 * @throws IOException
		 */
		private String parseAutoLoginUrlFromResponse( HttpResponse httpResponse ) throws IOException
		{
			// If the response has no "url" property, the field stays unset and null is returned.
			UrlResponse urlResp = httpResponse.parseAs( UrlResponse.class );
			
			return urlResp.getUrl();
		}
	}

	/**
	 * An HTTP response from the AutoLogin service containing the AutoLogin URL.
	 */
	public static class UrlResponse extends GenericJson {
		
		/**
		 * The AutoLogin URL.
		 */
		@Key("url")
		private String _url;

		/**
		 * The AutoLogin URL.
		 */
		public String getUrl() {
			// This is null when the response JSON had no "url" property.
			return _url;
		}
	}

	private final Executor _offThreadExecutor;
	private final Executor _callbackExecutor;
	private final com.google.api.client.http.HttpTransport _transport;
	private final JsonFactory _json;
}
