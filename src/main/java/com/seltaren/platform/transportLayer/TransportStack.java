package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.scheduler.Scheduler;
import com.seltaren.platform.device.IDevice;
import com.seltaren.platform.device.IDeviceFactory;

import java.util.Enumeration;

/**
 * Implement the transport layer
 * 
 * Layers from top to bottom: Channel Adapter(s), Multiplexer, Retransmit
 * (when enabled), Keep-alive, Framing, Device (DeviceStack)
 * 
 */
public class TransportStack implements ITransportStack
{
	public TransportStack(ISession session, RetransmitOption retransmitOption,
			Object sessionLock)
	{
		_session = session;
		_retransmitOption = retransmitOption;
		_sessionLock = sessionLock;

		// Wiring the stacks: always create the channel multiplexer
		_channelMux = new ChannelMux(this);

		if (_retransmitOption == null)
		{
			Log.warn("TransportStack: retransmit disabled.");
		}
		else
		{
			Log.debug("TransportStack: enabling retransmit.");
			_retransmit = new RetransmitStack(this);
			_retransmit.configure(_retransmitOption);
			// The mux sits on top of retransmit; without retransmit, the mux is the lowest of the
			// fixed layers.
			connectStacks(_channelMux, _retransmit);
		}
	}

	public static void connectStacks(IStack top, IStack bottom)
	{
		top.setBottomStack(bottom);
		bottom.setTopStack(top);
	}

	/**
	 * From ITransportStack.
	 */
	/**
	 * Set before init is called.
	 * @param devFactory IDevice factory to manage device
	 */
	public void setDeviceFactory(IDeviceFactory devFactory)
	{
		_deviceFactory = devFactory;
	}

	public void init(ConnectRequest connectReq, int role)
	{
		// wire() must run first, because it creates the device.
		if (null == _device)
		{
			Log.error("TransportStack.init(): unwired stack.");
			return;
		}
		// create session negotiator
		JoinHandler joiner = new JoinHandler(this, _session);
		joiner.setLock(_sessionLock);
		// insert it in the transport stack
		TransportStack.connectStacks(_device.getTopStack(), joiner);
		TransportStack.connectStacks(joiner, _device);
		// fill in the join options and forward the connect request.
		if (_retransmitOption != null)
		{
			if (connectReq.joinOptions == null)
			{
				connectReq.joinOptions = new JoinOptions();
			}
			// The retransmit settings travel in the join options, and the caller's request object
			// is modified.
			connectReq.joinOptions.retransmitOption = _retransmitOption;
		}
		joiner.init(connectReq, role);
		_device.init();
	}

	/**
	 * @return true if wired successfully
	 */
	public boolean wire()
	{
		if (null != _device)
		{
			// Only unwire() detaches old layers, and it requires retransmit, so a stack already
			// wired without it is not rewired.
			if (_retransmit == null)
			{
				return false;
			}
			// The mux and retransmit stay; only the layers below are replaced, so unacked packets
			// survive a rewire.
			this.unwire();
		}
		IDevice dev = _deviceFactory.createDevice();
		_device = new DeviceStack(dev);
		_device.setLock(_sessionLock);
		_device.setParent(this);
		// Reapply a connection ID set before this rewire.
		if (_connId != null)
		{
			_device.setConnectionId(_connId);
		}
		KeepAliveStack keepAlive = new KeepAliveStack(this);
		keepAlive.setLock(_sessionLock);
		FramingStack framing = new FramingStack(this);

		// add retransmit layer if needed.
		IStack botStack = (_retransmit == null) ? (IStack) _channelMux
				: _retransmit;

		// finalize wiring
		TransportStack.connectStacks(botStack, keepAlive);
		TransportStack.connectStacks(keepAlive, framing);
		TransportStack.connectStacks(framing, _device);

		return true;
	}

	/**
	 * Detach the stacks below the retransmit layer.
	 */
	public void unwire()
	{
		if (_retransmit == null)
		{
			Log.error("TransportStack.unwire(): retransmit is disabled.");
			return;
		}
		// tear down everything below the retransmit stack.
		IStack curStack = _retransmit.getBottomStack();
		while (curStack != null)
		{
			// Each layer gets event 4 before it is detached; the next layer is read first because
			// the links are cleared right after.
			curStack.handleInBound(4);
			IStack nextStack = curStack.getBottomStack();
			curStack.setBottomStack(null);
			curStack.setTopStack(null);
			curStack = nextStack;
		}
		// With no device, init() refuses to run until wire() is called again.
		_device = null;
	}

