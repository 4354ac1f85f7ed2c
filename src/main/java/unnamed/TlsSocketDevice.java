/*
 * TLS variant of the raw socket device: it builds the socket from a shared SSLSocketFactory and
 * checks the server certificate against the host name before the socket is used.
 */
package unnamed;

import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketDevice extends RawSocketDevice {
    public TlsSocketDevice(int bufferSize) {
        super(bufferSize);
    }

    protected Socket createSocket() {
        SSLSocketFactory factory = SslFactoryHolder.getFactory();
        if (factory == null) {
            // The shared factory must be set up before open; otherwise this throws, and
            // RawSocketDevice.open passes the exception to handleException.
            throw new CryptoException(this, "TLSSocketFactory uninitialized");
        }
        try {
            SSLSocket s = (SSLSocket) factory.createSocket(host, port);
            // getSession() runs the handshake; the certificate must name the host, as for HTTPS.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession())) {
                s.close();
                throw new SSLPeerUnverifiedException("Host name not verified: " + host);
            }
            return s;
        }
        catch (Exception e) {
            throw new CryptoException(this, "Error creating socket ", e);
        }
    }
}
