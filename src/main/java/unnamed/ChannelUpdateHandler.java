/*
 * Handles packets of type 100: tryHandle claims them by type alone, and handle reads a
 * ReanchorMessage from a ReservedPacket's buffer and passes its anchor and channel to
 * onFlowDenied. A type-100 packet that is not a ReservedPacket is ignored even though tryHandle
 * accepted it, and a read error becomes CryptoException.
 */
package unnamed;

import java.io.IOException;

public class ChannelUpdateHandler
    implements MessageHandler2
{
    private SessionCallbacks callbacks;

    public ChannelUpdateHandler(SessionCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public boolean tryHandle(Packet2 packet)
    {
        return packet.getType() == 100;
    }

    @Override
    public void handle(Packet2 packet)
    {
        if(!(packet instanceof ReservedPacket) || packet.getType() != 100)
            return;
        ReanchorMessage rcm = new ReanchorMessage();
        try
        {
            rcm.read(((ReservedPacket)packet).getBuffer());
        }
        catch(IOException e)
        {
            throw new CryptoException(this, "processMessage()", e);
        }
        callbacks.onFlowDenied(rcm.anchor, rcm.channel);
    }
}
