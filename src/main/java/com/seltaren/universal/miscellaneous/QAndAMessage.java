/*
 * Carries one question, its answer, a numeric id, a string id and a public-answer flag as a G2M
 * message; the values are fixed in the constructor.
 */
package com.seltaren.universal.miscellaneous;

public class QAndAMessage implements IG2MMessage
{
    private int _questionID;

    private String _questionText;

    private String _answerText;

    private boolean _isPublicAnswer;
    
    private String _QnAId;

    /**
     * Arguments come in a different order from the fields: the texts first, then the numeric id,
     * the string id and the flag.
     */
    public QAndAMessage(String questionText, String answerText, int newQuestionId, String qnAId, boolean isPublicAnswer)
    {
        _questionText = questionText;
        _answerText = answerText;
        _questionID = newQuestionId;
        _QnAId = qnAId;
        _isPublicAnswer = isPublicAnswer;
    }

    public int getQuestionID()
    {
        return _questionID;
    }

    public String getQuestionText()
    {
        return _questionText;
    }

    public String getAnswerText()
    {
        return _answerText;
    }
    
    public String getQandAId()
    {
        return _QnAId;
    }

    public boolean isPublicAnswer()
    {
        return _isPublicAnswer;
    }

}
