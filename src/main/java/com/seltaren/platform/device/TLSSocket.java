/*
 * Supplies RawSocket with an encrypted socket from a shared factory, so reading, writing and
 * closing stay in RawSocket; any failure to create it is rethrown as a COLException.
 */
package com.seltaren.platform.device;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.crypto.TLSSocketFactory;

import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * <code>RawSocket</code> with TLS encryption
 *
 */
public class TLSSocket extends RawSocket {

    public TLSSocket(int bufferSize) {
        super(bufferSize);
    }

    protected Socket _createSocket() {
        SSLSocketFactory factory = TLSSocketFactory.get();
        if (factory == null) {
            throw new COLException(this, "TLSSocketFactory uninitialized");
        }

        try {
            return factory.createSocket(_domain, _port);
        } catch (Exception e) {
            // Wrapping keeps the original cause while this override declares no checked
            // exceptions.
            throw new COLException(this, "Error creating socket ", e);
        }
    }
}
