package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;

import java.io.DataOutput;

/**
 * This class is an implementation of an atomic protocol stack.
 */
public abstract class AbstractAtomicStack implements IStack {

    /**
     * Message for every IStack call an atomic stack does not support. Subclasses override the ones
     * they use.
     */
    public static final String unimplemented = "not implemented";

    private IStack      _top = null;    // the stack above this one
    private IStack      _bottom = null; // the stack below this one
    protected IStack    _parent = null; // the stack we belong to
    private int         _headerLen = 0;
    protected Object _sessionLock = null;  // lock object passed in from the container
                                            // session layer
    
    public AbstractAtomicStack() {
        // default
        return;

    }

    /**
     * headerLen is the exact number of bytes this layer prepends in _appendHeader. The parent
     * receives the events raised below.
     */
    public AbstractAtomicStack(int headerLen, IStack parent) {

        _headerLen = headerLen;
        _parent = parent;

    }

    
    public void setLock(Object sessionLock) {
        _sessionLock = sessionLock;
    }


    //-----------------------------------------------------------------
    // IStack interface
    // Atomic stacks do not allow for nested stacks because they never
    // multiplex

    public IStack getTopStack() {

        return _top;

    }

    public IStack getTopStackUsingId(Object id) {

        throw new COLException(this, unimplemented);

    }

    public void setTopStack(IStack top) {

        _top = top;

    }

    public void setTopStackUsingId(IStack top, Object id) {

        throw new COLException(this, unimplemented);

    }

    public IStack getBottomStack() {

        return _bottom;
    }

    public void setBottomStack(IStack bottom) {

        _bottom = bottom;

    }

    // Atomic stacks do not push and pull directly from bottom stacks
    // therefore they should never make these calls

    public void push(PacketList list) {

        throw new COLException(this, unimplemented);

    }

    public void pull(PacketList list) {

        throw new COLException(this, unimplemented);

    }

    /**
     * Notifications from bottom stacks - typically none or a <br>
     * closure
     */
    public void handleInBound(int event) {
        throw new COLException(this, unimplemented);
    }

    /**
     * Notifications from top stacks - normally none
     */
    public void handleOutBound(int event) {
        throw new COLException(this, unimplemented);
    }

    /**
     * Needs a parent, and the no-argument constructor leaves _parent null.
     */
    protected void _raiseNotify() {

        _parent.handleOutBound(3);
    }

    protected void _raiseError(String text) {

        Log.error(text);
        _parent.handleOutBound(6);

    }

    /**
     * Serialize the appropriate header for this layer.
     * This method assumes some other method has already setup the packet
     * pushing method by serializing the header space and setting the
     * packet's header pointer to point to the head of its header
     * @param out The DataOutput object to write the packet onto
     * @param id the identifier to use as the content of the header
     */
    protected void _serializeHeader(DataOutput out, Object id) {

    }

    /**
     * Helper method to append a header to a packet
     * @param packet the Packet object to append the header to
     * @param id the identifier to use as the content of the header
     */
    protected void _appendHeader(Packet packet, Object id) {

        // Headers are built back to front. The position marks the start of the headers already
        // written, and this layer's header goes directly in front of them.
        int saved = packet.header.getPosition();

        // need to make sure we keep the what is already written
        if (saved < _headerLen) {
            throw new COLException(this, "Insufficient header space " + saved +", need " + _headerLen);
        }
        // Example: position 24 with headerLen 8 writes bytes 16..23 and leaves the position at 16.
        int justAhead = saved - _headerLen;
        packet.header.setPosition(justAhead);

        // serialize the vsdu id header into it
        _serializeHeader(packet.header, id);

        // back up the pointer for the next layer up
        if (packet.header.getPosition() != saved) {
            // The serializer must write exactly headerLen bytes. The default _serializeHeader
            // writes none, so a subclass with a nonzero header length has to override it.
            throw new COLException(this, "Header position: expect " + saved + " got " + packet.header.getPosition());
        }
        packet.header.setPosition(justAhead);
    }

}
