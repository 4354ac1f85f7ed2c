package com.seltaren.universal.models;

import java.util.ArrayList;

/**
 * IParticipantModel
 * 
 */

public interface IParticipantModel
{
	/**
	 * Inner interface
	 */
	public interface IParticipantUpdateListener {
		/**
		 * This is the only callback. It receives the Participant that changed. It is separate from
		 * handleMuteEvent, which takes Participant.MuteState, a different type from
		 * IVoiceModel.MuteState. getActiveParticipantCount returns a boxed Integer, and unboxing a
		 * null result throws NullPointerException.
		 */
		void onParticipantUpdated(Participant p);
	}
	
	/**
	 * Initializes the model
	 */
	public void init();
	
	/**
	 * Cleans up the model
	 */
	public void dispose();
	
	/**
	 * <p>
	 * Handles a participant mute state change in the model.
	 * </p>
	 * 
	 * @param connectionId - The id of the connection that had its mute state changed
	 * @param muteState - The new mute state of the participant
	 */
	public void handleMuteEvent(int connectionId, Participant.MuteState muteState);
	
	/**
	 * Returns the Presenter's ID.
	 * @return Presenter's ID.
	 */
	public int getPresenterId();
	
	/**
	 * Subscribe to participant changes
	 * 
	 * @param listener - anonymous listener called when participant data is updated
	 */
	public void registerListener(IParticipantUpdateListener listener);
	
	/**
	 * Unsubscribe from participant changes
	 * 
	 * @param listener - the anonymous listener to remove
	 */
	public void unregisterListener(IParticipantUpdateListener listener);
	
	/**
	 * Check if particpant is an organizer
	 * 
	 * @param id - the id of the participant to check
	 * @return - true if the participant is organizer, false otherwise
	 */
	public boolean isOrganizer(int id);
	
	/**
	 * Gets a list of the active organizer participants
	 * 
	 * @return - The list of active organizers
	 */
	public ArrayList<Participant> getActiveOrganizers();
	
	/**
	 * Gets a list of all the participants
	 * 
	 * @return - The list of participants
	 */
	public ArrayList<Participant> getParticipants();
	
	/**
	 * Get a participant by the connection id
	 * 
	 * @param connectionId - The connection id to check 
	 * @return - The participant that matched
	 */
	public Participant getParticipantByConnectionId(int connectionId);
	
	/**
	 * Returns Me
	 * @return
	 */
	public Participant getMe();
	
	/**
	 * Returns the particpant with given id
	 * @param id - the id of the particpant to find
	 * @return the particpant or null
	 */
	public Participant getParticipant(int id);
	
	/**
	 * Gets the number of active participats
	 * 
	 * @return - The number of active participants
	 */
	public Integer getActiveParticipantCount();
}
