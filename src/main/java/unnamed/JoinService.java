/*
 * Joins a meeting or webinar by first working out which back end serves it, then sending the join
 * there and translating the result. sendRequest picks the route: a webinar key selects the webinar
 * config, and an invalid token on an auth-required meeting gets a fixed non-legacy config.
 * Otherwise the injected name lookup supplies the service type. startJoin wraps the caller's
 * callback in a JoinCallback, which reads the session record the join left in MeetingInfoModelImpl
 * and maps it to a join code. From there it may rejoin, or start a PollTask that reissues the join
 * after a five-second wait.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import unnamed.MeetingStatus.Status;

/**
 * JoinService can be used to join a webinar or meeting. It fetches the service type of the
 * meeting, then routes the meeting join request to the correct service object.
 */
public class JoinService implements HttpRequester {
    
  /**
   * Injected. It is used only when neither a webinar key nor the invalid-token path decides the
   * route, to fetch the meeting's service type by its id.
   */
  @Inject
  private NameRequestApi meetingService;

  /**
   * Sits between a join back end and the caller's callback, and keeps the token so that a retry
   * through startJoin can reuse it. The caller normally receives the translated code with the
   * meeting as data. When a webinar retry is started, the caller hears only the retry's outcome.
   */
  class JoinCallback implements ResponseCallback
  {
    private AuthTokenInfo token;
    private MeetingStatus meeting;
    private ResponseCallback callback;
    
    public JoinCallback(AuthTokenInfo token, MeetingStatus meeting, ResponseCallback callback) {
      this.token = token;
      this.meeting = meeting;
      this.callback = callback;
    }
    
    @Override
    public void onResult(int resultCode, final Object object) {
      // Codes are translated: a success is replaced by the code from getJoinErrorCode, 3 becomes 8
      // and 22 becomes 47. Any other code, including the 2 sent after a failed lookup, becomes 1.
      int joinCallbackResult;
      
      if (resultCode == 1) {
        joinCallbackResult = getJoinErrorCode(meeting);
        
        // Both 6 and 7 save the schedule details, but only 7 also polls. The caller is still told
        // 7 at the end, so it hears about the wait while polling runs in the background.
        if (joinCallbackResult == 7 || joinCallbackResult == 6) {
          notifyScheduleInfo();
       
          if (joinCallbackResult == 7) {
            // the meeting has not started yet, keep polling
            AppEnvironment.getInstance().setEnabled(true);
            // The task is handed this JoinCallback, so a repeated 7 from the next attempt starts
            // another task. This forms a chain of polls five seconds apart.
            new PollTask(meeting, this).execute();
          }
        } else if (joinCallbackResult == 45) {
          // Code 45 is the webinar retry case. The missing or rejected registration details are
          // recorded on the meeting, where the caller can see them.
          meeting.setWebinarErrors(getWebinarErrors());
          meeting.setRetryAllowed(true);
          SessionRecord record = MeetingInfoModelImpl.getInstance().getSessionRecord();
          Boolean isLocked = record.isLocked();
          
          if ((isLocked != null) && isLocked) {
            meeting.setOrganizerOwned(true);
          }
        
          // If no error forbids joining and all four identity fields are present, the join is
          // resent with the same token and callback. This call then returns without reporting 45.
          if (canJoinLocally(meeting)) {
            startJoin(token, meeting, callback);
            return;
          }
        }
      } else if (resultCode == 3) {
        joinCallbackResult = 8;
      } else if (resultCode == 22) {
        joinCallbackResult = 47;
      } else {
        joinCallbackResult = 1;
      }
      callback.onResult(joinCallbackResult, meeting);
    }
  }

  /**
   * Runs one delayed rejoin off the main thread. Repetition comes from JoinCallback starting a new
   * task, not from a loop here.
   */
  class PollTask extends AsyncTask
  {
    private MeetingStatus meeting;
    private ResponseCallback callback;
    
    public PollTask(MeetingStatus meeting, ResponseCallback callback)
    {
      this.meeting = meeting;
      this.callback = callback;
    }

