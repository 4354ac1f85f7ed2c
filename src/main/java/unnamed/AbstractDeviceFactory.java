package unnamed;

/**
 * This is the abstract base class for all device factories. It can produce
 * HTTP or one of the TCP variations based on the connection criteria used when
 * the multiplexer is configured.
 */
public abstract class AbstractDeviceFactory implements DeviceFactory {
    /**
     * Stays -1 until setMethod is called; DefaultDeviceFactory builds no device for -1.
     */
    protected int method = -1;
    protected String host = null;
    protected int port = 0;
    protected int flags = 0;
    protected int bufferSize;
    protected boolean secure;
    
    public AbstractDeviceFactory(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    
    public void setMethod(int method) {
        this.method = method;
    }
    
    public void setSecure(boolean flag) {
        this.secure = flag;
    }

    public void configure(Endpoint[] endpoints) {
        // Only the first endpoint is used, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.host = endpoints[0].host;
        this.port = endpoints[0].port;
        this.flags = endpoints[0].protocol;
    }

    /**
     * Without secure set, a plain device is still built; the warning is the only sign of it.
     */
    public Device createDevice() {
        if (!secure) {
            Log2.warn("LinkSec disabled!");
        }
        Log2.debug("DeviceFactory: creating device for method "+method);
        return newDevice();
    }
    
    protected abstract Device newDevice();
}
