package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines the delivery properties used by multicast channels.
 * Includes source semantics and delivery mode.
 * <ul><li>Directed delivery
 *     <li>Fan-in
 *     <li>Multi-source multicast
 *     <li>Shared
 * </ul>
 */
public class DeliveryProperties {

    /** Bit value indicating atomic epoch delivery is required. */
    public static final int eAtomic = 4;
    /** Bit value indicating each stream authors its own epochs. */
    private static final int _eAtomicPush = 1;
    /** Bit value indicating lifo epoch delivery is required. */
    public static final int eLifo = 8;

    /** Addressing and default delivery mode == Unicast delivery. */
    public static final int eDirected = 0;
    /** Addressing and default delivery mode == Multicast delivery. */
    public static final int eMulticast = 2;
    /** Multi-source value; also the channel mode mapped to eMulticast. */
    public static final int eMultisource = 1;
    /** Addressing and default delivery mode == Shared delivery. */
    public static final int eShared = 3;
    /** Value of an unsupported delivery mode. */
    public static final int eUnsupported = 255;

    /** Channel mode value for fan-in. */
    private static final int _eFanIn = 5;
    /** Channel mode value for shared. */
    private static final int _eShared = 6;

    /** Bitmask which filters out epoch atomicity policy. */
    private static final int _mask = 3;

    /**
     * Construct with a specific mode and atomic push enabled.
     *
     * @param mode
     */
    public DeliveryProperties(int mode) {
        // Here mode is a raw delivery value, not a channel mode. new
        // DeliveryProperties(eMulticast) gives type 2|4 = 6, the same as fromMode(1).
        this(mode, true);
    }

    /**
     * Construct with a specific mode, maybe with atomic push enabled.
     *
     * @param mode
     * @param atomicPush
     */
    public DeliveryProperties(int mode, boolean atomicPush) {
        _type = mode;
        if (atomicPush)
            _type |= eAtomic;
    }

    /**
     * Set the peer's delivery property from the provided channel mode value.
     *
     * @param mode channel mode value
     * @return true if mode is supported; false otherwise
     */
    public boolean fromMode(int mode) {
        boolean rtn = true;
        _type = eAtomic;

        // The low two bits hold the delivery mode and eAtomic is always added. Mode 5 gives 4|1 =
        // 5 (fan-in), 6 gives 4|3 = 7 (shared), 1 gives 4|2 = 6 (multicast). Any other mode stores
        // eUnsupported and returns false.
        switch (mode) {
        case _eFanIn:
            _type |= _eAtomicPush;
            break;
        case _eShared:
            _type |= eShared;
            break;
        case eMultisource:
            _type |= eMulticast;
            break;
        default:
            rtn = false;
            _type = eUnsupported;
            break;
        }

        return rtn;
    }

    /**
     * Convert policy to a channel mode value.
     *
     * @return channel mode value
     */
    public int toMode() {
        int rtn;

        // Only the two low bits count, so eAtomic and eLifo are ignored. For example, type 6 maps
        // back to channel mode 1.
        switch (_type & _mask) {
        case _eAtomicPush: // fan-in
            rtn = _eFanIn;
            break;
        case eShared:
            rtn = _eShared;
            break;
        case eMulticast:
            rtn = eMultisource;
            break;
        default:
            rtn = eDirected;
            break;
        }

        return rtn;
    }

    /**
     * Let caller know if this peer should receive episodes authored at specified
     * stream from stream anchor on this channel.
     *
     * @param anchor id of this peer
     * @param id channel id
     * @param streamId stream id
     * @return true if this peer should receive; false otherwise
     */
    public boolean canReceive(int anchor, ChannelUUId id, int streamId) {
        // The author never receives its own stream. In directed mode only the peer whose id equals
        // the stream id receives. In fan-in only the channel anchor receives. In multicast and
        // shared, every other peer receives.
        boolean allowed = true; // assume the best

        if (!isAllowed(id, streamId))
            allowed = false;
        else if (anchor == getAuthor(id, streamId))
            allowed = false; // I can't push to myself
        else if (isDirected()) {
            // In directed mode the stream id addresses the receiving peer.
            if (anchor != streamId)
                allowed = false; // I'm not allowed
        }
        else if (isFanin()) {
            // Fan-in: only the channel's anchor receives
            if (anchor != id.anchor)
                allowed = false;
        }

        return allowed;
    }

