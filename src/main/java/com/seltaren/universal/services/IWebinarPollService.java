package com.seltaren.universal.services;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.universal.models.WebinarPollInfo;

/**
 * Handles polling events for when an organizer opens, closes, or shares the results of a poll
 *
 */
public interface IWebinarPollService
{
    /**
     * The callbacks carry no arguments, so a listener learns only which state change happened, not
     * which poll.
     */
    interface IPollStateListener
    {
        void onPollOpened();
        void onPollClosed();
        void onPollResultShared();
        void onPollResultHide();
    }

    /**
     * Separate from IQAndAService.deleteInterval, which is 1000, so changing one leaves the other
     * alone.
     */
    public static final int deleteInterval = 2000;

    /**
     * Keys are case-sensitive and follow no single style (pollID vs NumAnswers). Copy each one
     * exactly rather than deriving it from the constant name.
     */
    static final String POLL_ID                       = "pollID";
    static final String POLL_QUESTION                 = "Question";
    static final String POLL_ANSWERS                  = "Answers";
    static final String POLL_NUM_POSSIBLE_VOTERS      = "NumPossibleVoters";
    static final String POLL_NUM_ACTUAL_VOTERS        = "NumActualVoters";
    static final String POLL_NUMANSWERS               = "NumAnswers";
    static final String POLL_ISMULTIPLECHOICE         = "IsMultipleChoice";
    static final String POLLS_OR_TESTS_OPERATION      = "PollsOrTestsOperation";
    static final String POLL_ANSWER_VOTES             = "NumVotesAnswer";
    static final String POLL_ANSWER                   = "Answer";

    /**
     * Codes 1 to 4 line up in order with the four IPollStateListener callbacks. POLL_RESPONSE has
     * no matching callback.
     */
    static final int POLL_OPENED                      = 1;
    static final int POLL_ClOSED                      = 2;
    static final int POLL_RESULT_SHARED               = 3;
    static final int POLL_RESULT_HIDE                 = 4;
    static final int POLL_RESPONSE                    = 5;

    void initChannels();

    void dispose();

    void registerListener(IPollStateListener listener);

    void unregisterListener(IPollStateListener listener);

    /**
     * handler for POLLS_CHANNEL threads to convert from ECContainer to model
     *
     * @param c    ECContainer representation of a webinar poll
     * @return     model representation of a webinar poll
     */
    WebinarPollInfo fromContainer(ECContainer c);
     /**
     * handler for POLLS_CHANNEL threads to convert from model to ECContainer
     *
     * @param poll    model representation of a webinar poll
     * @return        ECContainer representation of a webinar poll
     */
     ECContainer toContainer(WebinarPollInfo poll);

     void answerPoll(WebinarPollInfo poll);


    }
