package com.seltaren.universal.models;

import com.seltaren.universal.miscellaneous.IG2MMessage;

import java.util.ArrayList;

/**
 * Messages are IG2MMessage objects, and questions are looked up by their mid string. There are two
 * listener kinds, for capability toggles and for message list changes. An object implementing both
 * must be cast when it is registered.
 */
public interface IQAndAModel {
	
	/**
	 * Initializes the model
	 */
	public void init();
	
	/**
	 * Cleans up the model
	 */
	public void dispose();

	/**
	 * Returns true if question and answer is allowed.
	 * @return true if question and answer is allowed
	 */
	public boolean canQAndA();

	/**
	 * Get the question and answer data
	 * @return Question and Answer IG2MMessage ArrayList
	 */
	public ArrayList<IG2MMessage> getQuestionsAndAnswers();
	
	/**
	 * Get question's text
	 * 
	 * @param mid The mId of the question
	 * @return The string associated with that question
	 */
	public String getQuestionText(String mid);
	
	/**
	 * Add a new question or answer in Q & A capability
	 * @param message The question or answer to be added
	 */
	public void addNewMessage(IG2MMessage message);
	
	/**
	 * Subscribe to updates in the question and answer capability
	 * @param listener
	 */
	public void registerListener(IQAndACapabilityToggleListener listener);
	/**
	 * Subscribe to message updates in the question and answer capability
	 * @param listener
	 */
	public void registerListener(IQAndAMessageListener listener);
	
	/**
	 * Unsubscribe from updates in the question and answer capability
	 * @param listener
	 */
	public void unregisterListener(IQAndACapabilityToggleListener listener);
	/**
	 * Unsubscribe from message updates in the question and answer capability
	 * @param listener
	 */
	public void unregisterListener(IQAndAMessageListener listener);
	
	/**
	 * The callback carries the new canQAndA value, so listeners need not call canQAndA() again.
	 */
	public interface IQAndACapabilityToggleListener {
		/**
		 * Called when the question and capability is toggled for when this user is logged in
		 */
		public void onQAndACapabilityToggled(boolean canQAndA);
	}
	
	public interface IQAndAMessageListener {
		/**
		 * The callback carries no data. Re-read getQuestionsAndAnswers() to see the change.
		 */
		public void onMessageListUpdated();
	}
}