    protected Integer pollUntilStarted(Object... nothing)
    {
      if (!meeting.isStarted()) {
        try
        {
          // delay for 5 seconds in between meeting status polls
          Thread.sleep(5000);
          Log2.debug("Polling... (meeting hasn't started yet)");
          // issue join request again
          if (meeting.isWebinar()) {
            WebinarService.getInstance().join(meeting, callback);
          } else {
            // Polls go through the overload without a token, so the legacy path sends no auth
            // token even if the first join had one.
            LegacyMeetingService.getInstance().sendRequest(meeting, callback);
          }
        } catch (Exception e) {
          String message = "PollTask.doInBackground() ";
          Log3.log(message, e);
          // A failed sleep or send is logged and rethrown unchecked, which ends the task without a
          // result.
          throw new RuntimeException(message, e);
        }
      }

      return null;
    }

    @Override
    protected Object doInBackground(Object[] nothing){
      return pollUntilStarted(nothing);
    }

  }

  /**
   * Derives the join code from the session record stored in MeetingInfoModelImpl; that record must
   * exist. Version checks come first: a forced upgrade gives 38, and an available upgrade on an
   * unregistered install gives 37. Otherwise an explicit non-public flag gives 35, a hidden record
   * with retries of 44 gives 45, and anything else returns retries itself. Example: public null,
   * hidden true and retries 44 give 45, while public true and retries 7 give 7, which JoinCallback
   * treats as not started.
   */
  private int getJoinErrorCode(MeetingStatus meeting) {
    int joinResult;

    SessionRecord record = MeetingInfoModelImpl.getInstance().getSessionRecord();
    Boolean isPublic = record.isPublic();
    Boolean isHidden = record.isHidden();
    Integer retries = record.getRetries();

    VersionChecker.getInstance().reset();
    if (VersionChecker.getInstance().isNewVersionAvailable()) {
      if (VersionChecker.getInstance().isForceUpgradeRequired()) {
        return 38;
      }
      if (!AppEnvironment.getInstance().isRegistered()) {
        return 37;
      }
    }

    if ((isPublic != null) && !isPublic) {
      joinResult = 35;
    } else if ((isHidden != null) && isHidden && (retries == 44)) {
      joinResult = 45;
    } else {
      joinResult = retries;
    }

    return joinResult;
  }

  /**
   * Saves the title, formatted id, start time and description to MeetingDatabase. This happens
   * only for a meeting not owned by the organizer that has a session record.
   */
  private void notifyScheduleInfo() {
    MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
    SessionRecord record = model.getSessionRecord();
    String meetingId = model.getMeetingId();
    
    if (!MeetingStarter.isMeetingOwnedByOrganizer(meetingId) && (record != null)) {
      String name = record.getTitle();
      String displayId = MeetingInfoModelImpl.formatMeetingId(meetingId);
      Date startDate = record.getStartDate();
      String timeInfo = DateTimeFormatter.formatDate(startDate, DateFormat.FULL);
      
      // The time is appended only when the date formatted to non-empty text, giving a full date, a
      // comma and a long time. An active record then replaces all of it with the localized
      // Recurring text.
      if (TextUtils.isEmpty(timeInfo) == false) {
        timeInfo += ", ";
        timeInfo += DateTimeFormatter.formatTime(startDate, DateFormat.LONG);
      }
      
      if (record.isActive()) {
        timeInfo = AppEnvironment.getInstance().getContext().getString(R.string.Recurring);
      }
      String description = record.getDescription();
      MeetingDatabase.getInstance().saveMeeting(name, displayId, timeInfo, description);
    }
  }

  /**
   * Turns the record's error code, read from getUrl, into webinar statuses; a null or unrecognized
   * code gives an empty list. For MissingParam the record name is searched for field names, so
   * several statuses can result. For example, a name containing Email and Last yields
   * WebinarMissingEmail and WebinarMissingLastName.
   */
  private List<Status> getWebinarErrors() {
    List<Status> errors = new LinkedList<Status>();
    
    SessionRecord record = MeetingInfoModelImpl.getInstance().getSessionRecord();
    String errorCode = record.getUrl();
    if (errorCode != null) {
      if (errorCode.equals("MissingParam")) {
        String webinarName = record.getName();
        if (webinarName.contains("Email")) {
          errors.add(Status.WebinarMissingEmail);
        }
        
        if (webinarName.contains("First")) {
          errors.add(Status.WebinarMissingFirstName);
        }
        
        if (webinarName.contains("Last")) {
          errors.add(Status.WebinarMissingLastName);
        }
        
        if (webinarName.contains("UserID")) {
          errors.add(Status.WebinarMissingUserId);
        }
        
        if (webinarName.contains("MachineID")) {
          errors.add(Status.WebinarMissingMachineId);
        }
      }
      
      if (errorCode.equals("UserNotRegistered") || errorCode.equals("UserNotFound")) {
        errors.add(Status.WebinarNotRegistered);
      }
      
      if (errorCode.equals("DuplicateAttendee")) {
        errors.add(Status.WebinarDuplicateAttendee);
      }
      
      if (errorCode.equals("NotSupported")) {
        errors.add(Status.WebinarNotSupported);
      }
    }
    return errors;
  }

