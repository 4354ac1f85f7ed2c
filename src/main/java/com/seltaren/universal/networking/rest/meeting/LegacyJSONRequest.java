package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IRestResource;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.transport.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a wrapper around a regular RestRequest that provides the capability to interpret
 * legacy JSON API redirect responses
 */
public class LegacyJSONRequest extends RestRequest {

	/**
	 * The legacy JSON API needs a fixed charset, so the body is decoded as ISO-8859-1 whatever the
	 * response headers say.
	 */
	public LegacyJSONRequest() {
		/*
		 * Legacy JSON API responses are read as ISO-8859-1
		 */
		_charEncoding = "ISO-8859-1";
	}

	/**
	 * This never returns null. Malformed input is rethrown as an IOException whose message
	 * includes the whole body.
	 */
	public static JSONObject getJSON(String body) throws IOException {
		JSONObject json = null;

		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			throw new IOException("Invalid JSON from string:" + body + " exception: " + e.toString());
		}

		return json;
	}

	/**
	 * A missing "Status" key counts as found. The match ignores case.
	 */
	private boolean isNotFound(JSONObject json) throws JSONException {
		boolean notFound = false;
		if (json.has("Status")) {
			notFound = json.getString("Status").equalsIgnoreCase(ISessionDataAdapter.NO_SUCH_MEETING);
		}
		return notFound;
	}

	/**
	 * A missing "Status" key counts as not a redirect. The match ignores case.
	 */
	private boolean isRedirect(JSONObject json) throws JSONException {
		boolean redirect = false;
		if (json.has("Status")) {
			redirect = json.getString("Status").equalsIgnoreCase("Redirect");
		}
		return redirect;
	}

	@Override
	public void doRequest(IRestResource resource, IRestResponseListener listener) {
		/*
		 * Wrap provided IRestResponseListener to provide the intelligence of understanding
		 * legacy JSON API response.
		 * If we haven't already wrapped the provided listener
		 */
		if (!(listener instanceof ResponseListener)) {
			// The check above stops double wrapping when the redirect handler passes its own
			// ResponseListener back into doRequest.
			listener = new ResponseListener(resource, listener);
		}

		super.doRequest(resource, listener);
	}

	private class ResponseListener implements IRestResponseListener {

		private IRestResponseListener _restResponseListener;

		// RestRequest resource params retrieved for resource.getResourceParams()
		// for legacy JSON response redirect handler to use to do subsequent re-requests
		private Map<String, String> _resourceParams;

		public ResponseListener(IRestResource resource, IRestResponseListener origRestResponseListener) {
			// The resource must be a LegacySessionInfoResource. Any other type throws
			// ClassCastException here, before the request is sent.
			_resourceParams = ((LegacySessionInfoResource) resource).getResourceParams();
			_restResponseListener = origRestResponseListener;
		}

		@Override
		public void handleResponse(HttpResponse response) {
			JSONObject json = null;
			boolean delivered = false;

			// Always return any errors to original listener
			if (response.responseCode == HttpURLConnection.HTTP_OK) {
				try {
					json = getJSON(response.body);
	
					if (isRedirect(json)) {
						String redirectHost = json.getString("RedirectHost");
						Log.debug("Got 302 from legacy JSON API: " + redirectHost);
						
						final String hostHeader = redirectHost;
						// Global broker hosts and any host containing "gototraining" are not
						// followed. The caller gets a 302 with the host in the body. Every other
						// host is re-requested here.
						if (redirectHost.matches("global([a-zA-Z0-9]+)?\\.goto(meeting|webinar)\\.com") 
							|| redirectHost.matches(".*gototraining.*")) {
							/*
							 * Send back 302 and hostHeader (using the body attribute of the HttpResponse)
							 * to the original listener
							 */
							response.responseCode = HttpURLConnection.HTTP_MOVED_TEMP;
							response.body = hostHeader;
							delivered = true;
							_restResponseListener.handleResponse(response);
						}
						else {
							/*
							 *  Get the resource using the redirectHost provided
							 *  for a re-request to the legacy JSON API.
							 *  Send to this resource same params originally provided.
							 */
							LegacySessionInfoResource rediretResource = new LegacySessionInfoResource();
							// Redirect hops reuse the original query params and this same
							// listener, so the last response still reaches the original listener.
							rediretResource.constructFrom(redirectHost, _resourceParams);
							
							// Re-request via super.doRequest() and use this object as the listener.
							// (the actual wrapped listener is in _restResponseListener)
							LegacyJSONRequest.super.doRequest(rediretResource, this);
						}
					} else if (isNotFound(json)) {
						// A 200 response whose Status is NoSuchMeeting is rewritten as a 404
						// before it is passed on.
						response.responseCode = HttpURLConnection.HTTP_NOT_FOUND;
						delivered = true;
						_restResponseListener.handleResponse(response);
					} else {
						Log.debug("Got response from legacy JSON API: " + response.responseCode);
						delivered = true;
						_restResponseListener.handleResponse(response);
					}
				} catch (Exception e) {
					Log.error("Could not complete request to legacy JSON API", e);
					// Any failure here becomes a 500, including a malformed body or a missing
					// RedirectHost.
					if (!delivered) {
						response.responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
						_restResponseListener.handleResponse(response);
					}
				}
			} else {
				// Non-200 responses are passed on unchanged without being parsed.
				_restResponseListener.handleResponse(response);
			}
		}
	}
}
