package com.seltaren.universal.models;

import java.util.ArrayList;

/**
 * This is the poll info class. 
 */
public class WebinarPollInfo
{
  private String _pollID = null;
  private String _question = null;
  private int _numOfAnswers = 0;
  private ArrayList<Answer> _ansList = null;
  private boolean _isMultipleChoice = false;
  private int _selectionCnt = 0;
  private int _numOfPossibleVoters = 0;
  private int _numOfActualVoters = 0;
  
  /**
   * The answers start unselected with zero votes, and the voter counts stay 0. The array must not
   * be null.
   */
  public WebinarPollInfo ( String pollId, String question, ArrayList <String> array,boolean isMultipleChoice )
  {
    _pollID = pollId;
    _question = question;
    _numOfAnswers = array.size();
    _isMultipleChoice = isMultipleChoice;
    _ansList = new ArrayList<Answer> ( _numOfAnswers );
    initializeAnsList ( array );
  }
  
  public int getActualNumOfVoters()
  {
    return _numOfActualVoters;
  }
  
  
  public ArrayList<Answer> getAnswerslist()
  {
    return _ansList;
  }

  
  public String getPollID()
  {
    return _pollID;
  }
  
  
  public int getPossibleNumOfVoters()
  {
    return _numOfPossibleVoters;
  }
  
  public String getQuestion()
  {
    return _question;
  }
  
  
  /**
   * Returns a short representing the answers that the user has selected.
   * Specifically, if the user has do multiple choice, each bit is toggled.
   * If the user has done single choice, this value represents which item
   * the user selected. NOTE: this value can't be interpreted unless
   * isMultipleChoice is also called.
   */
  public short getSelectedAnswers()
  {
    // Bit i stands for answer i, even for single choice. For example, answers 0 and 2 selected in
    // a multiple-choice poll give 0b101 = 5, and answer 2 alone in a single-choice poll gives 4,
    // not 2. Each i is visited once, so XOR acts like OR. A short holds only answers 0 to 15.
    short retSelected = 0x0000;
    for ( short i = 0; i < _numOfAnswers; i++ )
    {
      if( _ansList.get( i )._selection )
      {
        short tmp = ( short )( 0x0001 << i );
        if ( _isMultipleChoice)
        {
          retSelected = ( short )( retSelected ^ tmp );
        }
        else 
        {
          retSelected = tmp;
        }
      }
    }
    return retSelected;
  }
  
  /**
   * Obtains the number of answer the user has selected.
   * @return The cout of the items the user has picked as the answer.
   */
  public int getSelectionCnt()
  {
    return _selectionCnt;
  }
  
  
  public boolean isMultipleChoice()
  {
    return _isMultipleChoice;
  }
  
  /**
   * selection must be a valid index into the answer list. _selectionCnt moves by exactly one per
   * call, based only on isSelected and not on the answer's previous state.
   */
  public void setUserSelection( int selection, boolean isSelected )
  {
    // Reset all of the selections and set only the user selection, if the poll
    // isn't multiple choice. If it is multiple choice,clicking an answer simply
    // toggles that answers selection state.
    for ( Answer ans : _ansList )
    {
      if( !_isMultipleChoice)
      {
        ans._selection = false;
      }
    }
    
    _ansList.get( selection )._selection = isSelected;
    if ( isSelected )
    {
      ++_selectionCnt;
    }
    else
    {
      --_selectionCnt;
    }
  }
  
  
  private void initializeAnsList( ArrayList<String> array )
  {
    for ( String ans : array )
    {
      _ansList.add( new Answer ( ans ) );
    }
  }
  
  /**
   * Stores the given list itself rather than copying it, so later changes to that list show up
   * here.
   */
  public WebinarPollInfo ( String pollId, String question,
                          ArrayList <Answer> array, boolean isMultipleChoice,
                          int numOfPossibleVoters, int numOfActualVoters )
  {
    _pollID = pollId;
    _question = question;
    _numOfAnswers = array.size();
    _isMultipleChoice = isMultipleChoice;
    _numOfPossibleVoters = numOfPossibleVoters;
    _numOfActualVoters = numOfActualVoters;
    _ansList = array;
  }
  
  public static class Answer
  {
    /**
     * The text of that answer.
     */
    private String _answer = null;
    
    /**
     * The number of votes for this answer.
     */
    private int _numOfvotes = 0;
    
    /**
     * Whether or not the user has selected this answer.
     */
    private boolean _selection = false;
    
    public Answer ( String ans )
    {
      _answer = ans;
    }
    
    public Answer ( String answer, int numOfvotes   )
    {
      _answer = answer;
      _numOfvotes = numOfvotes;
    }
    
    public boolean getAnsSelection()
    {
      return _selection;
    }
    
    public String getAnswerText()
    {
      return _answer;
    }
    
    public int getNumberOfVotes ()
    {
      return _numOfvotes;
    }
  }
}
