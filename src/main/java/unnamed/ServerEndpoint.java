/*
 * Holds one server entry from a session-info response: IP address, port list, name and DNS name.
 * SessionInfoFactory fills every field and later reads back the IP address and the first port.
 */
package unnamed;

import java.util.List;

public class ServerEndpoint {

    private String ipAddress;
    private List<Integer> ports;
    private String name;
    private String dnsName;

    public ServerEndpoint() {

    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPorts(List<Integer> ports) {
        this.ports = ports;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }
}
