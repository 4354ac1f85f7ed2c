/*
 * Holds the state of the current meeting session as one shared instance: the meeting, session,
 * audio and video info, the user's identity, the presenter name, the organizers seen so far, and
 * the session start and end times. Setters store values, and several of them push the change to
 * each registered MeetingModelListener. prepareToJoinSession hooks the model to the session
 * connector, to shared settings and to business card events. After that, presenter and organizer
 * data update from those callbacks. dispose undoes the hooks and drops the session info objects.
 */
package com.seltaren.universal.models;

import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.businesscard.BusinessCardEvent;
import com.seltaren.sharedlib.businesscard.BusinessCardState;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.G2MBusinessCard;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.helpers.Product;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.BusinessCardManagerSingleton;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.IVideoSession;
import com.seltaren.universal.networking.rest.webinar.WebinarInfo;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;

/**
 * Singleton: the constructor is private, so instances come only from getInstance.
 */
public class MeetingModel implements IMeetingModel, ISharedSettingsListener
{
   private boolean _notificationJoin;
   /**
    * Organizers keyed by participant id, maintained by HandleBusinessCard. Entries match on id
    * alone, so a renamed organizer replaces its old entry.
    */
   private ArrayList<OrganizerInfo> _organizersInfo = new ArrayList<OrganizerInfo>();
   private boolean _widgetJoin;
   /**
    * These two listener objects are created once, so dispose can unregister the same instances
    * that prepareToJoinSession registered.
    */
   private SessionListener _sessionListener = new SessionListener();
   private HandleBusinessCard businessCardHandler = new HandleBusinessCard();

   @Override
   public void prepareToJoinSession()
   {
      // Call this before joining so that presenter changes, subject overrides and business card
      // changes reach this model. dispose reverses these registrations.
      MCSConnector.getInstance().registerListener(_sessionListener);
      SharedSettingsMgrSingleton.getInstance().addListener(SETTING_NAME, this);
      BusinessCardManagerSingleton.getInstance().addEventListener(BusinessCardEvent.BUSINESS_CARD_CHANGE,
                                                                  businessCardHandler);
   }

   public boolean isWidgetJoin()
   {
      return _widgetJoin;
   }

   @Override
   public void registerListener(MeetingModelListener listener)
   {
      _listenersManager.registerListener(listener);
   }

   public void setWidgetJoin(boolean join)
   {
      this._widgetJoin = join;
   }

   @Override
   public boolean isWebinar()
   {
      // A null meeting info is not a WebinarInfo, so this returns false before any info is set or
      // after dispose.
      return _meetingInfo instanceof WebinarInfo;
   }

   @Override
   public boolean isNotificationJoin()
   {
      return _notificationJoin;
   }

   @Override
   public void setNotificationJoin(boolean pnJoin)
   {
      _notificationJoin = pnJoin;
   }

   @Override
   public Product getProduct()
   {
      Product eProduct = null;
      // Any info that is not a WebinarInfo, including null, maps to GoToMeeting.
      if (_meetingInfo instanceof WebinarInfo)
      {
         eProduct = Product.GoToWebinar;
      }
      else
      {
         eProduct = Product.GoToMeeting;
      }
      return eProduct;
   }

   @Override
   public void sharedSettingsEnabled()
   {
   }

   @Override
   public void newSettingEvent(String msSetting, int miClientId, ECContainer mecOldValue)
   {
      // The subject override is only handled as a global setting, so a per-client event is only
      // logged.
      Log.error("Meeting subject is only a global setting");
   }

   @Override
   public void newGlobalSettingEvent(String msSetting, ECContainer mecOldValue)
   {
      //Meeting subject is only a global setting, change it only globally
      String msMeetingSubject = mecOldValue.getString("Subject");
      // The container argument is read under the key "Subject", and the value replaces the subject
      // on the current meeting info before listeners are told. This needs _meetingInfo to be set.
      _meetingInfo.setSubject(msMeetingSubject);
      // Each notify loop in this class holds the listener manager's lock while iterating and skips
      // null entries.
      synchronized (_listenersManager)
      {
         for (MeetingModelListener listener : _listenersManager)
         {
            if (listener != null)
            {
               listener.updateMeetingTitle(msMeetingSubject);
            }
         }
      }
   }

