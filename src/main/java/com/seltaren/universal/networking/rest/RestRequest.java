package com.seltaren.universal.networking.rest;

import android.os.AsyncTask;

import com.pelvaro.auth.client.AuthorizationFailureException;
import com.pelvaro.auth.client.IHttpAuthorizer;
import com.pelvaro.auth.client.IHttpTokenAgent;
import com.pelvaro.auth.client.IHttpTokenConsumer;
import com.pelvaro.auth.client.RequestNotInitializedException;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.transport.HttpRequest;
import com.seltaren.universal.networking.transport.HttpResponse;
import com.seltaren.universal.networking.transport.SSLConfigurer;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * The Class RestRequest executes resource requests on a background thread and hands the http response to a response listener.
 */
public class RestRequest {

    /**
     * The Enum MandatoryHeaders.
     */
    private enum MandatoryHeaders {

        /** The clientinfo. */
        ClientInfo("ClientInfo"),

        /** The clientname. */
        ClientName("ClientName"),

        /** The sessionTrackingId. */
        SessionTrackingId("sessionTrackingId"),

        /** The contenttype. */
        ContentType("Content-Type"),

        /** The accept. */
        Accept("Accept"),

        /** The useragent. */
        UserAgent("User-Agent");

        /** The _name. */
        private String _name;

        /**
         * Instantiates a new mandatory headers.
         * 
         * @param s the s
         */
        MandatoryHeaders(String s) {
            // This is the header name sent on the wire. It differs from the constant name for
            // SessionTrackingId and ContentType, so use getName() rather than name().
            _name = s;
        }

        /**
         * Gets the name.
         * 
         * @return the name
         */
        public String getName() {
            return _name;
        }
    }

    /**
     * The optional headers.
     */
    private enum OptionalHeaders {

        /** The authorization. */
        Authorization;
    }

    /** The _auth token. */
    IHttpTokenAgent _authToken = null;

    /** The _authorizer. */
    private IHttpAuthorizer _authorizer = null;

    /** The _is auth header needed. */
    final boolean _isAuthHeaderNeeded;

    /** The lock1. */
    private Object lock1 = new Object();

    /** Set under lock1 once the token consumer callback has run for the current request. */
    private boolean _tokenAgentResponded = false;

    /** The Constant HEADER_CLIENT_NAME. */
    private static final String HEADER_CLIENT_NAME = "androidv2";

    /** The Constant HEADER_CONTENT_TYPE. */
    private static final String HEADER_CONTENT_TYPE = "application/json";

    /** The Constant HEADER_USER_AGENT. */
    private static final String HEADER_USER_AGENT =
            "Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko)" +
                    " Version/3.0.4 Mobile Safari/523.12.2";

    /**
     * The Class BackgroundTask.
     */
    private class BackgroundTask extends AsyncTask<Object, Integer, Integer> {

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(Object... objects) {
            // Set only when the token agent rejects the current token; it is what allows the
            // single retry below.
            boolean exceptionThrown = false;

            HttpRequest httpRequest = new HttpRequest(_restResource.getResourceUri().toString());
            httpRequest.setSSLConfigurer(new SSLConfigurer());
            httpRequest.setBody(_restResource.getResourceRequestBody());
            Log.debug("Body- " + _restResource.getResourceRequestBody());
            httpRequest.setRequestMethod(_restResource.getResourceHttpMethod());

            // Defaults to UTF-8. setEncoding only takes effect if it is called before doRequest.
            httpRequest.setEncoding(_charEncoding);

            addHeaders(httpRequest, _restResource.getResourceHeaders());

            HttpResponse httpResponse = httpRequest.execute();

            // Only authenticated requests react to 401 or 403, and both are treated as an expired
            // or invalid token.
            if (_isAuthHeaderNeeded && (httpResponse.responseCode == 403
                    || httpResponse.responseCode == 401)) // failed auth
            {
                // Stays null when a delegation token supplied the header, because no token agent
                // was fetched, so those requests are never retried.
                if (_authToken != null) {
                    List<String> headers = new ArrayList<String>();
                    headers.add("Bearer error=\"invalid_token\"");

                    try {

                        Log.debug("Calling InspectResponse with " + headers.get(0).toString());
                        // Always reports a 401 with an invalid_token challenge, even when the
                        // server answered 403.
                        _authToken.inspectResponse(401, headers);
                    } catch (AuthorizationFailureException e) {
                        Log.debug("InspectResponse threw AuthorizationFailureException: " + e.toString());
                        exceptionThrown = true;
                    }
                }
            }

            // At most one retry. The second response goes to the listener whatever its code.
            if (exceptionThrown == true) {
                // invalidate header as fresh one is required
                _authHeader = null;
                addAuthHeaderToRequest(httpRequest);
                Log.debug("Rest Request failed with " + httpResponse.responseCode + " Retrying after getting a new token agent");
                httpResponse = httpRequest.execute();

            }

            // Runs on the background thread, so the listener must not touch UI directly.
            // doInBackground returns null, so onPostExecute has nothing to deliver.
            _restResponseListener.handleResponse(httpResponse);

            return null;
        }
    }

