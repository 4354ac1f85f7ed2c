package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.Epoch;

/**
 * Packet-ID sets for one stream on the application side, converted to and from the routing layer's
 * Epoch.
 */
public class MEpoch {

// Working and alive sets consisting of packet IDs within a given stream.
public IntegerSet working = null;
public IntegerSet alive = null;

// A stream ID identifies the group of packets to which the complete Epoch applies.
private int _stream;

// The epoch ID.
private int _id = 0;

public static MEpoch fromEpoch(Epoch epoch)
{
    MEpoch mEpoch = new MEpoch(epoch.getStreamId());

    mEpoch._id = epoch.getID();
    // The alive set is not carried over, and a null working set stays null.
    if (epoch.working != null)
    {
        mEpoch.working = new IntegerSet(epoch.working);
    }
    
    // ?? Ignore alive sets for now; maybe later require them to match the working sets.
    
    return mEpoch;
}

public MEpoch(int stream) { 
        _init(stream, null, null); 
    }

public MEpoch(int stream, IntegerSet workingSet)
{
    _init(stream,workingSet, null);
}	
    
public MEpoch(int stream, IntegerSet working, IntegerSet alive)
{
    _init(stream, working, alive);
}

private void _init(int stream, IntegerSet working, IntegerSet alive)
{
    _stream = stream;
    // Sets are kept by reference; toEpoch puts them into new IntegerSet instances.
    this.working = working;
    this.alive = alive;
}

public int getStream() { return _stream; }

public int getId() { return _id; }

public Epoch toEpoch(int id)
{
    // An id above zero overrides _id. Otherwise _id is used, which stays 0 unless fromEpoch set
    // it.
    Epoch epoch = new Epoch((id > 0) ? id : _id, _stream);

    if (working != null) epoch.working = new IntegerSet(working);
    if (alive != null) epoch.alive = new IntegerSet(alive);

    return epoch;
}

/**
 * @see java.lang.Object#toString()
 */
public String toString()
{
    return "MEpoch {stream=" + _stream + " working:"+working+", alive: "+alive+"}";
}

};
