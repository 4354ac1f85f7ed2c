/*
 * Opens TLS connections from the app's socket factories to a local CollabServer and checks which
 * certificate type lets the handshake succeed. With the LIVE certificates the handshake must fail.
 * With the TEST ones it must succeed on TLSv1 with one fixed cipher suite. The device-level
 * TLSSocket, given the app factory, must report a different first event when the host name does
 * not match the server's certificate. The setup order matters: TargetSdkTls first makes TLSv1
 * available, then the app context, preferences, server and key stores are prepared before each
 * test picks a certificate type.
 */
package com.seltaren.universal.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import com.seltaren.android.gotomeeting.G2MDebugSetting;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.crypto.TLSSocketFactory;
import com.seltaren.platform.device.TLSSocket;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences.CertType;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.G2MSSLSocketFactory;
import com.seltaren.universal.miscellaneous.KeyStoreLoader;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.collab.CollabServer;

/** The app's own TLS path to the collaboration server: it trusts the stand-in by the chosen certificate type only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSConnectorTlsTest {
    private CollabServer collab;

    @Before
    public void start() throws Exception {
        System.loadLibrary("GoToMeetingJNI");
        // Must run before any socket is made; otherwise the host TLS provider leaves these sockets
        // with no enabled protocol.
        TargetSdkTls.install();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationModel.getInstance().setContext(app);
        G2MSharedPreferences.init(app);
        collab = new CollabServer();
        // as SSLConfigurer does on the app's first HTTPS call, then the debug screen's choice
        KeyStoreLoader.init(R.raw.keystore_test, R.raw.keystore_live, R.raw.keystore_properties);
    }

    @After
    public void stop() {
        // Closes the server after each test, so a new one starts for the next test.
        collab.close();
    }

    @Test
    public void liveCertificatesRefuseTheStandInsCertificate() throws Exception {
        // Under LIVE certificates the handshake must throw SSLException; reaching fail means the
        // server's certificate was accepted. The timeout of 10000 turns a stalled handshake into a
        // failure instead of a hang.
        G2MDebugSetting.setCertificateType(CertType.LIVE.toString());
        try (SSLSocket socket = (SSLSocket) G2MSSLSocketFactory.getFactory().createSocket(collab.getAddress(), collab.getTlsPort())) {
            socket.setSoTimeout(10000);
            socket.startHandshake();
            fail("handshake with an untrusted certificate");
        } catch (SSLException expected) {
        }
        // getFactory is called again after the switch, and the test expects it to use the TEST
        // certificates, finish the handshake and agree on exactly TLSv1 and this suite.
        G2MDebugSetting.setCertificateType(CertType.TEST.toString());
        try (SSLSocket socket = (SSLSocket) G2MSSLSocketFactory.getFactory().createSocket(collab.getAddress(), collab.getTlsPort())) {
            socket.setSoTimeout(10000);
            socket.startHandshake();
            assertEquals("TLSv1", socket.getSession().getProtocol());
            assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", socket.getSession().getCipherSuite());
        }
    }

    @Test
    public void theCollaborationSocketOpensOnlyToTheHostThatItsCertificateNames() throws Exception {
        G2MDebugSetting.setCertificateType(CertType.TEST.toString());
        // The device TLSSocket used by firstEventOfOpen then makes its connections through the
        // app's factory with the TEST certificates.
        TLSSocketFactory.install(G2MSSLSocketFactory.getFactory());
        assertEquals(2, firstEventOfOpen(collab.getAddress()));
        // the same stand-in by a name that its certificate (127.0.0.1) does not hold
        assertEquals(256, firstEventOfOpen("localhost"));
    }

    /**
     * Returns the first event value that the listener saw while opening and closing a TLSSocket to
     * the host, or 0 if there was none. The guard ignores every later event, and an event whose
     * value is 0 would not be counted.
     */
    private int firstEventOfOpen(String host) {
        final int[] first = {0};
        TLSSocket device = new TLSSocket(1024);
        device.setTarget(host, collab.getTlsPort());
        device.setListener(event -> { if (first[0] == 0) first[0] = event; });
        device.open();
        device.close();
        return first[0];
    }
}
