/*
 * Collects telemetry attributes and events in static builder state, turns them into a JSON request
 * body and posts it to the logging URL. Callers add globals with setTelemetryGlobalAttribute and
 * events with addTelemetryEvent, then call create(); the LogEntry constructor serializes both and
 * clears them, so each entry starts from empty. log() wraps the entry's parameters in a
 * TelemetryResource and passes it to a REST request. The response's HTTP status is mapped to a
 * numeric code for the optional listener. Because the queues are static, every TelemetryBuilder
 * instance shares one set of globals and events.
 */
package com.seltaren.universal.telemetry;

import android.text.TextUtils;

import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestRequestFactory;
import com.seltaren.universal.networking.rest.IRestResource;
import com.seltaren.universal.networking.rest.IRestResourceFactory;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequestFactory;
import com.seltaren.universal.networking.rest.RestResourceFactory;
import com.seltaren.universal.networking.rest.logging.TelemetryResource;
import com.seltaren.universal.networking.transport.HttpResponse;
import com.seltaren.universal.services.IServiceResponseListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry service
 * 
 * Client for Telemetry requests.
 */
public class TelemetryService implements ITelemetryService {

    /**
     * Each log call takes a fresh resource from the resource factory and a fresh request from the
     * request factory.
     */
    protected IRestRequestFactory _restRequestFactory = new RestRequestFactory();
    protected IRestResourceFactory _restResourceFactory = new RestResourceFactory();

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still get one
     * instance.
     */
    private static ITelemetryService _instance;

    private TelemetryService() {
    }

    /**
     * Access the singleton Telemetry service instance.
     *
     * @return a new or existing TelemetryService instance
     */
    public synchronized static ITelemetryService getInstance() {
        if (_instance == null) {
            _instance = new TelemetryService();
        }
        return _instance;
    }

    static public class TelemetryBuilder {
        /**
         * Static, so these queues belong to the class, not to a builder instance; null means
         * nothing has been queued since the last reset.
         */
        protected static HashMap<String, String> _globalAttributes = null;
        protected static Vector<Telemetry.Event> _events = null;

        /**
         * Constructing any builder empties the shared queues, dropping whatever another builder
         * had queued but not yet turned into a LogEntry.
         */
        public TelemetryBuilder() {
            _events = null;
            _globalAttributes = null;
        }

        /**
         * Adds global session attribute to be reported with the Telemetry event.
         *
         * @param name name of the attribute
         * @param value value of the attribute
         * @return this builder
         */
        public synchronized TelemetryBuilder setTelemetryGlobalAttribute(String name, String value) {
            // A repeated name overwrites the earlier value, so the last value set before create()
            // is the one sent.
            if (_globalAttributes == null) {
                _globalAttributes = new HashMap<String, String>();
            }
            _globalAttributes.put(name, value);
            return this;
        }

        /**
         * Add Telemetry Event to the telemetry TelemetryBuilder
         *
         * @param entry
         *            Event to add to the list
         */
        public TelemetryBuilder addTelemetryEvent(Telemetry.Event entry) {
            // Events stay in insertion order; the same event added twice appears twice in the
            // body.
            if (_events == null) {
                _events = new Vector<Telemetry.Event>();
            }
            _events.add(entry);
            return this;
        }

        /**
         * Construct telemetry log entry
         *
         *  @return entry
         */
        public LogEntry create() throws JSONException {
            // Both queues are cleared as a side effect, so anything added after this call goes
            // into the next entry.
            return new LogEntry();
        }

        /**
         * Log entry content
         */
        public class LogEntry {
            /**
             * Holds at most one key, ResourceBody; it stays empty when neither queue held
             * anything.
             */
            HashMap<String, String> _resourceParams = new HashMap<String, String>();

