package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataOutput;

// Add support to the session stack for stream oriented sockets. Since
// there is no packet conservation we have to encode the length of the packet
// into the output and accept it from the input. Each frame starts with a 4-byte
// length followed by a 1-byte header size.
public class FramingStack extends AbstractChannelHandler {
   private PacketQueue inQueue = new PacketQueue();
   private PacketQueue outQueue = new PacketQueue();
   private DataBuffer headerBuffer = new DataBuffer();
   private PacketQueue pulledQueue = new PacketQueue();
   /**
    * 0 means the next length has not been read yet. The value survives across push calls, like the
    * buffered inQueue.
    */
   private int pendingFrameSize = 0;

   public FramingStack(Stack2 upper) {
      super(5, upper);
   }

   @Override
   public void onEvent(int evt) {
   }

   // Parse the input packet frame from the stream to see if it is large enough
   // to be an encoded sub-packet frame. If it is then copy it into the direct queue
   // and allow upstream processing to occur. if it isn't large enough then add
   // this packet to the current set.
   @Override
   public void push(PacketQueue inQueue) {
      try {
         parseFrames(inQueue);
      }
      catch (Exception ex) {
         Log2.error("FramingStack.push(): Exception. " + ex);
         sendResume();
         return;
      }
      // Holds every frame completed in this call. On a parse error, buffered input and
      // pendingFrameSize are kept.
      if (outQueue.isEmpty() == false) {
         getUpstream().push(outQueue);
      }
   }

   // Extract frames from the input queue into the output queue.
   private void parseFrames(PacketQueue inQueue) throws Exception {

      // Add all the packets to our local queue and start parsing off that queue.
      while (inQueue.size() != 0) {
         // Moves everything into the local queue, leaving the caller's queue empty. Partial frames
         // wait here for later pushes.
         this.inQueue.add(inQueue.poll());
      }

      int vol = this.inQueue.totalPayloadLength();
      while (vol > 0) {

         // stage 0: we have no frame length so attempt to extract one.
         if (pendingFrameSize == 0) {
            // Fewer than 4 bytes cannot hold a length, so wait for more data.
            if (vol < 4) return;
            pendingFrameSize = readFrameSize(this.inQueue);
            if (pendingFrameSize == 0) throw new Exception("Zero frame size");
            // The length counts its own 4 bytes. 5 is the smallest frame: the length plus the
            // header-size byte. The upper bound matches writeHeader.
            if (pendingFrameSize < 5 || pendingFrameSize > 1048576) {
               throw new Exception("Invalid frame size " + pendingFrameSize);
            }
            // Recomputed because the 4 length bytes were just consumed.
            vol = this.inQueue.totalPayloadLength();
         }

         // stage 1: we have a frame length so collect up that much
         if ((vol < (pendingFrameSize - 4))) break; // not enough for a frame so return out

         // we have at least enough data for a frame.
         DataBuffer frameBuf = new DataBuffer();
         // The body excludes the length field. A frame size of 20 copies the next 16 bytes.
         transferBytes(this.inQueue, pendingFrameSize - 4, frameBuf);

         // a zero header size is invalid.
         int sz = frameBuf.readByte();
         // The size byte is consumed, so the packet payload starts right after it.
         if (sz == 0) throw new Exception("Zero header frame");

         // stage 2: put the new packet on the output queue.
         pendingFrameSize = 0;
         outQueue.add(new Packet3(frameBuf));
         vol = this.inQueue.totalPayloadLength();
      }
   }

   // Add the size of this packet into the size
   // of the output packet.
   @Override
   public void pull(PacketQueue outQueue) {
      getUpstream().pull(pulledQueue);
      Packet3 pkt = pulledQueue.poll();
      while (pkt != null) {
         // The packet itself is passed as the header prototype.
         writeWithHeader(pkt, pkt);
         outQueue.add(pkt);
         pkt = pulledQueue.poll();
      }
   }

   // Write the content of this frame header.
   @Override
   protected void writeHeader(DataOutput out, Object prot) {
	  Packet3 p = (Packet3) prot;
      // track the total length of the packet, including room for the
      // length field.
      int dataSize = ((DataBuffer) out).remaining();
      // The header-size byte excludes the 5 bytes of the length and size fields themselves.
      int minHeaderSize = dataSize - 5;
      if (p.payload != null) dataSize += p.payload.remaining();
      if (dataSize > 1048576) {
         throw new CryptoException(this, "Invalid packet length " + dataSize);
      }

      // store this header as the packet length
      try {
         out.writeInt(dataSize);
         out.writeByte(minHeaderSize);
      }
      catch (Exception ex) {
         throw new CryptoException(this, "write header", ex);
      }
   }

   // Collect the next frame size value from the 4-byte head of the
   // passed in packet queue.
   private int readFrameSize(PacketQueue inQueue) throws Exception {
      // headerBuffer is reused; transferBytes clears it first.
      transferBytes(inQueue, 4, headerBuffer);
      return headerBuffer.readInt();
   }

   // Extract the next n bytes from the head of a packet queue and add to the specified
   // output buffer. Consume all the contents of the extracted packets from the head of
   // the packet queue. At the end of the call, the passed in buffer will have been
   // advanced by rewind() so that it may be read immediately.
   private void transferBytes(PacketQueue pq, int len, DataBuffer bytes) throws Exception {
      // Stops early if the queue runs dry. Callers check the byte volume first, so a full len is
      // available.
      bytes.clear();
      // clear the frame buffer and collect the next length bytes.
      while ((pq.size() > 0) && (len > 0)) {
         DataBuffer cur = pq.peek().payload;
         int curLen = cur.remaining();
         int copyLen;

         // pull the frame bytes from the head of the buffer into the frame buffer.
         // If the copied length < curlen then stream the head of the buffer
         if (curLen < len) copyLen = curLen;
         else copyLen = len;
         len -= copyLen;
         bytes.appendFrom(cur, copyLen);

         // completely consumed this packet.
         if (copyLen == curLen) pq.poll();
         // Partial packet consumption
         else cur.skipBytes(copyLen);
      }
      bytes.rewind();
   }

}
