package com.pelvaro.auth.client.apache;

import com.pelvaro.auth.client.AuthorizationFailureException;
import com.pelvaro.auth.client.IHttpAuthorizer;
import com.pelvaro.auth.client.IHttpTokenAgent;
import com.pelvaro.auth.client.IHttpTokenConsumer;
import com.pelvaro.auth.client.InvalidTokenException;
import com.pelvaro.auth.client.NotImplementedException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An Apache HttpClient wrapper that adds authorization to every request. We accept any HttpClient
 * and turn the authorizer's asynchronous token agent request into a synchronous one.
 * 
 * @see HttpClient
 */
public class AuthorizedHttpClient implements HttpClient {
	
	///////////////////////////////////////////////////////////////////////////
	// ExecuteForwarder and its derived classes and helpers
	///////////////////////////////////////////////////////////////////////////
	
	// Java requires a slew of overloads for the HTTP execute methods.  In addition, most
	// of them take a response handler object, which the client calls with the response
	// object taken from the network and which generates the final payload returned to the user.
	// Since the user may pass us his own response handler, we slip in our own, chained onto the
	// user's so that we can inspect the outgoing response.
	//
	// These classes provide all the necessary code to handle the response handler variations.
	// A derived class provides the necessary specializations.
	private abstract class ExecuteForwarder {
		
		/**
		 * The meat of the matter:  Add our authorization to the request, execute the request,
		 * inspect the response, replay the request if necessary.
		 */
		<T> T authorizeAndCallExecute(HttpRequest request, ResponseHandler<? extends T> responseHandler, ResponseHandlerCallable<T> target)
			throws IOException {

			// For the specific overloads this is null. Otherwise the user's handler is wrapped so
			// the raw response can still be inspected after the handler has turned it into T.
			ResponseInterceptor<T> interceptor = createInterceptorForHandler(responseHandler);
			T response = null;
			
			try {
				try {
					// The cast requires the authorizer to supply an IAHCTokenAgent. Any other
					// agent type throws ClassCastException, which the last catch wraps in an
					// IOException.
					IAHCTokenAgent agent = (IAHCTokenAgent) getTokenAgent();
					// The header is written onto the caller's request object, so the retry below
					// rewrites it on that same object.
					agent.addAuthorizationHeader(request);
					
					response = target.call(interceptor);
					// Inspection runs only after the handler has already built the result. An
					// InvalidTokenException thrown here discards that result and replays the
					// request.
					agent.inspectResponse(responseToInspect(response, interceptor));
				}
				catch (InvalidTokenException itx) {
					// The request is replayed only once. A fresh agent is fetched so the
					// authorizer can supply a new token, and a second InvalidTokenException
					// escapes to the outer catches.
					IAHCTokenAgent agent = (IAHCTokenAgent) getTokenAgent();
					agent.addAuthorizationHeader(request);
					
					// Drops the first response so that the retry is inspected against its own
					// response rather than the stale one.
					clearInterceptor(interceptor);
					if (interceptor == null && response instanceof HttpResponse) {
						// The specific overloads hand back the raw response; release its connection.
						HttpEntity entity = ((HttpResponse) response).getEntity();
						if (entity != null) {
							entity.consumeContent();
						}
					}
					response = target.call(interceptor);
					agent.inspectResponse(responseToInspect(response, interceptor));
				}
			}
			catch (AuthorizationFailureException afx) {
				// ClientProtocolException is an IOException subclass, so callers of HttpClient
				// only need to handle IOException.
				throw new ClientProtocolException(afx);
			}
			catch (IOException iox) {
				// Rethrown unchanged so the catch-all below does not wrap it again. This catch
				// must stay ahead of that one.
				throw iox;
			}
			catch (Exception x) {
				// Anything else, including a failure reported while waiting for the token agent,
				// becomes an IOException to fit the execute signatures.
				throw new IOException(x);
			}
			
			return response;
		}

