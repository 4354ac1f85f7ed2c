/*
 * Models the client's first message (who is connecting, to which session, how, and with which
 * credentials) and reads or writes it as a length-prefixed binary record. serialize emits the
 * channel and join signature only for join and attach, and join options only when the type is not
 * reconnect. deserialize parses the same layout but keeps the options as raw bytes in rawOptions
 * instead of building JoinOptions. getConnectionId combines this request with the server's
 * ConnectResponse into a query-style id.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.FieldLengthWriter;
import com.seltaren.foundation.utils.TextUtil;

/**
 * The very first thing the client sends to the comm protocol
 */
public class ConnectRequest {

    public final static int LENGTH_SIZE = 2;
    public final static int MCAST_PROTOCOL = 0x0001;
    // different (from SessionRequest) connection types
    public static final int eInvalid = 0;
    public static final int eJoin = 1;
    public static final int eAttach = 2;
    public static final int eReconnect = 3;

    // oldest supported version
    public static final int minCommProtoVersion = 0x000F;   // V15

    public static final int maxBackwardVersion = 0x0011;   // V17

    // current version
    public static final int maxCommProtoVersion = 0x0014;   // V20

    /**
     * Default channel number for the chuu sent with join and attach requests.
     */
    public final static int controlChannelNumber = 2000000000;
    public static final String logSerialize = "Connect request: ";
    public static final String[] typeDesc = {"N/A", "join", "attach", "reconnect"};

    public int protoVersion;
    public long sessionId;
    public int type;
    public int serverId;
    public int partId;
    public int entity;
    public int role;
    public byte roleToken[];
    public int ffoFlags;
    public ChannelUUId chuu;
    public byte joinSignature[];
    public byte cookie[];
    public JoinOptions joinOptions;
    public byte rawOptions[];   // raw join options as received
    public ConnectRequest() {
        protoVersion = 0;
        sessionId = 0;
        type = eJoin;
        serverId = 0;
        partId = 0;
        entity = 0;
        role = 0;
        roleToken = null;
        ffoFlags = 0;
        chuu = new ChannelUUId(0, controlChannelNumber);
        joinSignature = null;
        cookie = null;
        joinOptions = null;
        rawOptions = null;
    }

    public String getTypeDesc() {
        // Types outside 1..3, such as 0 or 4, report "N/A".
        return type > 0 && type < typeDesc.length? typeDesc[type] : typeDesc[0];
    }

    public void serialize(DataBuffer out) throws Exception {
        // Field order must match deserialize. A reconnect with no token, cookie or options writes
        // 29 bytes after the length: protocol 1, version 2, type 1, session 8, server 4,
        // participant 4, entity 1, role 1, token length 2, flags 1, cookie length 2 and options
        // length 2.
        _lengthWriter.start(out);
        out.writeByte(MCAST_PROTOCOL);
        out.writeShort(protoVersion);
        out.writeByte(type);
        out.writeLong(sessionId);
        out.writeInt(serverId);
        out.writeInt(partId);
        out.writeByte(entity);
        out.writeByte(role);
        if (roleToken == null) {
            out.writeShort(0);
        } else {
            out.writeShort(roleToken.length);
            out.write(roleToken);
        }
        out.writeByte(ffoFlags);
        if (type == eJoin || type == eAttach) {
            chuu.serialize(out);
            if (joinSignature == null) {
                out.writeShort(0);
            } else {
                out.writeShort(joinSignature.length);
                out.write(joinSignature);
            }
        }
        if (cookie == null) {
            out.writeShort(0);
        } else {
            out.writeShort(cookie.length);
            out.write(cookie);
        }
        // join options must be the last serialized
        if (type != eReconnect && joinOptions != null) {
            joinOptions.serialize(out);
        } else {
            out.writeShort(0);
        }
        _lengthWriter.finish();
        // debug logging; the request carries tokens and cookie, so only its size is logged
        Log.debug(logSerialize + out.getLength() + " bytes");
    }

    public void deserialize(DataBuffer in) throws Exception {
        // Fields are read in serialize's order, and the length is only skipped.
        in.readUnsignedShort(); // skip length
        in.readByte(); // skip protocol
        protoVersion = in.readUnsignedShort();
        type = in.readUnsignedByte();
        sessionId = in.readLong();
        serverId = in.readInt();
        partId = in.readInt();
        entity = in.readUnsignedByte();
        role = in.readUnsignedByte();
        int tokenLength = in.readUnsignedShort();
        // A zero length leaves roleToken as it was, which is null on a new object; joinSignature
        // and cookie below follow the same rule.
        if (tokenLength > 0) {
            roleToken = new byte[tokenLength];
            in.readFully(roleToken);
        }
        ffoFlags = in.readUnsignedByte();

        if (type == eJoin || type == eAttach) {
            chuu.deserialize(in);
            int len = in.readUnsignedShort();
            if (len > 0) {
                joinSignature = new byte[len];
                in.readFully(joinSignature);
            }
        }
        int len = in.readUnsignedShort();
        if (len > 0) {
            cookie = new byte[len];
            in.readFully(cookie);
        }
        rawOptions = null;

            // Options may be absent on the wire: unless at least 2 more bytes remain, rawOptions
            // stays null.
            if (in.available() >= LENGTH_SIZE) {
            int optionsLen = in.readUnsignedShort();
            if (optionsLen != 0) {
                rawOptions = new byte[optionsLen];
                in.readFully(rawOptions);
            }
        }
    }

    private FieldLengthWriter _lengthWriter = new FieldLengthWriter(true, true);

    public String getConnectionId(ConnectResponse connectResponse) {
        // Falls back to the response's cookie and participant id when this request has none. For
        // example, partId 0 with a response partId of 42 gives participantId=42.
        byte[] uuid = (cookie != null && cookie.length > 0)? cookie : connectResponse.cookie;
        return "sessionId="
        + sessionId
        + "&participantId="
        + (partId > 0? partId : connectResponse.partId)
        + "&cookie="
        + com.seltaren.foundation.utils.TextUtil.bytesToHex(uuid);
    }
}