   @Override
   public String getMeetingId()
   {
      // The meeting id lives in shared preferences rather than a field, so dispose does not clear
      // it.
      return G2MSharedPreferences.getMeetingID();
   }

   @Override
   public void dispose()
   {
      Log.debug("MeetingModel.dispose()");
      // The session listener is always removed. The settings and business card listeners are
      // removed only while a session still exists.
      MCSConnector.getInstance().unregisterListener(_sessionListener);
      if (MCSConnector.getInstance().sessionExists())
      {
         SharedSettingsMgrSingleton.getInstance().removeListener(SETTING_NAME);
         BusinessCardManagerSingleton.getInstance().removeEventListener(
               BusinessCardEvent.BUSINESS_CARD_CHANGE);
      }
      // Only the four info objects are cleared. The join URL, webinar key, user ID, tracking id
      // and presenter name keep their values.
      _videoSessionInfo = null;
      _audioInfo = null;
      _sessioninfo = null;
      _meetingInfo = null;
   }

   @Override
   public void unregisterListener(MeetingModelListener listener)
   {
      _listenersManager.unregisterListener(listener);
   }

   @Override
   public void setMeetingId(String meetingId)
   {
      // The id is persisted first, so listeners that read getMeetingId during the callback see the
      // new value.
      G2MSharedPreferences.setMeetingId(meetingId);
      synchronized (_listenersManager)
      {
         for (MeetingModelListener listener : _listenersManager)
         {
            if (listener != null)
            {
               listener.onMeetingIdChanged(meetingId);
            }
         }
      }
   }

   @Override
   public IAudioInfo getAudioInfo()
   {
      return _audioInfo;
   }

   @Override
   public void setAudioInfo(IAudioInfo audioInfo)
   {
      this._audioInfo = audioInfo;
   }

   @Override
   public String getJoinUrl()
   {
      return _joinUrl;
   }

   @Override
   public void setJoinUrl(String joinUrl)
   {
      this._joinUrl = joinUrl;
   }

   @Override
   public IMeetingInfo getMeetingInfo()
   {
      return _meetingInfo;
   }

   public void setMeetingInfo(IMeetingInfo meetingInfo)
   {
      this._meetingInfo = meetingInfo;
      synchronized (_listenersManager)
      {
         for (MeetingModelListener listener : _listenersManager)
         {
            if (listener != null)
            {
               listener.updateMeetingInfo(_meetingInfo);
            }
         }
      }
      // After listeners are told, the product derived from the new info is handed to
      // OutOfSessionModel.
      OutOfSessionModel.getInstance().setProduct(getProduct());
   }

   @Override
   public String getPresenterName()
   {
      return _presenter;
   }

   @Override
   public ISessionInfo getSessionInfo()
   {
      return _sessioninfo;
   }

   @Override
   public void setSessionInfo(ISessionInfo sessioninfo)
   {
      this._sessioninfo = sessioninfo;
   }

   public String getSessionTrackingId()
   {
      return _sessionTrackingId;
   }

   public void setSessionTrackingId(String sessionTrackingId)
   {
      this._sessionTrackingId = sessionTrackingId;
   }

   @Override
   public String getUserEmail()
   {
      // Like the meeting id and user name, the email is stored in preferences rather than in this
      // object.
      return G2MSharedPreferences.getUserEmail();
   }

   @Override
   public void setUserEmail(String userEmail)
   {
      G2MSharedPreferences.setUserEmail(userEmail);
      synchronized (_listenersManager)
      {
         for (MeetingModelListener listener : _listenersManager)
         {
            if (listener != null)
            {
               listener.onUserEmailChanged(userEmail);
            }
         }
      }
   }

