package unnamed;

import java.io.DataOutput;

/**
 * Abstract base-class to implement standard functionality for an
 * Stack2 channel handler.
 * <p/>
 * This class implements the following functionality:
 * <ul>
 * <li>Directional links between Stack2 handlers.
 * <li>Header space allocation convention.
 * </ul>
 * The underlying functionality is handled by these helper methods:
 * <ul>
 * <li><code>writeHeader</code> - for serializing the header data.
 * <li><code>writeWithHeader</code> - for writing a header serialized
 * using <code>writeHeader</code> into the space immediately before the
 * payload data. </ul>
 *
 * @see Stack2
 */
public abstract class AbstractChannelHandler implements Stack2 {
    /**
     * Upstream channel handler
     */
    private Stack2 upstream = null;
    /**
     * Downstream channel handler
     */
    private Stack2 downstream = null;
    /**
     * Handler that events are raised on
     */
    protected Stack2 next = null;
    /**
     * Header size (in bytes). To be initialized by deriving classes.
     */
    private int headerSize = 0;

    /**
     * Default constructor.
     */
    public AbstractChannelHandler() {
    }

    /**
     * Constructor with header size and the handler that events are raised on.
     *
     * @param headerSize - size of channel header
     * @param upper      - the upper handler
     */
    public AbstractChannelHandler(int headerSize, Stack2 upper) {
        // headerSize bytes must be free before each payload position for writeWithHeader to
        // succeed.
        this.headerSize = headerSize;
        next = upper;
    }

    /**
     * Gets the upperstack channel handler
     */
    public Stack2 getUpstream() {
        return upstream;
    }

    // Stack2 Interface

    /**
     * Set the upper channel handler
     *
     * @param handler - valid ChannelHandler object
     */
    @Override
    public void setUpperStack(Stack2 handler) {
        // Setting upstream does not change next, the handler that events are raised on.
        upstream = handler;
    }

    /**
     * Deliver data to the channel handler.
     */
    public void deliver(Stack2 from, Object data) {
        // These defaults throw, so a subclass must override every operation it uses.
        throw new CryptoException(this, "not implemented");
    }

    /**
     * Get the bottom channel handler
     */
    @Override
    public Stack2 getBottomStack() {
        return downstream;
    }

    /**
     * Set the bottom channel handler
     */
    @Override
    public void setBottomStack(Stack2 lowest) {
        downstream = lowest;
    }

    /**
     * Push data to the channel handler.
     */
    @Override
    public void push(PacketQueue queue) {
        throw new CryptoException(this, "not implemented");
    }

    /**
     * Pull data from the channel handler.
     */
    @Override
    public void pull(PacketQueue queue) {
        throw new CryptoException(this, "not implemented");
    }

    /**
     * Handle an event.
     */
    @Override
    public void onEvent(int event) {
        throw new CryptoException(this, "not implemented");
    }

    @Override
    public void raiseEvent(int event) {
        throw new CryptoException(this, "not implemented");
    }

    /**
     * Raise the pause event (3) on the next handler.
     */
    protected void sendPause() {
        // next is set only by the two-argument constructor. With the default constructor this
        // throws NullPointerException.
        next.raiseEvent(3);
    }

    /**
     * Raise the resume event (6) on the next handler.
     */
    protected void sendResume() {
        next.raiseEvent(6);
    }

    /**
     * Write the header for a packet to the header-space
     *
     * @param txbuf - transmit buffer
     * @param data  - structure containing header data.
     */
    protected void writeHeader(DataOutput txbuf, Object data) {
    }

    /**
     * Write header into space allocated for it. The header is written
     * into space immediately preceding the payload.
     *
     * @param pkt  - packet to serialize.
     * @param data - data to serialize
     */
    protected void writeWithHeader(Packet3 pkt, Object data) {

        // The buffer position marks the payload start, and the header fills the headerSize bytes
        // just before it. For example, position 20 with headerSize 8 writes bytes 12 to 19 and
        // leaves the position at 12. The packet is then read header first.
        int start = pkt.header.getPosition();

        if (start < headerSize) {
            String msg = "Insufficient header space " + start + ", need " + headerSize;
            throw new CryptoException(this, msg);
        }

        int ipos = start - headerSize;

        // Write the header into the buffer

        pkt.header.setPosition(ipos);
        // The default writeHeader writes nothing, so a subclass with a non-zero header size must
        // override it or the check below throws.
        writeHeader(pkt.header, data);

        // Verify header size
        if (pkt.header.getPosition() != start) {
            // writeHeader must write exactly headerSize bytes. Any other count is rejected.
            String msg = "Header position: expect " + start
                    + " got " + pkt.header.getPosition();
            throw new CryptoException(this, msg);
        }

        // Reposition buffer
        pkt.header.setPosition(ipos);
    }
}
