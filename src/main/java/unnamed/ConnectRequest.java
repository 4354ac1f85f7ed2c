/*
 * Serializes a connection request into a DataBuffer as a size-prefixed record: a placeholder size
 * short, a marker byte of 1, the client fields, a short-prefixed token, then for types 1 and 2 the
 * channel id and cookie, then the payload and either an extension or a zero short. After writing,
 * write seeks back to fill in the size, logs the bytes in hex and leaves the position at the end.
 * toQueryString builds query parameters, taking the participant id and cookie from a response when
 * this request lacks them.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

public class ConnectRequest {
    /**
     * Client version
     */
    public int clientVersion = 0;
    /**
     * Session id
     */
    public long sessionId = 0;
    /**
     * Connection type.
     */
    public int type = 1;
    /**
     * Capabilities
     */
    public int capabilities = 0;
    /**
     * Participant id
     */
    public int participantId = 0;
    /**
     * Role
     */
    public int role = 0;
    public int options = 0;
    /**
     * Token
     */
    public byte[] token = null;
    /**
     * Reserved
     */
    public int reserved = 0;

    /**
     * Channel id, identifying this connection.
     */
    public ChannelId channel = new ChannelId(0, 2000000000);
    /**
     * Cookie
     */
    public byte[] cookie = null;
    /**
     * Payload
     */
    public byte[] payload = null;
    /**
     * Optional extension
     */
    public ParticipantExtension extension = null;

    public ConnectRequest() {
    }

    public void write(DataBuffer output) throws Exception {
        // The start position is kept so the final size can be written back into the first two
        // bytes.
        int start = output.getPosition();

        // Size, filled in at the end
        output.writeShort(0);
        output.writeByte(1);
        // The version
        output.writeShort(clientVersion);

        output.writeByte(type);

        output.writeLong(sessionId);
        output.writeInt(capabilities);
        output.writeInt(participantId);
        output.writeByte(role);
        output.writeByte(options);

        if (token == null) {
            output.writeShort(0);
        } else {
            output.writeShort(token.length);
            output.write(token);
        }
        output.writeByte(reserved);

        // Channel and cookie are sent only for types 1 and 2; other types go from the reserved
        // byte straight to the payload.
        if (type == 1 || type == 2) {
            channel.write(output);
            if (cookie == null) {
                output.writeShort(0);
            } else {
                output.writeShort(cookie.length);
                output.write(cookie);
            }
        }
        if (payload == null) {
            output.writeShort(0);
        } else {
            output.writeShort(payload.length);
            output.write(payload);
        }

        // Extension
        if (type != 3 && extension != null) {
            extension.serialize(output);
        } else {
            // Type 3, or a missing extension, is encoded as a single zero short.
            output.writeShort(0);
        }

        // Write the packet size at the start
        int end = output.getPosition();
        output.setPosition(start);
        // The size counts the two-byte size field itself: a request taking 40 bytes from start
        // writes 40, and writeShort keeps only the low 16 bits.
        output.writeShort(end - start);
        output.setPosition(start);
        Log2.debug("Connect request: " + Text2.toPrefixedHex(output.getBytes(), start, end - start, " "));
        // Restores the position to just past the request so any further writes follow it.
        output.setPosition(end);
    }

    public String toQueryString(ConnectResponse resp) {
        // A participant id of zero or less falls back to the response's; a null or empty payload
        // falls back to the response's payload as the cookie.
        int id = participantId > 0 ? participantId : resp.participantId;
        byte[] cook = payload != null && payload.length > 0 ? payload : resp.payload;
        return "sessionId=" + sessionId + "&participantId=" + id + "&cookie=" + Text2.toHex(cook);
    }

}
