/*
 * Wraps the SSL socket factory of a TLS context whose trust managers come from KeyStoreLoader, and
 * applies a fixed cipher suite and protocol to each socket it creates. A single instance is built
 * lazily behind a lock, and resetFactory discards it so the next getFactory builds it again. The
 * host and port overload also checks the peer's host name unless the certificate type preference
 * is TRUST_ALL.
 */
package com.seltaren.universal.miscellaneous;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;

/**
 * This socket factory is delegating to {@link SSLSocketFactory} but
 * restricts every socket to the "AES128-SHA" cipher suite and the
 * "TLSv1" protocol.
 */
public class G2MSSLSocketFactory extends SSLSocketFactory {

    private static G2MSSLSocketFactory _factory          = null;
    /**
     * Lock object guarding the creation and reset of _factory.
     */
    private static Integer _factoryLock                 = new Integer(0);

    /**
     * Delegate SSLSocket factory
     */
    private SSLSocketFactory delegate                   = null;

    /**
     * Blocks creation without a delegate by throwing.
     */
    private G2MSSLSocketFactory() {
        // Shouldn't be able to be instantiated
        throw new InstantiationError("This class is meant to delegate, " +
            "please use the G2MSSLSocketFactory(SSLSocketFactory delegate) constructor");
    }

    private G2MSSLSocketFactory(SSLSocketFactory delegate) {
        // Normally instantiated with delegating method
        this.delegate = delegate;
    }

    /**
     * Both setup failures are logged and rethrown as IOException, so getFactory callers handle a
     * single exception type. No key managers are passed, so no client certificate is offered.
     */
    private static G2MSSLSocketFactory createFactory() throws IOException {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        }
        catch (NoSuchAlgorithmException nsae) {
            Log.error("Unable to get SSLContext instance", nsae);
            throw new IOException("Unable to create G2MSSLSocketFactory.");
        }

        // No KeyManager; trust managers come from the KeyStoreLoader
        try {
            sslContext.init(null, KeyStoreLoader.getTrustManagers(), new SecureRandom());
        }
        catch (KeyManagementException kme) {
            Log.error("Unable to initialize SSLContext", kme);
            throw new IOException("Unable to create G2MSSLSocketFactory.");
        }

        return new G2MSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * When createFactory throws, _factory stays null and the next call tries again.
     */
    public static G2MSSLSocketFactory getFactory() throws IOException {
        synchronized (_factoryLock) {
            if (_factory == null) {
                _factory = createFactory();
            }

            return _factory;
        }
    }

    /**
     * The next getFactory builds a new context, picking up whatever trust managers KeyStoreLoader
     * returns at that time.
     */
    public static void resetFactory() {
        synchronized (_factoryLock) {
            _factory = null;
        }
    }

    /**
     * If a setter rejects the values, the socket is closed before the exception is rethrown, so no
     * caller ends up holding an open socket without these settings.
     */
    private void setSSLSocketParameters(SSLSocket socket) {
        try {
            socket.setEnabledCipherSuites(new String[] { "AES128-SHA" });
            socket.setEnabledProtocols(new String[] { "TLSv1" });
        }
        catch (RuntimeException re) {
            try {
                socket.close();
            }
            catch (IOException ioe) {
                Log.error("Unable to close SSLSocket", ioe);
            }
            throw re;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // The cast relies on the delegate, an SSLContext factory, producing SSLSocket instances.
        Socket socket = delegate.createSocket();
        setSSLSocketParameters((SSLSocket) socket);

        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
        UnknownHostException {
        Socket socket = delegate.createSocket(host, port);
        setSSLSocketParameters((SSLSocket) socket);
        // The certificate must name the host, as for HTTPS, unless every certificate is trusted.
        if (!G2MSharedPreferences.getCertificateType().equals(G2MSharedPreferences.CertType.TRUST_ALL.toString())) {
            ((SSLSocket) socket).startHandshake();
            // The handshake must finish first so the session holds the peer certificate that the
            // default HTTPS verifier matches against host. A mismatch closes the socket and
            // throws.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Host name not verified: " + host);
            }
        }

        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort)
        throws IOException,
        UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localAddr, localPort);
        setSSLSocketParameters((SSLSocket) socket);

        return socket;
    }

    @Override
    public Socket createSocket(InetAddress addr, int port) throws IOException {
        Socket socket = delegate.createSocket(addr, port);
        setSSLSocketParameters((SSLSocket) socket);

        return socket;
    }

    @Override
    public Socket createSocket(InetAddress addr, int port, InetAddress localAddr, int localPort)
        throws IOException
        {
        Socket socket = delegate.createSocket(addr, port, localAddr, localPort);
        setSSLSocketParameters((SSLSocket) socket);

        return socket;
        }

    @Override
    public Socket createSocket(Socket sock, String host, int port, boolean autoClose)
        throws IOException
        {
        // Layers TLS over an already connected socket; autoClose decides whether closing the
        // result also closes sock.
        Socket socket = delegate.createSocket(sock, host, port, autoClose);
        setSSLSocketParameters((SSLSocket) socket);

        return socket;
        }

    /**
     * Both cipher suite lists come straight from the delegate; the restriction applies only to
     * created sockets.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
