package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.platform.device.DeviceFactory;
import com.seltaren.platform.device.IDeviceFactory;

/**
 * Transport factory class.
 * 
 */
public class TransportFactory implements ITransportFactory
{
	public static void configRetransmit(int sendWindow, int maxRetransmit)
	{
		// The retransmit burst is capped at a quarter of the send window. E.g. sendWindow 256 with
		// maxRetransmit 100 gives an ack window of 128 and a max of 64.
		int maxRetrans = (maxRetransmit > sendWindow / 4) ? sendWindow / 4
				: maxRetransmit;

		// This object is static and shared, and every retransmit-enabled stack created from it
		// gets this same object by reference.
		_retransmitOption.sendWindow = sendWindow;
		_retransmitOption.ackWindow = sendWindow / 2;
		_retransmitOption.maxRetransmit = maxRetrans;

		Log.warn("Changing retransmit option to " + _retransmitOption);
	}

	public TransportFactory(boolean useTLS, boolean wantRetransmit,
			Object sessionLock)
	{
		_useTLS = useTLS;
		_wantRetransmit = wantRetransmit;
		_sessionLock = sessionLock;
	}

	/**
	 * Methods from ITransportFactory
	 */
	/**
	 * Create a transport stack for the given session.
	 * @param session Session whose needs the TransportStack
	 * @return A new TransportStack
	 */
	public ITransportStack createTransport(ISession session)
	{
		return new TransportStack(session,
				(_wantRetransmit ? _retransmitOption : null), _sessionLock);
	}

	/**
	 * Create a device factory used by the transport layer to obtain devices of
	 * the correct type.
	 * 
	 * @return device factory
	 */
	public IDeviceFactory createDeviceFactory()
	{
		DeviceFactory df = new DeviceFactory();
		df.useTLS(_useTLS);
		return df;
	}

	private static RetransmitOption _retransmitOption = new RetransmitOption();
	private final boolean _useTLS;
	private final boolean _wantRetransmit;
	private final Object _sessionLock;
}
