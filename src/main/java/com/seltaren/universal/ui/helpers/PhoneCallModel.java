/*
 * Tracks the device's call state as a singleton telephony listener and passes each change to
 * registered IPhoneCallListener objects. startListeningPhoneCall subscribes the singleton and
 * seeds the current state. After that, onCallStateChanged updates the state and notifies
 * listeners, while getPhoneState and isPhoneCallActive answer from the stored value.
 */
package com.seltaren.universal.ui.helpers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.util.ListenersManager;
import com.seltaren.universal.util.NetworkInformation;

public class PhoneCallModel extends PhoneStateListener
{
	private static PhoneCallModel _phoneCallModel = null;

	/**
	 * Set on RINGING or OFFHOOK and cleared on IDLE, so an IDLE is forwarded only when it ends a
	 * ring or call; a repeated IDLE is not.
	 */
	private boolean _bPhoneCallInProgress = false;

	/**
	 * Null until startListeningPhoneCall runs.
	 */
	private IPhoneCallListener.PhoneState _phonestate ;
	private ListenersManager<IPhoneCallListener> _listenersManager = new ListenersManager<IPhoneCallListener>();

	private PhoneCallModel()
	{
	}

	public static synchronized PhoneCallModel getInstance()
	{
		if (_phoneCallModel == null)
		{
			_phoneCallModel = new PhoneCallModel();
		}
		return _phoneCallModel;
	}

	private IPhoneCallListener.PhoneState mapPhoneState(int TelePhoneCallState)
	{
		// Unrecognised values fall back to IDLE.
		IPhoneCallListener.PhoneState phonestate = IPhoneCallListener.PhoneState.IDLE;
		switch (TelePhoneCallState)
		{
		case TelephonyManager.CALL_STATE_IDLE:
			phonestate = IPhoneCallListener.PhoneState.IDLE;
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			phonestate = IPhoneCallListener.PhoneState.OFFHOOK;
			break;

		case TelephonyManager.CALL_STATE_RINGING:
			phonestate = IPhoneCallListener.PhoneState.RINGING;
			break;
		}
		return phonestate;
	}

	public IPhoneCallListener.PhoneState getPhoneState()
	{
		return _phonestate;
	}

	public boolean isPhoneCallActive()
	{
		// With a network available, only OFFHOOK counts as active. Without one, RINGING counts as
		// well, and so does a null state before listening starts.
		if (NetworkInformation.getInstance().isNetworkAvailable())
			return _phonestate == IPhoneCallListener.PhoneState.OFFHOOK;
		else
			return _phonestate != IPhoneCallListener.PhoneState.IDLE;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		switch (state)
		{
		case TelephonyManager.CALL_STATE_IDLE:
			_phonestate = IPhoneCallListener.PhoneState.IDLE;
			Log.info("CALL_STATE_IDLE");
			if (_bPhoneCallInProgress)
			{
				_bPhoneCallInProgress = false;
				synchronized (_listenersManager)
				{
					// Null entries are skipped, and each listener gets the state just stored.
					for (IPhoneCallListener listener : _listenersManager)
					{
						if (listener != null)
						{
							listener.handlePhoneCall(_phonestate);
						}
					}
				}
			}
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			_phonestate = IPhoneCallListener.PhoneState.OFFHOOK;
			Log.info("CALL_STATE_OFFHOOK");
			_bPhoneCallInProgress = true;
			synchronized (_listenersManager)
			{
				for (IPhoneCallListener listener : _listenersManager)
				{
					if (listener != null)
						listener.handlePhoneCall(_phonestate);
				}
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			_phonestate = IPhoneCallListener.PhoneState.RINGING;
			Log.info("CALL_STATE_RINGING");
			_bPhoneCallInProgress = true;
			synchronized (_listenersManager)
			{
				for (IPhoneCallListener listener : _listenersManager)
				{
					if (listener != null)
					{
						listener.handlePhoneCall(_phonestate);
					}
				}
			}
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}

	public void registerListener(IPhoneCallListener listener)
	{
		_listenersManager.registerListener(listener);
	}

	public void startListeningPhoneCall()
	{
		TelephonyManager telephonyManager =(TelephonyManager)ApplicationModel.getInstance()
					.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
		// The singleton field is registered, not this; both are the same object when reached
		// through getInstance.
		telephonyManager.listen(_phoneCallModel, PhoneStateListener.LISTEN_CALL_STATE);
		// Seeding reads the current state directly and notifies no one, so a call already in
		// progress is not reported to listeners.
		_phonestate = mapPhoneState(telephonyManager.getCallState());
	}
	
	public void unregisterListener(IPhoneCallListener listener)
	{
		_listenersManager.unregisterListener(listener);
	}
}
