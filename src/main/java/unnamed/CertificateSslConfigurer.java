/*
 * Configures each HTTPS connection handed to configure. If the key stores are not loaded yet, it
 * first decides from the stored certificate type whether live certificates apply and loads the key
 * store resources. It then installs the shared socket factory on the connection. When the stored
 * type equals the trust-all server mode, it also replaces the connection's hostname verifier.
 */
package unnamed;

import com.seltaren.android.gotomeeting.G2MDebugSetting;
import com.seltaren.android.gotomeeting.R;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Loads an appropriate SSL certificate for the HttpsURLConnection
 */
public class CertificateSslConfigurer implements SslConfigurer
{
  private boolean initKeyStore()
  {
    boolean live = true;
    boolean retVal = true;
    try
    {
      String certType = SecurePrefs.getCertType();
      String liveCert = SecurePrefs.ServerMode.LIVE.toString();
      // An empty stored type counts as live. If reading the type throws, live keeps its default of
      // true, so only a different, non-empty mode selects test certificates.
      live = certType.equals("") || certType.equals(liveCert);
      G2MLog.info("certType = " + certType + " liveCert = " + liveCert + " useLive = " + live);
    }
    catch (Exception e)
    {
      G2MLog.warn("Unable to determine certificate type for native code: " + e.getMessage());
    }
    G2MDebugSetting.setUseLiveCert(live);
    try {
      // A failure here is only logged and makes the method return false. configure ignores that
      // result and still goes on to fetch the socket factory.
      KeyStoreLoader.init(R.raw.keystore_test, R.raw.keystore_live, R.raw.keystore_properties);
      retVal = true;
    } catch (Exception ex) {
      // couldn't load KeyStore
      G2MLog.error("Unable to initialize KeyStoreLoader, will not be able to authenticate ssl connections. KeyStore loaded="
          + KeyStoreLoader.isLoaded());
      retVal = false;
    }
    return retVal;
  }

  @Override
  public void configure(HttpsURLConnection connection)
  {
    //setup keystore
    if (!KeyStoreLoader.isLoaded())
    {
      initKeyStore();
    }
    SSLSocketFactory factory;
    try {
      factory = G2MSslSocketFactory.getInstance();
      connection.setSSLSocketFactory(factory);
    } catch (IOException e) {
      ExceptionLogger.log("Unable to configure SSL.", e);
    }

    String certType = SecurePrefs.getCertType();
    if (certType.equals(SecurePrefs.ServerMode.TRUST_ALL.toString()))
    {
      connection.setHostnameVerifier(new HostnameVerifier()
      {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
          return true;
        }
      });
    }
  }
}
