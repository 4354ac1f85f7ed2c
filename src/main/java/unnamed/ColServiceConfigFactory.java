/*
 * Maps a requested service type to a filled-in ColServiceConfig, taking the base URL from
 * UrlConfig and setting the legacy and webinar flags to match.
 */
package unnamed;

public class ColServiceConfigFactory
{
    public static ServiceType createConfig(ServiceRequest.Service serviceType)
    {

        ColServiceConfig config = new ColServiceConfig();

        boolean isLegacy = true;
        boolean isWebinar = false;
        String baseUrl = "";

        // ISL1 is non-legacy, and G2W1 is non-legacy and webinar. The four G2MP types keep legacy
        // true and use servers P1 to P4. Any other type falls through with an empty base URL. A
        // null type throws a NullPointerException at the switch.
        switch (serviceType)
        {
        case ISL1:
            baseUrl = UrlConfig.getInstance().getIslUrl();
            isLegacy = false;
            break;
        case G2W1:
            baseUrl = UrlConfig.getInstance().getWebinarUrl();
            isLegacy = false;
            isWebinar = true;
            break;
        case G2MP1:
            baseUrl = UrlConfig.getInstance().getServerUrl(UrlConfig.Server.P1);
            break;
        case G2MP2:
            baseUrl = UrlConfig.getInstance().getServerUrl(UrlConfig.Server.P2);
            break;
        case G2MP3:
            baseUrl = UrlConfig.getInstance().getServerUrl(UrlConfig.Server.P3);
            break;
        case G2MP4:
            baseUrl = UrlConfig.getInstance().getServerUrl(UrlConfig.Server.P4);
            break;
        default:
            break;
        }

        config.setBaseUrl(baseUrl);
        config.setLegacy(isLegacy);
        config.setWebinar(isWebinar);

        return config;
    }
}
