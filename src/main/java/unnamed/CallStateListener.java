/*
 * Callback contract reporting telephone call state as ringing, off-hook or idle.
 */
package unnamed;

public interface CallStateListener {

    public enum CallState {
        RINGING,
        OFFHOOK,
        IDLE,
    }

    public void onStateChanged(CallState state);

}
