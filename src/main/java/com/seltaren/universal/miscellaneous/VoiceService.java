/*
 * Bound Android service whose binder is the VoIP session created in onCreate. onBind registers the
 * Bluetooth profile proxies, two broadcast receivers, SCO startup and the audio-mode listener, and
 * onUnbind undoes each of these. The connection receiver passes Bluetooth adapter, headset, A2DP
 * and wired-plug changes to AudioModeModel. The SCO receiver tracks SCO audio state, restarts SCO
 * after failed attempts up to a limit, and falls back to the speaker when a connect attempt
 * stalls. The SCO fields below are shared between that receiver and the countdown timers it
 * starts.
 */
package com.seltaren.universal.miscellaneous;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.gotomeeting.VoipSession;
import com.seltaren.universal.helpers.IVoiceSession;
import com.seltaren.universal.models.AudioMode;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.foundation.basicLogger.Log;

/*
 * Service hosting the VoIP session; tracks Bluetooth and wired headset
 * changes to keep the audio routing up to date.
 */
public class VoiceService extends Service {
    private IVoiceSession _voiceSession;
    /**
     * SCO state from the most recent broadcast, -1 before any arrives; the countdown timer reads
     * it to see whether SCO is still connecting.
     */
    private int _currBluetoothScoState = -1;
    /**
     * Incremented on every SCO broadcast, including the initial sticky one, so it acts as a
     * sequence number that tells a timer whether any newer update came in.
     */
    private int _bluetoothScoStateUpdatedTimes = 0;
    /**
     * Counter value recorded at the latest CONNECTING broadcast; a timer falls back only if the
     * counter still equals this, meaning nothing arrived since.
     */
    private int _bluetoothScoLastConnecting = -1;
    /**
     * Consecutive CONNECTING-to-DISCONNECTED failures while a Bluetooth device is connected; reset
     * on CONNECTED, after a timer fallback, or once the limit is passed.
     */
    private int _reconnectionTimes = 0;

    /**
     * Attempts 1 to 3 restart SCO; the fourth consecutive failure exceeds the limit, shows the
     * toast on Lollipop and later, and resets the count without restarting.
     */
    private final int RECONNECTIONLIMIT = 3;
    private final int COUNTDOWNINTERVAL = 1000;
    /**
     * The timer runs 4000 ms in 1000 ms ticks, but onTick is empty, so only the 4-second total
     * delay matters.
     */
    private final int MILLISTOCOUNT = 4000;

