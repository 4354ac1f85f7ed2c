/*
 * Sends a RestRequest on an AsyncTask. The task copies the request's URI, body, method and headers
 * into an HttpRequest and hands the response to a listener. sendWithAuth stores the request,
 * listener and token in fields, and the task reads those fields when it runs, not when it is
 * created.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.Map;

/**
 * Sends a RestRequest on a background task, adding the standard client
 * headers and, when an auth token is given, an Authorization header.
 */
public class RestClient {

	class SendRequestTask extends AsyncTask {

		private SendRequestTask() {
		}

		/**
		 * Runs on the background thread and calls the listener there, so any UI work in the
		 * listener must be posted to the main thread. It always returns null.
		 */
		protected Integer doRequest(Object... arg0) {

			// Initialize required objects.
			HttpRequest httpRequest = new HttpRequest(request.getUri().toString());

			httpRequest.setSslConfigurer(new CertificateSslConfigurer());

			httpRequest.setBody(request.getBody());
			httpRequest.setMethod(request.getMethod());
			httpRequest.setCharset(encoding);
			applyHeaders(httpRequest, request.getHeaders());

			callback.onResponse(httpRequest.send());
			return null;
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return doRequest(arg0);
		}
	}

	protected String encoding = "UTF-8";
	private RestRequest request;
	private ResponseListener callback;
	private AuthTokenInfo authToken;

	/**
	 * Adds the request's own headers first, then the client info, client name, JSON content type
	 * and accept headers, the fixed User-Agent, and last Authorization.
	 */
	private void applyHeaders(HttpRequest httpRequest, Map<String, String> headers) {
		for (String key : headers.keySet()) {
			httpRequest.addHeader(key, headers.get(key));
		}

		httpRequest.addHeader(RestClient.HeaderName.ClientInfo.getValue(), VersionChecker.getInstance()
				.getMachineInfo());
		httpRequest.addHeader(RestClient.HeaderName.ClientName.getValue(), "android");
		httpRequest.addHeader(RestClient.HeaderName.ContentType.getValue(), "application/json");
		httpRequest.addHeader(RestClient.HeaderName.Accept.getValue(), "application/json");
		httpRequest
				.addHeader(
						RestClient.HeaderName.UserAgent.getValue(),
						"Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");

		// The value is the token type and the token joined by a space, e.g. a VcsAuthToken holding
		// "abc" gives "Vcs abc".
		if (authToken != null) {
			httpRequest.addHeader(AuthHeader.Authorization.name(), authToken.getType() + " " + authToken.getToken());
		}
	}

	/**
	 * Sends without an Authorization header.
	 */
	public void send(RestRequest request, ResponseListener callback) {
		sendWithAuth(null, request, callback);
	}

	public void sendWithAuth(AuthTokenInfo authToken, RestRequest request, ResponseListener callback) {
		this.request = request;
		this.callback = callback;
		this.authToken = authToken;

		// Creates a new task for each call, since an AsyncTask instance can execute only once.
		new SendRequestTask().execute();
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	enum AuthHeader {
		Authorization,
	}

	/**
	 * Maps each header to its wire name; ContentType and UserAgent differ from their constant
	 * names.
	 */
	enum HeaderName {

		ClientInfo("ClientInfo"), //$NON-NLS-1$
		ClientName("ClientName"), //$NON-NLS-1$
		ContentType("Content-Type"), //$NON-NLS-1$
		Accept("Accept"), //$NON-NLS-1$
		UserAgent("User-Agent"); //$NON-NLS-1$

		private String value;

		HeaderName(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
