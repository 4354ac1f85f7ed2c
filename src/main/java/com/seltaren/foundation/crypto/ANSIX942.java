package com.seltaren.foundation.crypto;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;

/**
 * ANSI X9.42 key derivation with SHA1.
 */
public class ANSIX942 
{
  /**
   * Output is hash(key, counter, info) for counter 1, 2, ... concatenated and cut to length bytes;
   * e.g. a 20-byte digest with length 50 gives blocks of 20, 20 and 10. A length of 0 or less
   * returns an empty buffer. key and info are read from their positions and not moved.
   */
  public static DataBuffer derive (DataBuffer key, DataBuffer info, int length)
  {
    SHA1 digest = new SHA1();
    DataBuffer dhk = new DataBuffer();
    DataBuffer buf = new DataBuffer();

    int hashLen = digest.getDigestSize();

    int counter = 1;
    int remaining = length;
    while (remaining > 0)
    {
      try
      { 
        // Every round rebuilds its input from the start, with only the counter changing.
        buf.clear();
        buf.write (key.getBytes(), key.getPosition(), key.remaining());
        buf.writeInt (counter);
        buf.write (info.getBytes(), info.getPosition(), info.remaining());
        byte[] digestArray = digest.computeDigest (buf.getBytes(), 0, buf.getLength());
        dhk.write (digestArray, 0, hashLen < remaining ? hashLen : remaining);
      }
      catch (Exception ex)
      {
        throw new COLException(ANSIX942.class, "Cannot derive", ex);
      }
      remaining -= hashLen;
      counter++;
    }

    return dhk;
  }

}
