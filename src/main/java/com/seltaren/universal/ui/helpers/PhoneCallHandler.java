/*
 * Adjusts the meeting's audio when the phone's call state changes. The singleton registers itself
 * with PhoneCallModel in init and removes itself in cleanup. Between those calls, each state
 * PhoneCallModel delivers reaches handlePhoneCall, which picks one of two paths by network
 * availability. Each path reads the voice model's current state, then disconnects, rejoins, mutes
 * or signals a connected call, and updates the session notification.
 */
package com.seltaren.universal.ui.helpers;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.ui.views.MuteUnmuteDialog;
import com.seltaren.universal.util.NetworkInformation;

public class PhoneCallHandler implements IPhoneCallListener
{
	/**
	 * Created lazily by the synchronized getInstance, so two threads cannot each build one.
	 */
	private static PhoneCallHandler _phoneCallHandler = null;
	private MuteUnmuteDialog _muteUnmuteDialog=null;

	public static synchronized PhoneCallHandler getInstance()
	{
		if (_phoneCallHandler == null)
		{
			_phoneCallHandler = new PhoneCallHandler();
		}
		return _phoneCallHandler;
	}

	private PhoneCallHandler()
	{
	}

	public void init()
	{
		PhoneCallModel.getInstance().registerListener(this);
	}	
	
	public void cleanup()
	{
		PhoneCallModel.getInstance().unregisterListener(this);		
	}

	@Override
	public void handlePhoneCall(PhoneState phoneState)
	{
		// With a network available the GSM path runs, which can keep VoIP going and mutes on
		// ringing. Without one, the CDMA path runs, which passes every non-idle state to the
		// call-connected operation.
		if (NetworkInformation.getInstance().isNetworkAvailable())
		{
			handlePhoneCallForGSM(phoneState);
		}
		else
		{
			handlePhoneCallForCDMA(phoneState);
		}
	}

	private void handlePhoneCallForCDMA(PhoneState phoneState)
	{
		IVoiceModel voiceModel = VoiceModel.getInstance();
		IVoiceModel.VoiceState voicestate  = voiceModel.getVoiceState();
		if(voiceModel.isPSTNMode() && phoneState == PhoneState.IDLE && (voicestate == IVoiceModel.VoiceState.CONNECTING || voicestate == IVoiceModel.VoiceState.CONNECTED))
		{
			/*coming back to VOIP from PSTN state*/
			voiceModel.disconnect();
			return;
		}
		else if (phoneState == PhoneState.IDLE)
		{
			/* Post call coming out of call in progress state */				
			G2MNotification.getInstance(ApplicationModel.getInstance().getContext()).setState(G2MNotification.EnumNotificationState.INSESSION);
			// Outside that PSTN case, any IDLE rejoins audio whatever the current voice state.
			voiceModel.joinAudio();
		}
		else
		{
			handleCallConnectedState();
		}
	}
	
	private synchronized void handleCallConnectedState()
	{
		// RINGING and OFFHOOK can each arrive during one call. This check stops CALL_CONNECTED
		// from being dispatched again once the application is already in the call state, and
		// synchronized stops two callers from both passing it.
		if (G2MApplication.getApplicationState() != G2MApplication.EnumApplicationState.CallInProgress)
		{
			G2MApplication.getApplication().doOperation(UIOperation.CALL_CONNECTED);
		}
	}

	private void handlePhoneCallForGSM(PhoneState phoneState)
	{
		IVoiceModel voiceModel = VoiceModel.getInstance();
		IVoiceModel.VoiceState voicestate  = voiceModel.getVoiceState();
		IVoiceModel.MuteState mutestate = voiceModel.getMuteState();
		boolean voipAvailable = AudioModel.getInstance().voipAvailable();
		if(voiceModel.isPSTNMode() && phoneState == PhoneState.IDLE && (voicestate == IVoiceModel.VoiceState.CONNECTING || voicestate == IVoiceModel.VoiceState.CONNECTED))
		{
			/*coming back to VOIP from PSTN state*/
			voiceModel.disconnect();
			return;
		}
		else if (!voiceModel.isPSTNMode())
		{
			if (phoneState == PhoneState.IDLE)
			{
				// Audio is rejoined only when it was dropped, for example by the OFFHOOK branch
				// below. An IDLE after an unanswered ring leaves a connected session as it is.
				if (voicestate == IVoiceModel.VoiceState.DISCONNECTED)
				{
					G2MNotification.getInstance(ApplicationModel.getInstance().getContext()).setState(G2MNotification.EnumNotificationState.INSESSION);
					voiceModel.joinAudio();
				}
			}
			else if (phoneState == PhoneState.RINGING)
			{
				// A ring while already muted, or without VoIP, changes nothing.
				if (mutestate == IVoiceModel.MuteState.UNMUTED && voipAvailable)
				{

					voiceModel.mute(true);
				
				}
			
			}
			else if (phoneState == PhoneState.OFFHOOK)
			{
				if (voipAvailable)
				{		
					voiceModel.disconnect();
					G2MNotification.getInstance(ApplicationModel.getInstance().getContext()).setState(G2MNotification.EnumNotificationState.GSM_CALL_IN_PROGRESS);
				}
			}
		}
	}

	public void setDialog(MuteUnmuteDialog muteUnmuteDialog)
	{
		_muteUnmuteDialog = muteUnmuteDialog;
		
	}

}
