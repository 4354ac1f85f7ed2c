package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class is used to represent what is permissible on a send- or
 * receive-channel.  The primary use is to answer questions regarding the
 * transport policy of packets: whether a stream is receivable on a channel,
 * which peer is the effective destination, and whether a packet may be
 * carried.
 */
public class CarryPolicy {
    /**
     * The low two bits (MODE_MASK) select one of the four modes. Bit 4 (MINIMUM_MASK) never
     * affects the mode checks.
     */
    private int mode;
    
    private static final int MINIMUM_MASK = 4;

    private static final int MODE_MASK = 3;

    private static final int LOCAL_ONLY = 0;

    private static final int REMOTE_ONLY = 1;

    private static final int ONE_TO_ONE = 2;

    private static final int ONE_TO_MANY = 3;

    public static final int POLICY_SKIP = 0;

    public static final int POLICY_FORWARD = 1;

    public static final int POLICY_FORWARD_REV = 5;

    public static final int POLICY_REPEAT = 6;

    private static final int PROXY_MASK = 1;

    private static final int DENY = 255;

    /**
     * Creates a policy from the mode bits with the minimum mask set.
     */
    public CarryPolicy(int flags) {
        this(flags, true);
    }

    /**
     * Constructor to enable a variety of combinations described by the flags
     * parameter.
     * 
     * @param flags
     *            the raw mode bits
     * 
     * @param verbose
     *            true to add the minimum mask bit to the mode
     */
    public CarryPolicy(int flags, boolean verbose) {
        mode = flags;
        if (verbose) {
            mode |= MINIMUM_MASK;
        }
    }

    /**
     * Only the three POLICY_ values are accepted. Anything else returns false and stores DENY.
     */
    public boolean setMode(int flags) {
        boolean result = true;
        mode = MINIMUM_MASK;
        switch (flags) {
        case POLICY_FORWARD:
            mode |= ONE_TO_ONE;
            break;
        case POLICY_FORWARD_REV:
            // PROXY_MASK equals REMOTE_ONLY, which is why getMode maps it back to
            // POLICY_FORWARD_REV.
            mode |= PROXY_MASK;
            break;
        case POLICY_REPEAT:
            mode |= ONE_TO_MANY;
            break;
        default:
            result = false;
            mode = DENY;
            break;

        }
        return result;
    }

    /**
     * Reads only the low two bits, so setMode followed by getMode round-trips the three accepted
     * values.
     */
    public int getMode() {
        int flags;
        switch ((mode & 0xFF) == DENY ? LOCAL_ONLY : mode & MODE_MASK) {
        case REMOTE_ONLY:
            flags = POLICY_FORWARD_REV;
            break;
        case ONE_TO_ONE:
            flags = POLICY_FORWARD;
            break;
        case ONE_TO_MANY:
            flags = POLICY_REPEAT;
            break;
        default: // LOCAL_ONLY
            flags = POLICY_SKIP;
            break;
        }
        return flags;
    }

    // stream policy

    /**
     * If the stream is receivable, NOT effective for the local peer and
     * allowed by the mode then return true.
     */
    public boolean isCarryAllowed(int local, ChannelId peer, int stream) {
        boolean result = true;
        if (!isReceivable(peer, stream)) {
            result = false;
            
        } else if (local == effectivePeer(peer, stream)) {
            // local egress (from stream -> app)
            result = false;
            
        } else if (isLocalMode()) {
            // local-only: only the local stream
            if (local != stream) {
                result = false;
            }
        } else if (isRemoteMode() && local != peer.group) {
            // remote-only: only on the peer's group
            result = false;
        }
        return result;
    }

    /**
     * If the stream is receivable and IS effective then return true.
     */
    public boolean isCurrent(int local, ChannelId peer, int stream) {
        return isReceivable(peer, stream)
                && local == effectivePeer(peer, stream);
    }

    /**
     * ONE_TO_ONE accepts only the group's own stream. LOCAL_ONLY and REMOTE_ONLY accept every
     * stream except it. ONE_TO_MANY accepts all.
     */
    public boolean isReceivable(ChannelId peer, int stream) {
        boolean result = true;
        int mode = this.mode & MODE_MASK;
        if ((this.mode & 0xFF) == DENY) {
            result = false;
        } else if (mode == ONE_TO_ONE) {
            if (stream != peer.group) {
                result = false;
            }
        } else if ((mode & 2) == 0) {
            if (stream == peer.group) {
                result = false;
            }
        }
        return result;
    }

    public boolean isPeerMode() {
        return (mode & MODE_MASK) == ONE_TO_ONE;
    }

    public boolean isLocalMode() {
        return (mode & MODE_MASK) == LOCAL_ONLY;
    }

    public boolean isRemoteMode() {
        return (mode & MODE_MASK) == REMOTE_ONLY;
    }

    public boolean isBothMode() {
        return (mode & MODE_MASK) == ONE_TO_MANY;
    }

    /**
     * With bit 1 set (REMOTE_ONLY or ONE_TO_MANY) the stream is the effective peer. Otherwise the
     * group is.
     */
    public int effectivePeer(ChannelId peer, int stream) {
        return (mode & PROXY_MASK) <= 0 ? peer.group : stream;
    }

    // serialize
    public void write(DataOutput out) throws IOException {
        // All mode bits, including MINIMUM_MASK, are written as a single byte.
        out.writeByte(mode);
    }

    public void read(DataInput in) throws IOException {
        mode = in.readByte();
    }

    // debug, logging
    public int getBits() {
        return mode;
    }

}