		abstract <T> ResponseInterceptor<T> createInterceptorForHandler(ResponseHandler<? extends T> handler);
		abstract <T> HttpResponse responseToInspect(T responseFromTarget, ResponseInterceptor<T> interceptor);
		abstract <T> void clearInterceptor(ResponseInterceptor<T> interceptor);
	}

	private class GenericForwarder extends ExecuteForwarder {

		@Override
		<T> ResponseInterceptor<T> createInterceptorForHandler(
				ResponseHandler<? extends T> handler) {
			return new ResponseInterceptor<T>(handler);
		}

		@Override
		<T> HttpResponse responseToInspect(T responseFromTarget,
				ResponseInterceptor<T> interceptor) {
			// The user's handler may return any T, so the raw response comes from what the
			// interceptor captured. It is null if the handler was never called.
			return interceptor.getResponse();
		}

		@Override
		<T> void clearInterceptor(ResponseInterceptor<T> interceptor) {
			interceptor.clearResponse();
		}
	}

	private class SpecificForwarder extends ExecuteForwarder {

		@Override
		<T> ResponseInterceptor<T> createInterceptorForHandler(
				ResponseHandler<? extends T> handler) {
			// The specific overloads return the HttpResponse itself, so there is no handler to
			// wrap.
			return null;
		}
		
		@Override
		<T> HttpResponse responseToInspect(T responseFromTarget,
				ResponseInterceptor<T> interceptor) {
			// This cast holds only because these overloads use
			// ResponseHandlerCallable<HttpResponse>.
			return (HttpResponse) responseFromTarget;
		}

		@Override
		<T> void clearInterceptor(ResponseInterceptor<T> interceptor) {
			// do nothing
		}
	}

	// A helper class which (1) captures the response handler and (2) intercepts it to take the response
	private static class ResponseInterceptor<T> implements ResponseHandler<T> {

		ResponseInterceptor(ResponseHandler<? extends T> target) {
			_target = target;
		}
		
		public T handleResponse(HttpResponse response) throws IOException {
			// Captured before delegating, so the response is recorded even if the user's handler
			// throws.
			_response = response;
			return _target.handleResponse(response);
		}
		
		public HttpResponse getResponse() {
			return _response;
		}
		
		public void clearResponse() {
			_response = null;
		}
		
		private ResponseHandler<? extends T> _target;
		private HttpResponse _response;
	}
	
	// A helper class which captures the result of requesting a token agent, thus turning
	// the asynchronous API into a synchronous one.
	private static class TokenAgentWaiter implements IHttpTokenConsumer {

		@Override
		synchronized public void acceptTokenAgent(IHttpTokenAgent tokenAgent) {
			_agent = tokenAgent;
			notify();
		}

		@Override
		synchronized public void authorizationFailed(Exception reason) {
			_error = reason;
			notify();
		}
		
		synchronized IHttpTokenAgent waitForTokenAgent() throws Exception {
			// The loop covers spurious wakeups and also a callback that ran before wait() began.
			// Both fields are read under the same lock the callbacks take.
			while (_agent == null && _error == null) {
				wait();
			}
			if (_error != null) {
				// If both callbacks ran, the failure wins over the agent.
				throw _error;
			}
			return _agent;
		}
	
		private IHttpTokenAgent _agent;
		private Exception _error;
	}
	
	private abstract class ResponseHandlerCallable<T> {
		
		/**
		 * The specific overloads override this form. Reaching this default means neither call form
		 * was overridden.
		 */
		T call() throws Exception {
			throw new NotImplementedException();
		}
		
		T call(ResponseHandler<? extends T> responseHandler) throws Exception {
			// The specific overloads receive a null handler here and run call() instead.
			return call();
		}
	}
	
