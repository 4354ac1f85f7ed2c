/*
 * Shows the attendee list, choosing at creation between a chat layout and controller (when in a
 * session with chat enabled) or a plain ListView-backed controller otherwise. The chosen
 * controller receives up and down key events and is destroyed with the activity.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import unnamed.AttendeeListController;
import unnamed.AttendeeListViewController;
import unnamed.AppLogger;
import unnamed.ChatAttendeeListController;

public class AttendeeListActivity extends G2MBaseActivity
{
  private AttendeeListController listController = null; 

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if( G2MApplication.instance.isInSession() && G2MApplication.instance.getSession().getChatManager().isChatEnabled()) {
      setContentView(R.layout.attendeelist_chat);
      listController = new ChatAttendeeListController();
      // The chat controller gets no ListView, unlike the plain controller below.
      listController.init(null, this); 
    } else {
      AppLogger.debug(" hitting change of attendee layout============================================");
      setContentView(R.layout.attendeelist);
      listController = new AttendeeListViewController();
      listController.init((ListView)findViewById(R.id.attendees), this);      
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    listController.destroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result = false;
    
    switch(keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back is handed to the parent activity and counted as handled, so super never sees it.
        getParent().onKeyDown(keyCode, event);
        result = true;
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        // Up and down reach the controller but leave result false, so super.onKeyDown also runs
        // for them.
        listController.onKeyEvent(keyCode, event);
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        listController.onKeyEvent(keyCode, event);
        break;
      default:
        break;
    }

    return result?true:super.onKeyDown(keyCode, event);
  }
}
