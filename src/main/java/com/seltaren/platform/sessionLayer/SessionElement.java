/*
 * Holds one session's record (id, type, state, times, end reason and reject count) and reads or
 * writes it in one of two fixed binary layouts chosen by connectMajorVersion. Above 17 the compact
 * layout takes 70 bytes; otherwise the wide layout takes 78. serialize and deserialize must be
 * given the same version, or every field after sid is misread.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;

import java.io.DataInput;
import java.io.DataOutput;

public class SessionElement {
    /**
     * Values for type. state and endReason use their own sets below, so the same number means
     * different things in each set.
     */
    public static final int eInvalid = 0;
    public static final int eInfra = 1;
    public static final int eUser = 2;

    public static final int eStarting = 1;
    public static final int eStarted = 2;
    public static final int eActive = 3;
    public static final int eShuttingDown = 4;
    public static final int eShutDown = 5;
    public static final int eDestroying = 6;
    public static final int eDestroyed = 7;
    
    public static final int eEndDestroyed = 1;
    public static final int eEndShutDown = 2;
    public static final int eEndIdle = 3;
    public static final int eEndSuperuserTO = 4;
    public static final int eEndSinglePartTO = 5;
    public static final int eEndBroker = 6;
    public static final int eEndParticipant = 7;

    public long sid = 0;
    public int type = 0;
    public int state = 0;
    public int startTime = 0;
    public int endTime = 0;
    public int endReason = 0;
    public int rejects = 0;

    /**
     * Builds an element straight from the stream and wraps any read failure, including a short
     * stream, in a COLException that carries the partly filled element.
     */
    public static SessionElement create(int connectMajorVersion, DataInput in, int protoVersion) {
        SessionElement element = new SessionElement();
        try {
            element.deserialize(connectMajorVersion, in, protoVersion);
        } catch (Exception exception) {
            throw new COLException(element, "create()", exception);
        }
        return element;
    }

    // versions above 17 use the compact layout with byte-sized fields
    public void serialize(int connectMajorVersion, DataOutput out, int protoVersion) throws Exception {
        // The compact layout is sid 8, type 1, state 1, version 2, startTime 4, endTime 4,
        // endReason 1, rejects 4, spare byte 1 and padding 44, which makes 70 bytes. The wide
        // layout writes type, state and endReason as 4-byte ints and moves the times after
        // rejects, which makes 78 bytes.
        out.writeLong(sid);
        if (connectMajorVersion > 17) {
            out.writeByte(type);
            out.writeByte(state);
            out.writeShort(connectMajorVersion);
            out.writeInt(startTime);
            out.writeInt(endTime);
            out.writeByte(endReason);
        } else {
            out.writeInt(type);
            out.writeInt(state);
        }
        out.writeInt(rejects);

        if (connectMajorVersion > 17) {
            out.writeByte(0);
        } else {
            out.writeInt(startTime);
            out.writeInt(endTime);
            out.writeInt(endReason);
            out.writeShort(connectMajorVersion);
        }

        // reserved padding
        for (int i=0;i<11;i++) {
            out.writeInt(0);
        }
    }

    public void deserialize(int connectMajorVersion, DataInput in, int protoVersion) throws Exception {
        sid = in.readLong();
        if (connectMajorVersion > 17) {
            type = in.readByte();
            state = in.readByte();
            // The stored version is skipped; the caller's connectMajorVersion alone decides the
            // layout.
            in.readShort();
            startTime = in.readInt();
            endTime = in.readInt();
            endReason = in.readByte();
        } else {
            type = in.readInt();
            state = in.readInt();
        }
        rejects = in.readInt();

        if (connectMajorVersion > 17) {
            in.readByte();
        } else {
            startTime = in.readInt();
            endTime = in.readInt();
            endReason = in.readInt();
            in.readShort();
        }

        // reserved padding
        for (int i=0;i<11;i++) {
            in.readInt();
        }
    }
}
