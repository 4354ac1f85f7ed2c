package com.seltaren.foundation.utils;

public class ServerUrl {
    public static final String protocolNames[] = {"undefined", "tcp", "http" };
    
    public int protocol;
    public String address;
    public int port;
    
    public ServerUrl(int prot, String hst, int p) {
        protocol = prot;
        address = hst;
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
                return (address != null) && (address.length() > 0) && (port > 0) && (port < 65536);
            default:
                return false;
        }
    }
    
    public String toString() {
        // protocol indexes protocolNames.
        String prf = (protocol >= 0 && protocol < protocolNames.length) ? protocolNames[protocol] : null;
        if (prf == null) {
            prf = protocolNames[0];
        }
        // A null address prints as the text null.
        return prf + "://" + address + ":" + port;
    }
}