   @Override
   public String getUserID()
   {
      return _userID;
   }

   @Override
   public void setUserID(String userID)
   {
      this._userID = userID;
   }

   @Override
   public String getUserName()
   {
      return G2MSharedPreferences.getUserName();
   }

   @Override
   public void setUserName(String userName)
   {
      G2MSharedPreferences.setUserName(userName);
      synchronized (_listenersManager)
      {
         for (MeetingModelListener listener : _listenersManager)
         {
            if (listener != null)
            {
               listener.onUserNameChanged(userName);
            }
         }
      }
   }

   @Override
   public IVideoSession getVideoSessionInfo()
   {
      return _videoSessionInfo;
   }

   @Override
   public void setVideoSessionInfo(IVideoSession videoSessionInfo)
   {
      this._videoSessionInfo = videoSessionInfo;
   }

   @Override
   public String getWebinarKey()
   {
      return _webinarKey;
   }

   @Override
   public void setWebinarKey(String webinarKey)
   {
      this._webinarKey = webinarKey;
   }

   @Override
   public void setSessionStartTime()
   {
      _sessionStartTime = System.currentTimeMillis();
   }

   @Override
   public void setSessionEndTime()
   {
      _sessionEndTime = System.currentTimeMillis();
   }

   @Override
   public int getSessionDuration()
   {
      // The difference is converted to whole minutes by integer division, truncating any
      // remainder. For example, start 1000 and end 151000 give 150000 ms / 60000 = 2 minutes.
      return (int) (_sessionEndTime - _sessionStartTime) / (60 * 1000);
   }

   @Override
   public void resetSessionDuration()
   {
      // Zeroing both times makes getSessionDuration return 0 until the times are set again.
      _sessionStartTime = 0;
      _sessionEndTime = 0;
   }

   public static String addMeetingIdSeparators(String meetingId)
   {
      // Existing dashes are stripped first, so already formatted input is re-formatted rather than
      // doubled. A null id throws.
      String msg = meetingId.replaceAll("-", "");
      StringBuilder sb = new StringBuilder(msg);
      // The second insert index applies to the string after the first dash was added, so it lands
      // after six original characters. "123456789" becomes "123-456789" and then "123-456-789".
      // "1234" gives "123-4", and a three-character id is returned unchanged.
      if (sb.length() > _ADD_SEPARATOR_POS_3)
      {
         sb.insert(_ADD_SEPARATOR_POS_3, _SEPARATOR);
      }
      if (sb.length() > _ADD_SEPARATOR_POS_7)
      {
         sb.insert(_ADD_SEPARATOR_POS_7, _SEPARATOR);
      }
      return sb.toString();
   }

   public static synchronized MeetingModel getInstance()
   {
      // Synchronized so that concurrent first calls create only one instance.
      if (_instance == null)
      {
         _instance = new MeetingModel();
      }
      return _instance;
   }

   @Override
   public void invalidate()
   {
      // Sets these to null, unlike their initial values: the join URL starts as "" and the webinar
      // key starts as null.
      _webinarKey = null;
      _joinUrl = null;
   }

   private class HandleBusinessCard extends EventListener
   {
      public HandleBusinessCard()
      {
      }

