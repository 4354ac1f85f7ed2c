/*
 * Drives the voice connection by binding to a voice service and relaying its events to registered
 * listeners. bindVoiceService has to succeed before connect does anything, since the service
 * connection callback supplies the session and resets all state. connectAudio then shows call
 * information, opens the dialer, or connects over VoIP, depending on the audio mode. connect and
 * disconnect move connectionState between DISCONNECTED, CONNECTING and CONNECTED, and the
 * session's callbacks update levels, voiceStatus and mute state. The mute-on-join rule is applied
 * on the first VoIP connection after binding, and an organizer mute blocks local unmuting until
 * the organizer releases it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.gotomeeting.IVoiceSession;
import com.seltaren.gotomeeting.models.IVoiceModel;

import unnamed.AudioConfig.AudioMode;
import unnamed.PhoneCallState.CallState;

/**
 * This class is used for communication with the voice service
 */

public class VoiceModel implements IVoiceSession.VoiceSessionListener, IVoiceModel {

	private static VoiceModel instance;

	/**
	 * Must be an Activity, as showVoipNotSupported casts it; set through setContext.
	 */
	private Context context; 

	/**
	 * Last call-info dialog, kept so tryShowCallInfo can dismiss it before showing another.
	 */
	private AlertDialog dialog;

	private IVoiceSession voiceSession = null; 

	private ListenerList<VoiceModelListener> listeners = new ListenerList<VoiceModelListener>();

	/**
	 * True until the first VoIP connection applies the mute-on-join preference; disconnect sets it
	 * false and a new service binding sets it true again.
	 */
	private boolean muteOnJoin = true;

	private AudioType audioType = AudioType.VOIP;

	private ConnectionState connectionState = ConnectionState.DISCONNECTED;

	private MuteState muteState = MuteState.SELF_MUTED;

	private int inputLevel = 0;

	private int outputLevel = 0;

	/**
	 * Set to 0 on VoIP connect, 1 on an echo mode change over VoIP, 2 on reconnecting or PSTN
	 * connect, and 3 on a quality change.
	 */
	private int voiceStatus = 0;

