/*
 * Chooses a connection method, direct TCP or HTTP, with direct TCP as the default.
 */
package com.seltaren.platform.MCAPI;

public class ConnectionSpec {

public final static int eDirectTCP = 0;
public final static int eHTTP = 1;

public int method = eDirectTCP;

public static int[] getAvailableMethods()
{
    return new int[] { eDirectTCP, eHTTP };
}

@Override
public String toString()
{
    switch (method)
    {
        case eDirectTCP: return "DirectTCP";
        case eHTTP: return "HTTP";
        // Any value other than the two listed methods gives null instead of a name.
        default: return null;
    }
}

};
