/*
 * Fetches version and build-mapping data from the market-info URL. Each method sends its own
 * request type through a new RestClient and reports 1 with the parsed result, or 2 on failure, to
 * the given callback. getInstance lazily creates one shared instance under the class lock.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketInfoService implements MarketInfoApi
{

    private static MarketInfoApi instance;

    private MarketInfoService() {}

    public static synchronized MarketInfoApi getInstance()
    {
        if (null == instance)
            instance = new MarketInfoService();
        return instance;
    }

    @Override
    public void fetchVersionInfo(final ResponseCallback listener)
    {
        RestRequest request = new AndroidResourceRequest();
        request.prepare(UrlConfig.getInstance().getMarketInfoUrl(), null);

        // Make request
        final int[] resultCode = new int[1];
        RestClient client = new RestClient();
        client.send(request, new ResponseListener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {

                VersionInfo versionInfo = null;

                switch (httpResponse.statusCode)
                {
                case 200:

                    try {

                        // All four fields are required. org.json throws on any missing or wrongly
                        // typed one, and the listener then gets 2 together with the VersionInfo
                        // filled in up to that point.
                        JSONObject json = new JSONObject(httpResponse.body);

                        versionInfo = new VersionInfo();

                        versionInfo.setVersion(json.getString("version"));
                        versionInfo.setForceUpgrade(json.getBoolean("forceUpgrade"));
                        versionInfo.setMarketplaceUrl(json.getString("mobileAppStoreURL"));
                        versionInfo.setMinCompatVersion(json.getString("minCompatibleNativeEPVersion"));

                        resultCode[0] = 1;

                    } catch (Exception e) {
                        AppLog.error("Error making getAndroidEPMarketInfo request: ", e);
                        resultCode[0] = 2;
                    }
                    break;

                default:
                    resultCode[0] = 2;
                    break;
                }

                // The payload is null for any non-200 status.
                listener.onResult(resultCode[0], versionInfo);
            }
        });
    }


    @Override
    public void fetchMarketInfoList(final ResponseCallback listener)
    {
        RestRequest request = new BuildMappingsRequest();
        request.prepare(UrlConfig.getInstance().getMarketInfoUrl(), null);

        // Make request
        final int[] resultCode = new int[1];
        RestClient client = new RestClient();
        client.send(request, new ResponseListener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {

                JSONArray json = null;

                switch (httpResponse.statusCode)
                {
                case 200:

                    try {

                        // The body must be a JSON array; an object or malformed text throws, so
                        // the listener gets 2 and a null array.
                        json = new JSONArray(httpResponse.body);

                        resultCode[0] = 1;

                    } catch (Exception e) {
                        AppLog.error("Error making getAndroidEPMarketInfo request: ", e);
                        resultCode[0] = 2;
                    }
                    break;

                default:
                    resultCode[0] = 2;
                    break;
                }

                listener.onResult(resultCode[0], json);
            }
        });
    }
}
