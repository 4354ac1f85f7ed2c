package unnamed;

import java.util.List;

/**
 * Interface for receiving VoIP events dispatched during a meeting.
 */
public interface VoipListener {

	/**
	 * Called when a VoIP connection is associated with a PSTN connection. Missing connection IDs are
	 * provided as zero.
	 * 
	 * @param voipConnectionId The VoIP connection ID.
	 * @param pstnConnectionId The PSTN connection ID.
	 * @param connType         The connection type.
	 * @return                 The result of handling the event.
	 */
	ErrorCodeBase onVoiceAssociation(int voipConnectionId, int pstnConnectionId, int connType);

	/**
	 * Called when the VoIP channel has connected.
	 */
	void onConnect();

	/**
	 * Called when the VoIP channel has disconnected.
	 */
	void onDisconnect();

	/**
	 * Called when connections have been dropped.
	 * 
	 * @param connectionIds  The IDs of the dropped connections.
	 */
	void onDrop(List<Integer> connectionIds);

	/**
	 * Called when a mute state is received for a VoIP connection.
	 * 
	 * @param connectionId  The VoIP connection ID.
	 * @param notifyClient  true if the connection is in any state other than unmuted.
	 *                      
	 * @return              The result of handling the event.
	 */
	ErrorCodeBase onMute(int connectionId, boolean notifyClient);

}
