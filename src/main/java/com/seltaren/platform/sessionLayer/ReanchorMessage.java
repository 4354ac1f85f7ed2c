/*
 * Carries an anchor and a channel number as an epoch message of type eAnchorChange. Serialization
 * writes the type byte and then the two ints, while deserialization reads only the two ints, so
 * whatever dispatches on the type byte must consume it first.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.routingLayer.EpochMessage;

import java.io.IOException;

public class ReanchorMessage extends EpochMessage {

	public int anchor;
	public int channel;

	public ReanchorMessage() {
		super(eAnchorChange, 0, 0);
		anchor = 0;
		channel = 0;
	}

    @Override
    public int getType() {
        return eAnchorChange;
    }

    @Override
    public int getStreamId() {
        return 0;
    }

    @Override
    public void serialize(DataBuffer out) throws IOException {
        // Write puts the type byte 100 before the fields. Read expects it already consumed and
        // reads only the two ints.
        out.writeByte(eAnchorChange);
        out.writeInt(anchor);
        out.writeInt(channel);
    }

    @Override
    public void deserialize(DataBuffer in) throws IOException {
        // Reads must follow the write order, anchor then channel; swapping either side silently
        // exchanges the two values.
        anchor = in.readInt();
        channel = in.readInt();
    }

    @Override
    public String toString() {
    	return "ReanchorMessage{anchor=" + anchor + ", channel=" + channel + "}";
    }
	
}
