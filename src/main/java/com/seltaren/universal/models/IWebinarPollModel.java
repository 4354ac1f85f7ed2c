package com.seltaren.universal.models;

/**
 * Interface for poll data model
 * Provides methods to get the poll state and to get the poll info, ex: poll question, answer and availableOptions
 *
 */
public interface IWebinarPollModel {
	
	/**
	 * poll possible state
	 *
	 */
	public enum PollState {
		/**
		 * The ordinal() and compareTo results follow this declaration order. Reordering the
		 * constants changes any comparison or stored ordinal.
		 */
		ePollNone,
		ePollOpen,
		ePollAnswered,
		ePollClose,
		ePollResult,
		ePollHide
	};
	
	public void init();

	public void dispose();

	/**
	 * get the current poll state
	 */
	public PollState getPollState();

	/**
	 * set the current poll state
	 */
	public void setPollState(PollState state);

	/**
	 * get the information of this current poll
	 */
	public WebinarPollInfo getPollInfo();

	/**
	 * set the information of this current poll
	 */
	public void setPollInfo(WebinarPollInfo info);
	
	/**
	 * Declared separately from getPollState, and no mapping from PollState to this result is
	 * given.
	 */
	public boolean isPollInProgress();
}
