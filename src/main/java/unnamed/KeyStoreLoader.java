package unnamed;

import android.content.res.Resources;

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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Functionality for the loading of a keystore from a file packaged with the application. Allows for specifying
 * the location of the keystore file and its passphrase. Provides trust managers from loaded keystores.
 * 
 */
public class KeyStoreLoader {

    /** Flag for determining if trust store has completed loading or not */
    private static boolean trustLoaded = false;

    /** Passphrase for access to keystore */
    private static String passphrase = "";

    /** Collection of trust managers from loaded keystores */
    private static TrustManager[] trustManagers = null;

    /** Production certificates */
    private static KeyStore productionKeyStore = null;
    /** Testing certificates */
    private static KeyStore testKeyStore = null;

	/**
	 * Creates a trust manager based off a keystore
	 * @param keyStore A keystore of certificates
	 * @return The trust manager
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	private static X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);

		X509TrustManager trustManager = null;
		for(TrustManager t : factory.getTrustManagers()) {
			if(t instanceof X509TrustManager) {
				trustManager = (X509TrustManager)t;
				break;
			}
		}
		return trustManager;
	}

	/**
	 * Loads the passphrase for the keystore from a file.
	 * @param propertyFileResourceId The resource ID of the passphrase's file.
	 */
	private static void loadPassphrase(int propertyFileResourceId) throws Exception {
		try{
			InputStream in = AppEnvironment.getInstance().getContext().getResources().openRawResource(propertyFileResourceId);
			Properties properties = new Properties();
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			passphrase = properties.getProperty("passphrase");
		}
		catch(Resources.NotFoundException e){
			System.out.println("Error: Unable to find the keystore properties file, cannot retrieve keystore's passphrase");
			throw new Exception(e);
		}
		catch(IOException e){
			System.out.println("Error: Unable to open/read the keystore properties file, cannot retrieve keystore's passphrase");
			throw new Exception(e);
		}
	}

	/**
	 * Loads the keystore file.
	 * @param testKeysResId Test key store file.
	 * @param productionKeysResId Production key store file.
	 * @throws Exception When the keystore could not be loaded.
	 */
	private static void loadKeyStores(int testKeysResId, int productionKeysResId) throws Exception {
		try{
			productionKeyStore = KeyStore.getInstance("BKS");
			InputStream productionIn = AppEnvironment.getInstance().getContext().getResources().openRawResource(
                    productionKeysResId);
			try {
				productionKeyStore.load(productionIn, passphrase.toCharArray());
			} finally {
				productionIn.close();
			}

			testKeyStore = KeyStore.getInstance("BKS");
			InputStream testIn = AppEnvironment.getInstance().getContext().getResources().openRawResource(
					testKeysResId);
			try {
				testKeyStore.load(testIn, passphrase.toCharArray());
			} finally {
				testIn.close();
			}
			
			trustLoaded = true;
		}		
		catch(KeyStoreException e){
			Log.e("Error: Unable to load keystore");
			throw new Exception(e);
		}
		catch(NoSuchAlgorithmException e){
			Log.e("Error: Unable to find a suitable algorithm");
			throw new Exception(e);
		}
		catch(CertificateException e){
			Log.e("Error: Unable to load keystore");
			throw new Exception(e);
		}
		catch(IOException e){
			Log.e("Error: Unable to open/read keystore file");
			throw new Exception(e);
		}
	}

	
	/**
	 * Initializes the KeyStore class. Most operations will not function properly if init() has not been called.
     * @param testKeysResId test store resource id.
     * @param productionKeysResId production store resource id
     * @param passPropertyFileResId The passphrase file from where the passphrase to the keystore will be retrieved.
	 * @throws Exception If something went wrong.
	 */
	public static void init(int testKeysResId, int productionKeysResId, int passPropertyFileResId) throws Exception {
		loadPassphrase(passPropertyFileResId);
		loadKeyStores(testKeysResId, productionKeysResId);
		loadTrustManagers();
	}

	/** Returns the trust managers created from the loaded keystores.
	 * @return The trust managers, or null if they were not loaded.
	 */
	static TrustManager[] getTrustManagers(){
		return trustManagers;
	}


