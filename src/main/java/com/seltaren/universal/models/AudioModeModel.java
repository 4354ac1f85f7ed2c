package com.seltaren.universal.models;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.util.ListenersManager;
import com.crashlytics.android.Crashlytics;

/**
 * The Class AudioModeModel 
 * Un/Subscribing implementation is provided for audio mode listeners<br>
 * Audio modes are provided as flags <br>
 * Starts/stops Bluetooth SCO audio<br>
 * Routes the audio and notifies changes to the audio mode<br>
 * Provides getter and setter for headset status<br>
 * Applies audio mode specific proximity dimming<br>
 */
public class AudioModeModel implements
        IVoiceModel.IVoiceModelListener {

    /**
     * The listener interface for receiving audioMode events.
     * The class that is interested in processing a audioMode event implements this interface,
     * and the object created with that class is registered with the component that it wishes to observe audio changes.
     */
    public interface AudioModeListener {

        /**
         * Notifies a change of the active audio mode.
         *
         * @param pAudioMode the new current audio mode
         */
        void onAudioModeChanged(int pAudioMode);

        /**
         * Notifies that the audio has been routed to a new audio mode.
         *
         * @param pAudioMode the audio mode to which the audio is routed.
         */
        void onAudioRoutingSwitched(int pAudioMode);
    }

    /** Name of the PROXIMITY_TAG
     * passed to PowerManager.newWakeLock
     */
    public static final String PROXIMITY_TAG = "GoToMeetingProximity";

    /** name of the wired headset state extra */
    public static final String EXTRA_WIRED_HEADSET_STATE = "state";
    /** name of the wired headset name extra */
    public static final String EXTRA_WIRED_HEADSET_NAME = "name";

    /** use the same values as AudioManager for wired headset */
    public static final int WIRED_HEADSET_STATE_UNPLUGGED = 0;
    /** use the same values as AudioManager for wired headset */
    public static final int WIRED_HEADSET_STATE_PLUGGED = 1;

    /**
     * Created lazily on the first getInstance() call.
     */
    private static AudioModeModel _instance;

    // Members
    private BluetoothA2dp _bluetoothA2dp;
    private BluetoothHeadset _bluetoothHeadset;
    private String _connectedBluetoothDeviceName;

    private ListenersManager<AudioModeListener> _audioModeListeners = new ListenersManager<AudioModeListener>();

    /**
     * SPEAKER is the starting mode and the mode restored by cleanup().
     */
    private int _activeAudioMode = AudioMode.SPEAKER;

    private PowerManager.WakeLock _proximityWakeLock;
    private int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32; // value of the hidden PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK

    private AudioManager _audioManager;

    private AudioModeModel() {
        _audioManager = (AudioManager) ApplicationModel.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Used only for EARPIECE mode, so the screen turns off while the device is held near the face.
     */
    private synchronized void enableProximityDimming() {
        if (_proximityWakeLock != null && _proximityWakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) ApplicationModel.getInstance().getContext()
                .getSystemService(Context.POWER_SERVICE);
        _proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                PROXIMITY_TAG);
        _proximityWakeLock.acquire();
    }

    public static AudioModeModel getInstance() {
        if (_instance == null) {
            _instance = new AudioModeModel();
        }
        return _instance;
    }

    // Sets the audio mode for the application, not to be confused with the device audio mode,
    // and informs the registered listeners.
    private synchronized void setActiveAudioMode(int pAudioMode) {
        // The value is stored before listeners run, so a listener calling getActiveAudioMode()
        // sees the new mode. Listeners run while this object's lock is held.
        _activeAudioMode = pAudioMode;

        // let registered audio mode listeners know about this new mode
        for (AudioModeListener listener : _audioModeListeners) {
            listener.onAudioModeChanged(_activeAudioMode);
        }
    }

    /**
     * Only EARPIECE dims the screen; every other mode releases the wake lock.
     */
    public void applyAudioModeProximityDimming() {
        if (getActiveAudioMode() == AudioMode.EARPIECE) {
            enableProximityDimming();
        } else {
            disableProximityDimming();
        }
    }

    /**
     * Cleanup.
     */
    public synchronized void cleanup() {
        // The audio mode could be in any mode and hence reset it to default
        _audioManager.setMode(AudioManager.MODE_NORMAL);

        // Stops SCO and drops the Bluetooth proxies and the device name. It does not release the
        // proximity wake lock or notify listeners.
        stopBluetoothSco();
        _bluetoothHeadset = null;
        _bluetoothA2dp = null;
        _connectedBluetoothDeviceName = null;
        _activeAudioMode = AudioMode.SPEAKER;
    }

    /**
     * Disable proximity dimming.
     */
    public synchronized void disableProximityDimming() {
        // The isHeld check keeps release() from being called on a lock that is not held, so this
        // method can be called repeatedly or before any dimming.
        if (_proximityWakeLock != null && _proximityWakeLock.isHeld()) {
            _proximityWakeLock.release();
        }
        _proximityWakeLock = null;
    }

    /**
     * Gets the active audio mode.
     *
     * @return the active audio mode
     */
    public synchronized int getActiveAudioMode() {
        return _activeAudioMode;
    }

    /**
     * Get the current audio device type
     * 
     * @return the audio device type ("Speaker", "EarPiece", "A2DP", "Bluetooth" or "WiredHeadSet")
     */
    public synchronized String getAudioDeviceType() {
        // BLUETOOTH reports "A2DP" whenever an A2DP proxy is set, even if a headset proxy is set
        // too. Unknown mode values fall back to "Speaker".
        String audioDeviceType = "Speaker";
        switch (_activeAudioMode) {
        case AudioMode.EARPIECE:
            audioDeviceType = "EarPiece";
            break;
        case AudioMode.BLUETOOTH:
            if (_bluetoothA2dp != null) {
                audioDeviceType = "A2DP";
            } else {
                audioDeviceType = "Bluetooth";
            }
            break;
        case AudioMode.WIRED_HEADSET:
            audioDeviceType = "WiredHeadSet";
            break;
        case AudioMode.SPEAKER:
        default:
            audioDeviceType = "Speaker";
            break;
        }
        return audioDeviceType;
    }

    /*
     * Bluetooth / Headset related methods
     */

    /**
     * Gets the bluetooth a2dp.
     *
     * @return the bluetooth a2dp
     */
    public BluetoothA2dp getBluetoothA2dp() {
        return _bluetoothA2dp;
    }

    /**
     * Get the bluetooth device name
     * 
     * @return null if the device is not connected or no device name
     */
    public String getBluetoothDeviceName() {
        return _connectedBluetoothDeviceName;
    }

    public BluetoothHeadset getBluetoothHeadset() {
        return _bluetoothHeadset;
    }

    /**
     * Checks if is bluetooth connected.
     *
     * @return true, if is bluetooth connected
     */
    public synchronized boolean isBluetoothConnected() {
        boolean isConnected = false;

        // Connected means the adapter exists, is enabled, and at least one device is connected on
        // either the headset or the A2DP proxy. A proxy that was never set counts as having no
        // devices.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            if (((_bluetoothHeadset != null) && !_bluetoothHeadset.getConnectedDevices().isEmpty())
                    || ((_bluetoothA2dp != null) && !_bluetoothA2dp.getConnectedDevices().isEmpty())) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * Checks if a wired headset or a bluetooth device is on.
     */
    public boolean isHeadsetOrBluetoothOn() {
        return _audioManager.isWiredHeadsetOn() || isBluetoothConnected();
    }

    /**
     * Checks if is wired headset on.
     *
     * @return true, if is wired headset on
     */
    public boolean isWiredHeadsetOn() {
        return _audioManager.isWiredHeadsetOn();
    }

    /**
     * On bluetooth connection changed.
     * If bluetooth device is connected, move to bluetooth audio because we expect the user to be talking
     * If not switch to headset or default otherwise
     */
    public synchronized void onBluetoothConnectionChanged() {

        // Priority is Bluetooth, then wired headset, then speaker. EARPIECE is never chosen here.
        boolean isBluetoothConnected = isBluetoothConnected();
        boolean isWiredHeadSetPlugged = isWiredHeadsetOn();

        int audioMode;
        if (isBluetoothConnected) {
            audioMode = AudioMode.BLUETOOTH;
        } else if (isWiredHeadSetPlugged) {
            audioMode = AudioMode.WIRED_HEADSET;
        } else {
            audioMode = AudioMode.SPEAKER;
        }

        switchAudioRouting(audioMode);
    }

    public void onOrganizerMuted() {
        // Do nothing
    }

    public void onSelfMuted(boolean selfMuted, boolean organizerMuted) {
        // Do nothing
    }

    public void onVoiceConnected() {
        IVoiceModel voiceModel = VoiceModel.getInstance();
        // When Bluetooth is the active mode as a VoIP connection comes up, SCO is started again.
        // PSTN mode skips this.
        if (!voiceModel.isPSTNMode()) {
            if (_activeAudioMode == AudioMode.BLUETOOTH) {
                startBluetoothSco();
            }
        }
    }

    public void onVoiceDisconnected() {
        // Do nothing
    }

    public void onVoiceServiceStarted() {
        // Do nothing
    }

    public void onVoiceStateUpdated() {
        // Do nothing
    }

    /**
     * Register for audio mode changes
     *
     * @param pAudioModeListener the audio mode listener
     */
    public synchronized void registerListener(AudioModeListener pAudioModeListener) {
        _audioModeListeners.registerListener(pAudioModeListener);
    }

    /**
     * @param pBluetoothA2dp
     */
    public void setBluetoothA2dp(BluetoothA2dp pBluetoothA2dp) {
        _bluetoothA2dp = pBluetoothA2dp;
    }

    /**
     * Sets the bluetooth device name
     * 
     * @param pBluetoothDeviceName the friendly bluetooth device name. This can be null
     */
    public void setBluetoothDeviceName(String pBluetoothDeviceName) {
        _connectedBluetoothDeviceName = pBluetoothDeviceName;
    }

    /**
     * @param pBluetoothHeadset
     */
    public void setBluetoothHeadset(BluetoothHeadset pBluetoothHeadset) {
        _bluetoothHeadset = pBluetoothHeadset;
    }

    /**
     * Switches to the wired headset or the speaker unless bluetooth audio is active.
     */
    public synchronized void setWiredHeadsetPluggedIn(boolean pWiredHeadSetPluggedIn) {
        // Bluetooth keeps priority: plugging or unplugging a wired headset leaves routing
        // unchanged while Bluetooth is active.
        if (_activeAudioMode != AudioMode.BLUETOOTH) {
            int audioModeToSwitch = pWiredHeadSetPluggedIn ? AudioMode.WIRED_HEADSET : AudioMode.SPEAKER;
            switchAudioRouting(audioModeToSwitch);
        }
    }

    public void startBluetoothSco() {
        // SCO is started only when the platform reports it is usable off-call. Otherwise nothing
        // happens, and the communication mode set by the caller stays.
        if (_audioManager.isBluetoothScoAvailableOffCall()) {
            // The audio manager may throw a NullPointerException here
            try {
                _audioManager.setBluetoothScoOn(true);
                _audioManager.startBluetoothSco();
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void stopBluetoothSco() {
        // Runs unconditionally, without the availability check used when starting.
        _audioManager.setBluetoothScoOn(false);
        _audioManager.stopBluetoothSco();
    }

    /**
     * @param pNewAudioMode the audio mode to which we want to switch to
     */
    public synchronized void switchAudioRouting(int pNewAudioMode) {
        // For PSTN connections nothing is routed. The active mode, dimming and listeners are left
        // unchanged.
        IVoiceModel voiceModel = VoiceModel.getInstance();
        if (voiceModel.getConnectionType() != IVoiceModel.ConnectionType.PSTN) {
            switch (pNewAudioMode) {
            // EARPIECE and WIRED_HEADSET set identical AudioManager state. They differ only in the
            // stored mode and in proximity dimming.
            case AudioMode.EARPIECE:
            case AudioMode.WIRED_HEADSET:
                _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                _audioManager.setSpeakerphoneOn(false);
                _audioManager.setWiredHeadsetOn(true);
                stopBluetoothSco();
                break;
            case AudioMode.BLUETOOTH:
                _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                _audioManager.setSpeakerphoneOn(false);
                _audioManager.setWiredHeadsetOn(false);
                startBluetoothSco();
                break;
            case AudioMode.SPEAKER:
                _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                _audioManager.setSpeakerphoneOn(true);
                _audioManager.setWiredHeadsetOn(false);
                stopBluetoothSco();
                break;
            // Combined flags such as ALL_MODES, or any unknown value, return before any
            // AudioManager call, state change or notification.
            default:
                return;
            }

            // Store the audio mode
            setActiveAudioMode(pNewAudioMode);

            // Apply the proximity dimming for the new audio mode
            applyAudioModeProximityDimming();

            // let registered audio mode listeners know about this new mode
            for (AudioModeListener listener : _audioModeListeners) {
                // Each listener has already received onAudioModeChanged from setActiveAudioMode.
                // onAudioRoutingSwitched follows, still under this object's lock.
                listener.onAudioRoutingSwitched(pNewAudioMode);
            }
        }
    }

    /**
     * Unregister for audio mode changes
     *
     * @param pAudioModeListener the audio mode listener to unregister
     */
    public synchronized void unregisterListener(AudioModeListener pAudioModeListener) {
        _audioModeListeners.unregisterListener(pAudioModeListener);
    }
}
