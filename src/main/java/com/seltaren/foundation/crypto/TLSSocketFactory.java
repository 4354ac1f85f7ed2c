/*
 * Process-wide slot for one SSLSocketFactory: install stores a factory only while the slot is
 * empty and returns false otherwise, and get returns null until a factory is stored.
 */
package com.seltaren.foundation.crypto;

import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory {
    private static SSLSocketFactory _factory = null;    

    public static SSLSocketFactory get() {
        return _factory;
    }
    
    public static boolean install(SSLSocketFactory factory) {
        if (_factory != null)
            return false;
        _factory = factory;
        return true;
    }
}
