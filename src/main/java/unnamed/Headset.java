/*
 * Tracks whether a wired or Bluetooth headset is connected by listening for system broadcasts once
 * register is called with a context. One shared instance comes from getInstance, and its receiver
 * updates the scoConnected and headsetConnected flags that isHeadsetConnected reads. cleanup2
 * unregisters the receiver, stops Bluetooth SCO audio if it was reported connected, and drops the
 * shared instance so the next getInstance builds a fresh one. register must run before cleanup2
 * has anything to unregister.
 */
package unnamed;

import com.seltaren.foundation.basicLogger.Log;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.Timer;

public class Headset {

    private static Headset instance = null;

    private Context context = null;
    private Timer timer = null;
    private boolean scoConnected = false;
    private boolean headsetConnected = false;
    private boolean connectionRecovered = false;
    private final int delay = 0;
    private final int timeout = 5000;
    private final int maxRetries = 6;
    private int retries = 0;

    private Headset() {
    }

    public static synchronized Headset getInstance() {
        if (instance == null) {
            instance = new Headset();
        }

        return instance;
    }

    /**
     * Each broadcast first resets headsetConnected from the audio manager (wired headset or A2DP
     * on), and then the branch for the action may override it. So even an SCO state change
     * refreshes the flag.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String action = intent.getAction();

            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            headsetConnected = audioManager.isWiredHeadsetOn()
                    || audioManager.isBluetoothA2dpOn();

            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // Other SCO states, including -1 for a missing extra, leave scoConnected
                // unchanged.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoConnected = false;
                }

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.info("BluetoothDevice.ACTION_ACL_CONNECTED");
                // we check whether the device that was just connected was a
                // wearable headset
                try {
                    BluetoothDevice bd = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A null device or Bluetooth class throws here and lands in the catch, which
                    // marks the headset as disconnected.
                    int deviceClass = bd.getBluetoothClass().getDeviceClass();
                    // Device classes other than these three keep the value just read from the
                    // audio manager.
                    if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                            || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                            || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {

                        // we have a wearable headset on connect
                        headsetConnected = true;

                    }
                } catch (Exception e) {
                    // for some reason, the device wasn't on, or
                    // something else went wrong
                    headsetConnected = false;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.info("BluetoothDevice.ACTION_ACL_DISCONNECTED");
                // we check whether the device that was just disconnected was a
                // wearable headset
                try {
                    BluetoothDevice bd = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int deviceClass = bd.getBluetoothClass().getDeviceClass();
                    if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                            || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                            || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {

                        // we have a wearable headset now disconnected
                        // so we set headsetConnected based on state of audio
                        headsetConnected = audioManager.isWiredHeadsetOn();

                    }
                } catch (Exception e) {
                    // for some reason, the device wasn't on, or
                    // something else went wrong
                    headsetConnected = false;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.info("BluetoothAdapter.ACTION_STATE_CHANGED");
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Other adapter states, including turning on or ERROR for a missing extra, leave
                // the flag as read at the top.
                if (BluetoothAdapter.STATE_TURNING_OFF == state
                        || BluetoothAdapter.STATE_OFF == state) {
                    // we need to reset our state, this isn't a headset per se
                    // so we set headsetConnected based on state of audio
                    headsetConnected = audioManager.isWiredHeadsetOn();

                }

            } else {

                // The only registered action left is the wired headset plug broadcast, whose
                // state, name and microphone extras are read here.
                Integer plugState = (Integer) extras.get("state"); // 0 --
                                                                   // unplugged; 1
                                                                   // -- plugged
                String name = (String) extras.get("name"); // headset type
                Integer microphone = (Integer) extras.get("microphone"); // 1 -- has microphone

                Log.info(
                        "Current head set configuration - state: "
                                + ((plugState.intValue() == 1) ? "plugged"
                                        : "unplugged")
                                + ", name: " + name
                                + ", microphone: "
                                + ((microphone.intValue() == 1) ? "" : "no ")
                                + "mic");

                // A plugged wired headset or an active A2DP link counts as connected.
                headsetConnected = (plugState.intValue() == 1)
                        || audioManager.isBluetoothA2dpOn();
            }

        }

    };

    /**
     * Failures are logged and swallowed, for example unregistering a receiver that was never
     * registered. In that case instance is not cleared.
     */
    public void cleanup2() {
        try {
            if (context != null) {
                AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                context.unregisterReceiver(receiver);
                // SCO is stopped and the audio mode put back to normal only when SCO was reported
                // connected.
                if (scoConnected) {
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }

            instance = null;

        } catch (Exception e) {
            Log.info("Exception in cleanup() method of Headset.");

        }
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    /**
     * The context is kept so that cleanup2 can later unregister the receiver from the same one.
     */
    public void register(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        this.context.registerReceiver(receiver, filter);
    }

}
