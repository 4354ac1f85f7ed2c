package unnamed;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import unnamed.CallStateListener.CallState;

/**
 * This class provides the layer of indirection between the PhoneStateListener
 * and listeners for call state change notifications from the phone.
 * It determines the broader call states as defined by CallState and notifies
 * all attached listeners for any state changes.
 *
 */
public class PhoneCallStateListener extends PhoneStateListener {
    /**
     * Singleton wrapping the platform listener. The constructor is private, so instance and this
     * are always the same object.
     */
    private static PhoneCallStateListener instance = null;
    private ListenerList<CallStateListener> listeners = new ListenerList<CallStateListener>(); /* listener list for notifying app on gsm state change */
    private CallState callState;
    private boolean wasInCall = false;

    private PhoneCallStateListener() {
    }

    /**
     * Unknown codes map to IDLE.
     */
    private CallState toCallState(int state) {
        CallState callState = CallState.IDLE;
        switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
            callState = CallState.RINGING;
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            callState = CallState.OFFHOOK;
            break;
        case TelephonyManager.CALL_STATE_IDLE:
            callState = CallState.IDLE;
            break;
        default:
            break;
        }
        return callState;
    }

    public static synchronized PhoneCallStateListener getInstance() {
        if (instance == null) {
            instance = new PhoneCallStateListener();
        }
        return instance;
    }

    public void addListener(CallStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Register with phone state changes and read the current call state.
     */
    public void startListening() {
        AppEnvironment env = AppEnvironment.getInstance();
        TelephonyManager telephonyManager = (TelephonyManager) env
                .getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The platform reports the current state right after listen. wasInCall starts false, so an
        // initial IDLE is not forwarded.
        telephonyManager.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);

        // Seeds callState so getCallState is not null before the first callback.
        callState = toCallState(telephonyManager.getCallState());
    }

    public void removeListener(CallStateListener listener) {
        listeners.remove(listener);
    }

    public CallState getCallState() {
        return callState;
    }

    /**
     * Returns true if the audio module is connected, and the call state is offhook. If
     * the audio module is not connected, returns true if the call state is offhook or
     * ringing.
     * @return true if audio stream is offhook
     */
    public boolean isInCall() {
        CallState callState = getCallState();
        // With audio connected, RINGING gives false and OFFHOOK gives true. Without audio, both
        // RINGING and OFFHOOK give true.
        boolean inCall = NetworkInformation.getInstance()
                .isAudioConnected() ?
                (callState == CallState.OFFHOOK) :
                (callState != CallState.IDLE);
        return inCall;
    }

    @Override
    public void onCallStateChanged(int callStateCode, String incomingPhoneNumber) {
        switch (callStateCode) {
        case TelephonyManager.CALL_STATE_IDLE:
            callState = CallState.IDLE;
            Log2.info("CALL_STATE_IDLE");
            // IDLE reaches listeners only after RINGING or OFFHOOK has been seen, so repeated idle
            // reports are dropped.
            if (wasInCall) {
                wasInCall = false;
                synchronized (listeners) {
                    for (CallStateListener listener : listeners) {
                        if (listener != null) {
                            listener.onStateChanged(callState);
                        }
                    }
                }
            }
            break;

        case TelephonyManager.CALL_STATE_RINGING:
            callState = CallState.RINGING;
            Log2.info("CALL_STATE_RINGING");
            // RINGING and OFFHOOK are forwarded on every report, even repeats.
            wasInCall = true;
            synchronized (listeners) {
                for (CallStateListener listener : listeners) {
                    if (listener != null) {
                        listener.onStateChanged(callState);
                    }
                }
            }
            break;

        case TelephonyManager.CALL_STATE_OFFHOOK:
            callState = CallState.OFFHOOK;
            Log2.info("CALL_STATE_OFFHOOK");
            wasInCall = true;
            synchronized (listeners) {
                for (CallStateListener listener : listeners) {
                    if (listener != null) {
                        listener.onStateChanged(callState);
                    }
                }
            }
            break;
        }
        super.onCallStateChanged(callStateCode, incomingPhoneNumber);
    }
}