	/**
	 * gracefully shutdown
	 */
	public void shutdown()
	{
		// Requires a wired stack.
		_device.handleInBound(3);
		close();
	}

	/**
	 * Close the transport stack.
	 */
	public void close()
	{
		if (_peerChannelAdaptors != null)
		{
			Enumeration e = _peerChannelAdaptors.elements();
			while (e.hasMoreElements())
			{
				_removePCA((IPeerChannelAdaptor) e.nextElement());
			}
			// After this, registerChannel cannot be used, since the map is gone.
			_peerChannelAdaptors = null;
		}
		// notify all stacks of the close
		_notifyAllStacks(4);
	}

	/**
	 * Register a peer channel adaptor with this stack
	 * 
	 * @param pca peer channel adaptor to register
	 */
	public void registerChannel(IPeerChannelAdaptor pca)
	{
		if (Log.isLevelActive(10))
		{
			Log.debug("TransportStack: register channel " + pca.getChannelID());
		}
		_peerChannelAdaptors.put(pca.getChannelID(), pca);
		_channelMux.setTopStackUsingId(pca, pca.getChannelID());
		pca.setBottomStack(_channelMux);
	}

	/**
	 * @param connId Connection identifier
	 */
	public void setConnectionId(Object connId)
	{
		_connId = connId;
		// The ID is stored so wire() can reapply it, and the device must exist when this is
		// called.
		_device.setConnectionId(_connId);
	}

	/**
	 * Methods from IStack
	 */

	/**
	 * Method for sending events up the stack.
	 */
	public void handleInBound(int eventMask)
	{
	}

	/**
	 * Method for sending events down the stack.
	 */
	public void handleOutBound(int eventMask)
	{
		switch (eventMask)
		{
		case 1:
			_notifyAllStacks(eventMask);
			break;

		case 2:
			// Needs a wired device, unlike event 3.
			_device.drivePull();
			break;

		case 3:
			if (_device != null)
			{
				_device.handleInBound(eventMask);
			}
			break;

		case 4:
		case 5:
		case 6:
		case 7:
			// Disconnect events tear down the lower layers before the session is told; without
			// retransmit, unwire only logs an error.
			unwire();
			_session.handleDisconnect(eventMask);

			Scheduler.getScheduler().logStat();
			break;
		default:
			Log.warn("TransportStack.handleOutBound() : ignoring unexpected stack event");
		}
	}

	/**
	 * Methods from IStack - not implemented.
	 */
	public IStack getTopStack()
	{
		return null;
	}

	public void setTopStack(IStack top)
	{
	}

	public IStack getTopStackUsingId(Object id)
	{
		return null;
	}

	public void setTopStackUsingId(IStack top, Object id)
	{
	}

	public IStack getBottomStack()
	{
		return null;
	}

	public void setBottomStack(IStack bot)
	{
	}

	public void push(PacketList pushList)
	{
	}

	public void pull(PacketList pullList)
	{
	}

	/**
	 * Private methods
	 */

	/**
	 * Notify all stack entities of an event
	 */
	private void _notifyAllStacks(int eventMask)
	{
		// Walks from the mux down; after unwire, the walk stops at the retransmit layer.
		for (IStack bottomStack = _channelMux; bottomStack != null; bottomStack = bottomStack
				.getBottomStack())
		{
			bottomStack.handleInBound(eventMask);
		}
	}

	/**
	 * Remove a peer channel adaptor and cleanup its resources
	 * 
	 * @param pca PeerChannelAdaptor to remove
	 */
	private void _removePCA(IPeerChannelAdaptor pca)
	{
		if (pca != null)
		{
			_channelMux.setTopStackUsingId(null, pca.getChannelID());
			pca.cleanup();
		}
	}

	// Factory for the device at the bottom of the stack
	private IDeviceFactory _deviceFactory = null;
	// The retransmit stack (may be null)
	private RetransmitStack _retransmit = null;
	// The bottom of the stack -- the DeviceStack
	private DeviceStack _device = null;
	// The connection ID
	private Object _connId = null;
	// Channel multiplexer -- an instance of IStack
	private ChannelMux _channelMux = null;
	// Map of all PeerChannelAdaptor objects
	private ChuuMap _peerChannelAdaptors = new ChuuMap();
	// The session
	private final ISession _session;
	// retransmit option
	private final RetransmitOption _retransmitOption;
	private final Object _sessionLock;

}
