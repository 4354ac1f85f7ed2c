/*
 * Describes one channel: its id, delivery properties and optional read and write ACL sets.
 * serialize writes the id, the properties (full form above protocol version 17, an int mode
 * otherwise), both ACL sizes, then the ACL values; deserialize reads the same order, and create
 * fills a fresh element this way. equals compares property type, id and ACLs, with a null ACL
 * equal only to null.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ChannelElement
{
  public static ChannelElement create(int protocolVersion, DataInput input)
  {
    // A null id makes the constructor create a fresh ChannelUUId and default multicast properties,
    // which deserialize then fills in place.
    ChannelElement result = new ChannelElement(null);
    try {
      result.deserialize(protocolVersion, input);
    } catch (Exception e) {
      throw new COLException(result, "create()", e);
    }
    return result;
  }

  public ChannelElement(ChannelUUId chuu, DeliveryProperties prop, IntegerSet readACL, IntegerSet writeACL)
  {
    _chuu = (chuu == null) ? new ChannelUUId() : chuu;
    _prop = (prop == null) ? new DeliveryProperties(DeliveryProperties.eMulticast) : prop;
    _readACL = readACL;
    _writeACL = writeACL;
  }

  public ChannelElement(ChannelUUId chuu)
  {
    this(chuu, null, null, null);
  }

  public ChannelUUId getChuu()
  {
    // Returns a copy, so callers cannot change this element's id.
    return new ChannelUUId(_chuu.anchor, _chuu.number);
  }

  public DeliveryProperties getProperties()
  {
    return _prop;
  }

  public void serialize(int protocolVersion, DataOutput output) throws IOException
  {
    _chuu.serialize(output);
    if (protocolVersion > 17) {
      _prop.serialize(output);
    } else {
      output.writeInt(_prop.toMode());
    }
    // A null or empty ACL is written as size 0, and deserialize then leaves that ACL as it was,
    // null for elements built by create.
    output.writeShort((_readACL != null) ? _readACL.size() : 0);
    output.writeShort((_writeACL != null) ? _writeACL.size() : 0);
    if (_readACL != null) {
      _readACL.serializeVal(output);
    }
    if (_writeACL != null) {
      _writeACL.serializeVal(output);
    }
  }

  public void deserialize(int protocolVersion, DataInput input) throws IOException
  {
    _chuu.deserialize(input);
    if (protocolVersion > 17) {
      _prop.deserialize(input);
    } else {
      // older protocol versions carry only a mode
      int mode = input.readInt();
      // An unrecognised mode is only logged; reading continues, so the ACL fields that follow are
      // still read.
      if ( !_prop.fromMode(mode)) {
        Log.info( "ChannelElement: ignore channel " + _chuu +
          " of invalid mode " + mode);
      }
    }
    int readACLSize = input.readShort();
    int writeACLSize = input.readShort();
    if (readACLSize != 0) {
      _readACL = new IntegerSet();
      _readACL.deserializeVal(input, readACLSize);
    }
    if (writeACLSize != 0) {
      _writeACL = new IntegerSet();
      _writeACL.deserializeVal(input, writeACLSize);
    }
  }

  public int hashCode()
  {
    // Only the id is hashed, which fits equals since equal elements always have equal ids.
    return _chuu == null ? 0 : _chuu.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof ChannelElement)) {
      return false;
    }
    ChannelElement cte = (ChannelElement)obj;
    if (_prop.getType() == cte._prop.getType() && _chuu.equals(cte._chuu)) {
      // Both ACLs must be null on both sides or non-null on both sides before their contents are
      // compared.
      if (((_readACL == null) == (cte._readACL == null)) && ((_writeACL == null) == (cte._writeACL == null))) {
        return (_readACL == null || _readACL.equals(cte._readACL)) && (_writeACL == null || _writeACL.equals(cte._writeACL));
      }
    }
    return false;
  }

  public String toString()
  {
    return "Channel " + _chuu + ": prop=" + _prop.getType() + " rACL: " + _readACL + " wACL: " + _writeACL;
  }


  ///////////////////////////////////////////////////////////////////////////
  // data members

  private ChannelUUId _chuu;
  private DeliveryProperties _prop;
  private IntegerSet _readACL;
  private IntegerSet _writeACL;

}
