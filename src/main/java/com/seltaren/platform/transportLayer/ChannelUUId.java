/*
 * A two-int channel identifier, used as a map key and as the 8-byte channel header on the wire.
 */
package com.seltaren.platform.transportLayer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ChannelUUId {

    public int anchor;
    public int number;

    public ChannelUUId(int a, int n) {
        anchor = a;
        number = n;
    }

    public ChannelUUId(ChannelUUId chuu) {
        anchor = chuu.anchor;
        number = chuu.number;
    }

    public ChannelUUId() { anchor = number = 0; }

    public String toString() {
        // Example: anchor 2 and number 5 give "2:5".
        return anchor + ":" + number;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            ChannelUUId that = (ChannelUUId)obj;
            if ((that.anchor == anchor) && (that.number == number)) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Example: anchor 2 and number 5 hash to 67. equals compares the same two fields, which keeps
     * the two methods consistent.
     */
    public int hashCode() {
        //our numbers can be negative since we deserialize from byte array on socket read.
        return (anchor * 31) + number;
    }


    /**
     * Writes anchor then number, 8 bytes in all, the layout deserialize reads back.
     */
    public void serialize(DataOutput out) throws IOException {

        out.writeInt(anchor);
        out.writeInt(number);
    }

    public void deserialize(DataInput in) throws IOException {

        anchor = in.readInt();
        number = in.readInt();

    }

    public boolean isAnchorless( ) {
        return anchor == 0;
    }
}
