/*
 * Shows the meeting's audio connection state and the actions open to the user. A top ViewFlipper
 * shows the connection state, and a body area shows one of four panels: disconnected,
 * can't-switch, switch-to-phone or custom conference info. Each time a registered listener fires,
 * refreshView reads the current state from the AudioModel, VoiceModel, AudioModeModel and
 * NetworkInformation singletons and repaints both parts on the UI thread. The listeners are
 * registered once the views exist in onCreateView and unregistered in onDestroy. Buttons either
 * open the phone dialer or reconnect voice over the internet, and the speaker toggle switches
 * audio routing.
 */
package com.seltaren.universal.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.AudioMode;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IAudioModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.ui.views.DialerDialog;
import com.seltaren.universal.util.INetworkInformation;
import com.seltaren.universal.util.NetworkInformation;

public class AudioFragment extends Fragment implements IVoiceModel.IVoiceModelListener, IAudioModel.Listener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, AudioModeModel.AudioModeListener, INetworkInformation.INetworkInformationListener
{
   /**
    * Child positions inside _audioConnectionFlipper; INDEX_DISCONNECTED, INDEX_CONNECTING,
    * INDEX_PHONE, INDEX_INTERNET and INDEX_CUSTOM all index that flipper.
    */
   private static final int INDEX_DISCONNECTED = 0;
   private static final int INDEX_CONNECTING = 1;
   /**
    * INDEX_BLUETOOTH, INDEX_SPEAKER and INDEX_WIRED_HEADSET index the separate _audioModeFlipper,
    * so sharing the value 1 with INDEX_CONNECTING does not collide.
    */
   private static final int INDEX_BLUETOOTH = 1;
   private static final int INDEX_PHONE = 2;
   private static final int INDEX_INTERNET = 3;
   private static final int INDEX_SPEAKER = 0;
   private static final int INDEX_WIRED_HEADSET = 2;
   private static final int INDEX_CUSTOM = 4;

   /**
    * Taken from the VoiceModel singleton in onCreateView, and reused in onDestroy to unregister
    * this fragment.
    */
   private IVoiceModel _voiceModel;

   // Main body layout views
   private LinearLayout _disconnectedView;
   /**
    * Exactly one of these four body panels is visible at a time; switchBodyView enforces this.
    */
   private LinearLayout _cantSwitchView;
   private LinearLayout _switchToPhoneView;
   private LinearLayout _customAudioView;

   // Stats views
   private ViewFlipper _audioConnectionFlipper;
   private TextView _connectingStatusMessage;
   private TextView _connectedByInternet;
   private TextView _bluetoothMode;
   private ToggleButton _speakerToggle;

   // Views for disconnected
   private Button _connectByPhoneButton;
   private Button _connectByInternetButton;

   // Views for PSTN
   private TextView _cantSwitchMessage;

   // Views for VOIP
   private Button _switchToPhoneButton;

   // Views for custom audio
   private TextView _customAudioText;

   /**
    * Shows the active routing (speaker toggle, Bluetooth or wired headset) and is updated only
    * while connected over the internet.
    */
   private ViewFlipper _audioModeFlipper;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Assigned before anything else in this method because the registration and refreshView
      // below both read it.
      _voiceModel = VoiceModel.getInstance();

      View linearLayout = inflater.inflate(R.layout.audio, container, false);

      _audioConnectionFlipper = (ViewFlipper) linearLayout.findViewById(R.id.Audio_Connection_Flipper);
      _audioModeFlipper = (ViewFlipper) linearLayout.findViewById(R.id.Audio_Mode_Flipper);

      _speakerToggle = (ToggleButton) linearLayout.findViewById(R.id.Speaker_Toggle);
      _speakerToggle.setOnCheckedChangeListener(this);

      _bluetoothMode = (TextView) linearLayout.findViewById(R.id.Audio_Mode_Using_Bluetooth);

      _connectingStatusMessage = (TextView) linearLayout.findViewById(R.id.Audio_Connecting_Status_Message);
      _connectedByInternet = (TextView) linearLayout.findViewById(R.id.Audio_Connected_By_Internet);

      _disconnectedView = (LinearLayout) linearLayout.findViewById(R.id.Audio_Disconnected_View);
      _cantSwitchView = (LinearLayout) linearLayout.findViewById(R.id.Audio_Cant_Switch_View);
      _switchToPhoneView = (LinearLayout) linearLayout.findViewById(R.id.Audio_Switch_To_Phone_View);
      _customAudioView = (LinearLayout) linearLayout.findViewById(R.id.Audio_Custom_Audio_View);

