/*
 * Reads one ServerElement from each incoming packet, using the protocol version, and passes it to
 * the session's updateServers, which may rebuild the server list.
 */
package unnamed;

import java.io.DataInput;

/** handles MCS state-updates and passes them to the session. */
public
class StateHandler extends BaseStateMgr
{
    public StateHandler() 
    {
        super(922);
    }

    @Override
    protected 
    void readPacket(int type, DataInput input)
    {
        ServerElement element = 
            ServerElement.fromStream(protocolVersion, input);
        Log2.debug("MCSStateMGR: Received " + element.toString());
        session.updateServers(element);
    }
}
