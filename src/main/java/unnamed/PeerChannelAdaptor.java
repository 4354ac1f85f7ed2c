/*
 * Bridges a byte-level transport and a carrier. push decodes incoming packets, batches epoch,
 * delta and data messages into the carrier, and gives other types to an optional handler; pull,
 * only after the carrier has signalled an update, drains the carrier and serializes each message
 * into the outgoing queue. The adaptor listens to its carrier, and the pending flag together with
 * sendPause and sendResume ties carrier updates to the stack. connect detaches both carrier and
 * transport, after which push and pull log an "inactive" error.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.util.Vector;

/**
 * Takes care of:
 * - reading (bytes) packets
 * - updating carriers
 * Requires a parent transport and a carrier serves as channel source.
 */
public class PeerChannelAdaptor
  extends AbstractChannelHandler
  implements ChannelListener3, ClientStack
{
  private ChannelId name;
  private Carrier carrier = null;
  private MessageHandler2 handler = null;
  private boolean pending = false;
  
  public PeerChannelAdaptor(ChannelId name, Stack2 transport, Carrier carrier)
  {
    super(0, transport);
    this.name = name;
    // The constructor needs a non-null carrier, since setCarrier registers this adaptor as its
    // listener.
    setCarrier(carrier);
  }
  
  public void setTransport(Stack2 transport)
  {
    this.next = transport;
  }
  
  public void setHandler(MessageHandler2 handler)
  {
    this.handler = handler;
  }

  /**
   * Sets carrier, detaching this listener from a previously set one.
   * @param carrier
   */
  public void setCarrier(Carrier carrier)
  {
    Log2.debug("PeerChannelAdaptor[" + name + "]: " +
        (this.carrier == null ? "set" : "replace") + " carry " + carrier);
    if (this.carrier != null) {
      // The old carrier's listener is cleared so it stops notifying this adaptor.
      this.carrier.setListener(null);
    }
    this.carrier = carrier;
    this.carrier.setListener(this);
  }
  
  @Override
  public ChannelId getChannel()
  {
    return name;
  }
  
  @Override
  public void connect()
  {
    if (this.carrier != null) {
      carrier.setListener(null);
    }
    this.carrier = null;
    this.next    = null;
  }
  
  @Override
  public void push(PacketQueue packets)
  {
    try {
      if (carrier == null) {
        throw new Exception("inactive");
      }
      Vector messages = new Vector();
      while (true) {
        Packet3 packet = packets.poll();
        if (packet == null) {
          break;
        }
        Packet2 message = Packet2.readPacket(packet.payload);
        // Types 1, 2 and 3 are the epoch, delta and data messages that Packet2.readPacket builds.
        switch (message.getType()) {
          case 1:
          case 2:
          case 3: {
            messages.addElement(message);
            break;
          }
          default: {
            if (handler == null || !handler.tryHandle(message)) {
              // An unhandled type aborts the rest of the queue: messages batched so far are not
              // pushed, and the catch logs and resumes.
              throw new Exception("unknown message type " + message.getType());
            }
            // Messages batched before a handled message are pushed first, so the carrier sees them
            // before the handler acts and order is kept.
            if (messages.size() > 0) {
              carrier.push2(messages);
              messages.removeAllElements();
            }
            handler.handle(message);
            break;
          }
        }
      }
      if (messages.size() > 0) {
        carrier.push2(messages);
      }
    }
    catch (Exception e) {
      Log2.error("PeerChannelAdaptor.push(): " + e);
      // Any failure is logged and followed by sendResume rather than thrown to the caller.
      sendResume(); 
    }
  }
  
  /**
   * Writes the carrier's pending packets to the queue, if an update is pending.
   */
  @Override
  public void pull(PacketQueue packets)
  {
    if (pending == false) {
      return;
    }
    try {
      if (carrier == null) {
        throw new Exception("inactive");
      }
      // pending is cleared before draining, so an update during the drain sets it again and pauses
      // again.
      pending = false;
      Vector messages = carrier.drain();
      if (messages != null) {
      for (int i = 0; i < messages.size(); i++) {
        Packet2 message = (Packet2) messages.elementAt(i);
        DataBuffer stream = new DataBuffer();
        message.write(stream);
        // Rewound so the outgoing packet is read from the type byte written above.
        stream.rewind();
        packets.add(new Packet3(stream));
      }
      }
    }
    catch (Exception e) {
      Log2.error("PeerChannelAdaptor.pull():" + e);
      sendResume(); 
    }
  }
  
  @Override
  public void onChannelUpdate(ChannelId un)
  {
    // Only the first update since the last pull pauses; further updates coalesce until pull runs.
    if (pending == false) {
      pending = true;
      sendPause();
    }
  }

}
