package com.seltaren.universal.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.IVoiceSession;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.VoiceService;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.IPhoneCallListener;
import com.seltaren.universal.ui.helpers.PhoneCallModel;
import com.seltaren.universal.ui.views.DialerDialog;
import com.seltaren.universal.util.ListenersManager;
import com.seltaren.universal.util.NetworkInformation;

public class VoiceModel 
implements IVoiceModel, IVoiceSession.IVoiceSessionListener
{
  // Audio connection modes.
  public final static int modeNone = 0;
  /**
   * Set by connect (modeNone for VoIP, modePstnWaiting for PSTN) and by onVoipConnected,
   * onPstnConnected and onPstnDisconnected. disconnect() returns it to modeNone.
   */
  public final static int modeVoip = 1;
  public final static int modePstnWaiting = 2;
  public final static int modePstn = 3;
  
  private static VoiceModel _voiceModel;
  
  private AlertDialog _alertDialog;
  private Context _context;
  // Reference to the Voice session.
  private IVoiceSession _voiceSession = null;
  /**
   * All iteration over the listeners is synchronized on this manager, apart from
   * onServiceConnected.
   */
  private ListenersManager<IVoiceModelListener> _listeners = new ListenersManager<IVoiceModelListener>();
  // The purpose of the flag is to determine when the call had first connected.
  private boolean _isFirstVoiceConnection = true;
  // Default connection type is VOIP, which may be overriden.
  private ConnectionType _connectionType = ConnectionType.VOIP;
  // Default voice state is disconnected.
  private VoiceState _voiceState = VoiceState.DISCONNECTED;
  // Default mute state is SELF_MUTED (i.e. not muted by organizer).
  private MuteState _muteState = MuteState.SELF_MUTED;
  // Connection ID for VOIP connection
  private int _voipConnectionId = 0;
  // Connection ID for PSTN conncetion
  private int _pstnConnectionId = 0;
  // Voice connection state
  private int _connectionState = modeNone;
  // Logging
  private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();
  // Serializes the connect threads so the state check and the session connect happen once.
  private final Object _connectLock = new Object();
  
  private VoiceModel() 
  {
  }

  /**
   * Lazily created. "synchronized" prevents two threads from creating separate instances.
   */
  public synchronized static VoiceModel getInstance() 
  {
    if ( _voiceModel == null )
    {
      _voiceModel = new VoiceModel();
    }
    return _voiceModel;
  }
  
  /**
   * Inform G2M that the user is locally muted or unmuted. Typically used to inform
   * an attendee when the organizer mutes him and to inform the organizer that an 
   * attendee is mic-muted/unmuted through the web interface.
   * The firstConnect flag is used to configure the No Call view correctly.
   */
  private void informSelfMuted( boolean selfMute, boolean firstConnect )
  {
    Log.debug( "In informSelfMuted, selfMute value is " + selfMute );
    
    synchronized( _listeners )
    {
      for ( IVoiceModelListener listener : _listeners )
      {
        if ( listener != null )
        {
          listener.onSelfMuted( selfMute, firstConnect );
        }
      }
    }
  }
  
  /**
   * Shows the audio dialog with the given message on the UI thread.
   */
  private void showAudioDialog( String message )
  {
    // _context must be an Activity, because of the cast below. The dialog is built on the UI
    // thread and kept in _alertDialog so joinAudio can dismiss it later.
    Runnable audioDialogRunnable = new Runnable()
    {
      public void run()
      {
        AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog( _context, 3, null, _context.getString( R.string.voip_not_supported_dialog_title ), message );
        _alertDialog = builder.create();
        G2MDialogHelper.getInstance().showDialog( _alertDialog, _context );
      }
    };
    ((Activity) _context).runOnUiThread( audioDialogRunnable );
  }
  
  
  /**
   * The body runs on a new thread, so the caller returns at once and "synchronized" covers only
   * starting the thread. Does nothing without a bound voice session (startService followed by
   * onServiceConnected).
   */
  public synchronized void connect()
  {
    Thread connectThread = new Thread()
    {
      public void run()
      {
        synchronized ( _connectLock )
        {
        Log.debug( "In VoiceModel.connect()" );
        // If already in a phone call only connect in PSTN mode, and only if not already connecting or connected
        if ( !PhoneCallModel.getInstance().isPhoneCallActive() || isPSTNMode() ) 
        {
          // Repeated connect calls while CONNECTING or CONNECTED do nothing, so the session is
          // never connected twice.
          if ( ( _voiceSession != null ) && ( _voiceState != VoiceState.CONNECTING ) && ( _voiceState != VoiceState.CONNECTED ) )
          {
            _logBuilder.setMessage( "Connecting to audio" );
            _logBuilder.setEPAudio( _connectionType.name() );
            _logBuilder.setAvailableAudio( AudioModel.getInstance().getAudioMode().getName() );
            _logBuilder.setHasCellularConnection( NetworkInformation.getInstance().hasCellularConnection() );
            _logBuilder.setCanSurfAndTalk( NetworkInformation.getInstance().canSurfAndTalk() );
            LoggingService.getInstance().log( _logBuilder.create(), null );
            
            // The state is set before listeners are notified, so onVoiceStateUpdated already sees
            // CONNECTING.
            _voiceState = VoiceState.CONNECTING;
            if ( _connectionType == ConnectionType.VOIP )
            {
              _connectionState = modeNone;
            }
            else
            {
              _connectionState = modePstnWaiting;
            }
            synchronized ( _listeners )
            {
              for ( IVoiceModelListener listener : _listeners )
              {
                if ( listener != null )
                {
                  listener.onVoiceStateUpdated();
                }
              }
            }
            
            // Register for callbacks from the voice session.
            _voiceSession.registerListener( VoiceModel.this );
            
            // Check the connection type to determine what to connect to.
            if ( _connectionType == ConnectionType.VOIP )
            {
              _voiceSession.connect( true, true );
            }
            else
            {
              _voiceSession.connect( false, false );
            }
          }
        }
        }
      }
    };
    connectThread.start();
  }

  /**
   * Runs on the caller's thread and does nothing without a session or when already DISCONNECTED.
   * It resets the IDs to 0 and the state to modeNone, and drops organizer mute to SELF_MUTED so
   * mute() is not blocked after a reconnect.
   */
  public void disconnect()
  {
    // Don't disconnect unless we are already connected
    if ( ( _voiceSession != null ) && ( _voiceState != VoiceState.DISCONNECTED ) )
    {
      Log.debug( "In VoiceModel.disconnect(), disconnecting..." );
      _voiceSession.disconnect();
      _voiceState = VoiceState.DISCONNECTED;
      _voipConnectionId = 0;
      _pstnConnectionId = 0;
      _connectionState = modeNone;
      if ( _muteState == MuteState.ORGANIZER_MUTED )
      {
        _muteState = MuteState.SELF_MUTED;
      }
      // If audio is being transmitted through the speaker switch it back to the default Voice mode.
      if ( AudioModeModel.getInstance().getActiveAudioMode() == AudioMode.EARPIECE )
      {
        AudioModeModel.getInstance().switchAudioRouting( AudioMode.SPEAKER );
      }
      synchronized ( _listeners )
      {
        for ( IVoiceModelListener listener : _listeners )
        {
          if ( listener != null )
          {
            // Listeners receive onVoiceDisconnected before onVoiceStateUpdated.
            listener.onVoiceDisconnected();
            listener.onVoiceStateUpdated();
          }
        }
      }
    }
    else
    {
      Log.debug( "In VoiceModel.disconnect(), Voice Session is null or voice state is already disconnected." );
    }
  }

  /**
   * A no-op without a session. Exceptions are logged, not thrown.
   */
  public void forceMute( boolean mute, int connectionId )
  {
    Log.debug( "In VoiceModel.forceMute, mute value is " + mute + " connectionId is " + connectionId );
    
    try
    {
      if ( _voiceSession != null )
      {
        _voiceSession.forceMute( mute, connectionId );
      }
    }
    catch ( Exception exception )
    {
      ExceptionLogger.log( "Unable to force mute state", exception );
    }    
  }
  
  public int getConnectionState() 
  {
    return _connectionState;
  }

  public ConnectionType getConnectionType() 
  {
    return _connectionType;
  }

  public MuteState getMuteState()
  {
    return _muteState;
  }

  public int getPstnConnectionId()
  {
    return _pstnConnectionId;
  }

  public VoiceState getVoiceState()
  {
    return _voiceState;
  }


  public int getVoipConnectionId() 
  {
    return _voipConnectionId;
  }

  public void handleActiveSpeaker(int curSpeaker, int newSpeaker) 
  {
  }

  /**
   * Accepts the PSTN connection ID in any mode, but the VoIP ID only outside PSTN mode, because in
   * PSTN mode a VoIP ID is only recorded (see onVoipConnected) and is not the active audio leg.
   * Requires ParticipantModel to already have a "me" participant.
   */
  public void handleMuteEvent(int connectionId, Participant.MuteState mutestate) 
  {
    Log.debug( "In VoiceModel.handleMuteEvent, organizerMute value is " + mutestate );
    Participant me = ParticipantModel.getInstance().getMe();
    // First check if we are handling the correct connection.
    if ( ( connectionId == me.getPstnConnectionId() ) || ( ( connectionId == me.getVoipConnectionId() ) && !isPSTNMode() ) ) 
    {
      // If the broadcasted state is different than the current state ok to update
      if ( ( ( _muteState == MuteState.ORGANIZER_MUTED ) != ( mutestate == Participant.MuteState.eForced ) ) )
      {
        // If we are in the PSTN mode and the mic is unmuted, then it is really unmuted.
        if ( isPSTNMode() )
        {
          switch ( mutestate )
          {
            case eUnmuted:
            {
              _muteState = MuteState.UNMUTED;
              break;
            }
            case eSelf:
            {
              _muteState = MuteState.SELF_MUTED;
              break;
            }
            case eForced:
            {
              _muteState = MuteState.ORGANIZER_MUTED;
              break;
            }
          }
        }
        else
        {
          // If we are in the VoIP mode and the connection is muted then it is locally muted.
          _muteState = mutestate == Participant.MuteState.eForced ? MuteState.ORGANIZER_MUTED : MuteState.SELF_MUTED;
          // If we are in a VoIP connection and the mute state has changed then explicitly mute the mic.
          if ( ( _muteState == MuteState.ORGANIZER_MUTED ) )
          {
            try
            {
              if ( _voiceSession != null )
              {
                _voiceSession.mute( ( _muteState == MuteState.ORGANIZER_MUTED ) );
              }
            }
            catch ( Exception exception )
            {
              ExceptionLogger.log( "Unable to set VoIP mute state", exception );
            }
          }
        }
        // Listeners get onOrganizerMuted for every change that passed the test above, including
        // leaving organizer-muted.
        synchronized( _listeners )
        {
          for ( IVoiceModelListener listener : _listeners )
          {
            if ( listener != null )
            {                        
              listener.onOrganizerMuted();              
            }
          }
        }
      }
    }
  }

  public boolean isPSTNMode() 
  {
    return ( _connectionType == ConnectionType.PSTN );
  }

  /**
   * Does nothing until setContext has been called. Any shown audio dialog and the dialer are
   * dismissed first, so at most one prompt is visible. Custom audio is checked before the
   * phone-in-use test and always shows its info.
   */
  public void joinAudio() 
  {
    if ( _context != null )
    {
      IAudioModel.AudioMode audioMode = AudioModel.getInstance().getAudioMode();
      
      // If an audio dialog is currently being shown dismiss it before continuing
      if ( _alertDialog != null && _alertDialog.isShowing() )
      {
        G2MDialogHelper.getInstance().dismissDialog( _alertDialog );
      }
      
      DialerDialog.getInstance().dismissDialog();
  
      if ( audioMode == IAudioModel.AudioMode.eCustom )
      {
        String message = AudioModel.getInstance().getCustomInfo();
        if ( message == null || message.trim().equals( "" ) )
        {
          message = _context.getString( R.string.custom_conference_call_info_empty );
        }
        // Show the dialog asynchronously.
        showAudioDialog( message );
      }
      // Some of the options below assume that the user is not in a call!
      else if ( NetworkInformation.getInstance().isPhoneInUse() )
      {
        showAudioDialog( _context.getString( R.string.Audio_Hang_Up_Message ) );
      }
      else if ( audioMode == IAudioModel.AudioMode.eVoip ) 
      {
        _connectionType = ConnectionType.VOIP;
        connect();
      }
      else if ( audioMode == IAudioModel.AudioMode.eHybrid )
      {
        // Use the dialer only if PSTN was selected and there is a cellular connection.
        if ( G2MSharedPreferences.getUseVoIP() || !NetworkInformation.getInstance().hasCellularConnection() )
        {
          _connectionType = ConnectionType.VOIP;
          connect();
          // Also show the dialer.
          if ( !NetworkInformation.getInstance().isWifiConnected() && NetworkInformation.getInstance().hasCellularConnection() )
          {
            if ( AudioModel.getInstance().isMyCountryDialable() )
            {
              DialerDialog.getInstance().displayDialog( _context );
            }
          }
        }
        else
        {
          DialerDialog.getInstance().displayDialog( _context );
        }
      }
      else
      {
        // Modes other than custom, VoIP and hybrid can only dial out, so they need cellular
        // service.
        if ( NetworkInformation.getInstance().hasCellularConnection() )
        {
          DialerDialog.getInstance().displayDialog( _context );
        } 
        else
        {
          showAudioDialog( _context.getString( R.string.Audio_Cellular_Service_Required_Message ) );
        }
      }
    }
  }
  
  /**
   * A non-organizer who is organizer-muted is ignored silently, and listeners are not informed.
   * Without a session the state is unchanged but listeners are still informed. Exceptions are
   * logged, not thrown.
   */
  public void mute( boolean mute )
  {
    Log.debug( "In VoiceModel.mute, mute value is " + mute );
 
    try
    {
      // Only organizers may change the mute state while organizer-muted.
      if ( ( _muteState == VoiceModel.MuteState.ORGANIZER_MUTED ) && !ParticipantModel.getInstance().getMe().isOrganizer() )
      {
        return;
      }
      if ( _voiceSession != null )
      {
        _voiceSession.mute( mute );
        if ( mute )
        {
          _muteState = MuteState.SELF_MUTED;
        }
        else
        {
          _muteState = MuteState.UNMUTED;
        }
      }
      
      // Here informSelfMuted must be called after g2mv_voice is actually muted/unmuted!
      informSelfMuted( mute, _isFirstVoiceConnection );
    }
    catch ( Exception exception )
    {
      ExceptionLogger.log( "Unable to set mute state", exception );
    }
  }

  /**
   * Notifies the listeners again if the voice state is connected.
   */
  public void onNetworkConnected()
  {
    synchronized( _listeners )
    {
      for ( IVoiceModelListener listener : _listeners )
      {
        if ( ( listener != null ) && ( _voiceState == VoiceState.CONNECTED ) )
        {
          listener.onVoiceConnected();
          listener.onVoiceStateUpdated();
        }
      }
    }
  }

  /**
   * Drops organizer mute but leaves _voiceState unchanged.
   */
  public void onNetworkDisconnected()
  {
    if ( _muteState == MuteState.ORGANIZER_MUTED )
    {
      _muteState = MuteState.SELF_MUTED;
    }
    synchronized( _listeners )
    {
      for ( IVoiceModelListener listener : _listeners )
      {
        if ( listener != null )
        {
          listener.onVoiceDisconnected();
        }
      }
    }
  }

  /**
   * The state and ID are set before onVoiceConnected, so listeners notified there see the PSTN
   * connection.
   */
  public void onPstnConnected(int connectionId) 
  {
    _connectionState = modePstn;
    _pstnConnectionId = connectionId;
    onVoiceConnected();
  }

  /**
   * Listeners first see modePstnWaiting. The disconnect() that follows then resets the state to
   * modeNone unless the voice state was already DISCONNECTED.
   */
  public void onPstnDisconnected() 
  {
    _connectionState = modePstnWaiting;
    _pstnConnectionId = 0;  
    synchronized( _listeners )
    {
      for ( IVoiceModelListener listener : _listeners )
      {
        if ( listener != null )
        {
          listener.onVoiceStateUpdated();
        }
      }
    }
    
    disconnect();
  }

  public void onVoiceConnected()
  {
    Log.debug( "In VoiceModel.onVoiceConnected" );
    // Audit logging.
    _logBuilder.setMessage( "Connected to audio" );
    _logBuilder.setEPAudio( _connectionType.name() );
    LoggingService.getInstance().log( _logBuilder.create(), null );
    
    _voiceState = VoiceState.CONNECTED;
    synchronized( _listeners )
    {
      for ( IVoiceModelListener listener : _listeners )
      {
        if ( listener != null )
        {
          listener.onVoiceConnected();
          listener.onVoiceStateUpdated();
        }
      }
    }
    
    // The first connection picks the initial mute in priority order: PSTN is unmuted, then the
    // mute-on-join preference, then VoIP muted while the phone is not idle, otherwise unmuted.
    if ( _isFirstVoiceConnection ) 
    {      
      if ( isPSTNMode() )
      {
        mute( false );
      }
      else if ( G2MSharedPreferences.getMuteOnJoin() )
      {
        mute( true );
      }
      // If a phone call is active mute the mike, otherwise unmute it.
      else if ( ( _connectionType == ConnectionType.VOIP  ) && ( PhoneCallModel.getInstance().getPhoneState() != IPhoneCallListener.PhoneState.IDLE ) )
      {
        mute( true );        
      }
      else
      {
        mute( false );
      }
      // This is cleared only after mute(), so informSelfMuted receives firstConnect = true for the
      // first connection.
      _isFirstVoiceConnection = false;  
    }    
    else
    {
      // Muting the mike if it was muted before disconnection.
      switch ( _muteState )
      {  
        case UNMUTED:
        {
          mute( false );
          break;
        }
        case ORGANIZER_MUTED:
        case SELF_MUTED:
        {
          mute( true );
          break;
        }
      }
    }
  }

  /**
   * In PSTN mode the VoIP ID is only stored. The voice state and connection state stay unchanged,
   * and only onVoiceStateUpdated fires.
   */
  public void onVoipConnected( int connectionId ) 
  {
    if ( _connectionType == ConnectionType.VOIP )
    {
      // Call the common onVoiceConnected() method to complete this connection.
      _connectionState = modeVoip;

      _voipConnectionId = connectionId;
      // A VoIP connection in VoIP mode makes VoIP the only active leg, so any PSTN ID is dropped.
      _pstnConnectionId = 0;
      onVoiceConnected();
    }
    else
    {
      // Saving the VOIP connection id while in the PSTN mode.
      _voipConnectionId = connectionId;
      synchronized( _listeners )
      {
        for ( IVoiceModelListener listener : _listeners )
        {
          if ( listener != null )
          {
            listener.onVoiceStateUpdated();
          }
        }
      }
    }
  }

  
  public void registerListener( IVoiceModelListener listener )
  {
    Log.error( "DIALER voicemodel register listener" );
    _listeners.registerListener( listener );
  }

  public void setConnectionType( ConnectionType connectionType ) 
  {
    this._connectionType = connectionType;
  }
  
  // Saves the context for the phone dialer.
  // Source for raise event will be set here.
  public void setContext( Context context )
  {
    _context = context;
    _logBuilder.setSource( "VoiceModel" );
  }

  /**
   * Binds with the application context so the binding does not depend on an Activity. The session
   * arrives later, in onServiceConnected.
   */
  public boolean startService()
  {
    Context context = ApplicationModel.getInstance().getContext().getApplicationContext();
    if ( !context.bindService( new Intent( context, VoiceService.class ),
                              _voiceServiceConnection, Context.BIND_AUTO_CREATE ) )
    {
      Log.error( "Unable to launch VoiceService.\n" );
      return false;
    }
    return true;
    
  }
  
  /**
   * Unbinds only when bound and DISCONNECTED; otherwise it is a no-op.
   */
  public void stopService()
  {
    if ( ( _voiceSession != null ) && ( _voiceState == VoiceState.DISCONNECTED ) )
    {
      Context context = ApplicationModel.getInstance().getContext().getApplicationContext();
      context.unbindService( _voiceServiceConnection );
      _voiceSession = null;
    }
  }
  
  public void unregisterListener( IVoiceModelListener listener )
  {
    Log.error( "DIALER voicemodel unregister listener" );
    _listeners.unregisterListener( listener );
  }
  
  protected final ServiceConnection _voiceServiceConnection = new ServiceConnection() 
  {
    // Every field is reset on each bind. The connection type is taken from the VoIP preference,
    // overriding any earlier setConnectionType.
    public void onServiceConnected(ComponentName className, IBinder binder) 
    {
      Log.debug( "Voice Service connected");
      _voiceSession = (IVoiceSession) binder;
      // Reset so that connections to the Voice session start afresh.
      _isFirstVoiceConnection = true;
      _voiceState = VoiceState.DISCONNECTED;
      _muteState = MuteState.SELF_MUTED;
      _voipConnectionId = 0;
      _pstnConnectionId = 0;
      _connectionState = modeNone;
      if ( G2MSharedPreferences.getUseVoIP() )
      {
        _connectionType = ConnectionType.VOIP;
      }
      else
      {
        _connectionType = ConnectionType.PSTN;
      }
      
      // Notify the listeners that the voice service connection is established.
      for ( IVoiceModelListener listener : _listeners )
      {
        listener.onVoiceServiceStarted();
      }
    }

    // Clears only the session and voice state. Mute state and IDs are kept, and listeners are not
    // notified.
    public void onServiceDisconnected(ComponentName className) 
    {
      Log.debug( "Voice Service Disconnected" );
      if ( _voiceSession != null )
      {
        _voiceState = VoiceState.DISCONNECTED;
        _voiceSession = null;
      }
    }
  }; 
  
}
