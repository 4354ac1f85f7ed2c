/*
 * Collects a subscribe policy with its channels and writes them as one binary block. For the
 * eSelfPart policy it also writes a property byte and the read and write access lists.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntegerSet;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class AutoSubscribeOptions {

    static public final int eAnchored       = 1;
    static public final int eMCSPart        = 2;
    static public final int eWellKnown      = 3;
    static public final int ePresenterGrp   = 4;
    static public final int eSelfPart       = 5; 

    //properties (for policy eSelfPart)


    public int policy;
    public int props;
    public IntegerSet readACL;
    public IntegerSet writeACL;
    public Vector channels;

    public AutoSubscribeOptions(int policy) {
        this.channels = new Vector();
        this.policy = policy;
        // -1 marks the properties as unset. serialize rejects that for eSelfPart, so that policy
        // needs the four-argument constructor.
        props = -1;
        readACL = null;
        writeACL = null;
    }

    public AutoSubscribeOptions(int policy, int property, IntegerSet readACL, IntegerSet writeACL) {
        this.channels = new Vector();
        this.policy = policy;
        props = property;
        this.readACL = readACL;
        this.writeACL = writeACL;
    }

    public void addChannel (ChannelUUId channel) {
        // Stores a copy, so later changes to the caller's id do not reach the list.
        channels.addElement(new ChannelUUId(channel));
    }

    public void serialize(DataOutput out) throws IOException {

        out.writeByte((byte)policy);
        // Each non-null channel then follows as 8 bytes, anchor first and number second.
        out.writeShort(channels.size());
        Enumeration in = channels.elements();
        while (in.hasMoreElements()) {
            ChannelUUId chuu = (ChannelUUId)in.nextElement();
            if (chuu != null) {
                chuu.serialize(out);
            }
        }

        //if policy is eSelfPart
        if (policy == eSelfPart) {
            //if policy=eSelfPart the properties must be set.
            if (props < 0) {
                // By this point the policy and channels have already been written to out.
                throw new COLException(this, "invalid auto subscribe parameters for eSelfPart policy");
            }

            // serialize properties
            out.writeByte((byte)props);

            // serialize readACL
            out.writeShort((readACL != null) ? readACL.size() : 0);
            // Each list goes out as a 2-byte count followed by its values; a null list is just a
            // count of 0. Example: props 1, a readACL of 3 ids and no writeACL give byte 1, short
            // 3, the three values, then short 0.
            if (readACL != null) {
                readACL.serializeVal(out);
            }

            // serialize writeACL
            out.writeShort((writeACL != null)? writeACL.size() : 0);
            if (writeACL != null) {
                writeACL.serializeVal(out);
            }
        }
    }
}
