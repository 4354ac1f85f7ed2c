/*
 * Holds a server's id, state number and endpoint list, checks that these form a usable entry, and
 * orders lists of servers by state. sortByState keeps only states 0 to 2, shuffles the servers
 * within each state, and returns the highest state first.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public class Server {

    public int serverId;
    public int state;
    
    public Endpoint addresses[] = null;
    
    public Server(int id, int status) {
        serverId = id;
        state = status;
    }
    
    public String toString() {
        return "server[" + serverId + "]: state=" + state + " " + Text2.join(addresses);
    }
    
    /**
     * Valid means a positive id, a state from 0 to 4 and at least one address, each valid in
     * itself; extra addresses only draw a warning.
     */
    public boolean isValid() {
        if ((serverId > 0) && (state >= 0) && (state <= 4) && (addresses != null) && (addresses.length != 0)) {
            if (addresses.length > 1) {
                Log2.warn("Only one server address/port combination is accepted.");
            }
            for (int i = 0; i < addresses.length; i++) {
                if (!addresses[i].isValid()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    private static Random random = new Random();

    /**
     * States 3 and 4 pass isValid but are left out here. Example: states [0,2,1,2,3] give four
     * servers: both state-2 servers in random order, then the state-1 server, then the state-0
     * server.
     */
    public static Server[] sortByState(final Server[] servers) {
        Vector groups = new Vector(); // groups of servers with the same state
        for (int state = 0; state <= 2; state++) {
            groups.addElement(new Vector());
        }

        // Put each server into the correct state group:
        int numServers = 0;
        for (int i = 0; i < servers.length; i++) {
            if (servers[i].state <= 2) {
                Vector currentByState = (Vector) groups.elementAt(servers[i].state);
                insertRandomly(currentByState, servers[i]);
                numServers++;
            }
        }

        Server[] result = new Server[numServers];
        int index = 0;
        for (int state = 2; state >= 0; state--) {
            Vector currentByState = (Vector) groups.elementAt(state);
            for (int i = 0; i < currentByState.size(); i++) {
                result[index] = (Server) currentByState.elementAt(i);
                index++;
            }
        }
        return result;
    }
    
    /**
     * Each of the size + 1 positions is equally likely, so inserting items one by one this way
     * yields a uniformly random order.
     */
    public static void insertRandomly(Vector currentByState, Object toInsert) {
        // Generate a number from min (0) to max (currentSize)
        int rand = random.nextInt(currentByState.size() + 1);
        currentByState.insertElementAt(toInsert, rand);
    }
}
