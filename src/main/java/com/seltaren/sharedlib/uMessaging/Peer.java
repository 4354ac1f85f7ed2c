/*
 * Maintains a two-way link to one remote participant over channels of a multicast session. The
 * first send or createReceiveChannel activates an outgoing multicast data channel limited to that
 * participant and a fan-in request channel. It then sends one request that announces the data
 * channel number so the other side can subscribe to it. Each message is a length-prefixed
 * serialized ECContainer stamped with the sender id and anchor. Incoming epochs on the subscribed
 * data channel are decoded packet by packet and handed to the listener set by
 * createReceiveChannel.
 */
package com.seltaren.sharedlib.uMessaging;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.MChannelParams;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;

import java.io.IOException;
import java.util.Vector;

public class Peer implements IPeer, IChannelListener
{
	private IMSession      _session;
	/**
	 * The outgoing data channel is activated here; the incoming one subscribes to the channel the
	 * peer announced; the request channel carries this side's announcement.
	 */
	private IMChannel      _dataOutChannel, _dataInChannel, _requestOutChannel;

	/**
	 * the participant to/from which we send/receive the data
	 */
	private int		    _participant;
	/**
	 * The channel number this side activates for outgoing data and announces in its request.
	 */
	private int			_dataOutChannelNum;

	/**
	 * Fan-in channel number shared with UMessaging.start, where requests arrive.
	 */
	public static final int UMESSAGING_REQUESTS = 100;

	/**
	 * Public because UMessaging.handleEpoch reads the announced channel number under this key.
	 */
	public static final String  SEND_CHANNEL_MEMBER = "sendChannel";
	private static final String MSG_TYPE_MEMBER = "_msgType";
	private static final String SEND_MSG_TYPE   = "send";
	private static final String ACK_MSG_TYPE    = "ack";

	/**
	 * sendMessage adds all of these keys; handleEpoch strips only _partId and _port, so the others
	 * reach the listener.
	 */
	private static final String PART_ID_MEMBER   = "_partId";
	private static final String ACK_PIDS_MEMBER  = "_ackPids";
	private static final String TIMESTAMP_MEMBER = "_timestamp";
	private static final String PORT_MEMBER = "_port";

   private IPeer.Listener _Listener;

	/**
	 * _peerWorkingSet keeps the last working set seen from the peer so only newly added packet ids
	 * are read; _myWorkingSet is attached to each outgoing epoch.
	 */
	private IntegerSet _myWorkingSet = new IntegerSet();
	private IntegerSet _peerWorkingSet = new IntegerSet();

	/**
	 * Only stores the values; no channel exists until send or createReceiveChannel.
	 */
	public Peer(IMSession p, int participant, int dataOutChannelNum)
	{
		_session    = p;
		_participant = participant;
		_dataOutChannelNum = dataOutChannelNum;
	}

	// IPeer
	public void dispose()
	{
		// Each channel is nulled after unsubscribing, so a repeated dispose skips it; with
		// _session cleared the instance cannot open channels again.
		if (_dataInChannel != null)
		{
			_dataInChannel.unsubscribe();
			_dataInChannel = null;
		}
		if (_requestOutChannel != null)
		{
			_requestOutChannel.unsubscribe();
			_requestOutChannel = null;
		}
		if (_dataOutChannel != null)
		{
			_dataOutChannel.unsubscribe();
			_dataOutChannel = null;
		}
		_session = null;
	}
   public void send(String anchor, ECContainer msg)
   {
      // Channels are created on the first call only; later calls reuse them.
      createChannelPair();

      sendMessage(anchor, msg);
   }

   public void createReceiveChannel(int dataChannelNum, IPeer.Listener listener)
   {
      // The listener is replaced on every call, even when the incoming channel already exists.
      _Listener = listener;
      if (_dataInChannel == null)
      {
         // Registering this object makes the incoming channel's epochs arrive in handleEpoch.
         _dataInChannel = _session.subscribe(_participant, dataChannelNum, MChannelParams.eMulticast);
         _dataInChannel.subscribe(this);
      }
      // Opening the outgoing side here sends our own request back, so a link first started by the
      // remote side becomes two-way.
      createChannelPair();
   }



