/*
 * Pairs a participant id with the servers listed for it. SessionInfoFactory builds one per
 * stripeMembers entry and reads the first member's id and first server.
 */
package unnamed;

import java.util.List;

public class StripeMember {

    private Long participantId;
    private List<ServerEndpoint> servers;

    public Long getParticipantId() {
        return participantId;
    }

    public void setServers(List<ServerEndpoint> servers) {
        this.servers = servers;
    }

    public void setParticipantId(Long participantId) {
        this.participantId = participantId;
    }

    public List<ServerEndpoint> getServers() {
        return servers;
    }

    public StripeMember() {}
}
