/*
 * A REST client for the legacy JSON getInfo API, which reports redirects and unknown meetings
 * inside a 200 body. send and sendWithAuth wrap the caller's listener in a RedirectCallback, which
 * either re-issues the GetInfoResource against the redirect host through the parent client, or
 * rewrites the status code to 302, 404 or 500 before passing the response on. The same callback
 * handles every hop, so a chain of redirects ends at the original listener.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyJsonRedirectHandler extends RestClient {

	public LegacyJsonRedirectHandler() {
        // Sets the inherited encoding field so responses are read as ISO-8859-1.
        encoding = "ISO-8859-1";
    }
	
	private boolean isNoSuchMeeting(JSONObject doc) throws JSONException {
        boolean result = false;
        if (doc.has("Status")) {
            String redirect = doc.getString("Status");
            result = redirect.equalsIgnoreCase("NoSuchMeeting");
        }
        return result;
    }
	
	/**
	 * The IOException message carries the whole input text along with the parse error.
	 */
	public static JSONObject parseJson(String json) throws IOException {
        JSONObject result = null;
        try {
            result = new JSONObject(json);
        }
        catch (JSONException ex) {
            throw new IOException("Invalid JSON from string:" + json + " exception: " + ex.toString());
        }
        return result;
    }
	
	/**
	 * Matches case-insensitively; a body without Status is never a redirect.
	 */
	private boolean isRedirect(JSONObject doc) throws JSONException {
        boolean result = false;
        if (doc.has("Status")) {
            String status = doc.getString("Status");
            result = status.equalsIgnoreCase("Redirect");
        }
        return result;
    }
	
	@Override
    public void send(RestRequest request, ResponseListener callback) {
        // An existing RedirectCallback is passed on as is, so a listener is never wrapped twice.
        if (!(callback instanceof RedirectCallback))
            callback = new RedirectCallback(null, request, callback);
        super.send(request, callback);
    }

    @Override
    public void sendWithAuth(AuthTokenInfo token, RestRequest request, ResponseListener callback) {
        if (!(callback instanceof RedirectCallback))
            callback = new RedirectCallback(token, request, callback);
        super.sendWithAuth(token, request, callback);
    }
    
    class RedirectCallback implements ResponseListener {
        private Map<String, String> params;
        private ResponseListener delegate;
        /**
         * Token of the first send; null means redirected requests go out without auth.
         */
        private AuthTokenInfo server;

        public RedirectCallback(AuthTokenInfo server, RestRequest request,
            ResponseListener delegate) {
            // The request must be an already prepared GetInfoResource; its parameter map is kept
            // so a redirect can rebuild the same query, and any other request type fails this
            // cast.
            this.params = ((GetInfoResource)request).getParams();
            this.delegate = delegate;
            this.server = server;
        }

        @Override
        public void onResponse(HttpResponse response) {
            /**
             * The legacy JSON API produces responses with a 200 status code,
             * so handle redirect support here
             */
            if (response.statusCode == 200) {
                try {
                    JSONObject info = parseJson(response.body);
                    if (isRedirect(info)) {
                        String host = info.getString("RedirectHost");
                        Log2.debug("Got 302 from legacy JSON API: " + host);
                        // Known global hosts are handed back to the caller as a 302;
                        // any other host is queried again here.
                        if (host.matches("global([a-zA-Z0-9]+)?\\.conference(live|stage)\\.example") || host.matches(".*classroomhub.*")) {
                            response.statusCode = 302;
                            response.body = host;
                            delegate.onResponse(response);
                        }
                        else {
                            GetInfoResource request = new GetInfoResource();
                            // A host given without a scheme is used as the host under https, as
                            // GetInfoResource does for bare hosts.
                            request.prepare(host, params);
                            if (server == null) {
                            	// Calls the parent send directly, skipping the wrapping override,
                            	// and passes this callback so the next response is handled the
                            	// same way.
                            	LegacyJsonRedirectHandler.super.send(request, this);
                            }
                            else {
                            	LegacyJsonRedirectHandler.super.sendWithAuth(server, request, this);
                            }
                        }
                    }
                    else if (isNoSuchMeeting(info)) {
                        // Reported as 404 with the body left as received.
                        response.statusCode = 404;
                        delegate.onResponse(response);
                    }
                    else {
                        Log2.debug("Got response from legacy JSON API: " +
                            response.statusCode);
                        delegate.onResponse(response);
                    }
                }
                catch (Exception ex) {
                    Log2.error("Could not complete request to legacy JSON API", ex);
                    // Any parse or send failure reaches the listener as status 500 with the
                    // original body.
                    response.statusCode = 500;
                    delegate.onResponse(response);
                }
            }
            // Otherwise just forward along the response
            else {
                delegate.onResponse(response);
            }
        }
    }
}
