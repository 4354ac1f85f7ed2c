/*
 * Holds one channel's id, carry policy and optional read and write ACL sets, and reads and writes
 * them in a format chosen by the protocol version. Above 17 the policy serializes itself;
 * otherwise only its mode is written, as an int. After the id and policy come the two ACL sizes as
 * shorts, then the values of each non-null set. create builds an element from a stream and wraps
 * any read failure in CryptoException.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ChannelElement
{

    /**
     * Passing null makes the constructor supply a fresh ChannelId and a CarryPolicy(2), which read
     * then fills in.
     */
    public static ChannelElement create(int cpv, DataInput in)
    {
        ChannelElement ChannelElement = new ChannelElement(null);
        try
        {
            ChannelElement.read(cpv, in);
        }
        catch(Exception ex)
        {
            throw new CryptoException(ChannelElement, "create()", ex);
        }
        return ChannelElement;
    }

    public ChannelElement(ChannelId channelId, CarryPolicy policy, IntSet readAcl, IntSet writeAcl)
    {
        this.channelId = channelId == null ? new ChannelId() : channelId;
        this.policy = policy == null ? new CarryPolicy(2) : policy;
        this.readAcl = readAcl;
        this.writeAcl = writeAcl;
    }

    public ChannelElement(ChannelId channelId)
    {
        this(channelId, null, null, null);
    }

    public ChannelId getChannelId()
    {
        // A new ChannelId is built from the group and id, so callers cannot alter this element's
        // id through the result.
        return new ChannelId(channelId.group, channelId.id);
    }

    public CarryPolicy getPolicy()
    {
        return policy;
    }

    public void write(int cpv, DataOutput out)
        throws IOException
    {
        channelId.write(out);
        if(cpv > 17)
            policy.write(out);
        else
            out.writeInt(policy.getMode());
        // A null ACL is written as size 0, and read leaves a zero-size set null, so null and empty
        // sets both read back as null.
        out.writeShort(readAcl == null ? 0 : readAcl.size());
        out.writeShort(writeAcl == null ? 0 : writeAcl.size());
        if(readAcl != null)
            readAcl.serializeValues(out);
        if(writeAcl != null)
            writeAcl.serializeValues(out);
    }

    public void read(int cpv, DataInput in)
        throws IOException
    {
        channelId.read(in);
        if(cpv > 17)
        {
            policy.read(in);
        } else
        {
            int mode = in.readInt();
            // An unaccepted mode is only logged; the element is still kept and returned.
            if(!policy.setMode(mode))
                Log2.info("ChannelElement: ignore channel " + channelId + " of invalid mode " + mode);
        }
        short nread = in.readShort();
        short nwrite = in.readShort();
        if(nread != 0)
        {
            readAcl = new IntSet();
            readAcl.deserializeValues(in, nread);
        }
        if(nwrite != 0)
        {
            writeAcl = new IntSet();
            writeAcl.deserializeValues(in, nwrite);
        }
    }

    @Override
    public int hashCode()
    {
        return channelId == null ? 0 : channelId.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean ok = false;
        if(o instanceof ChannelElement)
        {
            ChannelElement other = (ChannelElement)o;
            // Null ACLs match only null ACLs. hashCode uses the id alone, which equal elements
            // share.
            ok = policy.getBits() == other.policy.getBits() && channelId.equals(other.channelId) && (readAcl == null) == (other.readAcl == null) && (writeAcl == null) == (other.writeAcl == null) && (readAcl == null || readAcl.equals(other.readAcl)) && (writeAcl == null || writeAcl.equals(other.writeAcl));
        }
        return ok;
    }

    @Override
    public String toString()
    {
        return "Channel " + channelId + ": prop=" + policy.getBits() + " rACL: " + readAcl + " wACL: " + writeAcl;
    }

    private ChannelId channelId;
    private CarryPolicy policy;
    private IntSet readAcl;
    private IntSet writeAcl;
}
