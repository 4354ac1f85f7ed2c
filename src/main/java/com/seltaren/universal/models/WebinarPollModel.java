package com.seltaren.universal.models;

import com.seltaren.universal.services.IWebinarPollService;
import com.seltaren.universal.services.WebinarPollService;

/**
 * Webinar poll model which listens to the webinar poll service and
 * manages the state of the webinar poll.
 */
public class WebinarPollModel 
implements IWebinarPollModel, IWebinarPollService.IPollStateListener 
{
  private static IWebinarPollModel _instance = null;
  private PollState _currentPollState = PollState.ePollNone;
  private WebinarPollInfo _pollInfo;
  
  private WebinarPollModel() 
  {
    
  }
 
  /**
   * Lazily created. "synchronized" prevents two threads from creating separate instances.
   */
  public synchronized static IWebinarPollModel getInstance() 
  {
    if ( _instance == null ) 
    {
      _instance = new WebinarPollModel();
    }
  
    return _instance;
  }
  
  /**
   * Resets the state but keeps _pollInfo.
   */
  public void dispose()
  {
    _currentPollState = PollState.ePollNone;
    WebinarPollService.getInstance().unregisterListener( this );
  }
  
  public WebinarPollInfo getPollInfo()
  {
    return _pollInfo;
  }
  
  public PollState getPollState()
  {
    return _currentPollState;
  }
  
  public void init()
  {
    WebinarPollService.getInstance().registerListener( this );
  }
  
  /**
   * provided as a convenience for clients to send to a UI model that might
   * need to know something other than "Is any poll active".
   */
  public boolean isPollInProgress()
  {
    boolean isInProgress = false;
    
    // Answered, open and result count as in progress; none, close and hide do not.
    if ( _currentPollState.equals( PollState.ePollAnswered ) ||
         _currentPollState.equals( PollState.ePollOpen ) || 
         _currentPollState.equals( PollState.ePollResult ) )
    {
      isInProgress = true;
    }
    
    return isInProgress;
  }
  
  /**
   * Poll info is cleared, so getPollInfo returns null after a close until setPollInfo is called
   * again.
   */
  public void onPollClosed()
  {
    _currentPollState = PollState.ePollClose;
    
    if ( _pollInfo != null )
    {
      _pollInfo = null;
    }
  }
  
  /**
   * Opening a poll does not set poll info; clients supply it through setPollInfo.
   */
  public void onPollOpened()
  {
    _currentPollState = PollState.ePollOpen; 
  }
  
  public void onPollResultHide() 
  {
    _currentPollState = PollState.ePollHide;
  }

  public void onPollResultShared()
  {
    _currentPollState = PollState.ePollResult;
  }
  
  /**
   * this method is provided as convenience for clients. It is expected that
   * clients will use this instead of creating their own set of state because 
   * different pollinfos may be known about. For instance, when a
   * pollView is active, it needs to know what the poll that was active when
   * it opened is (it may not be the same anymore) to be able to display
   * it properly.
   */
  public void setPollInfo( WebinarPollInfo info )
  {
    _pollInfo = info;
  }
  
  public void setPollState( PollState state )
  {
    _currentPollState = state;
  }
}
