package unnamed;

import java.io.DataInput;

public class TimeRange {

    /**
     * Timestamp.
     */
    public long timestamp = 0;
    /**
     * Start of range.
     */
    public int start = 0;
    /**
     * end of range.
     */
    public int end = 0;

    /**
     * Factory method. Create and initialize a TimeRange object.
     *
     * @param version  - protocol version
     * @param input - DataInput
     * @param flags - entry flags
     * @return TimeRange - created object
     */
    public static TimeRange create(int version, DataInput input, int flags) {
        TimeRange ret = new TimeRange();
        try {
            ret.read(version, input, flags);
        } catch (Exception e) {
            throw new CryptoException(ret, "create()", e);
        }
        return ret;
    }

    /**
     * Read in the contents of the packet.
     *
     * @param version  - protocol version
     * @param input - DataInput
     * @param flags - entry flags
     * @throws Exception - exception
     */
    public void read(int version, DataInput input, int flags) throws Exception {
        // Zero flags read nothing and leave every field at zero. Any non-zero value reads the same
        // fields.
        if (flags != 0) {
            timestamp = input.readLong();
            // Versions above 17 send start and end as signed bytes, so they range from -128 to
            // 127.
            if (version > 17) {
                start = input.readByte();
                end = input.readByte();
            } else {
                start = input.readInt();
                end = input.readInt();
            }
        }
    }
}
