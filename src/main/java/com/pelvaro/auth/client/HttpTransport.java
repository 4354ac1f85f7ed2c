package com.pelvaro.auth.client;

import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * How to send HTTP requests through the communication layer.
 * 
 * <table>
 * <thead>
 *   <tr><th>Field</th><th>See also</th></tr>
 * </thead>
 * <tbody>
 *   <tr><td><code>ApacheHttpClient</code></td><td>{@link com.google.api.client.http.apache.ApacheHttpTransport ApacheHttpTransport}</td></tr>
 *   <tr><td><code>HttpURLConnection</code></td><td>{@link com.google.api.client.http.javanet.NetHttpTransport NetHttpTransport}</td></tr>
 * </tbody>
 * </table>
 */
public enum HttpTransport {
	
	/**
	 * @see com.google.api.client.http.apache.ApacheHttpTransport ApacheHttpTransport
	 */
	ApacheHttpClient( new ITransportFactory() {
		// Builds an Apache-based transport and turns on stale-connection checking before returning
		// it.
		@Override
		public com.google.api.client.http.HttpTransport create() {
			ApacheHttpTransport transport = new ApacheHttpTransport();
			
			// Enable stale connection checking.
			DefaultHttpClient client = (DefaultHttpClient)transport.getHttpClient(); 
			// Each pooled connection is checked before reuse, so a connection the server has
			// closed is detected before the request is sent on it.
			client.getParams().setBooleanParameter( "http.connection.stalecheck", true );

			return transport;
		}
	} ),

	/**
	 * @see com.google.api.client.http.javanet.NetHttpTransport NetHttpTransport
	 */
	HttpURLConnection( new ITransportFactory() {
		@Override
		public com.google.api.client.http.HttpTransport create() {
			return new NetHttpTransport();
		}
	} );
	
	// IMPLEMENTATION
	
	HttpTransport(ITransportFactory factory) {
		_factory = factory;
	}
	
	/**
	 * Each call builds a new transport. AuthUtility calls this once per instance.
	 */
	com.google.api.client.http.HttpTransport createGoogleTransport() {
		return _factory.create();
	}

	private ITransportFactory _factory;
	
	/**
	 * Each constant supplies its own factory, so adding a transport needs only a new constant.
	 */
	private static interface ITransportFactory {
		com.google.api.client.http.HttpTransport create();
	}
}
