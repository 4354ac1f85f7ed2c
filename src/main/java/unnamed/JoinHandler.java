package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

/**
 * Sends one join request, buffers the reply until complete, then unlinks itself so later traffic
 * bypasses it.
 */
public class JoinHandler extends AbstractChannelHandler implements PacketListener {
   private ConnectRequest request = null;          // details sent to the host

   // lifecycle
   private boolean joinSent = false;               // have we already sent the join request?
   private TimerTask2 timer;                          // timer task used to timeout a join
   /**
    * Read only by the constructor's timer; changing it later has no effect.
    */
   private int joinTimeoutMs = 20000;              // timeout

   // response buffers
   private DataBuffer responseBuffer = null;      // data used to stream join response off

   private JoinListener listener = null;           // the observer to inform results to

   public JoinHandler(Stack2 upper, JoinListener jl, ScheduleContainer scheduler) {
      super(0, upper);
      listener = jl;
      timer = new TimerTask2(this, joinTimeoutMs, scheduler);
   }

   /**
    * Arms the join; the next pull() sends the request once.
    */
   public void setRequest(ConnectRequest jr) {
      request = jr;
      joinSent = true;
   }

   // Stop the join timer on close.
   @Override
   public void onEvent(int evt) {
      if (evt == 4) {
         stopTimer();
      }
   }
   
   // Accept any bound packet stream and transform into an instance of the ConnectResponse
   // structure. Stream off any part of the join that is received as a packet and just take
   // off the join response from the vector. If there is no room for a complete response then
   // retain the bottom of the packet queue and wait for additional data to arrive.
   @Override
   public void push(PacketQueue arg1) {
      // put any partial data in the local buffer.
      try {
         while (arg1.size() > 0) {
            responseBuffer.append(arg1.poll().payload);
         }
      }
      catch (Exception ex) {
         throw new CryptoException(this, "push", ex);
      }

      // Returns null until a full response is parsed. The buffer is re-parsed from the start on
      // every push.
      ConnectResponse resp = _parseJoinResponse();
      if (resp != null) {
         if (Log2.isLoggable(10)) {
            // The position is saved and restored so the bytes after the response stay unread for
            // forwarding.
            int p = responseBuffer.getPosition();
            responseBuffer.rewind();
            Log2.debug("JoinHandler: response=" + BufferText.readAll(responseBuffer));
            responseBuffer.setPosition(p);
         }
         Log2.info( "JoinHandler: join result=" + resp.status);
         stopTimer();
         // Links upstream and bottom directly, removing this handler from the chain.
         getUpstream().setBottomStack(getBottomStack());
         getBottomStack().setUpperStack(getUpstream());
         // Called for every parsed response, including ones marked 2025 for a bad signature.
         listener.onJoinResult(request, resp);
         if (resp.status == 2000) {
            next.raiseEvent(1);
            // dispatch the additional bytes on the response buffer upstream as the
            // contents of a new packet.
            if (responseBuffer.remaining() > 0) {
               // Bytes past the response become a new packet. They go in arg1, which is empty
               // after the loop above.
               arg1.add(new Packet3(responseBuffer));
               getUpstream().push(arg1);
            }
            // null the response buffer so that we don't keep this info in memory afterwards.
            responseBuffer = null;
         }
      }
   }

   // Drain and fill the given PacketQueue
   @Override
   public void pull(PacketQueue arg1) {
      // The flag is cleared before the request is queued, so each setRequest sends exactly once.
      if (joinSent == true) {
         // set up the buffer and completed packet count. We use the
         // join response buffer to collect the join before we parse it
         // and retain any remainder as a packet.
         responseBuffer = new DataBuffer();
         joinSent = false;
         arg1.add(_createRequest());
         timer.start();
      }
   }

   // Create the join request packet.
   private Packet3 _createRequest() {
      DataBuffer buffer = new DataBuffer();
      try {
         // The response must begin with the same four signature bytes.
         buffer.write("JOIN".getBytes());
         request.write(buffer);
      }
      catch (Exception ex) {
         throw new CryptoException(this, "_createRequest", ex);
      }
      // Rewound so the packet is read from its start.
      buffer.rewind();
      return new Packet3(buffer);
   }

   private void stopTimer() {
      if (timer != null) timer.stop();
   }

   @Override
   public void onJoinTimeout() {
      Log2.error("JoinHandler._joinTimeOut() : join timed out");
      try {
         stopTimer();
         listener.onJoinError(5);
      }
      catch (Exception ex) {
         Log2.error("got exception in JoinHandler:_timerHandler() : " + ex);
      }
   }

   private ConnectResponse _parseJoinResponse() {
      ConnectResponse resp = null;
      // Shorter than the signature means nothing can be parsed yet.
      if( responseBuffer.getLength() >= ("JOIN").length() ) {
         resp = new ConnectResponse();

         responseBuffer.rewind();

         // at this point we don't know whether the join response has been
         // completely received. It may be the case that we only have some
         // of the join length in the response buffer.
         byte[] sig = new byte[("JOIN").length()];
         try {
            responseBuffer.readFully(sig);
         }
         catch (Exception ex) {
            throw new CryptoException(this, "JoinHandler._parseJoinResponse() : " + ex);
         }

         String signature = new String(sig);
         if (signature.equals("JOIN") == false) {
            Log2.error("JoinHandler._parseJoinResponse() : bad signature " + signature);
            // A bad signature still yields a response, so the listener is told rather than waiting
            // forever.
            resp.status = 2025;
         }
         else {
            try {
               // false means the response is incomplete; returning null keeps buffering.
               if (resp.read(responseBuffer) == false) {
                  // incomplete join has been parsed
                  resp = null;
               }
            }
            catch (Exception e) {
               Log2.error("JoinHandler._parseJoinResponse() : " + e.toString());
               resp.status = 2025;
            }
         }
      }
      return resp;
   }
}
