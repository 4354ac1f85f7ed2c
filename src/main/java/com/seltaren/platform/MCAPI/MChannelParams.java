/*
 * Converts between integer channel types and routing-layer DeliveryProperties in both directions.
 * fromProperties maps the properties' flags to a type and falls back to eInvalid. toProperties
 * builds properties for a known type, and for any other value it logs a warning and returns null,
 * so callers must check the result.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.platform.routingLayer.DeliveryProperties;

public class MChannelParams
{
    public static final int eInvalid      = 0;
    public static final int eMulticast    = 1;
    public static final int eFanIn        = 2;
    public static final int eShared       = 3;
    public static final int ePresenterGrp = 4;
    public static final int eDirected     = 4;

    /**
     * The flags are tested in a fixed order and the first one set decides the type, so properties
     * that report both multicast and shared give eMulticast.
     */
    public static int fromProperties(DeliveryProperties dp)
    {
        int channelType;
        if (dp.isMulticast())
        {
            channelType = eMulticast;
        }
        else if (dp.isFanin())
        {
            channelType = eFanIn;
        }
        else if (dp.isShared())
        {
            channelType = eShared;
        }
        else if (dp.isDirected())
        {
            channelType = eDirected;
        }
        else
        {
            channelType = eInvalid;
        }

        return channelType;
    }

    public static DeliveryProperties toProperties(int channelType)
    {
        DeliveryProperties dp;
        // Map channel types onto the routing layer's delivery property codes.
        switch (channelType)
        {
            case eMulticast:
                dp = new DeliveryProperties(DeliveryProperties.eMulticast);
                break;

            case eFanIn:
                dp = new DeliveryProperties(1);
                break;

            case eShared:
                dp = new DeliveryProperties(DeliveryProperties.eShared);
                break;

            // ePresenterGrp has the same value, 4, so it also takes this case and gets directed
            // properties.
            case eDirected:
                dp = new DeliveryProperties(DeliveryProperties.eDirected);
                break;

            // eInvalid (0) and any unlisted value end here.
            default:
                Log.warn("MChannelParams.toProperties: unknown channel type " + channelType);
                dp = null;
                break;
            
        }

        return dp;
    }
}
