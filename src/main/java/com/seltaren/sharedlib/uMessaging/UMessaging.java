/*
 * Routes ECContainers by anchor between local listeners and one Peer per remote participant. start
 * activates the fan-in request channel; each request names the sender's data channel, and
 * handleEpoch gets or creates that participant's Peer and subscribes it with this object as
 * listener. recvData then dispatches each delivered message to the listener registered for its
 * anchor. send creates peers lazily, and each new peer takes the next outgoing channel number.
 */
package com.seltaren.sharedlib.uMessaging;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.MChannelParams;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class UMessaging implements IChannelListener, IUMessaging, IPeer.Listener
{
	/**
	 * Outgoing channel numbers: first new peer gets 1001, the next 1006, then 1011.
	 */
	private static final int UMESSAGING_BASE = 1001;
	private static final int UMESSAGING_INCREMENT = 5;
	
	private IMChannel      _requestInChannel;
	private int _nextChNum = UMESSAGING_BASE;
	/**
	 * Keyed by participant id; holds both peers created here and one passed to the second
	 * constructor.
	 */
	private IntKeyedHashtable          _peers;
	/**
	 * Maps an anchor to its single listener.
	 */
	private Hashtable _listeners;
	private IMSession _msession;

	public UMessaging( IMSession msession )
	{
		_peers		= new IntKeyedHashtable();
		_listeners = new Hashtable();
		_msession  = msession;
	}

	public UMessaging( IMSession msession, IPeer peer )
	{
	   _peers = new IntKeyedHashtable();
		_listeners = new Hashtable();
		_msession  = msession;
		
		// A preloaded peer does not advance _nextChNum.
		_peers.put(peer.getParticipantId(), peer);
	}

	// IUMessaging
	public void dispose()
	{
		if (_requestInChannel != null)
		{
			_requestInChannel.unsubscribe();
			_requestInChannel = null;
		}
		_msession = null;
		
		// dispose casts every stored peer to Peer.
		Enumeration eronum = _peers.keys();

		while (eronum.hasMoreElements())
		{
			IntegerValue peerId = (IntegerValue)eronum.nextElement();
			
			Peer peer = (Peer)_peers.get(peerId);
			peer.dispose();
		}
	}

	public void start()
	{
		// Requests from any participant arrive here only after start; this object receives them in
		// handleEpoch.
		_requestInChannel =
			_msession.activate( Peer.UMESSAGING_REQUESTS, MChannelParams.eFanIn, null );
		_requestInChannel.subscribe( this );
	}

	public void addListener( String anchor, IUMessaging.Listener listener )
	{
      // Null and duplicate listeners are rejected, so an existing listener is never replaced.
      if (listener == null)
      {
         throw new RuntimeException("Listener for \"" + anchor + "\" is null");
      }
	   
      if( _listeners.get(anchor) != null )
      {
         throw new RuntimeException("Listener for \"" + anchor + "\" already set");
      }
      
      _listeners.put(anchor, listener);
	}

	public void send( int participant, String anchor, ECContainer msg )
	{
		_getPeer( participant ).send( anchor, msg );
	}

	// Implementation
	private IPeer _getPeer( int pid )
	{
		IPeer p = (IPeer)_peers.get(pid);
		if( p == null )
		{
			p = _createPeer(pid);
			_peers.put(pid,p);
			// The counter advances after creation, so the new peer keeps the current number: first
			// peer 1001, counter then 1006.
			_nextChNum += UMESSAGING_INCREMENT;
		}
		return p;
	}

	private Peer _createPeer( int pid )
	{
		Peer p = new Peer(_msession, pid, _nextChNum);
		return p;
	}

	// IChannelListener
	public void handleChannelEnable(IMChannel channel)
	{
		// nothing
	}

	public void handleEpoch( IMChannel channel, MEpoch epoch)
	{
		try
		{
			// Unlike Peer, an empty working set is an error here and ends up in the log below.
			if(epoch.working == null || epoch.working.isEmpty())
			{
				throw new Error("unexpected: working set is null or empty");
			}

			int fromPid 	  = epoch.getStream();
			// any picks one packet id, so one request is read per epoch.
			int pid 		  = epoch.working.any();
			MPacket packet  = _requestInChannel.getPacket(fromPid, pid);
			DataBuffer db	  = packet.data;
			int byteCount     = db.readInt();
			if (byteCount < 0 || byteCount > db.available())
			{
				throw new IOException("Invalid message length " + byteCount);
			}
			ECContainer msg = new ECContainer();
			byte[] buffer = new byte[byteCount];
			db.readFully(buffer);
			msg.unserializeFromByteArray(buffer);

			int channelNum = msg.getInt(Peer.SEND_CHANNEL_MEMBER);
			// A request from an unknown participant creates its Peer, using a channel number, and
			// the Peer answers with its own request if it has not sent one.
			_getPeer(fromPid).createReceiveChannel(channelNum, this);
		}
		catch (Exception e)
		{
			// Failures are logged with stream and channel, not rethrown.
			Log.error("Error processing epoch in stream " + epoch.getStream() +
				" of channel " + channel.getAnchor() + ":" + channel.getNumber() + " " + e);
		}
	}

   //IPeer.Listener
   public void recvData(int peerParticipant, String anchor, ECContainer ec)
   {
      // A message for an anchor with no listener is logged and dropped.
      IUMessaging.Listener listener = (IUMessaging.Listener)_listeners.get(anchor);
      if (listener == null)
      {
      	Log.error("No one listening for port " + anchor);
      }
      else
      	listener._handlePrivateChat(peerParticipant, anchor, ec);
   }

}
