/*
 * Turns a service-resolver id into a new COLService whose base URL comes from the COLServicesURL
 * singleton and whose flags depend on the id.
 */
package com.seltaren.universal.services;

import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.service.ServiceResolverResource;

public class COLServiceFactory
{

    /**
     * ISL1 and G2W1 resolve to global, non-legacy URLs, and G2W1 also sets the webinar flag. Each
     * G2MP id selects the legacy broker for its own partition. For example, G2MP3 gives the P3
     * broker URL with isLegacy true and isWebinar false. Any other id reaches the default case and
     * returns an empty base URL with the legacy defaults. A new object is returned on every call.
     */
    public static ICOLService getCOLService(ServiceResolverResource.ServiceId serviceID)
    {
        boolean isLegacy = true;
        boolean isWebinar = false;
        String baseURL = "";
        COLService colService = new COLService();

        switch (serviceID)
        {
        case ISL1:
            baseURL = COLServicesURL.getInstance().getGlobalMeetingURL();
            isLegacy = false;
            break;
        case G2W1:
            baseURL = COLServicesURL.getInstance().getGlobalWebinarURL();
            isLegacy = false;
            isWebinar = true;
            break;
        case G2MP1:
            baseURL = COLServicesURL.getInstance().getLegacyBrokerURL(COLServicesURL.LegacyPartition.P1);
            break;
        case G2MP2:
            baseURL = COLServicesURL.getInstance().getLegacyBrokerURL(COLServicesURL.LegacyPartition.P2);
            break;
        case G2MP3:
            baseURL = COLServicesURL.getInstance().getLegacyBrokerURL(COLServicesURL.LegacyPartition.P3);
            break;
        case G2MP4:
            baseURL = COLServicesURL.getInstance().getLegacyBrokerURL(COLServicesURL.LegacyPartition.P4);
            break;
        default:
        }
        colService.setBaseURL(baseURL);
        colService.setLegacy(isLegacy);
        colService.setWebinar(isWebinar);
        return colService;
    }
}
