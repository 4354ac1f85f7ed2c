/*
 * Contract for raise-hand state: register listeners for the global permission and the local
 * raised-hand flag, toggle the hand, read the permission, and start or stop listening.
 */
package unnamed;

public interface RaiseHandState {

    public interface RaiseHandListener {
        void onAllCanRaiseHandChanged(boolean state);

        void onRaisedHandChanged(boolean state);
    }

    void addListener(RaiseHandListener listener);

    void start();

    void removeListener(RaiseHandListener listener);

    void toggleRaisedHand();

    boolean isAllCanRaiseHand();

    void startListening();
}
