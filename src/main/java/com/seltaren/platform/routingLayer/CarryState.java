package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles all the necessary stream and epoch setup to both receive and push
 * epochs.
 */
public class CarryState implements ICarryState {
    /**
     * Construct.
     *
     * @param channel the channel for which we are handling push/pull
     * @param peer the peer whom we are communicating with for the push/pull
     */
    public CarryState(IMCastChannel channel, IMCastPeer peer) {
        _channel = channel;
        _peer = peer;
        // The anchor and delivery properties are captured once here and drive every canReceive and
        // canPush decision made by this object.
        _anchor = _peer.getAnchor();
        _chuu = channel.getId();

        // Get essential channel properties
        _deliveryProperties = _channel.getProperties();

        // Some useful vars for logging
        _type = _peer.isRouter() ? "Network" : "User";
        // The prefix reads CarryState[<chuu>@User_<peerId>]: or @Network_. The same type string is
        // handed to the channel as the tag when a stream is carried.
        _logPrefix = "CarryState[" + _chuu + "@" + _type + "_" + _peer.getId() + "]: ";
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#setListener(IEpochMessageListener)
     */
    public void setListener(IEpochMessageListener listener) {
        Log.debug(_logPrefix + "Set listener " + listener);
        _listener = listener;
        // Streams that were carried before a listener existed get it here. Streams carried later
        // get it in _carryStream.
        Enumeration states = _streams.elements();
        while (states.hasMoreElements()) {
            IPeerState state = (IPeerState)states.nextElement();
            state.setListener(listener);
        }
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#allowPull(boolean)
     */
    public void allowPull(boolean flag) {
        // Turning pull on fires one listener callback so the channel pulls the current state at
        // once. Turning it off only makes pull() return null.
        _enablePull = flag;

        // Let channel/engine pull the initial state
        if (_enablePull && _listener != null)
            _listener.handleEpochMessage(_chuu);
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#push(Vector)
     */
    public void push(Vector messages) {
        try {
            // Messages are pushed in order. If one fails, the ones before it stay pushed and the
            // rest are skipped.
            for (int i = 0; i < messages.size(); ++i)
                pushMessage((EpochMessage)messages.elementAt(i));
        } catch (Exception e) {
            throw new COLException(this, "push()", e);
        }
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#pushMessage(EpochMessage)
     */
    public void pushMessage(EpochMessage message) {
        try {
            int streamId = message.getStreamId();
            IPeerState state = (IPeerState)_streams.get(streamId);

            // Carry the stream
            if (state == null) {
                _channel.addStream(streamId);
                state = _carryStream(streamId);
            }

            // Push message to the stream's peer state
            state.push(message);
        } catch (Exception e) {
            throw new COLException(this, "pushMessage()", e);
        }
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#pull()
     */
    public Vector pull() {
        Vector vector = null;
        // When pull is disabled this returns null, not an empty vector, so callers must tell the
        // two apart.
        if (!_enablePull)
            return vector;

        vector = new Vector();
        try {
            Enumeration states = _streams.elements();
            while (states.hasMoreElements()) {
                IPeerState state = (IPeerState)states.nextElement();
                state.pull(vector);
            }
        } catch (Exception e) {
            throw new COLException(this, "pull()", e);
        }
        return vector;
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#carryStream(int)
     */
    public void carryStream(int streamId) {
        // Streams this peer may not receive are only logged and are never carried.
        if (canReceive(streamId)) {
            _carryStream(streamId);
        } else {
            Log.debug(_logPrefix + "cannot receive from " + streamId + " on channel " + _chuu);
        }
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#canReceive(int)
     */
    public boolean canReceive(int streamId) {
        boolean rtn = false;
        if (_peer.isRouter()) {
            // Router: only the channel mode decides whether the stream may pass
            rtn = _deliveryProperties.isAllowed(_chuu, streamId);
        } else {
            // Edges: Channel mode decides whether episodes from
            // this stream id can be received at this peer
            rtn = _deliveryProperties.canReceive(_anchor, _chuu, streamId);
        }
        return rtn;
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#canPush(int)
     */
    public boolean canPush(int streamId) {
        boolean rtn = false;
        if (_peer.isRouter()) {
            // Router does not push locally created messages
            rtn = _deliveryProperties.isAllowed(_chuu, streamId) && (_deliveryProperties.getAuthor(_chuu, streamId) != _anchor);
        } else {
            rtn = _deliveryProperties.canAuthor(_anchor, _chuu, streamId);
        }
        return rtn;
    }

    /**
     * Implements the ICarryState interface.
     * @see ICarryState#toString()
     */
    public String toString() {
        return _anchor + "@" + _chuu;
    }

    /**
     * Carry the stream for this peer on the channel.
     *
     * @param streamId the stream id
     * @return the new peer state
     */
    private IPeerState _carryStream(final int streamId) {
        // Calling this again for a carried stream returns the existing state. The new state is
        // stored only after creation and listener setup succeed, so a failure leaves _streams
        // unchanged.
        IPeerState state = (IPeerState)_streams.get(streamId);
        if (state == null) {
            Log.debug(_logPrefix + "Carry stream " + streamId);
            try {
                state = _channel.carryStream(streamId, _peer.getId(), _type);
                state.setListener(_listener);
            } catch (Exception e) {
                throw new COLException(this, "Carry stream: ", e);
            }
            _streams.put(streamId, state);
        }

        return state;
    }

    private IEpochMessageListener _listener = null;
    private IntKeyedHashtable _streams = new IntKeyedHashtable();
    private boolean _enablePull = false;

    // Assigned in constructor
    private int _anchor;
    private ChannelUUId _chuu;
    private DeliveryProperties _deliveryProperties;
    private IMCastChannel _channel;
    private IMCastPeer _peer;
    private String _type;
    private String _logPrefix;
}
