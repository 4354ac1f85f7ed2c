/*
 * Prepares HTTPS connections for HttpRequest. On first use it tells native code whether to use the
 * live or the test certificate, and loads the key store from three raw resources. After that it
 * installs the socket factory from G2MSSLSocketFactory on each connection it is given. The loaded
 * flag is static, so once loading succeeds, later calls on any instance skip it. If the key store
 * fails to initialise, the flag stays false and the next configureSSL call tries again.
 */
package com.seltaren.universal.networking.transport;

import com.pelvaro.commoncomponents.jni.CommonComponentsJNI;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.G2MSSLSocketFactory;
import com.seltaren.universal.miscellaneous.KeyStoreLoader;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.ISSLConfigurer;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SSLConfigurer implements ISSLConfigurer
{
    private static boolean _isCertificateLoaded = false;

    /**
     * Returns false only when KeyStoreLoader.init throws. configureSSL ignores the result and
     * relies on the static flag instead.
     */
    private synchronized boolean loadCertificates()
    {
        boolean certificatesLoaded = true;
        boolean isLiveCert = true;

        try
        {
            String type = G2MSharedPreferences.getCertificateType();
            String liveCert = G2MSharedPreferences.CertType.LIVE.toString();

            // A blank or LIVE stored type selects the live certificate; any other value selects
            // the test one.
            if (type.equals("") || type.equals(liveCert))
            {
                isLiveCert = true;
            }
            else
            {
                isLiveCert = false;
            }
            Log.info("certType = " + type + " liveCert = " + liveCert
                    + " useLive = " + isLiveCert);
        }
        catch (Exception e)
        {
            // If the type cannot be read, isLiveCert keeps its initial true, so the native side is
            // told to use the live certificate.
            Log.warn("Unable to determine certificate type for native code: "
                    + e.getMessage());
        }

        CommonComponentsJNI.useLiveCertificate(isLiveCert);

        try
        {
            // Skips initialisation when the key store was already loaded elsewhere.
            if (!KeyStoreLoader.isKeyStoreLoaded())
            {
                KeyStoreLoader.init(R.raw.keystore_test, R.raw.keystore_live,
                        R.raw.keystore_properties);
            }
        }
        catch (Exception e)
        {
            Log.error("Unable to initialize KeyStoreLoader, will not be able to authenticate ssl connections. KeyStore loaded=" + KeyStoreLoader.isKeyStoreLoaded());
            // Returning before the flag is set makes the next configureSSL call run
            // loadCertificates again.
            return false;
        }
        
        _isCertificateLoaded = true;

        return certificatesLoaded;
    }

    public void configureSSL(HttpsURLConnection connection)
    {
        if (!_isCertificateLoaded)
        {
        	loadCertificates();
        }
        try
        {
            // If the factory cannot be obtained, the error is logged and the connection keeps the
            // socket factory it already had.
            connection.setSSLSocketFactory(G2MSSLSocketFactory.getFactory());
        }
        catch (IOException e)
        {
            ExceptionLogger.log("Unable to configure SSL.", e);
        }

        String type = G2MSharedPreferences.getCertificateType();
        if (type.equals(G2MSharedPreferences.CertType.TRUST_ALL.toString()))
        {
            connection.setHostnameVerifier(new HostnameVerifier()
            {
                public boolean verify(String hostname, SSLSession session)
                {
                    return true;
                }
            });
        }

    }
}
