package com.seltaren.universal.services;

import android.text.TextUtils;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession.JoinError;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.service.ServiceResolverResource;
import com.seltaren.universal.ui.helpers.StartAndEndMeetingUtil;
import com.seltaren.universal.util.DateTime;
import com.google.inject.Inject;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A service to join sessions (meetings and webinars)
 */
public class JoinSessionService implements IJoinSessionService
{
    /**
     * Delay in milliseconds passed to Timer.schedule before a join is retried after a 7 response.
     */
    private static final int RETRY_JOIN = 5000;

    /**
     * Set by Guice injection, not by the constructor. join() needs it whenever there is no webinar
     * key and isMyMeeting() is false.
     */
    @Inject
    private IServiceResolverService _serviceResolverService;

    /**
     * Set by join() and reused by attemptJoin() for every retry.
     */
    private IJoinMeetingFlowSession _joinSessionModel;
    /**
     * Replaced on each joinSession call and on resolver failure. attemptJoin reuses the most
     * recent one.
     */
    private JoinMeetingResponseHandler _joinMeetingResponseHandler;
    /**
     * True from join() or resumePolling() until a response other than 7 arrives or pausePolling()
     * runs.
     */
    private boolean _isPolling;
    /**
     * A cancelled java.util.Timer cannot schedule again, because schedule throws
     * IllegalStateException. This is why resumePolling builds a new one.
     */
    private Timer _pollTimer;

    public JoinSessionService()
    {
        _pollTimer = new Timer();
        _isPolling = false;
    }

    /**
     Collects the join errors reported in the current meeting info
     @return list of join errors, empty if the meeting info reports no error
     */
    private List<JoinError> getJoinErrors()
    {
        // Returns an empty list, never null, when the meeting info carries no error code.
        List<JoinError> joinErrors = new LinkedList<JoinError>();

        IMeetingInfo info = MeetingModel.getInstance().getMeetingInfo();
        String errorCode = info.getError();

        if (errorCode != null)
        {
            //Put the errors into our list based on the error code
            if (errorCode.equals("MissingParam"))
            {
                // Matching is by substring, so one list can add several errors. For example, a
                // list holding Email and Last adds WebinarMissingEmail and WebinarMissingLastName.
                String missingParams = info.getMissingParamsList();
                //detect and add to the JoinError list the missing parameters
                if (missingParams.contains("Email"))
                {
                    joinErrors.add(JoinError.WebinarMissingEmail);
                }

                if (missingParams.contains("First"))
                {
                    joinErrors.add(JoinError.WebinarMissingFirstName);
                }

                if (missingParams.contains("Last"))
                {
                    joinErrors.add(JoinError.WebinarMissingLastName);
                }

                if (missingParams.contains("UserID"))
                {
                    joinErrors.add(JoinError.WebinarMissingUserId);
                }

                if (missingParams.contains("MachineID"))
                {
                    joinErrors.add(JoinError.WebinarMissingMachineId);
                }
            }

            //Detect and add to the JoinError list the other errors
            if (errorCode.equals("UserNotRegistered") ||
                    errorCode.equals("UserNotFound"))
            {
                // Both codes map to WebinarNotRegistered, which blocks the impromptu webinar join.
                joinErrors.add(JoinError.WebinarNotRegistered);
            }

            if (errorCode.equals("DuplicateAttendee"))
            {
                joinErrors.add(JoinError.WebinarDuplicateAttendee);
            }

            if (errorCode.equals("NotSupported"))
            {
                joinErrors.add(JoinError.WebinarNotSupported);
            }
        }

        return joinErrors;
    }

