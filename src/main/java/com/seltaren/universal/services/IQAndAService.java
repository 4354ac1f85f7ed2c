/*
 * Declares a question-and-answer contract: channel lifecycle calls, a call to send a question, and
 * the key names expected in messages from the server.
 */
package com.seltaren.universal.services;

/**
 * Handles Question and Answer interaction for a GoToWebinar
 *
 */
public interface IQAndAService 
{
    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant
     * shared by every implementer; its unit is not stated here.
     */
    public static final int deleteInterval = 1000;

    void initChannels();
    void startChannels();
    void dispose();
    void sendQuestion(String question);

    //Messages from server
    static final String QANDA_ID = "ID";
    static final String QANDA_POSTER_QUESTIONID = "AskerQID";
    static final String QANDA_ANSWERER_ANSWERID = "AnswererAnswerID";
    static final String QANDA_POSTER = "AskerUserID";
    static final String QANDA_ANSWERERID = "AnswererUserID";
    static final String QANDA_QUESTION = "Question";
    static final String QANDA_ANSWER = "AnswerText";
    static final String QANDA_PRIORITY = "Priority";
    static final String QANDA_TIMEPOSTED = "TimeAsked";
    static final String QANDA_TIMEANSWERED = "TimeAnswered";
    static final String QANDA_LASTUPDATETIME = "LastUpdateTime";
    static final String QANDA_TO_ALL = "ToAll";
    static final String QANDA_OWNER = "Owner";

}
