package unnamed;

import com.seltaren.foundation.crypto.SHA1;
import com.seltaren.foundation.utils.DataBuffer;

public class KeyDeriver 
{
  /**
   * Output is hash(key, counter, info) for counter 1, 2, ... concatenated and cut to length bytes;
   * e.g. a 20-byte digest with length 50 gives blocks of 20, 20 and 10. A length of 0 or less
   * returns an empty buffer.
   */
  public DataBuffer deriveKey (byte[] key, byte[] info, int length, SHA1 digest)
  {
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
        buf.rewind();
        buf.write (key);
        buf.writeInt (counter);
        buf.write (info);
        byte[] digestArray = digest.computeDigest (buf.getBytes(), 0, buf.getLength());
        dhk.write (digestArray, 0, hashLen < remaining ? hashLen : remaining);
      }
      catch (Exception ex)
      {
        throw new CryptoException(this, "Cannot derive", ex);
      }
      remaining -= hashLen;
      counter++;
    }

    return dhk;
  }

}
