/*
 * Keeps one process-wide SSLSocketFactory: trySetFactory stores a factory only while none is held
 * and returns false otherwise, and getFactory returns null until one is set.
 */
package unnamed;

import javax.net.ssl.SSLSocketFactory;

public class SslFactoryHolder {

	private static SSLSocketFactory factory = null;
	
	public static boolean trySetFactory(SSLSocketFactory factory) {
		if (SslFactoryHolder.factory != null)
			return false;
		SslFactoryHolder.factory = factory;
		return true;
	}
	
	public static SSLSocketFactory getFactory() {
		return factory;
	}
	
}