    /** The _rest resource. */
    protected IRestResource _restResource;

    /** The _rest response listener. */
    protected IRestResponseListener _restResponseListener;

    /** The _organizer model. */
    @Inject
    private IOrganizerModel _organizerModel;

    /** The _char encoding. */
    protected String _charEncoding = "UTF-8";

    /** The _auth header. */
    private volatile String _authHeader = "";

    /**
     * Instantiates a new rest request.
     */
    public RestRequest() {
        this(false);

    }

    /**
     * Instantiates a new rest request.
     * 
     * @param authHeaderNeeded the auth header needed for this request. Set to true for authenticated requests.
     */
    public RestRequest(boolean authHeaderNeeded) {

        // inject the dependencies manually
        RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);

        // Members must be injected first, because _organizerModel is read just below.
        _isAuthHeaderNeeded = authHeaderNeeded;

        if (_isAuthHeaderNeeded) {
            // _authorizer is non-null only for authenticated requests. addAuthHeaderToRequest is
            // reached only when _isAuthHeaderNeeded is true.
            _authorizer = _organizerModel.getAuthorizer();
        }
    }

    /**
     * Adds the auth header to the HttpRequest. This makes a call to the IhttpTokenConsumer to get the token agent.
     * 
     * @param request the HttpRequest to which the auth headers must be added.
     */
    private void addAuthHeaderToRequest(final HttpRequest request) {
        // A non-empty delegation token takes precedence and skips the token agent entirely.
        String delegationToken = _restResource.getDelegationToken();

        if (delegationToken != null && !delegationToken.isEmpty()) {
            _authHeader = "Delegation " + delegationToken;
        } else {

            synchronized (lock1) {
                _tokenAgentResponded = false;
            }
            // make an async request to the IHttpTokenConsumer
            _authorizer.requestTokenAgent(new IHttpTokenConsumer() {

                @Override
                public void acceptTokenAgent(IHttpTokenAgent authToken) {
                    try {

                        // Save the new persistent auth state if it has changed
                        if (_organizerModel.isLoggedIn() && _organizerModel.isPersistentStateChanged()) {
                            Log.debug("Persistent State has Changed");
                            _organizerModel.setPersistentState();
                        }

                        _authToken = authToken;
                        // Casts to RestResource, so without a delegation token the resource must
                        // extend RestResource. Otherwise a ClassCastException is thrown inside the
                        // callback.
                        _authHeader = authToken.getAuthorizationHeaderValue(((RestResource) _restResource)._httpMethod
                                .toString(), ((RestResource) _restResource)._resourceURI.toString());
                        // Changes the scheme, e.g. "Bearer abc" becomes "User abc". Every
                        // occurrence of "Bearer" is replaced.
                        _authHeader = _authHeader.replace("Bearer", "User");

                        // Notify only after the header is stored, so the waiting thread reads the
                        // new value.
                        synchronized (lock1) {
                            _tokenAgentResponded = true;
                            lock1.notify();
                        }
                    } catch (RequestNotInitializedException e) {
                        Log.error("acceptTokenAgent RequestNotInitializedException-" + e.getMessage());

                        // The header keeps its previous value, but the waiter is woken anyway so
                        // it does not sit out the full timeout.
                        synchronized (lock1) {
                            _tokenAgentResponded = true;
                            lock1.notify();
                        }
                    }
                }

                @Override
                public void authorizationFailed(Exception e) {
                    Log.error("IHttpTokenConsumer.authorizationFailed", e);

                    // An empty header means the request goes out without Authorization.
                    _authHeader = "";

                    synchronized (lock1) {
                        _tokenAgentResponded = true;
                        lock1.notify();
                    }

                    // if the reason for auth failure is due to AuthorizationFailureException
                    // then logout the user
                    if (e instanceof AuthorizationFailureException) {
                        // Logout happens after the notify, so the blocked request resumes first.
                        _organizerModel.logoutOrganizer();
                    }
                }

            });

        }
        // Skipped if the callback already set the header. The wait is capped at 60000 ms, after
        // which the request proceeds without the header.
        try {
            synchronized (lock1) {
                if ((_authHeader == null || _authHeader.isEmpty()) && !_tokenAgentResponded) {
                    lock1.wait(60000);
                }
            }
        } catch (InterruptedException e) {
            Log.error("Interrupted during authHeader wait", e);
        }

        if (_authHeader != null && !_authHeader.isEmpty()) {
            // The header name comes from the enum constant name, "Authorization".
            request.addHeader(OptionalHeaders.Authorization.name(), _authHeader);
        } else {
            Log.error("addAuthHeaderToRequest failed.");
            // TODO need to handle this case properly
        }

    }

    /**
     * Adds the headers for the rest request. This includes Mandatory headers - ClientInfo, ClientName, SessionTrackingId, Content-Type, Accept and
     * User-Agent. Authorization header if needed.
     * 
     * @param httpRequest the HttpRequest to which the headers must be added.
     * @param headers the headers specific to the resource
     */
    private void addHeaders(HttpRequest httpRequest, Map<String, String> headers) {
        // Add headers specific to the request
        for (String key : headers.keySet()) {
            // Resource-specific headers go in first, followed by the mandatory ones.
            httpRequest.addHeader(key, headers.get(key));
        }

        // Add the mandatory headers
        httpRequest.addHeader(MandatoryHeaders.ClientInfo.getName(), VersionCheck.getInstance().getPhoneSignature());
        httpRequest.addHeader(MandatoryHeaders.ClientName.getName(), HEADER_CLIENT_NAME);
        httpRequest.addHeader(MandatoryHeaders.SessionTrackingId.getName(), MeetingModel.getInstance().getSessionTrackingId());
        httpRequest.addHeader(MandatoryHeaders.ContentType.getName(), HEADER_CONTENT_TYPE);
        // Accept reuses the JSON content type.
        httpRequest.addHeader(MandatoryHeaders.Accept.getName(), HEADER_CONTENT_TYPE);
        httpRequest.addHeader(MandatoryHeaders.UserAgent.getName(), HEADER_USER_AGENT);

        // Add the auth header
        if (_isAuthHeaderNeeded) {
            addAuthHeaderToRequest(httpRequest);
        }
    }

    /**
     * Executes the resource request on a background thread and passes the http response to the listener.
     * 
     * @param resource the resource to request to be executed.
     * @param listener the response listener which handles the http response from the server.
     */
    public void doRequest(IRestResource resource, IRestResponseListener listener) {
        // The background task reads these fields when it runs rather than capturing them at this
        // point.
        this._restResource = resource;
        this._restResponseListener = listener;

        // Enforcement: Background task is always separate thread

        BackgroundTask bgTask = new BackgroundTask();
        // The thread pool executor runs tasks in parallel instead of the serial default. A request
        // blocked for up to a minute on the token wait therefore does not hold up others.
        bgTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the encoding.
     * 
     * @param encoding the encoding to be set.
     */

    public void setEncoding(String encoding) {
        _charEncoding = encoding;
    }
}
