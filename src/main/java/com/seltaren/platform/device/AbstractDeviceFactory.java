package com.seltaren.platform.device;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.ServerUrl;

/**
 * Base class for IDeviceFactory implementations, which offers support
 * for several types of devices.
 */
public abstract class AbstractDeviceFactory implements IDeviceFactory {

    /** TCP transport. */
    public static final int eTCP = 0;
    /** HTTP transport. */
    public static final int eHTTP = 1;
    /** Whether created devices use TLS. */
    protected boolean _useTLS;
    /** Method to setup connection with server. */
    protected int _method = -1;
    /** Address of the server for the transport. */
    protected String _serverAddr = null;
    /** Port of the server for the transport. */
    protected int _serverPort = 0;
    /** Protocol for the server method defined in <code>ServerUrl</code>. */
    protected int _protocol = 0;
    /** Buffer size, factory returns devices configured with this value. */
    protected int _bufferSize;

    /**
     * The value is handed to every created device as its input-buffer pause threshold.
     */
    public AbstractDeviceFactory(int bufferSize) {
        _bufferSize = bufferSize;
    }

    /**
     * Specify which type of server connection will be created.
     *
     * @param method Preferred method.
     */
    public void setMethod(int method) {
        _method = method;
    }

    public void useTLS(boolean enable) {
        _useTLS = enable;
    }

    /**
     * Specify buffer size.
     *
     * @param size Buffer size.
     */
    public void setBufferSize(int size) {
        _bufferSize = size;
    }

    /**
     * Specify the target server(s), so that IO devices are created with the
     * respective address. This abstract implementation of
     * <code>IDeviceFactory.setServer</code> uses only the first
     * <code>ServerUrl</code> in the specified array.
     *
     * @param urls List with server(s) provided by caller.
     */
    public void setServer(ServerUrl[] urls) {
        // Only the first entry is used. An empty array throws ArrayIndexOutOfBoundsException.
        _serverAddr = urls[0].address;
        _serverPort = urls[0].port;
        _protocol = urls[0].protocol;
    }

    /**
     * Creates a appropriate <code>IDevice</code> instance according to the
     * current definitions for <code>_method</code>.
     *
     * @return <code>null</code>, if factory does not know the
     *         requested method.
     */
    public IDevice createDevice() {
        // This only logs a warning, and creation proceeds without TLS.
        if (!_useTLS) {
            Log.warn("LinkSec disabled!");
        }

        Log.debug("DeviceFactory: creating device for method " + _method);
        // The result may be null when _method is not a value the subclass handles.
        return _createDevice();
    }

    protected abstract IDevice _createDevice();
}
