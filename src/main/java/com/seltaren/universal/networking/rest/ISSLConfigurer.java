package com.seltaren.universal.networking.rest;

import javax.net.ssl.HttpsURLConnection;

/**
 * A callback that can be used to configure SSL on an HTTPS connection
 * during HTTP request generation. Can be used to do things like set the
 * hostname verifier for the connection.
 */
public interface ISSLConfigurer
{
    /**
     * Called while the HTTPS connection for a request is prepared.
     * 
     * @param httpsUrlConnection The HTTPS connection being prepared
     *                           for use.
     */
    public void configureSSL( HttpsURLConnection httpsUrlConnection );
}
