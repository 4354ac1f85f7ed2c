package com.pelvaro.gotomeeting.free.signaling;

public interface ISignalingSession extends ISignalingComponent {

    public interface Listener
    {
        public void onActivePeerAdded(String peerId);
        public void onActivePeerRemoved(String peerId);
        /**
         * peerId names whose content is current. onCurrentContentRemoved carries no id.
         */
        public void onCurrentContentUpdated(String peerId);
        public void onCurrentContentRemoved();
    }

	/**
	 * Posts this peer as active and starts a heartbeat in the same call. removeLocalActivePeer is
	 * its counterpart.
	 */
	public void postLocalActivePeerAndStartHeartbeat(String peerName);
    public void removeLocalActivePeer();
}