	public AuthorizedHttpClient(final HttpClient target, final IHttpAuthorizer authorizer) {
		_target = target;
		_authorizer = authorizer;
		// Both forwarders are stateless and are built on first use.
		_genericForwarder = null;
		_specificForwarder = null;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Executes a request with authorization.
	 */
	@Override
	public HttpResponse execute(final HttpUriRequest request) throws IOException {
		return specificForwarder().authorizeAndCallExecute(request, null,
				new ResponseHandlerCallable<HttpResponse>() {
					public HttpResponse call() throws IOException { return _target.execute(request); }
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public HttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException {
		return specificForwarder().authorizeAndCallExecute(request, null,
				new ResponseHandlerCallable<HttpResponse>() {
					public HttpResponse call() throws IOException { return _target.execute(request, context); }
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public HttpResponse execute(final HttpHost host, final HttpRequest request) throws IOException {
		return specificForwarder().authorizeAndCallExecute(request, null,
				new ResponseHandlerCallable<HttpResponse>() {
					public HttpResponse call() throws IOException { return _target.execute(host, request); }
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public HttpResponse execute(final HttpHost host, final HttpRequest request, final HttpContext context) throws IOException {
		return specificForwarder().authorizeAndCallExecute(request, null,
				new ResponseHandlerCallable<HttpResponse>() {
					public HttpResponse call() throws IOException { return _target.execute(host, request, context); }
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler)
			throws IOException {
		return genericForwarder().authorizeAndCallExecute(request, responseHandler,
				new ResponseHandlerCallable<T>() {
					public T call(ResponseHandler<? extends T> interceptor) throws IOException {
						return _target.execute(request, interceptor);
					}
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler,
			final HttpContext context) throws IOException {
		return genericForwarder().authorizeAndCallExecute(request, responseHandler,
				new ResponseHandlerCallable<T>() {
					public T call(ResponseHandler<? extends T> interceptor) throws IOException {
						return _target.execute(request, interceptor, context);
					}
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public <T> T execute(final HttpHost host, final HttpRequest request, final ResponseHandler<? extends T> responseHandler)
			throws IOException {
		return genericForwarder().authorizeAndCallExecute(request, responseHandler,
				new ResponseHandlerCallable<T>() {
					public T call(ResponseHandler<? extends T> interceptor) throws IOException {
						return _target.execute(host, request, interceptor);
					}
				});
	}


	/**
	 * Executes a request with authorization.
	 */
	@Override
	public <T> T execute(final HttpHost host, final HttpRequest request, final ResponseHandler<? extends T> responseHandler,
			final HttpContext context) throws IOException {
		return genericForwarder().authorizeAndCallExecute(request, responseHandler,
				new ResponseHandlerCallable<T>() {
					public T call(ResponseHandler<? extends T> interceptor) throws IOException {
						return _target.execute(host, request, interceptor, context);
					}
				});
	}


	@Override
	public ClientConnectionManager getConnectionManager() {
		return _target.getConnectionManager();
	}


	@Override
	public HttpParams getParams() {
		return _target.getParams();
	}

	
	///////////////////////////////////////////////////////////////////////////
	// internals
	///////////////////////////////////////////////////////////////////////////
	
	private IHttpTokenAgent getTokenAgent() throws Exception {
		TokenAgentWaiter waiter = new TokenAgentWaiter();
		// A new waiter per call keeps concurrent requests apart, even if the authorizer answers
		// before requestTokenAgent returns. The calling thread blocks until one of the callbacks
		// arrives.
		_authorizer.requestTokenAgent(waiter);
		return waiter.waitForTokenAgent();
	}

	private ExecuteForwarder genericForwarder() {
		// The lock keeps two threads from each creating a forwarder.
		synchronized(this) {
			if (_genericForwarder == null) {
				_genericForwarder = new GenericForwarder();
			}
		}
		return _genericForwarder;
	}
	
	private ExecuteForwarder specificForwarder() {
		synchronized(this) {
			if (_specificForwarder == null) {
				_specificForwarder = new SpecificForwarder();
			}
		}
		return _specificForwarder;
	}
	
	private final HttpClient _target;
	private final IHttpAuthorizer _authorizer;
	private ExecuteForwarder _genericForwarder;
	private SpecificForwarder _specificForwarder;

}