  /**
   * Returns false if any status forbids joining, or if the email, first name, last name or user id
   * is null or empty. Missing-field statuses do not block on their own; only the actual fields are
   * checked.
   */
  private boolean canJoinLocally(MeetingStatus meeting) {

    // any of these webinar errors prevents joining
    for (Status status : meeting.getErrors()) {
      if (status == Status.WebinarDuplicateAttendee) {
        return false;
      }
      if (status == Status.WebinarNotRegistered) {
        return false;
      }
      if (status == Status.WebinarNotSupported) {
        return false;
      }
      if (status == Status.WebinarRegistrantRegistrationDenied) {
        return false;
      }
      if (status == Status.WebinarExpired) {
        return false;
      }
    }
    
    List<String> requiredFields = new LinkedList<String>();
    requiredFields.add(meeting.getEmail());
    requiredFields.add(meeting.getFirstName());
    requiredFields.add(meeting.getLastName());
    requiredFields.add(meeting.getUserId());
    
    for (String required : requiredFields) {
      if (TextUtils.isEmpty(required)) {
        return false;
      }
    }

    return true;
  }

  private void startJoin(AuthTokenInfo token, MeetingStatus meeting, ResponseCallback callback) {
    JoinCallback joinCallback = new JoinCallback(token, meeting, callback);
    meeting.prepareJoin();
    
    if (meeting.isWebinar()) {
      Log2.debug("JoinService: Attempting to join Webinar");
      WebinarService.getInstance().join(meeting, joinCallback);
    } else {
      Log2.debug("JoinService: Attempting to join Meeting");
      LegacyMeetingService.getInstance().sendRequest(token, meeting, joinCallback);
    }
  }

  @Override
  public void sendRequest(MeetingStatus meeting, ResponseCallback callback) {
    sendRequest(null, meeting, callback);
  }

  @Override
  public void sendRequest(AuthTokenInfo token, final MeetingStatus meeting, final ResponseCallback callback) {
    
    // Routing order matters. A non-empty webinar key wins even over an invalid token, then comes
    // the invalid-token branch, and only then the network lookup.
    final String inputWebinarKey = meeting.getWebinarKey();

    if (inputWebinarKey != null && !inputWebinarKey.equals("")) {
      Log2.debug("JoinService: We have a webinar key. User webinar service");
      meeting.setServiceConfig(ColServiceConfigFactory.createConfig(ColService.Type.G2W1));
      startJoin(token, meeting, callback);
    } else if (token != null && !token.isValid() && meeting.isAuthRequired()) {
      ColServiceConfig config = new ColServiceConfig();
      config.setBaseUrl(UrlConfig.getInstance().getBaseUrl());
      config.setLegacy(false);
      config.setWebinar(false);
      meeting.setServiceConfig(config);
      
      startJoin(token, meeting, callback);
    } else {      
      meetingService.fetchByName(meeting.getMeetingId(), new ResponseCallback() {
          @Override
          public void onResult(int resultCode, Object data) {
            // On success the lookup's data is the service type, and startJoin then routes by
            // isWebinar. A failure goes through a JoinCallback so the caller gets a mapped code:
            // 22 becomes 47, and anything else is sent as 2 and becomes 1.
            if (resultCode == 1) {
              meeting.setServiceType((ServiceType) data);
              
              startJoin(token, meeting, callback);
            } else {
              JoinCallback joinCallback = new JoinCallback(token, meeting, callback);
              if (resultCode == 22) {
                joinCallback.onResult(22, null);
              } else {
                joinCallback.onResult(2, null);
              }
            }
          }
          
      });
    }
  }
}
