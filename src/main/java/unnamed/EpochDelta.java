/*
 * Epoch delta message of type 2 carrying a reference epoch id and four id sets: working and alive
 * additions and removals. write decides from the sets which groups to include, hands that choice
 * to setFlags before the base header is written, then emits the reference id and only the chosen
 * groups; read mirrors this using flag bits 2 and 4.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class EpochDelta
  extends SecureMessage
{
  public int referenceId;
  public IntSet workingAdd = new IntSet();
  public IntSet workingDel = new IntSet();
  public IntSet aliveAdd   = new IntSet();
  public IntSet aliveDel   = new IntSet();
  
  public EpochDelta(int epochId, int streamId)
  {
    super(2, epochId, streamId);
  }
  
  @Override
  public void write(DataBuffer dos)
    throws IOException
  {
    /*
     * determine which fields to serialize
     */
    boolean doWorking = (!workingAdd.isEmpty() || !workingDel.isEmpty());
    boolean doAlive   = (!aliveAdd.isEmpty() || !aliveDel.isEmpty());
    // setFlags must run before super.write, because read tests the flag bits right after
    // super.read to decide which groups follow.
    setFlags(doWorking, doAlive);
    /*
     * write it out
     */
    super.write(dos);
    dos.writeInt(referenceId);
    // A group is written as a pair: if only workingDel has ids, an empty workingAdd is still
    // serialized so the reader's paired reads stay aligned.
    if (doWorking) {
      workingAdd.serialize2(dos);
      workingDel.serialize2(dos);
    }
    if (doAlive) {
      aliveAdd.serialize2(dos);
      aliveDel.serialize2(dos);
    }
  }

  @Override
  public void read(DataBuffer dos)
    throws IOException
  {
    super.read(dos);
    // Read order must match write order: reference id, then the working pair, then the alive pair.
    referenceId = dos.readInt();
    // flag 2: working sets present, flag 4: alive sets present
    if ((flags & 2) != 0) {
      workingAdd.deserialize2(dos);
      workingDel.deserialize2(dos);
    }
    if ((flags & 4) != 0) {
      aliveAdd.deserialize2(dos);
      aliveDel.deserialize2(dos);
    }
  }
  
  @Override
  public String toString()
  {
    return "EpochDelta{ reference id:=" + referenceId +
        ", working add:" + workingAdd +
        ", working del:" + workingDel +
        ", alive add:" + aliveAdd +
        ", alive del:" + aliveDel +
        ", " + super.toString() + "}";
  }

}
