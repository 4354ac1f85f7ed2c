/*
 * Registry of multicast peers and channels that keeps them fully connected: adding a channel makes
 * every known peer carry it, and adding a peer makes it carry every known channel. Duplicate peer
 * ids or channel ids are rejected with a COLException.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ChuuMap;

import java.util.Enumeration;

public class MCastEngine implements IMCastEngine {
    private ChuuMap _channels = new ChuuMap();
    private IntKeyedHashtable _peers = new IntKeyedHashtable();
    /**
     * Pre-incremented in createPeerId, so the first id handed out is 1 and 0 is never issued.
     */
    private int _currentPeerId = 0;

    public int createPeerId() {
        return ++_currentPeerId;
    }

    public IMCastChannel getChannel(ChannelUUId aChannelId) {
        return (IMCastChannel) _channels.getItem(aChannelId);
    }

    public void addChannel(IMCastChannel aChannel) {
        ChannelUUId chuuid = aChannel.getId();
        // Checked first so a duplicate neither replaces the stored channel nor makes peers carry
        // it twice, which MCastPeer.carry would reject.
        if (_channels.exists(chuuid)) {
            throw new COLException(this, "addChannel() " + chuuid + " exists");
        }
        // Stored before the peers are connected, so a later addPeer sees it even if a peer's carry
        // call throws.
        _channels.put(chuuid, aChannel);
        Enumeration allPeers = _peers.elements();
        IMCastPeer peer;
        while (allPeers.hasMoreElements()) {
            peer = (IMCastPeer) allPeers.nextElement();
            peer.carry(aChannel);
        }
    }

    public void addPeer(IMCastPeer aPeer) {
        int peerId = aPeer.getId();
        if (_peers.get(peerId) != null) {
            throw new COLException(this, "addPeer(): " + peerId + " exists");
        }
        // The peer is stored before carrying channels, so a failure below still leaves it
        // registered.
        _peers.put(peerId, aPeer);
        Enumeration allChannels = _channels.elements();
        IMCastChannel channel;
        while (allChannels.hasMoreElements()) {
            channel = (IMCastChannel) allChannels.nextElement();
            aPeer.carry(channel);
        }
    }
}
