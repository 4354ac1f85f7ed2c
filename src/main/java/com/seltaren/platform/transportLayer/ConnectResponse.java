/*
 * Models the server's reply to a ConnectRequest and reads or writes it as a length-prefixed binary
 * record. The reply carries a result code and, for join and attach, the server time, channel,
 * participant id and join signature. deserialize reports whether a whole record was available, not
 * whether the connect succeeded. A protocol mismatch or unexpected options still return true, with
 * resultCode set to eBadProtocol.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.FieldLengthWriter;

import java.io.IOException;

/**
 * The very first thing we send back by the comm protocol
 */
public class ConnectResponse {

    public final static int LENGTH_SIZE = 2;
    public final static int MCAST_PROTOCOL = 0x0001;
    public final static int eNotFound = 2008;
    public final static int eNoAccess = 2006;
    public final static int eNoError = 2000;
    public final static int eBadProtocol = 2025;
    public final static int eParticipantIsGone = 6009;
    public final static int eParticipantIsDismissed = 6016;
    public final static int eSessionIsFull = 6011;

    public int protoVersion;
    public int type;
    public int resultCode;
    public int serverId;
    public ChannelUUId chuu;
    public byte joinSignature[];
    public byte cookie[];
    public int partId;
    public long serverTime;

    public ConnectResponse() {
        protoVersion = 0;
        type = ConnectRequest.eInvalid;
        resultCode = 0;
        serverId = 0;
        chuu = new ChannelUUId();
        cookie= null;
        joinSignature = null;
        partId = 0;
        serverTime = 0;
    }

    public void serialize(DataBuffer out) throws IOException {
        _lengthWriter.start(out);
        out.writeByte(MCAST_PROTOCOL);
        out.writeShort(protoVersion);
        out.writeByte(type);
        out.writeInt(resultCode);
        out.writeInt(serverId);
        if (type == ConnectRequest.eJoin || type == ConnectRequest.eAttach) {
            out.writeLong(serverTime);
            chuu.serialize(out);
            out.writeInt(partId);
            if (joinSignature != null) {
                 out.writeShort(joinSignature.length);
                 out.write(joinSignature);
            } else {
                out.writeShort(0);
            }
        }
        if (cookie == null) {
            out.writeShort(0);
        } else {
            out.writeShort(cookie.length);
            out.write(cookie);
        }
        // Writes an empty options block; deserialize turns any non-zero value here into
        // eBadProtocol.
        out.writeShort(0);
        _lengthWriter.finish();
    }

    /**
     * Returns false when fewer than 2 bytes are available or the body is shorter than the length,
     * which counts its own 2 bytes. For example, a length of 30 needs 28 bytes left after it is
     * read. The length bytes are already consumed when false is returned.
     */
    public boolean deserialize(DataBuffer in) throws IOException {
        boolean result = false;
        if (in.available() >= LENGTH_SIZE) {
            _len = in.readUnsignedShort();
            if (in.available() + LENGTH_SIZE >= _len) {
                // On a mismatch nothing more is read, and the other fields keep their earlier
                // values.
                if (in.readUnsignedByte() != MCAST_PROTOCOL) {
                    resultCode = eBadProtocol;
                    result = true;
                } else {
                    protoVersion = in.readUnsignedShort();
                    type = in.readUnsignedByte();
                    // This is later replaced by eBadProtocol if the options length below is
                    // non-zero.
                    resultCode = in.readInt(); 
                    serverId = in.readInt();
                    if (type == ConnectRequest.eJoin || type == ConnectRequest.eAttach) {
                        serverTime = in.readLong();
                        chuu.deserialize(in);
                        partId = in.readInt();
                        int len = in.readUnsignedShort();
                        // A zero length leaves joinSignature unchanged, and the same holds for
                        // cookie below.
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
                    len = in.readUnsignedShort();
                    if (len > 0) {
                        resultCode = eBadProtocol;
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Holds the last length read, and only deserialize uses it.
     */
    private int _len = -1;
    private FieldLengthWriter _lengthWriter = new FieldLengthWriter(true, true);

}
