package com.seltaren.platform.device;

/**
 * Provides factory methods to create devices and set their configuration.
 *
 * <p>
 * Use this factory to configure and create device instances. First specify
 * the method to establish a connection by invoking <code>setMethod()</code>.
 * Then use <code>setServer</code> to provide the endpoint for the transport
 * once the device is opened with <code>IDevice.open()</code>.
 *
 * @see IDeviceFactory, IDevice
 */
public class DeviceFactory extends AbstractDeviceFactory {

    /**
     * Standard constructor. Device is unspecified until caller give a
     * valid method via <code>setMethod</code>.
     */
    public DeviceFactory() {
        // The default pause threshold is 40 KB, which is 40960 bytes.
        super(40 * 1024);
    }

    protected IDevice _createDevice() {
        AbstractDevice dev = null;

        // Any other value, including the initial -1 before setMethod(), leaves the result null.
        switch (_method) {
            case eTCP:
                dev = _createTcpDevice();
                break;

            case eHTTP:
                dev = _createHttpDevice();
                break;
        }

        return dev;
    }

    /**
     * Creates an <code>HttpDevice</code> for the connection. The target
     * address is created from <code>_serverAddr</code> and
     * <code>_serverPort</code>, along with scheme determined by
     * <code>_useTLS</code> (EX: "http" or "https").
     *
     * @return Configured <code>HttpDevice</code>.
     */
    private HttpDevice _createHttpDevice() {
        HttpDevice dev = new HttpDevice(_bufferSize);
        String proto = _useTLS ? "https" : "http";
        dev.setTarget(proto + "://" + _serverAddr + ":" + _serverPort);
        return dev;
    }

    public RawSocket _createTcpDevice() {
        RawSocket dev;

        // Both socket kinds receive the same address and port.
        if (_useTLS) {
            dev = new TLSSocket(_bufferSize);
        } else {
            dev = new RawSocket(_bufferSize);
        }

        dev.setTarget(_serverAddr, _serverPort);
        return dev;
    }
}
