package com.seltaren.android.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import java.util.HashSet;

import unnamed.ChildActivity;

/**
 * Base activity that records the intents it has started and tracks which child receives forwarded
 * back-key messages.
 */
public class ActivityGroup extends G2MBaseActivity
{
  protected ChildActivity currentChild = null;  // The current child activity to receive back key messages in the message handler

  /** Set of intents that we have started.
   */

  private HashSet<String> startedIntents = new HashSet<String>();

  // Check if a child activity is currently running
  private boolean hasStartedActivity(Activity activity)
  {
    boolean hasActivity = false;
    if(activity == null) {
      return false;
    }

    // Matching is by intent URI for this context and the activity's class. Any instance of a class
    // that was ever started matches, because entries are only added.
    Intent intent = new Intent(this, activity.getClass());
    hasActivity = startedIntents.contains(intent.toUri(0));

    return hasActivity;
  }

  @Override
  public boolean handleMessage(Message msg)
  {
    super.handleMessage(msg);

    switch(msg.what) {
      // Back key: forwarded as -3 to the current child, and only when no dialog is open.
      case -5:
        if(currentChild != null) { // In which case, it'll handle the message
          if(currentDialog == null) { //if there's no dialog, pass the call back key to the current child
            Message childMessage = new Message();
            childMessage.what = -3;
            childMessage.obj = currentChild;
            super.handleMessage(childMessage); //Let the super class handle the forwarded message
          }
        }
        break;
      case -10:
        // Clears currentChild only when the sender is the current child, so a late message from an
        // older child leaves a newer one in place.
        if(hasStartedActivity((Activity) msg.obj) && (currentChild == msg.obj)) {
          currentChild = null;
        }
        break;
      case -9:
        if(hasStartedActivity((Activity) msg.obj)) {
          currentChild = (ChildActivity) msg.obj;
        }
        break;
      default:
        break;
    }
    // Always reports the message as handled.
    return true;
  }

  // Record every started intent
  @Override
  public void startActivity(Intent intent)
  {
    super.startActivity(intent);
    // The toUri(0) string is the key hasStartedActivity looks up.
    startedIntents.add(intent.toUri(0));
  }
}