            /**
             * Creates a LogEntry from the queued attributes and events, then clears them
             *
             * @throws JSONException
             */
            public LogEntry() throws JSONException {
                // Body shapes: with globals, the body is the globals object with an "events"
                // array, e.g. {"id_dev":"X","events":[{"ev_name":"Y",...}]}. With events only, it
                // is a bare array. With nothing queued, ResourceBody is left out.
                JSONObject globalAttributesJsonObject = null;
                JSONArray eventsJsonArray = null;
                // Each global becomes a string property of the top-level JSON object.
                if (_globalAttributes != null) {
                    globalAttributesJsonObject = new JSONObject();
                    Set<Map.Entry<String, String>> attrs = _globalAttributes.entrySet();
                    for (Map.Entry<String, String> entry : attrs) {
                        globalAttributesJsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
                if (_events != null) {
                    eventsJsonArray = new JSONArray();
                    // Every event map becomes its own JSON object, keeping its keys and values,
                    // e.g. a Boolean flag stays a JSON boolean.
                    for (Telemetry.Event event : _events) {
                        JSONObject jo = new JSONObject();

                        Set<Map.Entry<String, Object>> attrs = event.entrySet();
                        for (Map.Entry<String, Object> entry : attrs) {
                            jo.put(entry.getKey(), entry.getValue());
                        }
                        eventsJsonArray.put(jo);
                    }
                }
                if (globalAttributesJsonObject != null) {
                    if (eventsJsonArray != null) {
                        globalAttributesJsonObject.put("events", eventsJsonArray);
                    }
                    _resourceParams.put("ResourceBody", globalAttributesJsonObject.toString());
                }
                else if (eventsJsonArray != null) {
                    _resourceParams.put("ResourceBody", eventsJsonArray.toString());
                }

                // Reset happens only after serialization succeeds; if a put throws JSONException,
                // the queues keep their contents for a later create().
                _globalAttributes = null;
                _events = null;
            }

            /**
             * Read by log() to fill the telemetry resource.
             */
            HashMap<String, String> getResourceParams() {
                return _resourceParams;
            }
        }
    }

    private void doRequest(IRestResource restResource, final IServiceResponseListener responseListener) {

        _restRequestFactory.createRestRequest().doRequest(restResource, new IRestResponseListener() {
            public void handleResponse(HttpResponse response) {
                // Every status reaches the switch's default at worst, so this starting value is
                // always replaced.
                int code = 24;
                // Mapping: 200 gives 1, 400 and 405 give 24, 403 gives 0, and 404 or any other
                // status gives 2. For example a 500 reply is reported as 2.
                switch (response.responseCode) {
                    case HttpStatus.SC_OK:
                        code = 1;
                        break;
                    case HttpStatus.SC_BAD_REQUEST:
                    case HttpStatus.SC_METHOD_NOT_ALLOWED:
                        code = 24;
                        break;
                    case HttpStatus.SC_FORBIDDEN:
                        code = 0;
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                    default:
                        code = 2;
                        break;
                }
                // With no listener the response is dropped; Telemetry always passes null here.
                if (responseListener != null) {
                    responseListener.processResponse(code, response.body);
                }
            }
        });
    }

    // ITelemetryService Implementation

    /**
     * @see com.seltaren.universal.telemetry.ITelemetryService#log(com.seltaren.universal.telemetry.TelemetryService.TelemetryBuilder.LogEntry, com.seltaren.universal.services.IServiceResponseListener)
     */
    @Override
    public void log(TelemetryBuilder.LogEntry entry, final IServiceResponseListener responseListener) {

        // A null entry raises NullPointerException on the toString call itself before this check
        // can run.
        if (TextUtils.isEmpty(entry.toString())) {
            throw new NullPointerException("TelemetryService.log(): log entry cannot be null!");
        }

        IRestResource telemetryResource = _restResourceFactory.create(TelemetryResource.class);
        // An entry built from empty queues still produces a request, just with no ResourceBody
        // parameter.
        telemetryResource.constructFrom(COLServicesURL.getInstance().getLoggingURL(), entry.getResourceParams());
        doRequest(telemetryResource, responseListener);
    }

}
