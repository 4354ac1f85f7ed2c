package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A wrapper for an SSLSocketFactory
 *
 */
public class G2MSslSocketFactory extends SSLSocketFactory
{
	private static G2MSslSocketFactory instance = null;
	private static Integer lock = new Integer(0);
	private SSLSocketFactory delegate = null;
	
	
	/**
	 * Private no-args constructor
	 */
	private G2MSslSocketFactory()
	{
		throw new InstantiationError("This class is meant to delegate, please use the G2MSSLSocketFactory(SSLSocketFactory delegate) constructor");
	}
	
	
	/**
	 * Constructor to only be used to wrap a delegate
	 * @param delegate delegate implementation
	 */
	private G2MSslSocketFactory(final SSLSocketFactory delegate)
	{
		this.delegate = delegate;
	}
	
	
	/**
	 * Retrieves the socket factory singleton for creating hardened sockets.
	 * @return A factory for creating sockets using the appropriate certificates and security protocols.
	 * @throws IOException When this could not be retrieved
	 */
	public static G2MSslSocketFactory getInstance() throws IOException 
	{
		synchronized(lock) {
			if (instance == null) {
				instance = G2MSslSocketFactory.create();
			}
			return instance;
		}
	}	
	
	
	/**
	 * Restricts the socket to the enabled cipher suites and protocols
	 * @param socket
	 */
	private void applySecuritySettings(SSLSocket socket)
	{
		socket.setEnabledCipherSuites(new String[] { "AES128-SHA" });
		socket.setEnabledProtocols(new String[] {"TLSv1"});
	}
	
	/**
	 * Nulls out the static instance
	 */
	public static void reset()
	{
		synchronized(lock) {
			instance = null;
		}
	}
	
	
	/**
	 * Private method to set up the instance of this class
	 * @return
	 * @throws IOException
	 */
	private static G2MSslSocketFactory create() throws IOException
	{
		SSLContext context = null;
	
		try{
			context = SSLContext.getInstance("TLS");
		}
		catch(NoSuchAlgorithmException e){
			Log.error("Unable to get SSLContext instance", e);
			throw new IOException("Unable to create G2MSSLSocketFactory.");
		}
		
		try{
			TrustManager[] trustManagers = KeyStoreLoader.getTrustManagers();
			context.init(null, trustManagers, new SecureRandom());
		}
		catch(KeyManagementException e){
			Log.error("Unable to initialize SSLContext", e);
			throw new IOException("Unable to create G2MSSLSocketFactory.");
		}
		
		return new G2MSslSocketFactory(context.getSocketFactory());
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket()
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		Socket tmpSocket = this.delegate.createSocket();
		applySecuritySettings((SSLSocket)tmpSocket);
		return tmpSocket;
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		Socket tmpSocket = this.delegate.createSocket(host, port);
		applySecuritySettings((SSLSocket)tmpSocket);
		return tmpSocket;
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
			UnknownHostException
	{
		Socket tmpSocket = this.delegate.createSocket(host, port, localHost, localPort);
		applySecuritySettings((SSLSocket)tmpSocket);
		return tmpSocket;
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		Socket tmpSocket = this.delegate.createSocket(host, port);
		applySecuritySettings((SSLSocket)tmpSocket);
		return tmpSocket;
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException
	{
		Socket tmpSocket = this.delegate.createSocket(address, port, localAddress, localPort);
		applySecuritySettings((SSLSocket)tmpSocket);
		return tmpSocket;
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		Socket tmpSocket = this.delegate.createSocket(socket, host, port, autoClose);
		applySecuritySettings((SSLSocket)tmpSocket);
		return tmpSocket;
	}


	@Override
	public String[] getDefaultCipherSuites()
	{
		return this.delegate.getDefaultCipherSuites();
	}


	@Override
	public String[] getSupportedCipherSuites()
	{
		return this.delegate.getSupportedCipherSuites();
	}
}
