/*
 * Singleton that tracks two shared settings: the global "AllCanRaiseHand" flag and the local
 * participant's "RaisedHand" value. start registers it with the settings manager under both names.
 * Global updates store the flag, and per-participant updates for the local id store the hand
 * state; each notifies RaiseHandListener instances. toggleRaisedHand asks SharedSettingsPublisher
 * to set the opposite of the stored state. raisedHand is assigned only in onParticipantValue, so
 * the stored value changes only when the setting update comes back.
 */
package unnamed;

import java.util.Iterator;

public class RaiseHandModel implements RaiseHandState, SharedSettingListener {
    private static RaiseHandState instance = null;

    private ListenerList<RaiseHandState.RaiseHandListener> raiseHandListeners = new ListenerList<>();

    private boolean allCanRaiseHand = false;
    /**
     * Read and written only while raisedHandLock is held.
     */
    private Boolean raisedHand = false;
    private final Object raisedHandLock = new Object();

    private RaiseHandModel() {
    }

    public static synchronized RaiseHandState getInstance() {
        if (instance == null) {
            instance = new RaiseHandModel();
        }
        return instance;
    }

    @Override // unnamed.RaiseHandState
    public void addListener(RaiseHandState.RaiseHandListener listener) {
        this.raiseHandListeners.add(listener);
    }

    /**
     * The setting name is ignored, and updates for any id other than the local one are dropped.
     * Any nonzero "Value" counts as raised: 2 gives true and 0 gives false. Listeners are called
     * while the lock is held.
     */
    @Override // unnamed.SharedSettingListener
    public void onParticipantValue(String name, int id, XmlStruct value) {
        synchronized (this.raisedHandLock) {
            if (id == AttendeeListModel.getInstance().getMyId()) {
                this.raisedHand = value.getInt("Value") != 0;
                Iterator it = this.raiseHandListeners.iterator();
                while (it.hasNext()) {
                    RaiseHandState.RaiseHandListener raiseHandListener = (RaiseHandState.RaiseHandListener) it.next();
                    if (raiseHandListener != null) {
                        raiseHandListener.onRaisedHandChanged(this.raisedHand);
                    }
                }
            }
        }
    }

    @Override // unnamed.SharedSettingListener
    public void onReset() {
    }

    @Override // unnamed.RaiseHandState
    public void removeListener(RaiseHandState.RaiseHandListener listener) {
        this.raiseHandListeners.removeListener(listener);
    }

    /**
     * The setting name is ignored, so a global value under either registered name updates
     * allCanRaiseHand; this path takes no lock.
     */
    @Override // unnamed.SharedSettingListener
    public void onGlobalValue(String name, XmlStruct value) {
        this.allCanRaiseHand = value.getBoolean("Value");
        Iterator it = this.raiseHandListeners.iterator();
        while (it.hasNext()) {
            RaiseHandState.RaiseHandListener raiseHandListener = (RaiseHandState.RaiseHandListener) it.next();
            if (raiseHandListener != null) {
                raiseHandListener.onAllCanRaiseHandChanged(this.allCanRaiseHand);
            }
        }
    }

    @Override // unnamed.RaiseHandState
    public void start() {
        SharedSettingsManager manager = SettingsHolder.getInstance();
        manager.register("AllCanRaiseHand", this);
        manager.register("RaisedHand", this);
    }

    /**
     * Reads raisedHand under the lock, so it cannot interleave with an update in
     * onParticipantValue. Example: a stored false publishes setMuted(true).
     */
    @Override // unnamed.RaiseHandState
    public void toggleRaisedHand() {
        synchronized (this.raisedHandLock) {
            SharedSettingsPublisher.getInstance().setMuted(!this.raisedHand);
        }
    }

    @Override // unnamed.RaiseHandState
    public boolean isAllCanRaiseHand() {
        return this.allCanRaiseHand;
    }

    /**
     * Unregisters both setting names, reversing start.
     */
    @Override // unnamed.RaiseHandState
    public void startListening() {
        SharedSettingsManager manager = SettingsHolder.getInstance();
        manager.unregister("AllCanRaiseHand");
        manager.unregister("RaisedHand");
    }
}
