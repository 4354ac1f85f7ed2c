package com.pelvaro.auth.client;

/**
 * The code grant flow's side of an {@link IOAuthCodeGrantSource}.
 */
public interface IOAuthCodeGrantConsumer {

	/**
	 * @param navigationUri A URI the user agent navigates to.
	 * @return true when it is the redirect that ends the grant; the source stops there.
	 */
	boolean inspectNavigation( String navigationUri );

	void grantAcquisitionFailure( Exception reason );
}
