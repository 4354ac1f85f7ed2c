/*
 * Device factory with a 40960-byte buffer that builds a raw socket device for method 0 and an HTTP
 * device for method 1, switching to TLS or HTTPS when the secure flag is set.
 */
package unnamed;

/**
 * This is the default device factory and supports RAW, HTTP, and secure
 * variations.
 */
public class DefaultDeviceFactory extends AbstractDeviceFactory {
    public DefaultDeviceFactory() {
        super(40960);
    }

    protected Device newDevice() {
        AbstractDevice d = null;
        // Any method other than 0 or 1 leaves d null, so createDevice returns null.
        switch (method) {
        case 0: // raw socket
            d = createRawSocket();
            break;
        case 1: // HTTP
            d = createHttpDevice();
            break;
        }
        return d;
    }
    
    private HttpDevice createHttpDevice() {
        HttpDevice device = new HttpDevice(bufferSize);
        String url = "http";
        if (secure) {
            url += "s";
            
        }
        url += "://"+host+":"+port;
        device.setBaseUrl(url);
        return device;
    }

    public RawSocketDevice createRawSocket() {
        RawSocketDevice s = null;
        
        if (secure) {
            s = new TlsSocketDevice(bufferSize);
            
        } else {
            s = new RawSocketDevice(bufferSize);
        }
        s.setEndpoint(host, port);
        return s;
    }
}
