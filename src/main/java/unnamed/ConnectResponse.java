/*
 * Parses a connection response from a DataBuffer: an unsigned short length, a subtype byte,
 * version, type, status and session id, then for types 1 and 2 a timestamp, channel id,
 * participant id and cookie, then a payload and a trailing short. read returns false only when the
 * length prefix, or the bytes it announces, are not yet all buffered. A wrong subtype or a
 * non-zero trailing short is reported by setting status to 2025 while still returning true.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class ConnectResponse {


    public int version = 0;

    public int type = 0;

    public int status = 0;

    public int sessionId = 0;

    public ChannelId channel = new ChannelId();

    public byte[] cookie = null;

    public byte[] payload = null;

    public int participantId = 0;

    //
    // Timestamp
    //
    public long timestamp = 0;

    // The expected received length
    private int expectedLength = -1;

    public boolean read(DataBuffer input) throws IOException {
        boolean success = false;

        if (input.remaining() >= 2) {

            // Snag the expected length off the top of the packet
            expectedLength = input.readUnsignedShort();

            // The length includes its own two bytes, hence the +2: with a length of 30, 28 more
            // bytes must be available.
            if (input.remaining() + 2 >= expectedLength) {

                // Response:
                //     ushort length
                //     ubyte  subtype (must be 1)
                //     ushort version
                //     ubyte  type
                //     int    status
                //     int    sessionId
                int subType = input.readUnsignedByte();
                // A wrong subtype still counts as parsed, but the remaining bytes are left unread.
                if (subType != 1) {
                    status = 2025;
                    success = true;
                } else {
                    version = input.readUnsignedShort();

                    type = input.readUnsignedByte();
                    status = input.readInt();
                    sessionId = input.readInt();

                    if (type == 1
                            || type == 2) {

                        timestamp = input.readLong();

                        // Decode the channel
                        channel.read(input);

                        participantId = input.readInt();

                        int numBytes = input.readUnsignedShort();
                        // A zero-length cookie leaves cookie null rather than an empty array; the
                        // payload below is handled the same way.
                        if (numBytes > 0) {
                            cookie = new byte[numBytes];
                            input.readFully(cookie);
                        }
                    }

                    // Response payload
                    int pn = input.readUnsignedShort();
                    if (pn > 0) {
                        payload = new byte[pn];
                        input.readFully(payload);
                    }
                    // This ought to be zero
                    if (input.readUnsignedShort() > 0) {
                        // A non-zero trailing length is not parsed; the status read earlier is
                        // overwritten with 2025 instead.
                        status = 2025;
                    }

                    success = true;
                }
            }
        }
        return success;
    }
}
