/*
 * Counter-mode transform: each block of data is XORed in place with encryptBlock applied to a
 * running counter seeded from the IV, so encrypt and decrypt are the same operation.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

public abstract class CtrMode
{
  protected int blockSize = 16;

  protected byte[] keyStream = null;
  protected int position = 0;

  public void encrypt (DataBuffer buf, DataBuffer iv)
  {
    transform (buf, iv);
  }

  public void decrypt (DataBuffer buf, DataBuffer iv)
  {
    transform (buf, iv);
  }

  /**
   * The IV must be exactly blockSize bytes long, and the whole buffer from offset 0 to getLength()
   * is transformed, whatever its position was.
   */
  protected void transform(DataBuffer buf, DataBuffer iv)
  {
    if (iv.getLength() != blockSize)
      throw new CryptoException(this, "invalid IV length");

    buf.setPosition (0);
    int len = buf.getLength();
    byte[] data = buf.getBytes();

    byte[] counter = null;
    byte[] keyStream = null;
    int i = 0;
    int blockCount = iv.getLength() ;
    counter = iv.toByteArray();
    int ndx;
    
    while (i < len)
    {
      // Increment counter
      for (ndx = blockCount - 1;  ndx >= 0;  --ndx)
      {
        if (++counter[ndx] != 0)
          break;
      }

      // Compute key-stream block
      try
      {
        keyStream = encryptBlock (counter, keyStream);
      }
      catch (Exception ex)
      {
        throw new CryptoException (this, "Could not encrypt/decrypt buffer", ex);
      }

      // Transform data block
      int blockSize = Math.min (len - i, blockCount);
      // A final partial block uses only the leading key-stream bytes, e.g. 20 data bytes take 16
      // and then 4.
      for (ndx = 0; ndx < blockSize; ++ndx)
      {
        data[i++] ^= keyStream[ndx];
      }
    }
  }

  protected abstract byte[] encryptBlock (byte[] input, byte[] output)
    throws Exception;
}
