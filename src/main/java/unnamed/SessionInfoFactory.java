/*
 * Parses a session-info JSON object into a ConferenceInfo: tokens and identifiers first, then the
 * nested stripe members, each with its servers and their ports. It then decodes a certificate from
 * a token and copies the first member's id, plus its first server's address and port, into
 * top-level fields. Any exception is logged and rethrown as IOException, and the partly filled
 * object stays available through getSessionInfo.
 */
package unnamed;

import android.util.Base64;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionInfoFactory {

    private ConferenceInfo sessionInfo = null;

    public ConferenceInfo getSessionInfo() { return this.sessionInfo; }

    public void parse(JSONObject json) throws IOException {
        try {
            sessionInfo = new SessionInfoImpl();
            // attendeeRoleToken wins over attendeeToken; with neither, no attendee token is
            // stored.
            if (json.has("attendeeRoleToken")) {
                sessionInfo.setLocale(json.getString("attendeeRoleToken"));
            } else if (json.has("attendeeToken")){
                sessionInfo.setLocale(json.getString("attendeeToken"));
            }
            if (json.has("organizerToken")) {
                sessionInfo.setPath(json.getString("organizerToken"));
            }
            if (json.has("delegationToken")) {
                sessionInfo.setAuthToken(new DelegationAuthToken(json.getString("delegationToken"), false));
            }
            else if (json.has("DT")){
                sessionInfo.setAuthToken(new DelegationAuthToken(json.getString("DT"), false));
            }

            // These four keys are required: getString and getInt throw when one is absent, and the
            // catch turns that into IOException.
            sessionInfo.setName(json.getString("sessionId"));
            sessionInfo.setHost(json.getString("sessionSecret"));
            sessionInfo.setQuality(json.getInt("commProtocolVersion"));
            sessionInfo.setPort(json.getInt("nativeEPVersion"));

            List<StripeMember> stripeMembers = new LinkedList<StripeMember>();
            if (json.has("stripeMembers")) {
                JSONArray members = json.getJSONArray("stripeMembers");
                int memlen = members.length();

                for (int i = 0; i < memlen; ++i) {
                    StripeMember stripemember = new StripeMember();
                    JSONObject member = members.getJSONObject(i);
                    stripemember.setParticipantId(member.getLong("participantId"));

                    List<ServerEndpoint> networkConnections = new LinkedList<ServerEndpoint>();
                    JSONArray servers;
                    // Servers come from servers or, failing that, from networkConnections; a
                    // member with neither throws.
                    if (member.has("servers")) {
                        servers = member.getJSONArray("servers");
                    }
                    else {
                        servers = member.getJSONArray("networkConnections");
                    }
                    int serverslen = servers.length();
                    for (int y = 0; y < serverslen; ++y) {
                        ServerEndpoint server = new ServerEndpoint();
                        JSONObject serverobj = servers.getJSONObject(y);
                        server.setIpAddress(serverobj.getString("ipAddress"));
                        server.setName(serverobj.getString("name"));
                        server.setDnsName(serverobj.getString("dnsName"));

                        List<Integer> ports = new LinkedList<Integer>();
                        JSONArray portbonds = serverobj.getJSONArray("ports");
                        int portbondslen = portbonds.length();
                        for (int x = 0; x < portbondslen; ++x) {
                            ports.add(portbonds.getInt(x));
                        }

                        server.setPorts(ports);
                        networkConnections.add(server);
                    }
                    stripemember.setServers(networkConnections);
                    stripeMembers.add(stripemember);
                }
                sessionInfo.setParticipants(stripeMembers);
            }

            byte[] certificate;
            // The certificate source is the organizer token when set, with a retry count of 2;
            // otherwise it is the attendee token, with a retry count of 0. The text is URL-decoded
            // and then Base64-decoded with default flags.
            if (sessionInfo.getTitle() == null) {
                certificate = URLUtil.decode(sessionInfo.getEndpoint().getBytes());
                certificate = Base64.decode(certificate, 0);
                sessionInfo.setRetries(0);
            }
            else {
                certificate = URLUtil.decode(sessionInfo.getTitle().getBytes());
                certificate = Base64.decode(certificate, 0);
                sessionInfo.setRetries(2);
            }
            // Drops the first decoded byte and keeps the rest. A decoded result of zero bytes
            // gives a negative array size, which ends in IOException.
            byte [] realcert = new byte[certificate.length-1];
            System.arraycopy(certificate, 1, realcert, 0, realcert.length);
            sessionInfo.setCertificate(realcert);

            // Requires at least one stripe member whose first server holds at least one port; a
            // missing or empty list throws and fails the parse.
            StripeMember mystripemember = sessionInfo.getParticipants().get(0);
            ServerEndpoint myserver = mystripemember.getServers().get(0);
            int myport = myserver.getPorts().get(0);
            // The port goes in as text, and setVersion parses it back to an integer.
            sessionInfo.setVersion(((Integer)myport).toString());
            sessionInfo.setDescription(myserver.getIpAddress());
            // intValue keeps only the low 32 bits of the participant id, so ids above 2147483647
            // change; setEmail below stores the full value as text.
            sessionInfo.setTimeout(mystripemember.getParticipantId().intValue());
            sessionInfo.setTimezone("");

            // getSessionKey returns the sessionId string, which must be numeric: "123456789"
            // becomes 123456789, and anything else throws NumberFormatException.
            sessionInfo.setMeetingId(Long.parseLong(sessionInfo.getSessionKey()));
            sessionInfo.setEmail(Long.toString(mystripemember.getParticipantId()));

        } catch (Exception e) {
            Log2.error("Could not construct SessionInfo object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }
}
