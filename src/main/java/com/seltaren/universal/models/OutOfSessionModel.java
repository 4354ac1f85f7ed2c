/*
 * Holds, as a process-wide singleton, what the app keeps about a session after leaving it:
 * identifiers, product, role, audio mode and why the user left. Fields are plain values set and
 * read through the interface, and getLeaveReasonString turns the leave reason into a localized
 * message.
 */
package com.seltaren.universal.models;

import android.content.Context;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.Product;

public class OutOfSessionModel implements IOutOfSessionModel
{
   /**
    * Created lazily in getInstance while holding the class lock.
    */
   private static IOutOfSessionModel _instance = null;

   private String                    _amid;
   private String                    _audioMode;
   private String                    _meetingId;
   private Product                   _product;
   private String                    _role;
   private String                    _sessionId;
   private String                    _sessionTrackingId;
   private LeaveReason               _leaveReason;

   /**
    * Starts as LEFT, so a reason is available even if none is ever set.
    */
   private OutOfSessionModel()
   {
      _leaveReason = LeaveReason.LEFT;
   }

   /**
    * Synchronized so that two threads cannot each create an instance; the getters and setters are
    * not synchronized.
    */
   public synchronized static IOutOfSessionModel getInstance()
   {
      if(_instance == null)
         _instance = new OutOfSessionModel();

      return _instance;
   }

   @Override
   public String getAmid()
   {
      return _amid;
   }

   @Override
   public String getAudioMode()
   {
      return _audioMode;
   }

   @Override
   public LeaveReason getLeaveReason()
   {
      return _leaveReason;
   }

   /**
    * LEFT, and any other reason without a case of its own, falls to the default left-session
    * message.
    */
   @Override
   public String getLeaveReasonString(Context context)
   {
      String res = null;

      // This must generate a string for all of the possible enum values that can be defined in IOutOfSessionModel
      switch(_leaveReason)
      {
         case SESSION_SHUTDOWN:
            res = context.getString(R.string.Organizer_Ends_Session);
            break;
         case ENDED_FOR_ALL:
            res = context.getString(R.string.Ended_Session_For_Everyone);
            break;
         case DISMISSED:
            res = context.getString(R.string.Participant_Me_Dismissed_Title);
            break;
         case LOST_CONNECTION:
            res = context.getString(R.string.Lost_Connection_Title);
            break;
         case RECONNECTION_FAILED:
            res = context.getString(R.string.Unable_To_Reconnect_Meeting);
            break;
         default :
            res = context.getString(R.string.Attendee_Left_Session);
            break;
      }

      return res;
   }

   @Override
   public String getMeetingId()
   {
      return _meetingId;
   }

   @Override
   public Product getProduct()
   {
      return _product;
   }

   @Override
   public String getRole()
   {
      return _role;
   }

   @Override
   public String getSessionId()
   {
      return _sessionId;
   }

   @Override
   public String getSessionTrackingId()
   {
      return _sessionTrackingId;
   }

   @Override
   public void setAmid(String amid)
   {
      _amid = amid;
   }

   @Override
   public void setAudioMode(String mode)
   {
      _audioMode = mode;

   }

   @Override
   public void setLeaveReason(LeaveReason leaveReason)
   {
      // A session shutdown must not override an ended-for-all reason
      if(leaveReason != LeaveReason.SESSION_SHUTDOWN || _leaveReason != LeaveReason.ENDED_FOR_ALL)
      {
         _leaveReason = leaveReason;
      }
   }

   @Override
   public void setMeetingId(String meetingId)
   {
      _meetingId = meetingId;
   }

   @Override
   public void setProduct(Product product)
   {
      _product = product;
   }

   @Override
   public void setRole(String role)
   {
      _role = role;
   }

   @Override
   public void setSessionId(String sessionId)
   {
      _sessionId = sessionId;
   }

   @Override
   public void setSessionTrackingId(String sessionTrackingId)
   {
      _sessionTrackingId = sessionTrackingId;
   }
}
