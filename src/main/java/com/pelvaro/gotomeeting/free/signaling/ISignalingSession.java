/*
 * Session-wide signaling for the set of active peers and the current content value. The local peer
 * posts itself as active, with a heartbeat, and removes itself on leaving.
 */
package com.pelvaro.gotomeeting.free.signaling;

public interface ISignalingSession extends ISignalingComponent {

    public interface Listener
    {
        public void onActivePeerAdded(String peerId);
        public void onActivePeerRemoved(String peerId);
        /**
         * currentContent is the session's current content value. onCurrentContentRemoved carries
         * none.
         */
        public void onCurrentContentUpdated(String currentContent);
        public void onCurrentContentRemoved();
    }

	/**
	 * Posts the given local peer id as active and also starts a heartbeat for it.
	 */
	public void postLocalActivePeerAndStartHeartbeat(String localPeerId);
    public void removeLocalActivePeer();
}