    /**
     Computes and returns the status code determined by analyzing the current state of the meeting info and other models
     @return int status code that corresponds to the current state of the JoinFlow
     */
    private int getSessionInfoStatus(IJoinMeetingFlowSession model)
    {
        IMeetingInfo info = MeetingModel.getInstance().getMeetingInfo();

        // A null value counts as compatible; only an explicit false gives 35.
        Boolean buildCompatible = info.isBuildCompatible();
        boolean isWebinar = MeetingModel.getInstance().isWebinar();
        Integer status = info.getStatus();


        // Checks run in priority order: 38, then 37, then 35, then 45, then the raw status.
        VersionCheck vc = VersionCheck.getInstance();
        if (vc.isNewVersionAvailable()) {
            //upgrade required
            if (vc.isUpgradeRequired()) {
                return 38;
            }

            //new version available
            if (!ApplicationModel.getInstance().getIgnoreNewEPVersions()) {
                // processResponse sets this ignore flag on a 7 response, so later retries are not
                // interrupted by 37.
                return 37;
            }
        }

        //incompatible build
        if (buildCompatible != null && !buildCompatible)
            return 35;

        //Webinar not available status and invalid credentials share status 44,
        //use the isWebinar flag to indicate that we're on webinar workflow
        if (isWebinar && status == 44)
            return 45;

        return status;
    }

