/*
 * Shows the meeting's audio status and offers the matching connect or switch actions. It reads the
 * audio mode from AudioInfo2 and the connection state and voice type from the voice model.
 * refreshStatus turns these into a status icon or spinner, a status message, and exactly one
 * visible action panel. onCreateView binds the views, registers the fragment with the voice model,
 * AudioInfo2 and NetworkInformation, and draws the first state. Later change callbacks and
 * onResume redraw it, and onDestroy unregisters from all three sources. Button clicks either open
 * the dialer dialog or restart the voice connection over the internet.
 */
package com.seltaren.android.presentation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.gotomeeting.models.IVoiceModel;

import unnamed.AudioDeviceState;
import unnamed.AudioInfo2;
import unnamed.DialerDialog;
import unnamed.NetworkInformation;
import unnamed.PhoneAudioSource;
import unnamed.VoiceModel;

public class AudioFragment extends Fragment implements View.OnClickListener, IVoiceModel.VoiceListener,
        AudioDeviceState.StateListener, PhoneAudioSource.PhoneAudioCallback
{
    /**
     * Shared voice model singleton, taken once in the constructor. The fragment reads state from
     * it, drives connects from it and listens to it.
     */
    private IVoiceModel  voiceModel;

    private ImageView    statusIcon;

    private ProgressBar  connectingProgress;

    private TextView     statusMessage;

    private LinearLayout disconnectedView;

    private LinearLayout cantSwitchView;

    private LinearLayout switchToPhoneView;

    private LinearLayout customAudioView;

    private Button       connectByPhoneButton;

    private Button       connectByInternetButton;

    private TextView     cantSwitchMessage;

    private Button       switchToPhoneButton;

    private TextView     customAudioText;

    public AudioFragment()
    {
        voiceModel = VoiceModel.getInstance();
    }

    /**
     * Hides all four action panels, then shows the one passed in, so exactly one panel is visible
     * afterwards. The panel passed must be one of the four fields or an extra view ends up
     * visible.
     */
    private void hideAllPanelsExcept(View panel)
    {
        disconnectedView.setVisibility(View.GONE);
        cantSwitchView.setVisibility(View.GONE);
        switchToPhoneView.setVisibility(View.GONE);
        customAudioView.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Enabled look: 16sp bold text with a 1.2 line-spacing multiplier and no added spacing.
     * refreshStatus switches buttons between this and the disabled look as the audio mode allows.
     */
    private void styleEnabledButton(Button button)
    {
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        button.setLineSpacing(0, (float) 1.2);
        button.setEnabled(true);
    }

    /**
     * Disabled look: 13sp normal text with a 1.38 multiplier, so the longer explanation text that
     * replaces the button label still fits.
     */
    private void styleDisabledButton(Button button)
    {
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        button.setLineSpacing(0, (float) 1.38);
        button.setEnabled(false);
    }

    private void refreshStatus()
    {
        // Listener callbacks can arrive off the main thread, so every redraw is posted to the UI
        // thread; views may only be touched there.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                final PhoneAudioSource.AudioMode audioMode = AudioInfo2.getInstance().getAudioMode();
                final IVoiceModel.ConnectionState voiceState = voiceModel.getConnectionState();
                final IVoiceModel.VoiceType voiceType = voiceModel.getVoiceType();

                // First pass sets only the status area (icon or progress spinner, plus message).
                // Custom audio mode wins over any connection state.
                if (audioMode == PhoneAudioSource.AudioMode.eCustom)
                {
                    connectingProgress.setVisibility(View.GONE);
                    statusIcon.setImageResource(R.drawable.status_custom);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusMessage.setText(R.string.Audio_Custom_Audio_Title);
                } else if (voiceState == IVoiceModel.ConnectionState.DISCONNECTED) {
                    connectingProgress.setVisibility(View.GONE);
                    statusIcon.setImageResource(R.drawable.status_disconnected);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusMessage.setText(R.string.Audio_Not_Connected_Message);
                } else if (voiceState == IVoiceModel.ConnectionState.CONNECTING) {
                    statusIcon.setVisibility(View.GONE);
                    connectingProgress.setVisibility(View.VISIBLE);

                    if (voiceType == IVoiceModel.VoiceType.VOIP) {
                        statusMessage.setText(R.string.Audio_Connecting_To_Internet_Message);
                    } else if (voiceType == IVoiceModel.VoiceType.PSTN) {
                        statusMessage.setText(R.string.Audio_Connecting_To_Phone_Message);
                    }
                } else if (voiceState == IVoiceModel.ConnectionState.CONNECTED) {
                    // Connected shows the icon again but picks its image and text only for VOIP or
                    // PSTN; any other type keeps the last image and message.
                    connectingProgress.setVisibility(View.GONE);
                    if (voiceType == IVoiceModel.VoiceType.VOIP) {
                        statusIcon.setImageResource(R.drawable.status_internet);
                        statusMessage.setText(R.string.Audio_Connected_To_Internet_Message);
                    } else if (voiceType == IVoiceModel.VoiceType.PSTN) {
                        statusIcon.setImageResource(R.drawable.status_phone);
                        statusMessage.setText(R.string.Audio_Connected_To_Phone_Message);
                    }
                    statusIcon.setVisibility(View.VISIBLE);
                }

                // Second pass picks the action panel. It follows the same precedence: custom mode,
                // then disconnected, then connecting or connected.
                if (audioMode == PhoneAudioSource.AudioMode.eCustom)
                {
                    String audioInfo = AudioInfo2.getInstance().getPrivateMessage();
                    // An empty or null private message falls back to a fixed "no info" string, so
                    // the custom panel never shows blank.
                    if (TextUtils.isEmpty(audioInfo)) {
                        audioInfo = getString(R.string.custom_conference_call_info_empty);
                    }
                    customAudioText.setText(audioInfo);
                    hideAllPanelsExcept(customAudioView);
                } else if (voiceState == IVoiceModel.ConnectionState.DISCONNECTED) {
                    // A disconnected but muted state shows only the can't-switch panel with its
                    // end-call message. Both connect buttons are left as they were.
                    if (NetworkInformation.getInstance().isMuted()) {
                        cantSwitchMessage.setText(R.string.Audio_End_Personal_Call_Message);
                        hideAllPanelsExcept(cantSwitchView);
                    } else {
                        // Example: disconnected, not muted, mode eVoip gives a disabled phone
                        // button with the VOIP-only text and an enabled internet button. Mode
                        // ePstn instead disables the internet button. Otherwise the phone button
                        // is enabled only while isSharing() is true.
                        if (audioMode == PhoneAudioSource.AudioMode.eVoip) {
                            connectByPhoneButton.setText(R.string.Audio_VOIP_Only_Message);
                            styleDisabledButton(connectByPhoneButton);
                        } else {
                            if (!NetworkInformation.getInstance().isSharing()) {
                                connectByPhoneButton.setText(R.string.Audio_No_Mobile_Connection);
                                styleDisabledButton(connectByPhoneButton);
                            } else {
                                connectByPhoneButton.setText(R.string.Audio_Connect_By_Phone_Button);
                                styleEnabledButton(connectByPhoneButton);
                            }
                        }

                        if (audioMode == PhoneAudioSource.AudioMode.ePstn) {
                            connectByInternetButton.setText(R.string.Audio_PSTN_Only_Message);
                            styleDisabledButton(connectByInternetButton);
                        } else {
                            connectByInternetButton.setText(R.string.Audio_Connect_By_Internet_Button);
                            styleEnabledButton(connectByInternetButton);
                        }
                        hideAllPanelsExcept(disconnectedView);
                    }
                } else // Connecting or Connected
                {
                    // This branch covers both CONNECTING and CONNECTED. On VOIP it offers a switch
                    // to phone unless the mode is VOIP-only or isSharing() is false. On PSTN it
                    // always shows the can't-switch panel, with the text chosen by mode.
                    if (voiceType == IVoiceModel.VoiceType.VOIP) {
                        if (audioMode == PhoneAudioSource.AudioMode.eVoip) {
                            // In VOIP-only mode an open dialer dialog is closed, since phone audio
                            // is not offered.
                            DialerDialog.getInstance().dismiss();
                            cantSwitchMessage.setText(R.string.Audio_VOIP_Only_Message);
                            hideAllPanelsExcept(cantSwitchView);
                        } else {
                            if (!NetworkInformation.getInstance().isSharing()) {
                                cantSwitchMessage.setText(R.string.Audio_No_Mobile_Connection);
                                hideAllPanelsExcept(cantSwitchView);
                            } else {
                                hideAllPanelsExcept(switchToPhoneView);
                            }
                        }

                    } else if (voiceType == IVoiceModel.VoiceType.PSTN) {
                        if (audioMode == PhoneAudioSource.AudioMode.ePstn) {
                            cantSwitchMessage.setText(R.string.Audio_PSTN_Only_Message);
                        } else {
                            cantSwitchMessage.setText(R.string.Audio_End_PSTN_Call_Message);
                        }
                        hideAllPanelsExcept(cantSwitchView);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // Connect-by-phone and switch-to-phone both just open the dialer dialog; the dialog
        // handles the call from there.
        case R.id.Audio_Connect_By_Phone_Button:
        case R.id.Audio_Switch_To_Phone_Button:
            DialerDialog.getInstance().show(getActivity());
            break;
        case R.id.Audio_Connect_By_Internet_Button:
            // Disconnects first, then sets VOIP, then connects, so any current connection (for
            // example a phone one) is dropped before the internet one starts.
            voiceModel.disconnect();
            voiceModel.setVoiceType(IVoiceModel.VoiceType.VOIP);
            voiceModel.connect();
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.audio, container, false);

        statusIcon = (ImageView)view.findViewById(R.id.Audio_Large_Icon);
        connectingProgress = (ProgressBar)view.findViewById(R.id.Audio_Connecting_Progress_Cicle);
        statusMessage = (TextView)view.findViewById(R.id.Audio_Connection_Status_Message);
        disconnectedView = (LinearLayout)view.findViewById(R.id.Audio_Disconnected_View);
        cantSwitchView = (LinearLayout)view.findViewById(R.id.Audio_Cant_Switch_View);
        switchToPhoneView = (LinearLayout)view.findViewById(R.id.Audio_Switch_To_Phone_View);
        customAudioView = (LinearLayout)view.findViewById(R.id.Audio_Custom_Audio_View);
        connectByPhoneButton = (Button)view.findViewById(R.id.Audio_Connect_By_Phone_Button);
        connectByPhoneButton.setOnClickListener(this);
        connectByInternetButton = (Button)view.findViewById(R.id.Audio_Connect_By_Internet_Button);
        connectByInternetButton.setOnClickListener(this);
        cantSwitchMessage = (TextView)view.findViewById(R.id.Audio_Cant_Switch_Message);
        switchToPhoneButton = (Button)view.findViewById(R.id.Audio_Switch_To_Phone_Button);
        switchToPhoneButton.setOnClickListener(this);
        customAudioText = (TextView)view.findViewById(R.id.Audio_Custom_Audio_Text);

        // Registers with all three state sources before the first refreshStatus, so changes
        // arriving after this draw also trigger a redraw.
        voiceModel.addListener(this);
        AudioInfo2.getInstance().addListener(this);
        NetworkInformation.getInstance().addListener(this);
        refreshStatus();
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters from the same three sources added in onCreateView, so they stop calling into
        // this fragment once it is destroyed.
        voiceModel.removeListener(this);
        NetworkInformation.getInstance().removeListener(this);
        AudioInfo2.getInstance().removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on resume to pick up state changes made while the fragment was not in the
        // foreground.
        refreshStatus();
    }

    /**
     * Callbacks that signal a change in audio state, audio mode, network or voice model redraw the
     * view. The remaining callbacks do nothing here.
     */
    @Override
    public void onAudioStateChanged()
    {
        refreshStatus();
    }

    @Override
    public void onAudioStopped()
    {
        // Nothing to do
    }

    @Override
    public void onAudioModeChanged()
    {
        refreshStatus();
    }

    @Override
    public void onCallStarted(boolean openAppAfterStartingCall, boolean allowRetryPin)
    {
        // Nothing to do
    }

    @Override
    public void onAudioDeviceChanged()
    {
        // Nothing to do
    }

    @Override
    public void onNetworkChanged()
    {
        refreshStatus();
    }

    @Override
    public void onChanged()
    {
        refreshStatus();
    }

    @Override
    public void onLocalStateChanged(boolean localOnly)
    {
        // Nothing to do
    }

}
