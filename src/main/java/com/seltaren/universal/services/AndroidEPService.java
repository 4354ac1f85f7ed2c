/*
 * Fetches app-store version information and a build-number mapping list from the mobile services
 * URL. Each lookup builds a REST resource from the same base URL and runs it on a new RestRequest.
 * The anonymous callback parses the body and ends by calling the caller's listener once, with code
 * 1 for success or 2 for error, plus the parsed object or null. The singleton holds no per-request
 * state, so calls can overlap without sharing data.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestResource;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.rest.android.AndroidEPMarketInfo;
import com.seltaren.universal.networking.rest.android.AndroidResource;
import com.seltaren.universal.networking.rest.android.BuildNumberToCPVMappingResource;
import com.seltaren.universal.networking.transport.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidEPService implements IAndroidEPService
{
    // Singleton
    private static IAndroidEPService _androidEPService;

    private AndroidEPService()
    {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * an instance.
     */
    public static synchronized IAndroidEPService getAndroidEPService()
    {
        if (_androidEPService == null)
        {
            _androidEPService = new AndroidEPService();
        }

        return _androidEPService;
    }


    public void getAndroidEPMarketInfo(final IServiceResponseListener serviceResponseListener)
    {
        IRestResource resource = new AndroidResource();

        // No parameter map is supplied, so the request is built from the mobile base URL alone.
        resource.constructFrom(COLServicesURL.getInstance().getMobileURL(), null);

        RestRequest rest = new RestRequest();
        rest.doRequest(resource, new IRestResponseListener() {

            public void handleResponse(HttpResponse response)
            {
                // Assigned at the start of parsing, so if a required field is missing the listener
                // receives code 2 together with a partly filled object; callers should check the
                // code before using the object.
                AndroidEPMarketInfo marketInfo = null;
                // 1 = success, 2 = error
                int result = 2;

                // Only status 200 is parsed; every other status skips the switch and reports code
                // 2 with a null object.
                switch (response.responseCode)
                {
                case 200:
                    {
                        try
                        {
                            JSONObject root = new JSONObject(response.body);
                            marketInfo = new AndroidEPMarketInfo();

                            // These four keys are read with getString and getBoolean, which throw
                            // JSONException when a key is absent, so a missing key leads to the
                            // catch block and code 2.
                            marketInfo.setAndroidMarketEPVersion(root.getString("version"));
                            marketInfo.setForceAndroidEPUpgrade(root.getBoolean("forceUpgrade"));
                            marketInfo.setMarketplaceURL(root.getString("mobileAppStoreURL"));
                            marketInfo.setMinCompatibleNativeEPVersion(root.getString("minCompatibleNativeEPVersion"));
                            // The optional flags are set only when the key is present; otherwise
                            // the AndroidEPMarketInfo defaults remain.
                            if (root.has("isDialoutEnabled"))
                            {
                                marketInfo.setDialoutEnabled(root.getBoolean("isDialoutEnabled"));
                            }

                            if (root.has("isCameraSharingEnabled"))
                            {
                                marketInfo.setCameraSharingEnabled(root.getBoolean("isCameraSharingEnabled"));
                            }

                            result = 1;
                        }
                        catch (Exception e)
                        {
                            Log.error("Error making getAndroidEPMarketInfo request: ", e);

                            result = 2;
                        }

                        break;
                    }
                }

                // Reached for every status code, so the listener always gets an answer from this
                // callback, whether the request succeeded or not.
                serviceResponseListener.processResponse(result, marketInfo);
            }
        });
    }

    public void getBuildNumberMappings(final IServiceResponseListener serviceResponseListener)
    {
        IRestResource resource = new BuildNumberToCPVMappingResource();

        resource.constructFrom(COLServicesURL.getInstance().getMobileURL(), null);

        RestRequest rest = new RestRequest();
        rest.doRequest(resource, new IRestResponseListener() {

            public void handleResponse(HttpResponse response)
            {
                JSONArray root = null;
                // 1 = success, 2 = error
                int result = 2;

                switch (response.responseCode)
                {
                case 200:
                    {
                        try
                        {
                            // The body must be a top-level JSON array; an object or malformed text
                            // throws, and the listener gets code 2 with null.
                            root = new JSONArray(response.body);
                            result = 1;
                        }
                        catch (Exception e)
                        {
                            Log.error("Error making getAndroidEPMarketInfo request: ", e);

                            result = 2;
                        }

                        break;
                    }
                }

                serviceResponseListener.processResponse(result, root);
            }
        });
    }
}