    /**
     Determines whether a join is valid for an impromptu webinar attendee session
     The join is valid if none of the blocking join errors is set and all input fields are filled out.
     @param model JoinSessionModel holding input fields
     @return valid bool, true if join is valid, false otherwise
     */
    private boolean isJoinModelValidForImpromptuWebinarJoin(IJoinMeetingFlowSession model)
    {
        //List of fields that the impromptu webinar attendee should have filled out if the
        // input fields are to be marked as valid.
        List<String> inputFields = new LinkedList<String>();
        // The machine id, email and names must all be non-empty. TextUtils.isEmpty treats null and
        // "" alike.
        inputFields.add(model.getMachineId());

        //If we have flagged certain error fields, the join is invalid.
        List<JoinError> joinErrors = model.getJoinErrors();

        // Any one of these errors makes the join invalid, even when every field is filled.
        List<JoinError> invalidErrors = new LinkedList<JoinError>();
        invalidErrors.add(JoinError.WebinarDuplicateAttendee);
        invalidErrors.add(JoinError.WebinarNotRegistered);
        invalidErrors.add(JoinError.WebinarNotSupported);
        invalidErrors.add(JoinError.WebinarRegistrantRegistrationDenied);
        invalidErrors.add(JoinError.WebinarExpired);

        for(JoinError error : joinErrors) {
            if (invalidErrors.contains(error)) {
                return false;
            }
        }

        inputFields.add(model.getEmail());
        inputFields.add(model.getFirstName());
        inputFields.add(model.getLastName());

        //If all fields are not filled out, return false
        for (String field : inputFields) {
            if (TextUtils.isEmpty(field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends request to the service to join a session
     *
     * @param model session model to of session which will be joined
     * @param responseListener object implementing IServiceResponseListener which will be notified with the request
     *                         results
     */
    private void joinSession(final IJoinMeetingFlowSession model, IServiceResponseListener responseListener) {
        // A new handler for each join, so later retries from attemptJoin report to this model and
        // listener.
        _joinMeetingResponseHandler = new JoinMeetingResponseHandler(model, responseListener);
        // Clearing first keeps stale errors from blocking a re-attempt, because
        // isJoinModelValidForImpromptuWebinarJoin reads model.getJoinErrors().
        model.clearErrors();
        if (model.isWebinar()) {
            Log.debug("JoinService: Attempting to join Webinar");
            WebinarService.getWebinarService().joinWebinar(model, _joinMeetingResponseHandler);
        }
        else {
            Log.debug("JoinService: Attempting to join Meeting");
            MeetingService.getInstance().joinMeeting(model, _joinMeetingResponseHandler);
        }
    }

    /**
     * Add specified meeting to recents list
     */
    private void updateRecentMeetingsList() {

        // add only meetings that the user is not acting as organizer
        IMeetingModel meetingModel = MeetingModel.getInstance();
        IMeetingInfo meetingInfo = meetingModel.getMeetingInfo();
        String formattedMeetingId = meetingModel.getMeetingId();

        // Skipped for the logged-in organizer's own meetings and when there is no meeting info.
        if (!StartAndEndMeetingUtil.meetingBelongsToLoggedInOrganizer(formattedMeetingId)
                && meetingInfo != null) {

            String subject = meetingInfo.getSubject();
            String meetingId = MeetingModel.addMeetingIdSeparators(formattedMeetingId);
            Date startTime = meetingInfo.getStartTime();
            String date = DateTime.getFormattedDate(startTime,
                    0);
            // Time is appended only when a date was produced, giving "date, time".
            if (!TextUtils.isEmpty(date)) {
                date += ", ";
                date += DateTime.getFormattedTime(startTime, 1);
            }
            // Recurring meetings show "RECURRING" instead of a date.
            if (meetingInfo.isRecurring()) {
                date = "RECURRING";
            }
            String organizerName = meetingInfo.getOrganizerName();

            RecentMeetingsModel.getInstance().addRecentMeeting(subject, meetingId, date,
                    organizerName);
        }
    }

    /**
     * Indicates whether this JoinSessionService is polling at this moment in time
     *
     * @return boolean Whether or not this JoinSessionService is polling
     */
    public boolean isPolling()
    {
        return _isPolling;
    }

    /**
     * Starts a join and a poll (if necessary) to join a session
     */
    public void join(final IJoinMeetingFlowSession sessionModel,
                     final IServiceResponseListener responseListener) {

        // Set before any request, so isPolling() is true while the first response is pending.
        _isPolling = true;
        _joinSessionModel = sessionModel;

        String webinarKey = sessionModel.getWebinarKey();

        // A webinar key takes precedence, then isMyMeeting(), then the resolver. An empty key
        // counts as absent.
        if (webinarKey != null && !webinarKey.equals("")) {
            Log.debug("JoinService: We have a webinar key. User webinar service");
            sessionModel.setColService(COLServiceFactory.getCOLService(ServiceResolverResource.ServiceId.G2W1));
            joinSession(sessionModel, responseListener);
        }
        else if (sessionModel.isMyMeeting()) {
            // The organizer's own meetings skip the resolver and use the global meeting URL as a
            // non-legacy, non-webinar service.
            COLService colService = new COLService();
            colService.setBaseURL(COLServicesURL.getInstance().getGlobalMeetingURL());
            colService.setLegacy(false);
            colService.setWebinar(false);
            sessionModel.setColService(colService);
            joinSession(sessionModel, responseListener);
        }
        else {
            _serviceResolverService.resolverServiceforMeetingId(sessionModel.getMeetingId(), new IServiceResponseListener() {
                @Override
                public void processResponse(int status, Object data) {
                    if (status == IServiceResponseListener.OK) {
                        sessionModel.setColService((ICOLService) data);
                        joinSession(sessionModel, responseListener);
                    } else {
                        // Failures go through the same handler mapping. GOTOTRAINING_NOT_SUPPORTED
                        // becomes 47; any other status becomes UNRECOVERABLE_ERROR and then 1.
                        _joinMeetingResponseHandler = new JoinMeetingResponseHandler(sessionModel,
                                responseListener);
                        if (status == IServiceResponseListener.GOTOTRAINING_NOT_SUPPORTED) {
                            _joinMeetingResponseHandler.processResponse(IServiceResponseListener.GOTOTRAINING_NOT_SUPPORTED, null);
                        } else {
                            _joinMeetingResponseHandler.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                        }
                    }
                }
            });
        }
    }


    /**
     * Pauses polling by cancelling the timer and setting isPolling to false
     */
    public void pausePolling()
    {
        _isPolling = false;
        // A response that arrives after this cannot schedule a retry. The IllegalStateException
        // from schedule is caught in processResponse.
        _pollTimer.cancel();
        _pollTimer.purge();
    }

    /**
     * Resumes polling by re-initializing the timer and setting isPolling to true,
     * then attempts to join again
     */
    public void resumePolling()
    {
        _isPolling = true;
        _pollTimer = new Timer();
        // Retries at once rather than waiting RETRY_JOIN.
        attemptJoin();
    }

    private void attemptJoin()
    {
        // Unlike joinSession, a retry does not clear the model's errors or replace the handler.
        if (_joinSessionModel.isWebinar()) {
            WebinarService.getWebinarService().joinWebinar(_joinSessionModel, _joinMeetingResponseHandler);
        }
        else {
            MeetingService.getInstance().joinMeeting(_joinSessionModel, _joinMeetingResponseHandler);
        }
    }

    /**
     * Responsible for handling response from a meeting/webinar join request
     */
    private class JoinMeetingResponseHandler implements IServiceResponseListener
    {
        private IJoinMeetingFlowSession _joinSessionModel;
        private IServiceResponseListener _responseListener;

        public JoinMeetingResponseHandler(final IJoinMeetingFlowSession sessionModel,
                                          IServiceResponseListener responseListener) {
            _joinSessionModel = sessionModel;
            _responseListener = responseListener;
        }

        /**
         Maps the join response to a join flow status code and passes it with the model to the response listener
         @param status IServiceResponseListener response code
         @param data unused
         */
        public void processResponse(int status, Object data)
        {
            int responseCode;
            if (status == IServiceResponseListener.OK)
            {
                // Reports the derived status, not the raw OK.
                responseCode = getSessionInfoStatus(_joinSessionModel);
                switch (responseCode) {
                    case 7:
                    case 6:
                        // Runs on every 7 response, so each retry adds the meeting to the recents
                        // list again.
                        updateRecentMeetingsList();
                        if (responseCode == 7) {
                            // keep polling: retry the join after RETRY_JOIN ms
                            ApplicationModel.getInstance().setIgnoreNewEPVersions(true);
                            try {
                                // java.util.Timer runs the task on its own background thread, so
                                // attemptJoin is called off the caller's thread.
                                _pollTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        attemptJoin();
                                    }
                                }, RETRY_JOIN);
                            } catch (IllegalStateException e) {
                                Log.debug("Ignore...timer is canceled because of user action");
                            }
                        }
                        break;
                    case 45:
                        /**
                         * Webinar not available: check if we can do an impromptu webinar join
                         * (joining as an anonymous attendee).
                         */
                        _joinSessionModel.addJoinErrors(getJoinErrors());
                        // Marks the model as a webinar so joinSession routes the re-attempt
                        // through WebinarService.
                        _joinSessionModel.setWebinar(true);

                        Boolean isImPromptu = MeetingModel.getInstance().getMeetingInfo().isImPromptu();
                        if(isImPromptu != null && isImPromptu) {
                            _joinSessionModel.setImpromptu(true);
                        }

                        /** If we don't have the necessary params, allow the response listener
                         * to handle the error
                         */
                        if (!isJoinModelValidForImpromptuWebinarJoin(_joinSessionModel)) {
                            // Falls through to report 45 to the listener.
                            break;
                        }

                        /** If we have the correct parameters, we can continue. Re-attempt join
                         * at this point.
                         */
                        joinSession(_joinSessionModel, _responseListener);
                        // Returns without calling the listener and leaves _isPolling true. The
                        // handler created by joinSession reports the outcome instead.
                        return;
                }
            }
            else if(status == IServiceResponseListener.MEETING_DOES_NOT_EXIST) {
                // MEETING_DOES_NOT_EXIST maps to 8, GOTOTRAINING_NOT_SUPPORTED to 47 and
                // WEB_ONLY_MEETING to 53. Every other non-OK status, AUTHORIZATION_FAILED
                // included, maps to 1.
                responseCode = 8;
            }
            else if(status == IServiceResponseListener.GOTOTRAINING_NOT_SUPPORTED) {
                responseCode = 47;
            }
            //web only meeting
            else if(status == IServiceResponseListener.WEB_ONLY_MEETING) {
                responseCode = 53;
            }
            else {
                responseCode = 1;
            }

            //Stop polling unless a retry of the join has been scheduled
            if (responseCode != 7) {
                _isPolling = false;
            }

            // The listener receives the session model as data, not the server's response data.
            _responseListener.processResponse(responseCode,  _joinSessionModel);
        }
    }
}
