package unnamed;

public class Endpoint {
    public static final String protocolNames[] = {"undefined", "tcp", "http" };
    
    public int protocol;
    public String host;
    public int port;
    
    public Endpoint(int prot, String hst, int p) {
        protocol = prot;
        host = hst;
        port = p;
    }
    
    /**
     * Only protocol 1 (tcp) and 2 (http) are accepted, with a non-empty host and a port from 1 to
     * 65535.
     */
    public boolean isValid() {
        switch (protocol) {
            case 1:
            case 2:
                return (host != null) && (host.length() > 0) && (port > 0) && (port < 65536);
            default:
                return false;
        }
    }
    
    public String toString() {
        // protocol indexes protocolNames.
        String prf = protocolNames[protocol];
        if (prf == null) {
            prf = protocolNames[0];
        }
        return prf + "://" + host + ":" + port;
    }
}
