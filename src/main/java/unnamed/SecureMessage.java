package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

/**
 * The SecureMessage class is an extension of {@link Packet2} that adds a
 * security token, a timestamp and a flags byte telling which parts follow in
 * the serialized form.
 */
public class SecureMessage extends Packet2 {
    public static final int MASK_SECURE = 1;
    
    public static final int MASK_WORKING = 2;
    
    public static final int MASK_ALIVE = 4;
    
    // security related
    public long securityToken;

    // timestamp, taken from the clock on the first write if unset
    public long timestamp = 0;

    // mask determines payload
    protected int flags = 0;

    /**
     * type 1 is an epoch, matching the switch cases in the assembler and sink.
     */
    public SecureMessage(int type, int epochId, int streamId) {
        super(type, epochId, streamId);
    }

    /**
     * A token of 0 means none. It is then neither flagged nor written, and it reads back as 0.
     */
    public boolean hasSecurityToken() {
        return securityToken != 0;
    }

    public void write(DataBuffer out) throws IOException {
        super.write(out);
        out.writeByte(flags);
        writeHeader(out);
        // The clock time is stored in the message, so later writes send the same timestamp.
        if (timestamp == 0) {
            timestamp = new SystemClock().now();
        }
        out.writeLong(timestamp);
        if ((flags & MASK_SECURE) != 0) {
            out.writeLong(securityToken);
        }
    }

    public void read(DataBuffer in) throws IOException {
        // The flags byte comes first, because it decides whether the token follows the timestamp.
        flags = in.readUnsignedByte();
        readHeader(in);
        timestamp = in.readLong();
        if ((flags & MASK_SECURE) == 0) {
            securityToken = 0;
        } else {
            securityToken = in.readLong();
        }
    }

    /**
     * Called by subclasses right before writing, so the flags always match what is written.
     */
    protected void setFlags(boolean working, boolean alive) {
        flags = 0;
        if (hasSecurityToken()) {
            flags |= MASK_SECURE;
        }
        if (working) {
            flags |= MASK_WORKING;
        }
        if (alive) {
            flags |= MASK_ALIVE;
        }
    }

    public String toString() {
        return "security: " + securityToken + ", flags: " + flags
                + ", timestamp: " + timestamp;
    }
}