      _connectByPhoneButton = (Button) linearLayout.findViewById(R.id.Audio_Connect_By_Phone_Button);
      _connectByPhoneButton.setOnClickListener(this);
      _connectByInternetButton = (Button) linearLayout.findViewById(R.id.Audio_Connect_By_Internet_Button);
      _connectByInternetButton.setOnClickListener(this);

      _cantSwitchMessage = (TextView) linearLayout.findViewById(R.id.Audio_Cant_Switch_Message);

      _switchToPhoneButton = (Button) linearLayout.findViewById(R.id.Audio_Switch_To_Phone_Button);
      _switchToPhoneButton.setOnClickListener(this);

      _customAudioText = (TextView) linearLayout.findViewById(R.id.Audio_Custom_Audio_Text);

      // Listeners are registered only after every view field is bound, because any callback leads
      // to refreshView, which touches all of them.
      _voiceModel.registerListener(this);
      AudioModel.getInstance().registerListener(this);
      AudioModeModel.getInstance().registerListener(this);
      NetworkInformation.getInstance().registerListener(this);

      // Initial paint, so the layout reflects the current state before the first callback arrives.
      refreshView();

      return linearLayout;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Removes this fragment from all four singletons so they stop calling refreshView once it is
      // destroyed.
      _voiceModel.unregisterListener(this);
      NetworkInformation.getInstance().unregisterListener(this);
      AudioModel.getInstance().unregisterListener(this);
      AudioModeModel.getInstance().unregisterListener(this);
   }

   @Override
   public void onClick(View view)
   {
      switch (view.getId())
      {
         // Connecting by phone and switching an internet session to phone both go through the
         // dialer dialog.
         case R.id.Audio_Connect_By_Phone_Button:
         case R.id.Audio_Switch_To_Phone_Button:
            DialerDialog.getInstance().displayDialog(getActivity());
            break;
         case R.id.Audio_Connect_By_Internet_Button:
            // Any current session is dropped and the type changed before connect(), so the new
            // connection is made over VOIP. For example, a CONNECTING phone attempt is cancelled
            // rather than continued.
            _voiceModel.disconnect();
            _voiceModel.setConnectionType(IVoiceModel.ConnectionType.VOIP);
            _voiceModel.connect();
            break;
         default:
            break;
      }
   }

   /**
    * A disabled button carries an explanatory message rather than an action label, so it is set
    * smaller (13sp), normal weight and with looser spacing. enableButton restores the action
    * style.
    */
   private void disableButton(Button theButton)
   {
      theButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      theButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
      theButton.setLineSpacing(0f, 1.38f);
      theButton.setEnabled(false);
   }

   private void enableButton(Button theButton)
   {
      theButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
      theButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
      theButton.setLineSpacing(0f, 1.2f);
      theButton.setEnabled(true);
   }

   private void refreshView()
   {
      // Model callbacks may arrive off the main thread, so every view change is posted to the UI
      // thread. getActivity() must be non-null here, so this only works while the fragment is
      // attached.
      getActivity().runOnUiThread(new Runnable()
         {
         @Override
         public void run()
         {
            IAudioModel.AudioMode audioMode = AudioModel.getInstance().getAudioMode();

            IVoiceModel.VoiceState voiceState = _voiceModel.getVoiceState();
            IVoiceModel.ConnectionType connectionType = _voiceModel.getConnectionType();

            // 1. If audioMode is eCustom, the only thing we display is the custom
            //    conference call info.
            // 2. If voiceState is DISCONNECTED, then we haven't joined any audio.
            // 3. If voiceState is CONNECTING, then we are in the process of joining
            //    an audio session.  Depending on the connectionType, we show a different message.
            // 4. If voiceState is CONNECTED, then we're in an active audio session.
            //    Depending on the connectionType, we show a different message.
            //
            if (audioMode == IAudioModel.AudioMode.eCustom)
            {
               // Custom audio is tested first, so it wins over any voice state.
               _audioConnectionFlipper.setDisplayedChild(INDEX_CUSTOM);
               _connectedByInternet.setVisibility(View.GONE);
            }
            else if (voiceState == IVoiceModel.VoiceState.DISCONNECTED)
            {
               _audioConnectionFlipper.setDisplayedChild(INDEX_DISCONNECTED);
               _connectedByInternet.setVisibility(View.GONE);
            }
            else if (voiceState == IVoiceModel.VoiceState.CONNECTING)
            {
               _audioConnectionFlipper.setDisplayedChild(INDEX_CONNECTING);
               _connectedByInternet.setVisibility(View.GONE);

               // Any connection type other than VOIP, including PSTN, gets the phone message.
               int statusMessage = connectionType == IVoiceModel.ConnectionType.VOIP ?
                       R.string.Audio_Connecting_To_Internet_Message : R.string.Audio_Connecting_To_Phone_Message;

               _connectingStatusMessage.setText(statusMessage);
            }
            else if (voiceState == IVoiceModel.VoiceState.CONNECTED)
            {
               // When CONNECTED with a type that is neither VOIP nor PSTN, the flipper keeps its
               // previous child.
               if (connectionType == IVoiceModel.ConnectionType.VOIP)
               {
                  _audioConnectionFlipper.setDisplayedChild(INDEX_INTERNET);
                  _connectedByInternet.setVisibility(View.VISIBLE);
                  // Routing views are refreshed only here, since the routing panel belongs to the
                  // internet child.
                  updateAudioModeViews();
               }
               else if (connectionType == IVoiceModel.ConnectionType.PSTN)
               {
                  _audioConnectionFlipper.setDisplayedChild(INDEX_PHONE);
                  _connectedByInternet.setVisibility(View.GONE);
               }
            }

            // Now that the top part is done, go about figuring out what
            // the body part should say.
            if (audioMode == IAudioModel.AudioMode.eCustom)
            {
               // TextUtils.isEmpty treats both null and "" as empty, so either shows the
               // placeholder string.
               String conferenceCallInfo = AudioModel.getInstance().getCustomInfo();
               _customAudioText.setText(TextUtils.isEmpty(conferenceCallInfo) ?
                                            getString(R.string.custom_conference_call_info_empty) : conferenceCallInfo);
               // Turns phone numbers in the text into tappable links.
               Linkify.addLinks(_customAudioText, Linkify.PHONE_NUMBERS);
               switchBodyView(_customAudioView);
            }
            else if (voiceState == IVoiceModel.VoiceState.DISCONNECTED)
            {
               // A personal call in progress blocks both connection options, so the buttons are
               // not shown.
               if (NetworkInformation.getInstance().isPhoneInUse())
               {
                  _cantSwitchMessage.setText(R.string.Audio_End_Personal_Call_Message);
                  switchBodyView(_cantSwitchView);
               }
               else
               {
                  /* The user is not on a call. Enable the buttons to connect by phone or VoIP,
                     or edit their text to notify the user that only one kind of audio is allowed
                     or that the phone is not available. */
                  if (audioMode == IAudioModel.AudioMode.eVoip)
                  {
                     // Checked before cellular availability. For example, eVoip on a device
                     // without cellular shows the VOIP-only message, not the no-mobile message.
                     _connectByPhoneButton.setText(R.string.Audio_VOIP_Only_Message);
                     disableButton(_connectByPhoneButton);
                  }
                  else if (!NetworkInformation.getInstance().hasCellularConnection())
                  {
                     _connectByPhoneButton.setText(R.string.Audio_No_Mobile_Connection);
                     disableButton(_connectByPhoneButton);
                  }
                  else
                  {
                     _connectByPhoneButton.setText(R.string.Audio_Connect_By_Phone_Button);
                     enableButton(_connectByPhoneButton);
                  }

                  // The internet button is disabled only in ePstn mode; network state is not
                  // checked for it.
                  if (audioMode == IAudioModel.AudioMode.ePstn)
                  {
                     _connectByInternetButton.setText(R.string.Audio_PSTN_Only_Message);
                     disableButton(_connectByInternetButton);
                  }
                  else
                  {
                     _connectByInternetButton.setText(R.string.Audio_Connect_By_Internet_Button);
                     enableButton(_connectByInternetButton);
                  }

                  switchBodyView(_disconnectedView);
               }
            }
            else if (connectionType == IVoiceModel.ConnectionType.VOIP)
            {
               // Reached when the voice state is CONNECTING or CONNECTED and the type is VOIP; the
               // top part already shows the matching flipper child.
               if (audioMode == IAudioModel.AudioMode.eVoip)
               {
                  // Only internet audio is allowed: close any visible dialer
                  // and show an informative message.
                  DialerDialog.getInstance().dismissDialog();

                  _cantSwitchMessage.setText(R.string.Audio_VOIP_Only_Message);
                  switchBodyView(_cantSwitchView);
               }
               else if (!NetworkInformation.getInstance().hasCellularConnection())
               {
                  _cantSwitchMessage.setText(R.string.Audio_No_Mobile_Connection);
                  switchBodyView(_cantSwitchView);
               }
               else
               {
                  // Phone switching is allowed, so the panel whose button opens the dialer is
                  // shown.
                  switchBodyView(_switchToPhoneView);
               }
            }
            else if (connectionType == IVoiceModel.ConnectionType.PSTN)
            {
               // If we are forced into phone-only audio, tell the user why they can't
               // switch to another form of audio. Otherwise just instruct them to end the call.
               if (audioMode == IAudioModel.AudioMode.ePstn)
               {
                  // Reached for a PSTN session that is CONNECTING or CONNECTED.
                  _cantSwitchMessage.setText(R.string.Audio_PSTN_Only_Message);
               }
               else
               {
                  _cantSwitchMessage.setText(R.string.Audio_End_PSTN_Call_Message);
               }
               switchBodyView(_cantSwitchView);
            }
         }
      });
   }

   /**
    * Hides all four panels and then shows the requested one. The argument must be one of those
    * four panels, or nothing ends up visible.
    */
   private void switchBodyView(View bodyLayoutToDisplay)
   {
      _disconnectedView.setVisibility(View.GONE);
      _cantSwitchView.setVisibility(View.GONE);
      _switchToPhoneView.setVisibility(View.GONE);
      _customAudioView.setVisibility(View.GONE);

      bodyLayoutToDisplay.setVisibility(View.VISIBLE);
   }

   @Override
   public void onAudioModeChanged(int newModeId)
   {
      // Every state-change callback below funnels into refreshView, which recomputes the whole
      // screen rather than applying a diff.
      refreshView();
   }

   @Override
   public void onAudioRoutingSwitched(int newRouting)
   {
      // noop
   }

   @Override
   public void onVoiceStateUpdated()
   {
      refreshView();
   }

   @Override
   public void onVoiceDisconnected()
   {
      refreshView();
   }

   @Override
   public void onSelfMuted(boolean isMuted, boolean isMutedByOrganizer)
   {
      // noop
   }

   @Override
   public void onOrganizerMuted()
   {
      // noop
   }

   @Override
   public void onVoiceConnected()
   {
      // noop
   }

   @Override
   public void onVoiceServiceStarted()
   {
      // noop
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      // Only the speaker toggle is registered with this listener. Calling setChecked in
      // updateAudioModeViews also lands here whenever it flips the state, re-sending the routing
      // just read.
      if (buttonView.equals(_speakerToggle))
      {
         // Route audio to the speaker (8) when checked, otherwise to routing 1
         AudioModeModel.getInstance().switchAudioRouting(isChecked ? AudioMode.SPEAKER : AudioMode.EARPIECE);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Repaints on return to the foreground; the listeners stay registered while paused.
      refreshView();
   }

   /**
    * Update the audio routing status views
    */
   private void updateAudioModeViews()
   {
      // Active audio modes: 2 is Bluetooth, 4 is a wired headset, 8 is the speaker
      int lastActiveAudioMode = AudioModeModel.getInstance().getActiveAudioMode();
      // The Bluetooth text uses the trimmed device name, or the generic Bluetooth string when the
      // name is null or empty.
      if (lastActiveAudioMode == AudioMode.BLUETOOTH)
      {
         _audioModeFlipper.setDisplayedChild(INDEX_BLUETOOTH);
         String deviceName = AudioModeModel.getInstance().getBluetoothDeviceName();
         _bluetoothMode.setText(getString(R.string.Audio_Mode_Connected_Via_Bluetooth,
            (TextUtils.isEmpty(deviceName) ? getString(R.string.Audio_Mode_Bluetooth) : deviceName.trim())));
      }
      else if (lastActiveAudioMode == AudioMode.WIRED_HEADSET)
      {
         _audioModeFlipper.setDisplayedChild(INDEX_WIRED_HEADSET);
      }
      else
      {
         // Any routing other than Bluetooth or wired headset shows the speaker child, with the
         // toggle checked only when the speaker is the active routing.
         _audioModeFlipper.setDisplayedChild(INDEX_SPEAKER);
         _speakerToggle.setChecked(lastActiveAudioMode == AudioMode.SPEAKER);
      }
   }

   @Override
   public void changed()
   {
      refreshView();
   }

   @Override
   public void networkStateChanged()
   {
      refreshView();
   }
}