    /**
     * Called from onBind. Profile proxies arrive later through _bluetoothProfileListener. With no
     * adapter, the proxies are skipped but the receivers are still registered.
     */
    private void registerReceivers() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter) {
            adapter.getProfileProxy(this, _bluetoothProfileListener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(this, _bluetoothProfileListener, BluetoothProfile.A2DP);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is sticky, so registering delivers the current plug state at once;
        // the receiver recognizes it through isInitialStickyBroadcast.
        this.registerReceiver(_btConnectionReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        this.registerReceiver(_btScoUpdateReceiver, filter);
        // SCO is started only after the SCO receiver is registered, so the state changes this
        // start triggers reach that receiver.
        AudioModeModel.getInstance().startBluetoothSco();
        // Removed again in onUnbind before the model is cleaned up.
        VoiceModel.getInstance().registerListener(AudioModeModel.getInstance());
    }

    private BroadcastReceiver _btConnectionReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {

            LoggingService.LogBuilder builder = new LoggingService.LogBuilder();
            builder.setUISource("VoiceService");
            // Stays empty except on a non-sticky wired-plug change, so only real plug and unplug
            // events are sent to LoggingService.
            String logMsg = "";
            
            AudioModeModel.getInstance().getAudioDeviceType();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                     BluetoothAdapter.ERROR);
                // Intermediate TURNING_ON and TURNING_OFF states are ignored; only a settled on or
                // off triggers a reroute.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    AudioModeModel.getInstance().onBluetoothConnectionChanged();
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                                                     BluetoothHeadset.STATE_DISCONNECTED);
                // Connecting and disconnecting are ignored. The device name is set, or cleared to
                // null on disconnect, before the change notification so the model sees the current
                // name.
                if (state == BluetoothHeadset.STATE_CONNECTED
                    || state == BluetoothHeadset.STATE_DISCONNECTED) {
                    final boolean btConnected = state == BluetoothHeadset.STATE_CONNECTED;
                    final BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    AudioModeModel.getInstance()
                        .setBluetoothDeviceName((btConnected) ? device.getName() : null);
                    AudioModeModel.getInstance().onBluetoothConnectionChanged();
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
                                                     BluetoothA2dp.STATE_DISCONNECTED);
                // Same handling as the headset profile: only settled states pass, with the name
                // set before the model is notified.
                if (state == BluetoothA2dp.STATE_CONNECTED
                    || state == BluetoothA2dp.STATE_DISCONNECTED) {

                    String devicName = null;
                    final boolean btConnected = (state == BluetoothHeadset.STATE_CONNECTED);
                    final BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    AudioModeModel.getInstance()
                        .setBluetoothDeviceName((btConnected) ? device.getName() : devicName);
                    AudioModeModel.getInstance().onBluetoothConnectionChanged();
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A "state" extra of 1 means plugged in; a missing extra defaults to 0 and counts
                // as unplugged.
                boolean pluggedIn = intent.getIntExtra("state", 0) == 1;

                final String name = intent.getStringExtra("name");

                // The sticky broadcast received at registration sets the initial routing directly,
                // to wired headset or speaker, and logs nothing. Later broadcasts update the
                // plugged-in flag and build a log message.
                if (isInitialStickyBroadcast()) {
                    if (pluggedIn) {
                        AudioModeModel.getInstance()
                            .switchAudioRouting(AudioMode.WIRED_HEADSET);
                    } else {
                        AudioModeModel.getInstance().switchAudioRouting(AudioMode.SPEAKER);
                    }                  
                } else {
                    AudioModeModel.getInstance().setWiredHeadsetPluggedIn(pluggedIn);
                    if (!TextUtils.isEmpty(name)) {
                        builder.setUIAudioDevice(name);
                    }
                    logMsg = "Wired headset " + (pluggedIn ? "plugged in" : "unplugged");
                    Log.info("GoToMeeting - " + logMsg);
                }

                if (!TextUtils.isEmpty(logMsg)) {
                    builder.setUIMessage(logMsg);
                    builder.setUIDevice(Build.MANUFACTURER + " " + Build.MODEL);
                    LoggingService.getInstance().log(builder.create(), null);
                }
            }
        }
    };

    private BroadcastReceiver _btScoUpdateReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing state extra defaults to SCO_AUDIO_STATE_ERROR, which matches none of the
            // branches below, so only the counters change.
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
               
                final int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                                                        AudioManager.SCO_AUDIO_STATE_ERROR);
                final int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                
                // The state is recorded and the counter advanced before the sticky check, so a
                // pending timer always compares against the latest broadcast.
                _currBluetoothScoState = scoState;
                _bluetoothScoStateUpdatedTimes++;
                // The initial sticky broadcast only updates the fields above and takes no action.
                if (!isInitialStickyBroadcast()) {
                    if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        AudioModeModel.getInstance().onBluetoothConnectionChanged();
                        _reconnectionTimes = 0;
                    } else if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                        // Each CONNECTING starts its own timer. Example: CONNECTING arrives at
                        // count 5; if no broadcast follows within 4 s the count is still 5 and the
                        // fallback runs; if CONNECTED arrives at count 6 the check fails. Older
                        // timers always see a mismatch and do nothing.
                        _bluetoothScoLastConnecting = _bluetoothScoStateUpdatedTimes;
                        // Give up on SCO if it is still connecting when the timer runs out
                        new CountDownTimer(MILLISTOCOUNT, COUNTDOWNINTERVAL) {
                            
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // The fallback needs all of these: SCO still connecting, no newer
                                // broadcast, a Bluetooth device still connected, and Lollipop or
                                // later. It then stops SCO and routes audio to the speaker.
                                if (_currBluetoothScoState == AudioManager.SCO_AUDIO_STATE_CONNECTING
                                    && _bluetoothScoStateUpdatedTimes == _bluetoothScoLastConnecting
                                    && AudioModeModel.getInstance().isBluetoothConnected()
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    
                                    _reconnectionTimes = 0;
                                    G2MApplication.getApplication().showToastOnUIThread(R.string.Lollipop_Bluetooth_Broken_Toast, Toast.LENGTH_LONG);
                                    AudioModeModel.getInstance().stopBluetoothSco();
                                    AudioModeModel.getInstance().switchAudioRouting(AudioMode.SPEAKER);
                                }
                            }
                        }.start();
                    } else if (previousState == AudioManager.SCO_AUDIO_STATE_CONNECTING
                        && scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                        && AudioModeModel.getInstance().isBluetoothConnected()) {
                        // A CONNECTING-to-DISCONNECTED transition while a device is connected
                        // counts as a failed attempt; see RECONNECTIONLIMIT for how the count is
                        // used.
                        _reconnectionTimes++;
                        if (_reconnectionTimes > RECONNECTIONLIMIT) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                G2MApplication.getApplication().showToastOnUIThread(R.string.Lollipop_Bluetooth_Broken_Toast, Toast.LENGTH_LONG);
                            }
                            _reconnectionTimes = 0;
                        } else {
                            AudioModeModel.getInstance().startBluetoothSco();
                        }
                    }
                }
            }
        }
    };

    /**
     * Stores the headset and A2DP proxies in AudioModeModel as they connect; onUnbind reads them
     * back from there to close them.
     */
    private BluetoothProfile.ServiceListener _bluetoothProfileListener = 
        new BluetoothProfile.ServiceListener() {
        String previousDevice;
            
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            AudioModeModel audioModeModel = AudioModeModel.getInstance();
            previousDevice = audioModeModel.getAudioDeviceType();
            if (profile == BluetoothProfile.HEADSET) {
                audioModeModel.setBluetoothHeadset((BluetoothHeadset)proxy);
            } else if (profile == BluetoothProfile.A2DP) {
                audioModeModel.setBluetoothA2dp((BluetoothA2dp)proxy);
            }

            if (null != audioModeModel.getBluetoothHeadset()
                && null != audioModeModel.getBluetoothA2dp()) {
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                AudioModeModel.getInstance().setBluetoothHeadset(null);
            } else if (profile == BluetoothProfile.A2DP) {
                AudioModeModel.getInstance().setBluetoothA2dp(null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        registerReceivers();   
        return (IBinder)_voiceSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, before any bind, so onBind always has a session to
        // return.
        _voiceSession = new VoipSession(getApplicationContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET,
                                      AudioModeModel.getInstance().getBluetoothHeadset());
            adapter.closeProfileProxy(BluetoothProfile.A2DP,
                                      AudioModeModel.getInstance().getBluetoothA2dp());
        }

        unregisterReceiver(_btConnectionReceiver);
        unregisterReceiver(_btScoUpdateReceiver);
        VoiceModel.getInstance().unregisterListener(AudioModeModel.getInstance());
        AudioModeModel.getInstance().cleanup();
        return super.onUnbind(intent);
    }
}
