package com.seltaren.universal.miscellaneous;

import android.content.res.Resources;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import com.seltaren.foundation.basicLogger.Log;

/**
 * Class for loading the trust keystore for authenticating SSL connections.
 */
public class KeyStoreLoader {

    private static final String PROPERTY_PASSPHRASE = "passphrase";

    private static boolean keyStoreLoaded = false;

    // Passphrase for opening the keystore file
    private static String keystorePassphrase = "";

    // Contains all trusted certificates loaded from the trust manager
    private static TrustManager[] trustManagers = null;

    // Keystores
    private static KeyStore liveTrustedKeystore = null;
    private static KeyStore testTrustedKeystore = null;

    /**
     * Private constructor to hide implicit public constructor.  The purpose of this is to disallow instantiating this
     * class and force a static-only usage.
     */
    private KeyStoreLoader() {}

    /**
     * Loads a trust manager that accepts all certificates for testing purposes.
     */
    private static TrustManager[] getAcceptAllCertificatesTestTrustManager() {
        return new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}

            public void checkServerTrusted(X509Certificate[] certs, String authType) {}

            /* (non-Javadoc)
             *
             * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
             */
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }
        };
    }

    /**
     * Returns the trusted keystore if selected otherwise returns the default trusted keystore
     * @return
     * the keystore
     */
    private static KeyStore getKeystore() {
        if (G2MSharedPreferences.getCertificateType().equals(G2MSharedPreferences.CertType.TEST.toString())) {
            return testTrustedKeystore;
        }
        else {
            return liveTrustedKeystore;
        }
    }

    private static X509TrustManager getTrustManager(KeyStore keyStore) throws KeyStoreException,
    NoSuchAlgorithmException {
        // Determine the trust manager
        TrustManagerFactory factory;
        factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Note: When keystore == null the jvm default keystore is used
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * Returns the currently loaded trust manager
     */
    static TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    /**
     * Initialize the trust keystore.
     *
     * @param testKeystoreId resource id of the test keystore resource
     * @param liveKeystoreId resource id of the live keystore resource
     * @param propertiesId resource id of properties resource
     */
    public synchronized static void init(int testKeystoreId, int liveKeystoreId, int propertiesId) {
        if (!keyStoreLoaded) {
            try {
                loadProperties(propertiesId);
                loadKeystores(testKeystoreId, liveKeystoreId);
                loadTrustManager();
                keyStoreLoaded = true;
            }
            catch (Throwable e) {
                // Log the error but don't die
                Log.error("Unable to initialize KeyStoreLoader, will not be able to authenticate ssl connections. "
                        + "KeyStore loaded =" + isKeyStoreLoaded());
            }
        }
    }

    /**
     * Determines if keystore has been loaded.
     *
     * @return true if keystore has been loaded
     */
    public static boolean isKeyStoreLoaded() {
        return keyStoreLoaded;
    }

    /**
     * Loads the trusted keystore
     * @param testKeystoreResId the test keystore
     * @param liveKeystoreResId the production keystore
     * @throws Exception
     */
    private synchronized static void loadKeystores(int testKeystoreResId, int liveKeystoreResId) throws Exception {
        try {
            liveTrustedKeystore = KeyStore.getInstance("BKS");
            loadKeystore(liveTrustedKeystore, liveKeystoreResId);

            testTrustedKeystore = KeyStore.getInstance("BKS");
            loadKeystore(testTrustedKeystore, testKeystoreResId);
        }
        catch (KeyStoreException e) {
            Log.error("Error: Unable to load keystore");
            throw new Exception(e);
        }
        catch (NoSuchAlgorithmException e) {
            Log.error("Error: Unable to find a suitable algorithm");
            throw new Exception(e);
        }
        catch (CertificateException e) {
            Log.error("Error: Unable to load keystore");
            throw new Exception(e);
        }
        catch (IOException e) {
            Log.error("Error: Unable to open/read keystore file");
            throw new Exception(e);
        }
    }

    /** Loads the keystore from the raw resource with the passphrase; the resource is closed. */
    private static void loadKeystore(KeyStore keystore, int keystoreResId) throws NoSuchAlgorithmException,
    CertificateException, IOException {
        InputStream is = ApplicationModel.getInstance().getContext().getResources().openRawResource(keystoreResId);
        try {
            keystore.load(is, keystorePassphrase.toCharArray());
        }
        finally {
            is.close();
        }
    }

    /**
     * Loads the keystore properties.
     *
     * @param propertiesId resource id of properties file
     *
     * @throws Exception
     */
    private static void loadProperties(int propertiesId) throws Exception {
        try {
            InputStream is = ApplicationModel.getInstance().getContext().getResources().openRawResource(propertiesId);
            try {
                Properties properties = new Properties();
                properties.load(is);
                keystorePassphrase = properties.getProperty(PROPERTY_PASSPHRASE);
            }
            finally {
                is.close();
            }
        }
        catch (Resources.NotFoundException e) {
            System.out
            .println("Error: Unable to find the keystore properties file, cannot retrieve keystore's passphrase");
            throw new Exception(e);
        }
        catch (IOException e) {
            System.out
            .println("Error: Unable to open/read the keystore properties file, cannot retrieve keystore's passphrase");
            throw new Exception(e);
        }
    }

    /**
     * Loads the multi-truststore manager
     * @throws Exception
     */
    public static void loadTrustManager() throws Exception {
        Log.info("KeyStoreLoader.loadTrustManager(): CertificateType to use: "
                + G2MSharedPreferences.getCertificateType());

        if (G2MSharedPreferences.getCertificateType().equals(G2MSharedPreferences.CertType.TRUST_ALL.toString())) {
            trustManagers = getAcceptAllCertificatesTestTrustManager();
        }
        else {
            KeyStore keystore = getKeystore();
            try {
                trustManagers = new TrustManager[] { new MultiTrustStoreManager(getTrustManager(null),
                        getTrustManager(keystore)) };
            }
            catch (Resources.NotFoundException e) {
                Log.error("Error: Unable to find keystore file");
                throw new Exception(e);
            }
            catch (IllegalArgumentException e) {
                Log.error("Error: Unable to create MultiTrustStoreManager");
                throw new Exception(e);
            }
            catch (KeyStoreException e) {
                Log.error("Error: Unable to load keystore");
                throw new Exception(e);
            }
            catch (NoSuchAlgorithmException e) {
                Log.error("Error: Unable to find a suitable algorithm");
                throw new Exception(e);
            }
        }
    }

    /**
     * Implementation of X509TrustManager allowing for multiple trust stores instead of the typical single trust store
     * that SSLSocketFactory allows for.
     */
    private static class MultiTrustStoreManager implements X509TrustManager {

        /** Holding instance to the system's default trust store. */
        private X509TrustManager defaultTrustManager = null;

        /** Holding instance to our trust store. */
        private X509TrustManager colTrustManager = null;

        /** Holding the accepted issuers list from the system and our trust store. */
        private X509Certificate[] x509Certificates = null;

        /**
         * Constructor.
         *
         * @param defaultTrustManager
         *            A trust manager for the system default keystore. This should be determined by the trustManager
         *            with the keystore set to null
         * @param colTrustManager
         *            A trust manager built starting from the keystore containing the trusted certificates.
         *
         */
        private MultiTrustStoreManager(X509TrustManager defaultTrustManager, X509TrustManager colTrustManager)
                throws IllegalArgumentException {
            // We allow a null default trust manager in order to support the case where the device does not
            // have a default keystore.
            if (colTrustManager == null) {
                throw new IllegalArgumentException("The COL trustManager cannot be null");
            }
            List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();
            if (defaultTrustManager == null) {
                this.defaultTrustManager = colTrustManager;
            }
            else {
                this.defaultTrustManager = defaultTrustManager;

                // If defaultTrustManager is not null then add its accepted
                // issuers to the trusted issuers list.
                Collections.addAll(acceptedIssuers, defaultTrustManager.getAcceptedIssuers());
            }

            this.colTrustManager = colTrustManager;

            // Add the accepted issuers of our trustStore to the trusted issuers
            // list.
            Collections.addAll(acceptedIssuers, colTrustManager.getAcceptedIssuers());
            x509Certificates = acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
         * java.lang.String)
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            try {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }
            catch (CertificateException s) {
                colTrustManager.checkClientTrusted(chain, authType);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
         * java.lang.String)
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
            catch (CertificateException s) {
                colTrustManager.checkServerTrusted(chain, authType);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        public X509Certificate[] getAcceptedIssuers() {
            return x509Certificates;
        }

    }

}