      @Override
      public void handleEvent(Event event)
      {
         // The event and its card are cast directly, so any other event or card type throws
         // ClassCastException here.
         BusinessCardEvent businessCardStateEvent = (BusinessCardEvent) event;
         G2MBusinessCard businessCard = (G2MBusinessCard) businessCardStateEvent.businessCard;
         // Only cards whose role is ORGANIZER, in any letter case, update the organizer list.
         if ("ORGANIZER".equalsIgnoreCase(businessCard.getRole()))
         {
            Integer participantId = businessCard.getId();
            // A fresh entry is built for each event. Because equality uses only the id, remove and
            // indexOf find an existing entry with the same participant. set then replaces it so
            // the stored name is refreshed.
            OrganizerInfo organizerInfo = new OrganizerInfo(participantId, businessCard.getName());
            if (BusinessCardState.GONE.equals(businessCard.getState()))
            {
               _organizersInfo.remove(organizerInfo);
            }
            else
            {
               int index = _organizersInfo.indexOf(organizerInfo);
               if (index == -1)
               {
                  _organizersInfo.add(organizerInfo);
               }
               else
               {
                  _organizersInfo.set(index, organizerInfo);
               }
            }
         }
         // This presenter check runs for every card, not only organizers, and needs _sessioninfo
         // to be set.
         int presenterId = _sessioninfo.getPresenterId();
         if (businessCard.getId() == presenterId)
         {
            updatePresenter(businessCard);
         }
      }
   }

   private class SessionListener extends MSessionListener
   {
      public SessionListener()
      {
      };

      @Override
      public void presenterChanged(int prevPresenterId)
      {
         try
         {
            // The card for the id passed in is looked up and its name becomes the presenter.
            G2MBusinessCard businessCard = (G2MBusinessCard) BusinessCardManagerSingleton.getInstance().getBusinessCard(
                  prevPresenterId);
            updatePresenter(businessCard);
         }
         catch (Exception e)
         {
            // Any failure during the lookup or cast is logged and swallowed, so the session
            // listener keeps receiving callbacks.
            ExceptionLogger.log("WaitingRoomModel.SessionListener.presenterChanged()", e);
         }
      }
   }

   private void updatePresenter(G2MBusinessCard businessCard)
   {
      // A missing card, or one that has left (GONE), clears the presenter to "". Listeners are
      // notified even when the name did not change.
      if (businessCard == null)
      {
         _presenter = "";
      }
      else if (businessCard.getState() == BusinessCardState.GONE)
      {
         _presenter = "";
      }
      else
      {
         _presenter = businessCard.getName();
      }
      synchronized (_listenersManager)
      {
         for (MeetingModelListener listener : _listenersManager)
         {
            if (listener != null)
            {
               listener.updatePresenter(_presenter);
            }
         }
      }
   }

   private String _joinUrl = "";
   /**
    * Null until the first business card or presenter change reaches updatePresenter.
    */
   private String _presenter;
   private String _sessionTrackingId = "";
   private String _userID = "";
   private String _webinarKey;
   private long _sessionStartTime;
   private long _sessionEndTime;

   /**
    * Final because every notify loop in this class synchronizes on this object.
    */
   private final ListenersManager<MeetingModelListener> _listenersManager = new ListenersManager<MeetingModelListener>();

   private IVideoSession _videoSessionInfo = null;
   private IAudioInfo _audioInfo = null;
   private ISessionInfo _sessioninfo = null;
   private IMeetingInfo _meetingInfo = null;

   private static MeetingModel _instance;
   /**
    * Shared settings key under which the meeting subject override is received.
    */
   private static final String SETTING_NAME = "MeetingSubjectOverride";
   private static final char _SEPARATOR = '-';
   /**
    * Insert positions used by addMeetingIdSeparators. The second one already counts the first
    * dash.
    */
   private static final int _ADD_SEPARATOR_POS_3 = 3;
   private static final int _ADD_SEPARATOR_POS_7 = 7;

   private final class OrganizerInfo
   {
      public OrganizerInfo(int id, String name)
      {
         super();
         this._id = id;
         this._name = name;
      }

      @Override
      public boolean equals(Object obj)
      {
         // Compares only the participant id and casts without a type check, so comparing with a
         // non-OrganizerInfo object throws.
         return ((obj != null) && (this._id == ((OrganizerInfo) obj)._id));
      }

      private int _id;
      private String _name;
   }

   private MeetingModel()
   {
   }
}
