package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

/** A channel manager that also sets up packet crypto
 * and session-level event handling.
 */
public interface SessionManager extends ChannelManager {
	/**
	 * AesHmacCrypto takes the same pairs; there a null key or another type turns that part off.
	 */
	public void setupCrypto(int peerSelf, CryptoType cipherType, DataBuffer cipherKey, CryptoType macType, DataBuffer macKey);
	public void setEventListener(SessionEventHandler h);
	void setWindow(int p0, int p1, int p2);
	void setChannelState(int peerId, int newState);
}
