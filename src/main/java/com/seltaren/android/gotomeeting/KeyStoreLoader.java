/*
 * Builds the TLS trust setup for broker connections: init reads a raw properties resource for the
 * keystore passphrase and a test flag, picks one of two raw BKS keystores by that flag, loads it,
 * and stores one trust manager that combines the platform's default trust store with that
 * keystore. The static fields hold this state for the whole process, so getTrustManagers, which
 * BrokerRESTConnectorAndroid hands to SSLContext.init, returns null until init succeeds. The other
 * public factory builds a wrapper that looks up the validating manager on every call.
 */
package com.seltaren.android.gotomeeting;

import android.content.Context;
import android.content.res.Resources;

import com.seltaren.foundation.basicLogger.TCLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class KeyStoreLoader 
{
	private static final String PROPERTY_PASSPHRASE = "passphrase";
	private static final String USE_SSL_TEST_KEYSTORE = "useSslTestKeyStore";
	
    /**
     * keyStoreLoaded turns true as soon as the BKS file is read and initialized only after the
     * combined trust manager is stored, so a failure while combining leaves the first true and the
     * second false.
     */
    private static boolean keyStoreLoaded = false;
    private static boolean initialized = false;
	private static boolean useTestSslKeyStore = false;
	private static String keystorePassphrase = ""; //$NON-NLS-1$
    private static TrustManager[] trustManagers = null;
	
    /**
     * This class can't be instantiated.
     */
    private KeyStoreLoader() {}

    /**
     * Returns the trust managers loaded from the .bks file.
     * @return <code>trustManagers</code>
     */
    public static TrustManager[] getTrustManagers() 
    {       
    	// Returns the shared array, which is null before init succeeds.
    	return trustManagers;      
    }
    
    /**
     * Returns a trustManager that checks certificates against the loaded keystores,
     * or against the platform's default trust store when none is loaded.
     */
    public static TrustManager[] getAcceptAllCertificatesTestTrustManager()
    {
		// Each check asks getValidatingTrustManager again rather than caching, so a wrapper made
		// before init starts using the loaded keystore once init has stored it.
		return new TrustManager[]{new X509TrustManager() 
        {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() 
            {
                try
                {
                    return getValidatingTrustManager().getAcceptedIssuers();
                }
                catch (CertificateException e)
                {
                    // getAcceptedIssuers cannot throw a checked exception, so failing to get a
                    // trust manager is reported as no accepted issuers.
                    return new X509Certificate[0];
                }
			}           
            
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
            	getValidatingTrustManager().checkClientTrusted(certs, authType);
            } 
            
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
            	getValidatingTrustManager().checkServerTrusted(certs, authType);
            }
        }};
	}

    private static X509TrustManager getValidatingTrustManager() throws CertificateException
    {
        // Uses the first stored manager when it is an X509TrustManager, as the one built by init
        // is; otherwise builds one from the platform's default trust store.
        if (trustManagers != null && trustManagers.length > 0 && trustManagers[0] instanceof X509TrustManager)
            return (X509TrustManager) trustManagers[0];
        try
        {
            X509TrustManager trustManager = getTrustManager(null);
            if (trustManager != null)
                return trustManager;
        }
        catch (GeneralSecurityException e)
        {
            throw new CertificateException(e);
        }
        throw new CertificateException("No trust manager available"); //$NON-NLS-1$
    }
    
	/**
	 * The three int parameters are raw resource IDs: the test keystore, the normal keystore and
	 * the properties file that holds the passphrase and the flag choosing between them.
	 */
	protected static void init(Context context, final int SslDevKeyStorebks , final int SslKeyStorebks, final int keystorePropertiesFileId) throws Exception
	{
		int keyStoreId;
		// Properties are read first because both the choice of keystore and its passphrase come
		// from them; e.g. useSslTestKeyStore=true selects SslDevKeyStorebks.
		loadProperties(context, keystorePropertiesFileId);
		if (useTestSslKeyStore)
		{
			keyStoreId = SslDevKeyStorebks;
		}
		else 
		{
			keyStoreId = SslKeyStorebks;
		}
		
		// Each failure below is logged and rethrown wrapped in a plain Exception; since
		// trustManagers is assigned last, any failure leaves it unchanged.
		try
		{
			//We create a keystore trustStore to contain COL intermediate certs.
			KeyStore trustedKeyStore = KeyStore.getInstance("BKS");  //$NON-NLS-1$
			//We load COL keystore.
			InputStream keyStoreStream = context.getResources().openRawResource(keyStoreId);
			try
			{
				trustedKeyStore.load(keyStoreStream, keystorePassphrase.toCharArray());
			}
			finally
			{
				keyStoreStream.close();
			}
			keyStoreLoaded = true;

			//We create a multi-trustManager.
			trustManagers = new TrustManager[]{new MultiTrustStoreManager(getTrustManager(null), getTrustManager(trustedKeyStore))};

		}
		catch (KeyStoreException e)
		{
			TCLog.error("Error: Unable to load keystore"); //$NON-NLS-1$
			throw new Exception(e);	
		}
		catch (NoSuchAlgorithmException e)
		{
			TCLog.error("Error: Unable to find a suitable algorithm"); //$NON-NLS-1$
			throw new Exception(e);	
		}
		catch (CertificateException e) 
		{
			TCLog.error("Error: Unable to load keystore"); //$NON-NLS-1$
			throw new Exception(e);
		}
		catch (Resources.NotFoundException e)
		{
			TCLog.error("Error: Unable to find keystore file"); //$NON-NLS-1$
			throw new Exception(e);
		}
		catch (IOException e)
		{
			TCLog.error("Error: Unable to open/read keystore file"); //$NON-NLS-1$
			throw new Exception(e);
		}	
		catch (IllegalArgumentException e)
		{
			TCLog.error("Error: Unable to create MultiTrustStoreManager"); //$NON-NLS-1$
			throw new Exception(e);
		}
		
		initialized = true;
	}
	
	/**
	 * Returns a trustManager with can be either the default one (null param) or
	 * a specific one with the contents of the keystore passed in parameter.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	private static X509TrustManager getTrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException
	{
		// A null keystore makes the factory use the platform's default trust store; a non-null one
		// trusts only that keystore's certificates.
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keystore);
		
		// Returns the first X509TrustManager the factory produces, or null if there is none, which
		// MultiTrustStoreManager rejects for its keystore argument.
		for (TrustManager trustmgr : trustManagerFactory.getTrustManagers())
			if (trustmgr instanceof X509TrustManager)
				return (X509TrustManager) trustmgr;
		return null;
	}
	
	private static void loadProperties(Context context, final int keystorePropertiesFileId) throws Exception
	{
		// Load the keystore properties
       InputStream is = null;
       
       try 
       {
    	   is = context.getResources().openRawResource(keystorePropertiesFileId);
           Properties properties = new Properties();
           properties.load(is);
           keystorePassphrase = properties.getProperty(PROPERTY_PASSPHRASE);
           // parseBoolean is true only for the text true in any case, so a missing key or any
           // other text selects the normal keystore.
           useTestSslKeyStore = Boolean.parseBoolean(properties.getProperty(USE_SSL_TEST_KEYSTORE));
       }
       catch (Resources.NotFoundException e)
       {
           System.out.println("Error: Unable to find the keystore properties file, cannot retrieve keystore's passphrase"); //$NON-NLS-1$
           throw new Exception (e);
       }
       catch (IOException e)
       {
           System.out.println("Error: Unable to open/read the keystore properties file, cannot retrieve keystore's passphrase"); //$NON-NLS-1$                    
           throw new Exception(e);
       }
       finally
       {
           // is stays null if the resource lookup fails, and a failure while closing is ignored so
           // it cannot replace the exception rethrown above.
           if (is != null)
           {
               try
               {
                   is.close();
               }
               catch (IOException e)
               {
               }
           }
       }
	}
	
	public static boolean isKeyStoreLoaded()
	{
		return keyStoreLoaded;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}
	
	 /**
	  * Accepts a certificate chain if either the default manager or the keystore manager accepts
	  * it, trying the default first.
	  */
	 public static class MultiTrustStoreManager implements X509TrustManager 
	 {
	     private X509TrustManager defaultTrustManager = null;
	     private X509TrustManager colTrustManager = null;
	     private X509Certificate[] x509Certificates = null;
	     
	     public MultiTrustStoreManager(X509TrustManager aDefaultTrustManager, 
	    		 			           X509TrustManager aColTrustManager) throws IllegalArgumentException
	     {
	         if (aColTrustManager == null)
	         {
	        	 throw new IllegalArgumentException("The COL trustManager cannot be null"); //$NON-NLS-1$
	         }
	         List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	         // Without a default manager both fields point at the keystore manager, so a rejected
	         // chain is checked twice by it and its issuers are listed once.
	         if (aDefaultTrustManager == null)
	         {
	        	 this.defaultTrustManager = aColTrustManager;
	         }
	         else
	         {
	        	 this.defaultTrustManager = aDefaultTrustManager;
	        	 Collections.addAll(certificates, defaultTrustManager.getAcceptedIssuers());
	         }
	         
	         this.colTrustManager = aColTrustManager;
	         
	         Collections.addAll(certificates, colTrustManager.getAcceptedIssuers());
	         // The issuer list is fixed here as the default issuers followed by the keystore
	         // issuers, duplicates kept; e.g. 150 default and 3 keystore issuers give 153.
	         x509Certificates = certificates.toArray(new X509Certificate[certificates.size()]);
	     }

	     public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	     {
	         try
	         {
	             this.defaultTrustManager.checkClientTrusted(chain, authType);
	         }
	         catch (CertificateException excep)
	         {
	        	 this.colTrustManager.checkClientTrusted(chain, authType);
	         }
	     }

	     /**
	      * The first manager's exception is dropped; if the keystore manager also rejects the
	      * chain, its exception is the one the caller gets.
	      */
	     public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	     {
	         try
	         {
	             this.defaultTrustManager.checkServerTrusted(chain, authType);
	         }
	         catch (CertificateException excep)
	         {
	        	 this.colTrustManager.checkServerTrusted(chain, authType);
	         }
	     }

	     public X509Certificate[] getAcceptedIssuers()
	     {
	         return x509Certificates;
	     }

	 }  

}
