package com.seltaren.universal.models;

/**
 * IVoiceModel
 * 
 */
public interface IVoiceModel
{
	/**
	 * Inner interface
	 */
	public interface IVoiceModelListener {
		/**
		 * Called when User is muted by organizer
		 */
		void onOrganizerMuted();

		/**
		 * Called when the user's self mute state is updated
		 */
		void onSelfMuted(boolean isorganizerMuted, boolean isMuteButtonHidden);

		/**
		 * The connect and disconnect callbacks carry no state. Call getVoiceState() to find out
		 * where the connection stands.
		 */
		void onVoiceConnected();

		void onVoiceDisconnected();

		void onVoiceServiceStarted();

		/**
		 * Carries no payload, so re-read the state through the model getters.
		 */
		void onVoiceStateUpdated();
	}
	
	/**
	 * Indicates the user's mute state
	 */
	public enum MuteState
	{
		/**
		 * Organizer mute is kept apart from self mute so the two can be told apart. This enum is
		 * separate from Participant.MuteState.
		 */
		ORGANIZER_MUTED,
		SELF_MUTED,
		UNMUTED
	}
	
	/**
	 * Each type has its own id: getVoipConnectionId and getPstnConnectionId.
	 */
	public enum ConnectionType
	{
		VOIP,
		PSTN
	}

	/**
	 * Indicates the user's VOIP state
	 */
	public enum VoiceState
	{
		/**
		 * connect() is documented for use only after DISCONNECTED, and disconnect() only after
		 * CONNECTED. CONNECTING lies between them. getConnectionState returns an int, not this
		 * enum.
		 */
		CONNECTING,
		CONNECTED,
		DISCONNECTED
	}
	
	/**
	 * <p>
	 * Joins the user to the audio session. 
	 * </p>
	 */
	public void joinAudio();
	
	/**
	 * <p>
	 * Starts the configured audio service. 
	 * </p>
	 * @return - Boolean indicating if the audio service started successfully.
	 */
	public boolean startService();
	
	/**
	 * <p>Mute the user if <code>muteFlag</code> is true. Otherwise unmute the user.</p>
	 * 
	 * @param muteFlag - The flag indicating if the user should mute or unmute themself
	 */
	public void mute(boolean muteFlag);
	
	/**
	 * <p>
	 * Stops the configured audio service
	 * </p>
	 */
	public void stopService();
	
	/**
	 * <p>
	 * Returns the state of the VoIP connection.
	 * </p>
	 * 
	 * @return - Returns state of voip
	 */
	public VoiceState getVoiceState();
	
	/**
	 * connect with server only after connection status is disconnected.
	 */
	public void connect();
	
	/**
	 * disConnect with server only after connection status is CONNECTED
	 */
	public void disconnect();
	
	/**
	 * Returns the user's mute state.
	 */
	public MuteState getMuteState();
	
	/**
	 * Returns the connectionId of the VOIP connection.
	 */
	public int getVoipConnectionId();
	
	/**
	 * return the connection status of the audio.
	 * @return int
	 */
	public int getConnectionState();
	
	/**
	 * Returns the connectionId of the PSTN connection.
	 */
	public int getPstnConnectionId();
	
	/**
	 * Check if user is in PSTN mode
	 * @return true if user is in PSTN mode
	 */
	public boolean isPSTNMode();
	
	/**
	 * Forcefully mutes user if the caller is organizer
	 * 
	 * @param muteFlag - The flag indicating if the user should mute or unmute themself
	 * @param organizerId - The id of the organizer
	 */
	public void forceMute(boolean muteFlag, int organizerId);

	/**
	 * Subscribe to mute state updates
	 * 
	 * @param listener - anonymous listener called when mute state is updated
	 */
	public void registerListener(IVoiceModelListener listener);
	
	/**
	 * Unsubscribe from mute state updates
	 * 
	 * @param listener - the anonymous listener to remove
	 */
	public void unregisterListener(IVoiceModelListener listener);

	/**
	 * Returns the user voice connection type
	 * @return ConnectionType of the user
	 */
	public ConnectionType getConnectionType();

	/**
	 * Sets the connection type of the user
	 * @param newType new connection type
	 */
	public void setConnectionType(ConnectionType newType);
}
