/*
 * Pairs a counter with a seconds-based timestamp that grows on every update. Versions above 17
 * write the timestamp as a long; older versions write an int.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;

/*
 * SequenceStamp, utility class for timestamps
 *
 */
class SequenceStamp
{
    private int counter = 0;
    private long timestamp = 0;

    public
    void update(int seq)
    {
        counter = seq;
        // Example: timestamp 100 and now 50 gives 101; timestamp 100 and now 200 gives 200. The
        // timestamp never decreases.
        timestamp += 1;

        long n = System.currentTimeMillis()/1000;

        if (timestamp < n) timestamp = n;
    }

    public
    void write(int version, DataOutput os)
        throws Exception
    {
        os.writeInt(counter);
        
        if (version > 17) 
        {
            os.writeLong(timestamp);
        }
        else
        {
            // The older format truncates the timestamp to an int.
            os.writeInt((int)timestamp);
        }
    }


    public
    void read(int version, DataInput is)
        throws Exception
    {
        counter = is.readInt();
        timestamp = (version > 17 ? is.readLong() : is.readInt());
    }


    @Override
    public
    String toString()
    {
        return "V" + counter + "," + timestamp;
    }
}
