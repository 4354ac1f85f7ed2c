package unnamed;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Channel parameters. The wire layout depends on the protocol version
 * and on the flags.
 */
public class ChannelParams {

    public int sessionId = 0;
    public int flags = 5;
    public int mode = 0;
    public int width = 0;
    public int height = 0;
    public int quality = 0;
    public int bitrate = 0;
    public int frames = 0;
    public int timeout = 0;
    public int delay = 0;
    public int level = 0;

    /**
     * Factory method. Create and initialize a ChannelParams object.
     *
     * @param version  - protocol version
     * @param input - DataInput
     * @param flags - which need to be included
     * @return ChannelParams - created object
     */
    public static ChannelParams create(int version, DataInput input, int flags) {
        // Any read failure, including short input, is wrapped in CryptoException together with the
        // partly filled object.
        ChannelParams ret = new ChannelParams();
        try {
            ret.read(version, input, flags);
        } catch (Exception e) {
            throw new CryptoException(ret, "create()", e);
        }
        return ret;
    }

    /**
     * Write out the contents of the packet
     *
     * @param version  - protocol version
     * @param output - DataOutput
     * @param flags - flags to control the fields written out
     * @throws Exception - exception
     */
    public void write(int version, DataOutput output, int flags) throws Exception {
        // The flags argument picks the layout and is separate from the flags field that goes on
        // the wire. Zero writes nothing. Read must use the same version and flags to stay aligned.
        if (flags != 0) {
            output.writeInt(sessionId);
            // Versions above 17 send most fields as single bytes, so only the low eight bits
            // survive.
            if (version > 17) {
                output.writeByte(this.flags);
                output.writeByte(mode);
                output.writeByte(width);
                output.writeByte(height);
                output.writeByte(quality);
                output.writeByte(bitrate);
                output.writeInt(timeout);
                output.writeInt(delay);
                output.writeByte(level);
                // In this layout bitrate, timeout, delay and level are always written. Only frames
                // depends on flags being exactly 3.
                if (flags == 3) {
                    output.writeInt(frames);
                }
            } else {
                output.writeInt(this.flags);
                output.writeInt(mode);
                output.writeInt(width);
                output.writeInt(height);
                output.writeInt(quality);
                // In the older layout bit value 2 adds bitrate, bit value 1 adds frames, and
                // exactly 3 also adds timeout, delay and level. For example, flags 2 writes seven
                // ints: sessionId, the five fixed fields and bitrate.
                if ((flags & 2) > 0) {
                    output.writeInt(bitrate);
                }
                if ((flags & 1) > 0) {
                    output.writeInt(frames);
                }
                if (flags == 3) {
                    output.writeInt(timeout);
                    output.writeInt(delay);
                    output.writeInt(level);
                }
            }
        }
    }

    /**
     * Read in the contents of this packet.
     *
     * @param version  - protocol version
     * @param input - DataInput
     * @param flags - which fields need to be read in
     * @throws Exception exception
     */
    public void read(int version, DataInput input, int flags) throws Exception {
        if (flags != 0) {
            sessionId = input.readInt();
            if (version > 17) {
                // readByte sign-extends, so byte values from 128 to 255 come back negative.
                this.flags = input.readByte();
                mode = input.readByte();
                width = input.readByte();
                height = input.readByte();
                quality = input.readByte();
                bitrate = input.readByte();
                this.timeout = input.readInt();
                delay = input.readInt();
                level = input.readByte();
                if (flags == 3) {
                    frames = input.readInt();
                }
            } else {
                this.flags = input.readInt();
                mode = input.readInt();
                width = input.readInt();
                height = input.readInt();
                quality = input.readInt();
                if ((flags & 2) > 0) {
                    bitrate = input.readInt();
                }
                if ((flags & 1) > 0) {
                    frames = input.readInt();
                }
                if (flags == 3) {
                    timeout = input.readInt();
                    delay = input.readInt();
                    level = input.readInt();
                }
            }
        }
    }
}
