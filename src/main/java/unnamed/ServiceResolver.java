/*
 * Determines which conference service configuration serves a meeting id and reports it through a
 * ResponseCallback as a code and a ServiceType. fetchByName starts with the legacy lookup. That
 * lookup answers directly on a redirect or on a 200 it can read, and otherwise falls back to the
 * global lookup, which has no further fallback. Both requests are asynchronous, so the callback
 * runs from a response listener. Code 1 carries the configuration, 2 reports a failed global
 * lookup, and 22 a redirect whose body mentions classroom.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.GetInfoResource.GetInfoParam;
import unnamed.ServiceRequest.WebinarSessionInfoParam;
import unnamed.ServiceRequest.WebinarProductType;

public class ServiceResolver implements NameRequestApi
{
    /**
     * Maps a redirect host to a product type. The first two tests use matches, which must fit the
     * whole string, so only letters or digits may sit between global and the rest of the host. The
     * other four need an exact host. Anything else yields null, which is passed to createConfig as
     * it is.
     */
    private WebinarProductType toServiceType(String url){

        return
            url.matches("global([a-zA-Z0-9]+)?\\.conference\\.example") ? WebinarProductType.ISL1 :
            url.matches("global([a-zA-Z0-9]+)?\\.seminar\\.example") ? WebinarProductType.G2W1 :

            url.equals("www1.conference.example") ? WebinarProductType.G2MP1 :
            url.equals("www2.conference.example") ? WebinarProductType.G2MP2 :
            url.equals("www3.conference.example") ? WebinarProductType.G2MP3 :
            url.equals("www4.conference.example") ? WebinarProductType.G2MP4 : null;
    }

    private void resolveGlobal(final String meetingId, final ResponseCallback callback) {

        ServiceRequest request = new ServiceRequest();

        Map<String, String> params = new HashMap<String, String>();
        params.put(WebinarSessionInfoParam.MeetingId.name(), meetingId);

        request.prepare(UrlConfig.getInstance().getGlobalUrl(), params);

        new RestClient().send(request, new ResponseListener()
        {
            @Override
            public void onResponse(HttpResponse httpResponse)
            {
                // Set on every failure path so the closing log runs only after success has been
                // reported.
                boolean handled = false;
                ServiceType service = null;

                switch (httpResponse.statusCode)
                {
                    case 200 :
                    {
                        try
                        {
                            JSONObject json = new JSONObject(httpResponse.body);
                            // valueOf throws for a name that is not a WebinarProductType constant,
                            // and the catch below reports code 2.
                            WebinarProductType serviceType = WebinarProductType.valueOf(json.getString("type"));
                            service = ColServiceConfigFactory.createConfig(serviceType);
                        }
                        catch (Exception e)
                        {
                            Log2.debug("ServiceResolver: unexpected error");
                            callback.onResult(2, null);

                            handled = true;
                            // This break leaves the switch, not just the catch, so the success
                            // callback below is skipped.
                            break;
                        }

                        callback.onResult(1, service);
                        break;
                    }
                    default:
                    {
                        Log2.error("ServiceResolver: Unexpected service response has received ");
                        callback.onResult(2, null);

                        handled = true;
                        break;
                    }
                }

                if (!handled) {

                    Log2.debug("ServiceResolver: " + service);
                }
            }

        });
    }

    private void resolveLegacy(final String meetingId, final ResponseCallback callback) {

        Log2.debug("ServiceResolver: Resolving using legacy API");
        GetInfoResource request = new GetInfoResource();

        Map<String, String> params = new HashMap<String, String>();
        params.put(GetInfoParam.MeetingID.name(), meetingId);

        request.prepare(UrlConfig.getInstance().getBaseUrl(), params);

        new LegacyJsonRedirectHandler().send(request, new ResponseListener()
        {
            @Override
            public void onResponse(HttpResponse httpResponse)
            {
                ServiceType serviceType = null;

                switch (httpResponse.statusCode)
                {
                    case 302:
                    {
                        Log2.error("ServiceResolverService 302");
                        // A redirect whose body mentions classroom ends resolution with code 22
                        // before any host mapping is tried.
                        if (httpResponse.body.matches(".*classroom.*")) {

                            Log2.error("ServiceResolverService redirect is for GoToTraining");
                            callback.onResult(22, null);
                            return;
                        }

                        // The redirect body is taken as the host name itself; any extra text makes
                        // every comparison in toServiceType fail.
                        WebinarProductType serviceRequestType = toServiceType(httpResponse.body);
                        serviceType = ColServiceConfigFactory.createConfig(serviceRequestType);

                        break;
                    }

                    case 200:
                    {
                        try
                        {
                            // A readable legacy reply is treated as the first host product type,
                            // and the webinar flag is set only when IsWebinar is present and true.
                            // A body that is not JSON, or a config that cannot be cast, sends the
                            // request on to the global lookup instead.
                            serviceType = ColServiceConfigFactory.createConfig(WebinarProductType.G2MP1);
                            JSONObject json = new JSONObject(httpResponse.body);

                            // try to determine if this is a webinar
                            if (json.has("IsWebinar")) {
                                // if yes, mark the service config as a webinar
                                if (json.getBoolean("IsWebinar")) {
                                    ((ColServiceConfig) serviceType).setWebinar(true);
                                }
                            }

                        }
                        catch (Exception e)
                        {
                            Log2.error("ServiceResolver: could not determine service. Trying global service resolver", e);
                            resolveGlobal(meetingId, callback);
                            return;
                        }
                        break;
                    }

                    // Not found, a server error and any other status all retry through the global
                    // lookup. Each of them returns, so the success callback at the end runs only
                    // for the 302 and 200 paths that break out.
                    case 404:
                    {
                        Log2.debug("ServiceResolver: meeting not found on legacy.");
                        resolveGlobal(meetingId, callback);
                        return;
                    }

                    case 500:
                    {
                        Log2.debug("ServiceResolver: unexpected error");
                        resolveGlobal(meetingId, callback);
                        return;
                    }

                    default:
                    {
                        Log2.error("ServiceResolver: Unexpected error. Could not determine service! Falling back to global");
                        resolveGlobal(meetingId, callback);
                        return;
                    }
                }

                callback.onResult(1, serviceType);
                Log2.debug("ServiceResolver: " + serviceType);
            }
        });
    }

    @Override
    public void fetchByName(String meetingId, ResponseCallback callback) {

        resolveLegacy(meetingId, callback);
    }
}
