/*
 * Holds the flow-control record for one channel: the base channel element plus left and right
 * ChannelFlow values and an advertise flag. write and read use the same order: base fields, left,
 * right, an advertise byte, then a zero padding byte. isActive reports whether either side still
 * has an open request; FlowControlHandler uses it for readiness and for deciding whether to flush.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public 
class FlowControlMessage extends ChannelElement
{
    /**
     * Public so that FlowControlHandler can set and acknowledge the values directly.
     */
    public ChannelFlow leftFlow = new ChannelFlow();
    public ChannelFlow rightFlow = new ChannelFlow();

    private boolean advertise;

    public 
    FlowControlMessage(ChannelId channelId, 
                       CarryPolicy properties, 
                       boolean advertise)
    { 
        super(channelId, properties, null, null);
        this.advertise = advertise; 
    }

    public 
    FlowControlMessage(ChannelId channelId,
                       CarryPolicy properties, 
                       boolean advertise, 
                       IntSet firstEpochs, 
                       IntSet secondEpochs)
    { 
        super(channelId, properties, firstEpochs, secondEpochs);
        this.advertise = advertise; 
    }

    /**
     * Starts from an empty message and fills it by reading; an IOException is wrapped in
     * CryptoException.
     */
    public static 
    ChannelElement readFlow(int version, DataInput input)
    {
        FlowControlMessage message = new FlowControlMessage(null, null, false);
        
        try {
            message.read(version, input);
        }
        catch (IOException cause) {
            throw new CryptoException(message, "create()", cause);
        }

        return message;
    }

    /**
     * Example: left request 2 and right 0 gives true; after an acknowledgement clears both, it
     * gives false.
     */
    public 
    boolean isActive()
    {
        return (leftFlow.request != 0) || (rightFlow.request != 0);
    }

    public boolean isAdvertised()
    {
        return advertise;
    }

    @Override
    public 
    void write(
        int version,
        DataOutput output)
    throws IOException
    {
        super.write(version, output);
        leftFlow.write(output);
        rightFlow.write(output);
        // read takes only the low bit of this byte and skips the padding byte.
        output.writeByte(advertise ? 1 : 0);
        output.writeByte(0);
    }

    @Override
    public
    void read(int version, DataInput input)
    throws IOException
    {
        super.read(version, input);
        leftFlow.read(input);
        rightFlow.read(input);
        advertise = ((input.readByte() & 1) == 1);
        input.readByte();
    }

    /**
     * Uses the same packed flow values that equals compares, with left shifted 8 bits above right.
     */
    @Override
    public 
    int hashCode() 
    {
        return super.hashCode() ^ 
        ((leftFlow.pack() << 8) | rightFlow.pack());
    }
    
    @Override
    public 
    boolean equals(Object obj) 
    {
        boolean equal = false;

        if (obj instanceof FlowControlMessage) 
        {
            equal = super.equals(obj);

            if (equal) 
            {
                FlowControlMessage other = (FlowControlMessage)obj;

                equal = 
                   (advertise == other.advertise) && 
                   (leftFlow.pack() == other.leftFlow.pack()) && 
                   (rightFlow.pack() == other.rightFlow.pack());
            }
        }

        return equal;
    }

    @Override
    public String toString() 
    {
        return 
        " Left flow: " + leftFlow +
        " Right flow: " + rightFlow +
        " advertise: " + (advertise ? 'Y' : 'N');
    }
}
