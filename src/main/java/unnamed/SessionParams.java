/*
 * Holds join parameters with their defaults and checks them before a join.
 */
package unnamed;

/**
 * Structure holding session login information.
 */
public class SessionParams {
    public int protocolVersion = 18;
    public boolean encrypted = false;
    public TransportType connectionSpec = new TransportType(0);
    public Server[] servers = null;
    public long sessionId = 0;
    public int channelType = 272;
    public byte[] cookie = null;

    public boolean isValid() {
        boolean result = false;
        // Checks run in order, and the first failure logs and returns false: a version outside 15
        // to 18 (for example 14), a sessionId that is not positive, no servers, then the first
        // invalid server by index.
        if ((protocolVersion < 15) ||
                (protocolVersion > 18)) {
            Log2.error("protocol version out of range");
        } else if (sessionId <= 0) {
            Log2.error("invalid sessionID");
        } else if ((servers == null) || (servers.length == 0)) {
            Log2.error("missing server definition");
        } else {
            result = true;
            for (int i = 0; i < servers.length; i++) {
                if (!servers[i].isValid()) {
                    Log2.error("invalid server " + i);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