	// IChannelListener
	public void handleChannelEnable(IMChannel channel)
	{
		// nothing
	}
	public void handleEpoch(IMChannel channel, MEpoch epoch)
	{
		if(epoch.working == null || epoch.working.isEmpty())
		{
			return;
		}
		
		IntegerSet working = epoch.working;
		// Example: previous set {1,2}, new set {1,2,3} gives {3}, so only packet 3 is read. The
		// set is replaced before reading, so ids skipped after an exception are not retried.
		IntegerSet diffSet = working.difference(_peerWorkingSet);
		_peerWorkingSet = working;
		
		int pid;
		try
		{
			IntegerSet.Iterator i = diffSet.getIterator();
			while(i.hasNext())
			{
				pid = i.next();
				MPacket packet = channel.getPacket( _participant, pid);
				// Length prefix written by sendMessage, checked against the remaining bytes before
				// allocating.
				int byteCount = packet.data.readInt();
				if (byteCount < 0 || byteCount > packet.data.available())
				{
					throw new IOException("Invalid message length " + byteCount);
				}
				byte[] buff = new byte[ byteCount ];
				packet.data.readFully( buff );

				ECContainer ec = new ECContainer();
				ec.unserializeFromByteArray( buff );

				// The sender id is read and dropped; the listener is given _participant instead.
				ec.getInt( PART_ID_MEMBER);
				ec.unSet( PART_ID_MEMBER );

				String anchor = ec.getString(PORT_MEMBER);
				ec.unSet( PORT_MEMBER );

				// handleEpoch only runs through the subscription made in createReceiveChannel,
				// which sets _Listener first.
				_Listener.recvData( _participant, anchor, ec );
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, and the rest of the new ids are skipped.
			Log.error("channel " + channel.getAnchor() + ":" + channel.getNumber() +
					" epoch stream " + epoch.getStream(), new COLException(this, "handleEpoch()", e));
		}
	}

	// private methods

	private void createChannelPair()
	{
		if( _dataOutChannel == null)
		{
			// The request channel must exist before sendRequest uses it, and the data channel is
			// activated before its number is announced.
			createRequestOutChannel();
			createSendChannel();
			sendRequest();
		}
	}
	
	private void createRequestOutChannel()
	{
		if (_requestOutChannel == null)
		{
			// Subscribing with null joins the fan-in channel for sending only.
			_requestOutChannel = _session.subscribe( _participant, UMESSAGING_REQUESTS, MChannelParams.eFanIn );
			_requestOutChannel.subscribe( null );
		}
	}

	private void createSendChannel()
	{
		if( _dataOutChannel == null)
		{
			// The broadcast set holds just this participant, so only it receives the data.
			IntegerSet bcastSet = new IntegerSet();
			bcastSet.add( _participant );

			_dataOutChannel =
				_session.activate( _dataOutChannelNum, MChannelParams.eMulticast, bcastSet );
			_dataOutChannel.subscribe( null );
		}
	}

	private void sendRequest()
	{
		try
		{
			ECContainer ec = new ECContainer();
			ec.setInt( SEND_CHANNEL_MEMBER, _dataOutChannelNum );

			DataBuffer buff = new DataBuffer();
			byte[] ecBytes = ec.serializeToByteArray();
			// Four-byte length, then the bytes; the position is reset so the send reads from the
			// start.
			buff.writeInt( ecBytes.length );
			buff.write( ecBytes );
			buff.setPosition(0);

			Vector pending = new Vector();
			pending.addElement(buff);
			_requestOutChannel.sendEpochAtomic( pending );
		}
		catch (Exception e)
		{
			throw new COLException(this,"sendRequest()", e);
		}
	}


	private void sendMessage( String anchor, ECContainer ec)
	{
		try
		{
			// Writes into the caller's container, overwriting any members with these names.
			ec.setInt	 ( PART_ID_MEMBER, _session.getParticipantId() );
			ec.setString( PORT_MEMBER, anchor);
			ec.setString ( MSG_TYPE_MEMBER,  SEND_MSG_TYPE);
			ec.setInt64  ( TIMESTAMP_MEMBER, _session.getTime());
			ec.setIntegerSetAsList( ACK_PIDS_MEMBER, new IntegerSet());

			DataBuffer buff = new DataBuffer();
			byte[] ecBytes = ec.serializeToByteArray();
			buff.writeInt( ecBytes.length );
			buff.write( ecBytes );
			buff.setPosition(0);
			
			// The packet is created for this epoch, and the epoch is sent before its packet.
			MEpoch epoch = _dataOutChannel.createEpoch();
			epoch.working = _myWorkingSet;
			MPacket packet = _dataOutChannel.createPacket(epoch, buff);
			_dataOutChannel.sendEpoch(epoch);
			_dataOutChannel.sendPacket(packet);
		}
		catch (Exception e)
		{
			throw new COLException(this, "sendMessage() port " + anchor, e);
		}
	}

	public int getParticipantId()
   {
      return _participant;
   }

}
