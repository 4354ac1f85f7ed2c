/*
 * Decodes each element received with primary channel id 925 as a ChannelElement and passes its id
 * and policy to onChannelFlow. Elements whose policy bits are 255 are skipped, as are all elements
 * when no callbacks are set.
 */
package unnamed;

import java.io.DataInput;

public class ChannelStateMgr
    extends BaseStateMgr
{
    public ChannelStateMgr()
    {
        super(925);
    }

    @Override
    protected void readElement(int channelId, DataInput in)
    {
        ChannelElement elem = ChannelElement.create(protocolVersion, in);
        if(callbacks != null && elem.getPolicy().getBits() != 255)
            callbacks.onChannelFlow(elem.getChannelId(), elem.getPolicy());
    }
}