    /**
     * Let caller know if this peer can author episodes for specified
     * stream on this channel.
     *
     * @param anchor id of this peer
     * @param id channel id
     * @param streamId stream id
     * @return true if this peer can author; false otherwise
     */
    public boolean canAuthor(int anchor, ChannelUUId id, int streamId) {
        // This is true only for the peer that getAuthor names, and only on a stream that isAllowed
        // lets through.
        return isAllowed(id, streamId) && (anchor == getAuthor(id, streamId));
    }

    /**
     * Let caller know if episodes authored at specified stream on this
     * channel should pass through this peer. This method will rely solely
     * on the peer's push policy and does not account for consumption.
     *
     * @param id channel id
     * @param streamId stream id
     * @return true if this peer should allow passthru; false otherwise
     */
    public boolean isAllowed(ChannelUUId id, int streamId) {
        boolean allowed = true; // assume the best

        // Multicast passes only the anchor's stream. Directed and fan-in pass every stream except
        // the anchor's. Shared passes all streams.
        switch (_type & _mask) {
        case eMulticast:
            // Only anchor's episodes are allowed to pass
            if (streamId != id.anchor)
                allowed = false;
            break;
        case eDirected:
        case _eAtomicPush: // fan-in
            // Anchor's episodes are not allowed to pass
            if (streamId == id.anchor)
                allowed = false;
            break;
        case eShared:
        default:
            // No further evaluation necessary
            break;
        }

        return allowed;
    }

    /**
     * Let caller know if Multicast is supported.
     *
     * @return true if True Multicast; false otherwise
     */
    public boolean isMulticast() {
        return (_type & _mask) == eMulticast ? true : false;
    }

    /**
     * Let caller know if Directed is supported.
     *
     * @return true if Directed; false otherwise
     */
    public boolean isDirected() {
        return (_type & _mask) == eDirected ? true : false;
    }

    /**
     * Let caller know if FanIn is supported.
     *
     * @return true if FanIn; false otherwise
     */
    public boolean isFanin() {
        return (_type & _mask) == _eAtomicPush ? true : false;
    }

    /**
     * Let caller know if Shared is supported.
     *
     * @return true if Shared; false otherwise
     */
    public boolean isShared() {
        return (_type & _mask) == eShared ? true : false;
    }

    /**
     * Return stream id of the author for this channel in canonical form. Should
     * only return the channel's anchor if author *must* be channel's anchor.
     *
     * @param id channel id
     * @param streamId stream id for which author should be retrieved
     * @return author's stream id
     */
    public int getAuthor(ChannelUUId id, int streamId) {
        // Bit 1 is set for fan-in (1) and shared (3), so each stream is authored by the peer with
        // that stream id. Directed (0) and multicast (2) leave it clear, so the channel anchor
        // authors every stream.
        return ((_type & _eAtomicPush) > 0) ? streamId : id.anchor;
    }

    /**
     * Serialize into a DataOutput object.
     *
     * @param data instance of stream DataOutput object
     * @throws IOException
     */
    public void serialize(DataOutput data) throws IOException {
        // Only the low eight bits are written, so the whole type must fit in one byte.
        data.writeByte(_type);
    }

    /**
     * Deserialize from a DataInput instance.
     *
     * @param data instance of stream DataInput object
     * @throws IOException
     */
    public void deserialize(DataInput data) throws IOException {
        _type = data.readUnsignedByte();
    }

    /**
     * Returns this property's type as an integer.
     *
     * @return integer value containing a composite of the bit values above
     */
    public int getType() {
        return _type;
    }

    private int _type;
}
