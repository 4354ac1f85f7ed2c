package com.seltaren.platform.sessionLayer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Channel flow settings, two bits each, packed into a single byte.
 * Each setting ranges from 0 to 2; the value 3 is invalid.
 */
public class P2PChannelFlow {
    /**
     * Flow labels
     */
    private static final char[] FLOW_LABELS = {'-', 'b', 'u'};

    /**
     * Local flow
     */
    public int local = 0;
    /**
     * Remote flow
     */
    public int remote = 0;
    /**
     * Requested flow
     */
    public int request = 0;

    /**
     * Write out the contents of the struct.
     *
     * @param output - DataOutput
     * @throws IOException - exception
     */
    public void serialize(DataOutput output) throws IOException {
        output.writeByte(toByte());
    }

    /**
     * Read in the contents of the struct.
     *
     * @param input - input stream
     * @throws IOException - exception
     */
    public void deserialize(DataInput input) throws IOException {
        // Only the low six bits carry flow: local in bits 4-5, remote in bits 2-3 and request in
        // bits 0-1. For example, 0x26 gives local 2, remote 1 and request 2.
        int flow = input.readByte() & 0x3f;
        local = flow >> 4;
        remote = (flow >> 2) & 0x3;
        request = flow & 0x3;
        // The fields are already assigned when this throws, so the object keeps the rejected
        // values.
        if (local == 3
                || remote == 3
                || request == 3) {
            throw new IllegalArgumentException("Invalid channel flow: " + flow);
        }
    }

    /**
     * Pack flow into an integer.
     *
     * @return - int - value of flow
     */
    public int toByte() {
        return (local << 4
                | remote << 2
                | request);
    }

    /**
     * Produce a readable interpretation of a flow value.
     *
     * @return Human readable string.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Only three labels exist, so a field of 3 or more throws ArrayIndexOutOfBoundsException
        // here.
        sb.append("local=").append(FLOW_LABELS[local]);
        sb.append(" remote=").append(FLOW_LABELS[remote]);
        sb.append(" request=").append(FLOW_LABELS[request]);
        return sb.toString();
    }
}
