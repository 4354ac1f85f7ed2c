/*
 * Checked exception with a fixed message saying that a URI's scheme must be https.
 */
package com.pelvaro.auth.client;

public class InsecureSchemeUriException extends Exception {

    private static final long serialVersionUID = 1L;
    
	public InsecureSchemeUriException() {
		super( "URI scheme must be \"https\"." );
	}
}
