/*
 * Holds one packet's stream ID, packet ID, SPI value and data buffer, and converts it to and from
 * the routing layer's EpochPacket.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.routingLayer.EpochPacket;

import java.io.IOException;

public class MPacket {

public int spi;

public DataBuffer data;

private int _stream;

private int _id;

public static MPacket fromEpochPacket(EpochPacket ep) throws IOException
{
    MPacket mp;
    
    if (ep == null)
    {
        mp = null;
    }
    else
    {
        // The payload is rewound before it is wrapped, and the new packet refers to that same
        // buffer object.
        ep.payload.rewind();
        mp = new MPacket(ep.getStreamId(), ep.getID(), ep.payload, ep.spi);
    }
    
    return mp;
}

public MPacket(int stream, int id, DataBuffer payload, int spi)
{
    _stream = stream;
    _id = id;
    this.spi = spi;
    this.data = payload;
}

public MPacket(int stream, int id, DataBuffer payload)
{
    // A packet made without an SPI gets zero.
    this(stream, id, payload, 0); 
}

public int getStream() { return _stream; }

public int getId() { return _id; }

public EpochPacket toEpochPacket()
{
    EpochPacket ep = new EpochPacket(_id, _stream);
    ep.spi = spi;
    // The EpochPacket gets the same buffer reference, so later changes to one buffer show in both
    // packets.
    ep.payload = data;
    return ep;
}

/**
 * @see java.lang.Object#toString()
 */
public String toString()
{
    return "MPacket: " + _stream + ","+_id;
}

};