	/**
	 * Opens the resource specified for the keystore and creates a trust manager out of its contents.
	 *
	 *
	 * @throws Exception If the trust manager could not be created.
	 */
	public static void loadTrustManagers() throws Exception {
		Log.i( "KeyStoreLoader.loadTrustManager(): CertificateType to use: " + SecurePrefs.getCertType() );

		if( SecurePrefs.getCertType().equals( SecurePrefs.ServerMode.TRUST_ALL.toString() ) )
		{
			trustManagers = createTrustAllManagers();
		} else {
			KeyStore keystore = selectKeyStore();

			try{
				trustManagers = new TrustManager[] { new MultiTrustStoreManager(createTrustManager(null),
																			createTrustManager(keystore)) };
			} catch (Resources.NotFoundException e) {
				Log.e("Error: Unable to find keystore file");
				throw new Exception(e);
			} catch (IllegalArgumentException e) {
				Log.e("Error: Unable to create MultiTrustStoreManager");
				throw new Exception(e);
			} catch(KeyStoreException e) {
				Log.e("Error: Unable to load keystore");
				throw new Exception(e);
			} catch(NoSuchAlgorithmException e) {
				Log.e("Error: Unable to find a suitable algorithm");
				throw new Exception(e);
			}
		}
	}

	/**
	 * Returns the current state of the KeyStore, has it been init-ed.
	 *
	 * @return True if the keystores were loaded successfully. False otherwise.
	 */
	public static boolean isLoaded(){
		return trustLoaded;
	}

	/**
	 * Creates an array of TrustManagers that will accept everything.
	 * @return A {@code TrustManager[]} containing 1 TrustManager which accepts anything.
	 */
	private static TrustManager[] createTrustAllManagers()
	{
		TrustManager[] retval = new TrustManager[]{
				new X509TrustManager(){
					@Override
					public void checkClientTrusted( X509Certificate[] chain, String authType )
					{
						// Do Nothing
					}

					@Override
					public void checkServerTrusted( X509Certificate[] chain, String authType)
					{
						// Do Nothing
					}

					@Override
					public X509Certificate[] getAcceptedIssuers(){
						return null;
					}
				}
		};

		return retval;
	}

	/**
	 * Helper to select the correct keystore based on which cert type is
	 * selected.
	 *
	 * @return The keystore that should be used based on certificate type.
	 */
	private static KeyStore selectKeyStore()
	{
		return SecurePrefs.getCertType().equals( SecurePrefs.ServerMode.TEST.toString() ) ? testKeyStore : productionKeyStore;
	}

	/**
	 * Allows SSLConnection to check server certificates against two different stores.
	 * If a certificate is valid for one store it is valid for the TrustManager.
	 */
	static class MultiTrustStoreManager implements X509TrustManager
	{
		/* Holder variables for storing the different keystores */
		private X509TrustManager primaryManager = null;
		private X509TrustManager fallbackManager = null;

		private X509Certificate[] acceptedIssuers = null;

		/**
		 * Private constructor.
         * @param primaryManager this trust manager takes priority (can be null which makes it like a single trust manager).
         * @param fallbackManager the trust manager used when the primary one rejects; must not be null.
         */
        private MultiTrustStoreManager(X509TrustManager primaryManager, X509TrustManager fallbackManager) throws IllegalArgumentException {
			if(fallbackManager == null) {
				throw new IllegalArgumentException("The COL trustManager cannot be null");
			}

			List<X509Certificate> acceptedIssuerList = new ArrayList<X509Certificate>();

			if(primaryManager == null) {
				this.primaryManager = fallbackManager;
			}
			else {
				this.primaryManager = primaryManager;
				Collections.addAll(acceptedIssuerList, primaryManager.getAcceptedIssuers());
			}

			this.fallbackManager = fallbackManager;
			Collections.addAll(acceptedIssuerList, fallbackManager.getAcceptedIssuers());

			acceptedIssuers = acceptedIssuerList.toArray(new X509Certificate[acceptedIssuerList.size()]);
		}


		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			try {
				this.primaryManager.checkClientTrusted(chain, authType);
			} catch (CertificateException ex) {
				this.fallbackManager.checkClientTrusted(chain, authType);
			}
		}


		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			try {
				this.primaryManager.checkServerTrusted(chain, authType);
			} catch (CertificateException ex) {
				this.fallbackManager.checkServerTrusted(chain, authType);
			}
		}


		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return acceptedIssuers;
		}
	}
}