	/**
	 * Builds the dialog on the UI thread and queues it through the dialog helper rather than
	 * showing it directly.
	 */
	private void showVoipNotSupported(final String message) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = 
						DialogFactory.createDialog(context, 3, null, context.getString(R.string.voip_not_supported_dialog_title), message);
				dialog = builder.create();
				DialogHelper2.getInstance().enqueueDialog(dialog, context);
			}
		});	
	}

	private void notifySelfMuted(boolean mute, boolean muteOnJoin) {
		Log2.debug("In informSelfMuted, selfMute value is " + mute);		
		synchronized (listeners) {
			for (VoiceModelListener listener : listeners) {
				if (listener != null) {
					listener.onSelfMuted(mute, muteOnJoin);
				}
			}
		}			
	}

	/**
	 * Checks in order: custom mode takes the private message, or a fallback text when it is blank;
	 * then the muted network state; then PSTN without sharing. Otherwise it returns the empty
	 * string, which tryShowCallInfo reads as nothing to show.
	 */
	private String getCallInfoMessage(AudioMode audioMode) {
		String message = "";
		if (audioMode == AudioMode.eCustom) {
			message = AudioInfo2.getInstance().getPrivateMessage();
			if (message == null || message.trim().equals("")) {
				message = context.getString(R.string.custom_conference_call_info_empty);
			}
		} 
		else if (NetworkInformation.getInstance().isMuted()) {
			message = context.getString(R.string.Audio_Hang_Up_Message);
		} 
		else if (audioMode == AudioMode.ePstn && 
				!NetworkInformation.getInstance().isSharing()) {
			message = context.getString(R.string.Audio_Cellular_Service_Required_Message);
		} 
		return message;
	}

	/**
	 * Connects only in VoIP mode, or in hybrid mode when VoIP is the preferred default or the
	 * network is not sharing; other modes leave the connection alone.
	 */
	private void switchToVoip(AudioMode audioMode) {
		//If switch to VOIP
		if(audioMode == AudioMode.eVoip) {
			audioType = AudioType.VOIP;
			connect();
		} else if(audioMode == AudioMode.eHybrid) {
			if(SecurePrefs.isVoipDefault() || !NetworkInformation.getInstance().isSharing()) {				
				audioType = AudioType.VOIP;
				connect();
			}
		}
	}

	/**
	 * On bind, the service object becomes the session and every field returns to its start value,
	 * with the audio type chosen from the stored VoIP preference; listeners here are called
	 * without a null check.
	 */
	protected final ServiceConnection serviceConnection = new ServiceConnection() {    	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log2.debug("Voice Service connected");
			voiceSession = (IVoiceSession)service;
			muteOnJoin = true;
			connectionState = ConnectionState.DISCONNECTED;
			muteState = MuteState.SELF_MUTED;
			inputLevel = 0;
			outputLevel = 0;
			voiceStatus = 0;
			if(SecurePrefs.isVoipDefault()) { 
				audioType = AudioType.VOIP;
			} else { 
				audioType = AudioType.PSTN;
			}
			for (VoiceModelListener listener : listeners) {
				listener.onVoiceServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {	
			Log2.debug("Voice Service Disconnected");
			// Clears the session only if one was held; listeners are not notified.
			if(voiceSession != null) {
				connectionState = ConnectionState.DISCONNECTED;
				voiceSession = null;
			}		
		}
	};

	public static synchronized VoiceModel getInstance() {

		if(instance == null) {
			instance = new VoiceModel();
		}
		return instance;
	}

	/**
	 * Displays a dialog with information about the call
	 * @param audioMode
	 * @return boolean - true if the call info is being displayed
	 */
	public boolean tryShowCallInfo(AudioMode audioMode) {
		// Returns false without doing anything when no context is set; an already showing dialog
		// is dismissed even when the new message turns out empty.
		boolean callInfoDisplayed = false;
		String message = "";
		if(context != null) {
			if( dialog != null && dialog.isShowing()) {
				DialogHelper2.getInstance().dismissDialog(dialog);
			}
			message = getCallInfoMessage(audioMode);
			if(!message.equals("")) {
				callInfoDisplayed = true;
				showVoipNotSupported(message);
			}		
		}					
		return callInfoDisplayed;
	}

	/**
	 * Shows the dialer when the audio mode calls for a phone call.
	 * @param audioMode
	 * @return boolean - true if the dialer is shown
	 */
	public boolean tryStartCall(AudioMode audioMode) {
		// Dismisses any open dialer first; hybrid mode shows it only when VoIP is not the default
		// and the network is sharing, PSTN mode whenever it is sharing.
		boolean callStarted = false;
		if ( context != null) {
			DialerDialog.getInstance().dismiss();
			if (audioMode == AudioMode.eHybrid) {
				if (!SecurePrefs.isVoipDefault() && NetworkInformation.getInstance().isSharing()){
					DialerDialog.getInstance().show(context);
					callStarted = true;
				}
			} else if(audioMode == AudioMode.ePstn && NetworkInformation.getInstance().isSharing()) {
				DialerDialog.getInstance().show(context);
				callStarted = true;
			} 
		}					
		return callStarted;
	}


	/**
	 * Builds the tel: string as number, two pauses, access code, an encoded '#', then '1' unless
	 * organizer settings are restricted, then the PIN unless it is 0, then a final '#'. Example:
	 * number N, code 123, unrestricted, PIN 42 gives N,,123%23142%23. Without an access code only
	 * the number is dialed, and without a number nothing happens. Speakerphone is switched on
	 * before the call starts.
	 */
	private void dialPstn() {
		AudioSettings aim = MeetingInfoModelImpl.getInstance().getAudioSettings();
		String dialNumber = AudioInfo2.getInstance().getDialNumber();
		String accessCode = aim.getAccessCode();
		int pin = aim.getAudioPin();

		if (dialNumber != null && dialNumber.length() != 0) {
			String dialString;

			if (accessCode != null && accessCode.length() != 0) {
				dialString = dialNumber + ",," + accessCode
						+ "%23" + (MeetingInfoModelImpl.getInstance().getOrganizerSettings().isRestricted()? "" : "1") + (pin == 0 ? "" : pin)
						+ "%23";
			} else {
				dialString = dialNumber;
			}

			((AudioManager)AppEnvironment.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);

			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialString));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void onReconnecting() {
		// Sets status 2, zeroes the output level and notifies, then disconnects, which resets the
		// remaining state.
		voiceStatus = 2;
		outputLevel = 0;
		synchronized (listeners) {
			for (VoiceModelListener listener : listeners) {
				if (listener != null) {
					listener.onVoiceStateChanged();
				}
			}
		}
		disconnect();
	}

	@Override
	public void onEchoModeChanged(int inputLevel, int outputLevel) {
		// Over VoIP this counts as a connection with status 1; otherwise only the levels are
		// stored and listeners told.
		if (audioType == AudioType.VOIP) {
			voiceStatus = 1;
			onVoiceConnected(inputLevel, outputLevel);
		} else {		
			this.inputLevel = inputLevel;
			this.outputLevel = outputLevel;
			synchronized (listeners) {
				for (VoiceModelListener listener : listeners) {
					if (listener != null) {
						listener.onVoiceStateChanged();
					}
				}
			}
		}

	}

	public void setContext(Context context) {
		this.context = context;		
	}

	@Override
	public void setAudioType(AudioType audioType) {
		this.audioType = audioType;
	}

	@Override
	public void addListener(VoiceModelListener listener){
		Log2.error("DIALER voicemodel register listener");
		listeners.add(listener);
	}

	@Override
	public void onMuteChanged(boolean organizerMute) {
		Log2.debug("In VoiceModel.onOrganizerMuted, organizerMute value is " + organizerMute);	
		// Only VoIP reacts, and only when the organizer-muted state actually flips; a release by
		// the organizer returns to SELF_MUTED without unmuting the session.
		boolean currentOrganizerMuted = muteState == MuteState.ORGANIZER_MUTED;

		if (audioType == AudioType.VOIP && currentOrganizerMuted != organizerMute) {
			muteState = (organizerMute? MuteState.ORGANIZER_MUTED : MuteState.SELF_MUTED);
			if(organizerMute) {
				try {
					if(voiceSession != null) {
						voiceSession.setMuted(organizerMute);
					}
				} catch (Exception e){
					Log3.log("Unable to set mute state", e);
				}
			}
			synchronized (listeners) {
				for (VoiceModelListener listener : listeners) {
					if (listener != null) {
						listener.onOrganizerMuted(organizerMute);
					}
				}
			}
		}		        
	}

	@Override
	public void onDisconnected() {
		synchronized (listeners) {
			for (VoiceModelListener listener : listeners) {
				if (listener != null) {
					listener.onVoiceDisconnected();
				}
			}
		}			
	}

	@Override
	public void onConnectionQualityChanged(int inputLevel,int outputLevel) {
		voiceStatus = 3;
		onVoiceConnected(inputLevel, outputLevel);
	} 	
	
	@Override
	public void removeListener(VoiceModelListener listener){
		Log2.error("DIALER voicemodel unregister listener");
		listeners.removeListener(listener);
	}

	@Override
	public void setMuted(boolean mute) {
		Log2.debug("In VoiceModel.mute, mute value is " + mute);
		try {
			// While organizer-muted every request is ignored without notifying; without a session
			// the state stays unchanged but listeners still hear of the request.
			if (muteState != MuteState.ORGANIZER_MUTED) {				
				if(voiceSession != null) {
					voiceSession.setMuted(mute);					
					if(mute) {
						muteState = MuteState.SELF_MUTED;
					} else {
						muteState = MuteState.UNMUTED;
					}
				}			
				notifySelfMuted(mute, muteOnJoin);
			}
		} catch (Exception e){
			Log3.log("Unable to set mute state", e);
		}
	}

	@Override
	public void onConnected() {
		// Listeners hear of the connection only if connectionState is already CONNECTED, which
		// onVoiceConnected sets.
		synchronized (listeners) {
			for (VoiceModelListener listener : listeners) {
				if (listener != null) {
					if (connectionState == ConnectionState.CONNECTED) {
						listener.onVoiceConnected();
						listener.onVoiceStateChanged();
					}
				}
			}
		}			
	}

	/**
	 * Sets the state and levels and notifies before mute handling, so the setMuted calls below act
	 * on a connected session.
	 */
	public void onVoiceConnected(int inputLevel, int outputLevel) {		
		Log2.debug("In VoiceModel.onVoiceConnected");
		connectionState = ConnectionState.CONNECTED;
		this.inputLevel = inputLevel;
		this.outputLevel = outputLevel;

		synchronized (listeners) {
			for (VoiceModelListener listener : listeners) {
				if (listener != null) {
					listener.onVoiceConnected();
					listener.onVoiceStateChanged();
				}
			}
		}		
		if (audioType == AudioType.VOIP) {
			// The first VoIP connection mutes if a phone call is active or the preference asks for
			// it, otherwise unmutes, then clears the flag; later connections reapply the stored
			// mute state.
			if (muteOnJoin) {
				if(PhoneCallStateListener.getInstance().getCallState() != CallState.IDLE) {
					Log2.debug("Phone Call in Progress at the time of joining");
					setMuted(true);
				} else if(SecurePrefs.isMuteOnJoin()) {
					Log2.debug("VoiceModel: Mute Upon Join : True");
					setMuted(true);	
				} else {
					Log2.debug("VoiceModel: Mute Upon Join : False");
					setMuted(false);	
				}
				muteOnJoin = false;
			} else {
				switch(muteState){
				case UNMUTED:
					setMuted(false);	
					break;
				case ORGANIZER_MUTED:
				case SELF_MUTED:
					setMuted(true);
					break;
				}
			}
		}
	}

	@Override
	public boolean bindVoiceService() {
		boolean started = true;

		//Launch the voice connection
		if (! AppEnvironment.getInstance().getContext().getApplicationContext().bindService(new Intent (IVoiceSession.class.getName()), serviceConnection, Context.BIND_AUTO_CREATE)) {	
			Log2.error("Unable to launch VoiceService.\n");
			started = false;
		} 
		return started;
	}

	@Override
	public void unbindVoiceService() {
		// Unbinds only while disconnected and holding a session; otherwise the call does nothing.
		if(voiceSession != null && connectionState == ConnectionState.DISCONNECTED) {
			AppEnvironment.getInstance().getContext().getApplicationContext().unbindService(serviceConnection);		
			voiceSession = null;
		}
	}

	@Override
	public void connectAudio() {
		AudioMode audioMode = AudioInfo2.getInstance().getAudioMode();
		// Both checks always run, so the call-info dialog and the dialer can appear together; VoIP
		// is tried only when neither did.
		boolean callInfoDisplayed = tryShowCallInfo(audioMode);
		boolean callStarted = tryStartCall(audioMode); //Pstn
		if(!callInfoDisplayed && !callStarted) {
			switchToVoip(audioMode);
		}    
	}

	@Override
	public synchronized void connect() {
		Log2.debug("In VoiceModel.connect()");
		// Does nothing without a session, during a phone call, or while already connecting or
		// connected, so repeated calls are ignored.
		if (voiceSession != null && !PhoneCallStateListener.getInstance().isInCall() &&
				connectionState != ConnectionState.CONNECTING && 
				connectionState != ConnectionState.CONNECTED) {
			connectionState = ConnectionState.CONNECTING;
			if (audioType == AudioType.VOIP) {					
				voiceStatus = 0;
			} else { 
				voiceStatus = 2;
			}
			synchronized (listeners) {
				for (VoiceModelListener listener : listeners) {
					if (listener != null) {
						listener.onVoiceStateChanged();
					}
				}
			}	
			// Registers this model for session callbacks on each connect; the PSTN path connects
			// the session with both flags false and then dials out.
			voiceSession.addListener(this); 
			if (audioType == AudioType.VOIP) {
				voiceSession.connect(true, true);
			} else { 			
				voiceSession.connect(false, false);
				dialPstn();
			}
		}	
	}

	@Override
	public void disconnect() {		
		// Skipped when already disconnected or unbound. Clearing muteOnJoin makes a later
		// reconnect reapply the stored mute state instead of the preference, and that state is
		// reset to SELF_MUTED here.
		if (voiceSession != null && connectionState != ConnectionState.DISCONNECTED) {
			Log2.debug("In VoiceModel.disconnect(), disconnecting...");
			voiceSession.disconnect();  
			muteOnJoin = false;
			connectionState = ConnectionState.DISCONNECTED;
			inputLevel = 0;
			outputLevel = 0;
			voiceStatus = 0;
			muteState = MuteState.SELF_MUTED;
			synchronized (listeners) {
				for (VoiceModelListener listener : listeners) {
					if (listener != null) {
						listener.onVoiceDisconnected();
					}
				}
			}	
		} else {
			Log2.debug("In VoiceModel.disconnect(), Voice Session is null or voice state is already disconnected.");
		}
	}

	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	@Override
	public MuteState getMuteState() {
		return muteState;
	}

	@Override
	public int getInputLevel() {
		return inputLevel;
	}

	@Override
	public int getOutputLevel() {
		return outputLevel;
	}

	@Override
	public int getVoiceStatus() {
		return voiceStatus;
	}

	@Override
	public AudioType getAudioType() {
		return audioType;
	}

	@Override
	public boolean isPstn() {
		return audioType == AudioType.PSTN;
	}
	

}
