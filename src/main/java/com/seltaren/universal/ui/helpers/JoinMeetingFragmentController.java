/*
 * Drives joining a meeting, whether the user enters it or it arrives as a join URL, and turns join
 * failures into dialogs. joinMeeting checks the network and consumes any pending join URL. A FREE
 * session then goes to G2MFree with G2MFreeJoinListener; otherwise it validates name and email and
 * runs JoinMeetingAsyncTask, which either starts the logged-in organizer's own meeting or fills
 * the flow session and asks the flow controller to join. The flow controller reports failures
 * through unableToProcess, which posts the code to _joinMeetingHandler for dialogs and cleanup.
 * init must run first, and state is shared through the MeetingModel singleton, which joinMeeting
 * writes before the task and handler read it.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pelvaro.gotomeeting.free.G2MFree;
import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.ParticipantDB;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.helpers.join.JoinMeetingFlowListener;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.ParseURL;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.G2MFreeModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.views.DuplicateAttendeeDialog;
import com.seltaren.universal.util.NetworkInformation;
import com.seltaren.universal.util.ValidationUtil;
import com.google.inject.Inject;

public class JoinMeetingFragmentController extends JoinMeetingFlowListener
{
    private static final String _TAG = JoinMeetingFragmentController.class.getName();

    /**
     * Exact length a meeting ID must have for isValidMeetingCredentials to accept it; shorter or
     * longer IDs are rejected.
     */
    private static final int _MEETINGID_LENGTH = 11;

    /**
     * Set only by init; G2MFreeJoinListener uses it to show its error dialog on the UI thread, so
     * init must run before a free-session join can fail.
     */
    private Activity _activity;
    /**
     * Injected context; the handler casts it to Activity when showing dialogs, so it must be an
     * Activity instance or those casts throw ClassCastException.
     */
    @Inject
    private Context _context;
    @Inject
    private G2MDebugActivityLauncher _g2mDebugActivityLauncher;
    @Inject
    private IJoinMeetingFlowController _joinMeetingFlowController;
    @Inject
    private IOrganizerModel _organizerModel;

    /**
     * Outcome of joinMeeting for the caller to act on; OK only means the join was dispatched,
     * since the actual result arrives later through the listener callbacks or the handler.
     */
    public enum JoinMeetingResult
    {
        OK,
        /**
         * Returned when the debug activity was launched instead of a join, so the caller only
         * needs to close its progress dialog.
         */
        DISMISS_PROGRESS_DIALOG,
        NO_INTERNET_CONNECTIVITY,
        ERROR_NAME_NOT_PRESENT,
        ERROR_EMAIL_INVALID_DOMAIN,
        ERROR_EMAIL_ILLEGAL_CHARS,
        ERROR_EMAIL_ILLEGAL_FORMAT,
        ERROR_NO_SUCH_MEETING,
        ERROR_UNDETERMINED,
        ERROR_WEBBINAR_PANELIST_ORGANIZER_NOT_SUPPORTED
    }
        
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this controller; messages posted by unableToProcess from any thread are handled
     * there.
     */
    final Handler _joinMeetingHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Only these two codes remove the meeting from recent meetings; the deletion runs
                // before dispose below, so it reads the meeting ID while the model still holds it.
                case IG2MController.SESSION_STATUS_NO_SUCH_MEETING:
                case IG2MController.SESSION_STATUS_EXPIRED:
                    // The meeting could not be joined, so remove it from the recent meetings list.
                    RecentMeetingsModel.getInstance().deleteRecentMeeting(
                        MeetingModel.getInstance().getMeetingId());
                    // Purposefully fall through to the generic failure handling.
                case IG2MController.IN_SESSION_SERVICE_START_FAILED:
                case IG2MController.SESSION_STATUS_UNKNOWN:
                case IG2MController.SERVER_ERROR:
                case IG2MController.CONNECTION_ERROR:
                case IG2MController.JOIN_TIMEOUT_ERROR:
                case IG2MController.SECURITY_ERROR:
                case IG2MController.SESSION_NOT_SUPPORTED:
                case IG2MController.BAD_PROTOCOL:
                {
                    // Shared cleanup for every generic failure: dispose the meeting model, return
                    // the UI to pre-session, show a close dialog whose message is chosen from the
                    // failure code, then close the progress dialog and reset the flow so a new
                    // join can begin.
                    MeetingModel.getInstance().dispose();
                    G2MApplication.getApplication().doOperation(UIOperation.PRE_SESSION);

                    AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                        _context,
                        G2MAlertDialogBuilder.DIALOG_CLOSE, 
                        null, 
                        _context.getString(R.string.Unable_To_Join_Session_Title), 
                        G2MApplication.getApplication().getFailureMessageString(msg.what));
                    G2MDialogHelper.getInstance().showDialogOnUI(alertDialogBuilder, (Activity)_context);
                    
                    PreSessionHelper.dismissProgressDialog();
                    _joinMeetingFlowController.resetJoinProcess();
                    break;
                }
                // This code also sets the flag to ignore new versions, then shares the upgrade
                // dialog path with the next code.
                case 37:
                    ApplicationModel.getInstance().setIgnoreNewEPVersions(true);
                    // Purposefully fall through to show the upgrade dialog.
                case 38:
                {
                    G2MApplication.getApplication().doOperation(1);
                    PreSessionHelper.dismissProgressDialog();
                    // The message code is passed on to the upgrade dialog; unlike the generic
                    // failure path, this branch neither disposes the meeting model nor resets the
                    // join flow.
                    PreSessionHelper.showUpgradeDialog((Activity)_context, msg.what, 
                        PreSessionHelper.UpgradeDialogSource.JOIN);
                    break;
                }
                case IG2MController.SESSION_WEBINAR_UNABLE_TO_JOIN:
                {
                    handleUnableToJoinWebinar();
                    break;
                }
                case IG2MController.SESSION_TRAINING_UNABLE_TO_JOIN:
                {
                    // Keep the meeting ID for the redirect URL before the model is disposed.
                    String meetingId = MeetingModel.getInstance().getMeetingId();

                    MeetingModel.getInstance().dispose();
                    G2MApplication.getApplication().doOperation(UIOperation.PRE_SESSION);
                    
                    // Send g2m users to g2t
                    try 
                    {
                        // Opens the redirect URL, built from the saved meeting ID, with
                        // FLAG_ACTIVITY_NEW_TASK because it starts from the application object
                        // rather than an activity; if no app can open it, a toast is shown and
                        // cleanup still runs.
                        G2MApplication.getApplication().startActivity(new Intent(
                        		Intent.ACTION_VIEW, Uri.parse(
                            G2MApplication.getApplication().getString(R.string.G2T_Redirect_URL, 
                                meetingId))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } 
                    catch (ActivityNotFoundException e) 
                    {
                        // Could not startActivity for url.
                        Toast.makeText(
                        		G2MApplication.getApplication().getApplicationContext(),
                            R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();
                    }
                    PreSessionHelper.dismissProgressDialog();
                    _joinMeetingFlowController.resetJoinProcess();
                    break;
                }
                // Codes not listed are ignored, leaving the progress dialog and join flow as they
                // are.
                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * Handles a webinar join failure using the join error stored in the meeting info. For every
     * error except a duplicate attendee, the UI returns to pre-session and the flow is reset
     * first; the duplicate case keeps the flow as it is. Error-specific UI is shown only when the
     * meeting model is a webinar; otherwise only that reset happens.
     */
    private void handleUnableToJoinWebinar()
    {
        IMeetingInfo meetingInfo = MeetingModel.getInstance().getMeetingInfo();
        IJoinMeetingFlowSession.JoinError joinError = meetingInfo.getJoinError();
        if (joinError != IJoinMeetingFlowSession.JoinError.WebinarDuplicateAttendee) 
        {
            G2MApplication.getApplication().doOperation(UIOperation.PRE_SESSION);
            _joinMeetingFlowController.resetJoinProcess();
        }

        String missingParamsList = meetingInfo.getMissingParamsList();
        if (MeetingModel.getInstance().isWebinar())
        {
            // Re-validate webinar join criteria and show appropriate UI
            PreSessionHelper.dismissProgressDialog();
            switch (joinError)
            {
                // Missing name parts re-check the stored full name and show a dialog only if it
                // fails validation; a valid name shows nothing further.
                case WebinarMissingFirstName:
                case WebinarMissingLastName:
                    validateNameField(MeetingModel.getInstance().getUserName());
                    break;
                // Shows a dialog only when the stored email is empty; a present email shows
                // nothing.
                case WebinarMissingEmail:
                    validateEmailField(MeetingModel.getInstance().getUserEmail());
                    break;
                // These three errors send the user to the registration page taken from the meeting
                // info.
                case WebinarMissingMachineId:
                case WebinarMissingUserId:
                case WebinarNotRegistered:
                {
                    sendUserToWebinarRegistration();
                    break;
                }
                // The dialog is attached to the application's current activity rather than to the
                // injected context.
                case WebinarDuplicateAttendee:
                {
                    new DuplicateAttendeeDialog().show(G2MApplication.getApplication().getCurrentActivity());
                    break;
                }
                case WebinarNotSupported:
                {
                    AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                        _context, 
                        G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                        null, 
                        R.string.Unable_To_Join_Webinar_Title,
                        R.string.Panelist_Organizer_Not_Supported_Error_Message);
                    G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
                    break;
                }
                case WebinarCouldNotRegister:
                {
                    AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                        _context, 
                        G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                        null, 
                        R.string.Unable_To_Join_Webinar_Title,
                        R.string.Panelist_Organizer_Not_Supported_Error_Message);
                    G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
                    break;
                }
                case WebinarRegistrantRegistrationDenied:
                {
                    String title = _context.getString(R.string.Unable_To_Join_Webinar_Title);
                    
                    String message = _context.getString(R.string.Organizer_denial, 
                        meetingInfo.getSubject());
                    
                    AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                        _context, 
                        G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                        null, 
                        title, 
                        message);
                    G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
                    break;
                }
                case WebinarExpired:
                {
                    // An expired webinar is also removed from recent meetings, keyed by the
                    // meeting info's ID converted to a string.
                    RecentMeetingsModel.getInstance().deleteRecentMeeting(
                        meetingInfo.getMeetingId().toString());
                    AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                        _context, 
                        G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                        null, 
                        R.string.Unable_To_Join_Webinar_Title, 
                        R.string.Meeting_Is_Expired_Message);
                    G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
                    break;
                }
                // Any other join error is logged with the missing parameter list and shown as a
                // generic join failure.
                default:
                {
                    Log.error("JoinMeetingFragMentController: Missing a param when joining webinar, "
                        + "could not recover. MissingParams: " + missingParamsList);
                    AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                        _context, 
                        G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                        null, 
                        R.string.Unable_To_Join_Session_Title, 
                        R.string.Join_Failed_Message);
                    G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
                    break;
                }
            }
        }
    }

    /**
     * Opens the webinar registration URL in a viewer; when no activity handles it, shows a toast
     * and returns.
     */
    private void sendUserToWebinarRegistration()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MeetingModel.getInstance().getMeetingInfo().getRegistrationURL()));
        try 
        {
            _context.startActivity(intent);
        } 
        catch (ActivityNotFoundException e) 
        {
            // Could not startActivity for url.
            Toast.makeText(_context, R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the trimmed name and email as this participant's own details; joinMeeting calls it
     * only after validation returns OK.
     */
    private void updateParticipantDB(String joinName, String joinEmail)
    {
        ParticipantDB participantDB = ParticipantDB.getParticipantDB();
        participantDB.setMyName(joinName.trim());
        participantDB.setMyEmail(joinEmail.trim());
    }

    /**
     * Checks presence only; the email's format is not examined here.
     */
    private void validateEmailField(String email)
    {
        if (TextUtils.isEmpty(email))
        {
            AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                _context, 
                G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                null, 
                R.string.Email_Required_Title, 
                R.string.Email_Required);
            G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
        }
    }

    /**
     * Returns ERROR_NAME_NOT_PRESENT when the name is empty, unless the logged-in organizer owns
     * the current meeting, which is why joinMeeting sets the meeting ID first. An empty email
     * passes; a non-empty one is mapped from the validator's result. For example, name "Ana" with
     * email "" returns OK.
     */
    private JoinMeetingResult validateNameAndEmail(String joinName, String joinEmail)
    {
        // The name is required unless the logged-in organizer starts or joins their own meeting
        if (TextUtils.isEmpty(joinName) && !(_organizerModel.isLoggedIn() &&
            StartAndEndMeetingUtil.meetingBelongsToLoggedInOrganizer(
                MeetingModel.getInstance().getMeetingId())))
        {
            return JoinMeetingResult.ERROR_NAME_NOT_PRESENT;
        }

        // If there is an email entered, validate it
        if (!TextUtils.isEmpty(joinEmail))
        {
            ValidationUtil.Result emailValidationResult = ValidationUtil
                    .validateEmail(joinEmail);

            if (emailValidationResult != ValidationUtil.Result.VALID)
            {
                // Only these three results map to errors; any other result leaves the switch and
                // the method returns OK.
                switch (emailValidationResult)
                {
                    case INVALID_DOMAIN:
                    {
                        return JoinMeetingResult.ERROR_EMAIL_INVALID_DOMAIN;
                    }
                    case ILLEGAL_CHARS:
                    {
                        return JoinMeetingResult.ERROR_EMAIL_ILLEGAL_CHARS;
                    }
                    case ILLEGAL_FORMAT:
                    {
                        return JoinMeetingResult.ERROR_EMAIL_ILLEGAL_FORMAT;
                    }
                }
            }
        }

        return JoinMeetingResult.OK;
    }

    /**
     * Shows a dialog only when the full-name check fails.
     */
    private void validateNameField(String name)
    {
        if (!ValidationUtil.validateFullName(name))
        {
            AlertDialog.Builder alertDialogBuilder = G2MAlertDialogBuilder.alertDialog(
                _context, 
                G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, 
                null, 
                R.string.Invalid_FullName_Title, 
                R.string.Invalid_FullName_Message);
            G2MDialogHelper.getInstance().showDialog(alertDialogBuilder.create(), _context);
        }
    }

    /**
     * Called when trying to join an organizer's meeting and another meeting is running
     * 
     * @param currentMeetingID
     */
    public void endAndStartMeeting(String currentMeetingID)
    {
        // We want to terminate the current meeting session first,
        // then start the organizer's meeting 
        IMeetingInfo mInfo = _organizerModel.getMeetingInSession().getMeetingInfo();
        // ID of the meeting already in session, or null when it has none. If present, that meeting
        // is ended and the requested one is not started in this method; only when it is null is
        // currentMeetingID started directly.
        String meetingId = mInfo.getMeetingId() != null ? mInfo.getMeetingId().toString() : null;
        // Terminate the current in session meeting
        if (meetingId != null)
        {
            StartAndEndMeetingUtil.endMeeting(meetingId);
        }
        else
        {
            // If the current meeting session was terminated before,
            // we just need to start the new meeting.
            startMeeting(currentMeetingID);
        }
    }

    /**
     * Must be called before joinMeeting: it stores the activity for free-session error dialogs and
     * registers this object so flow failures reach unableToProcess.
     */
    public void init(Activity activity)
    {
    	_activity = activity;
        _joinMeetingFlowController.registerJoinMeetingFlowListener(this);
    }

    /**
     * Accepts only an ID of exactly the required length and a password that is neither empty nor
     * whitespace-only. For example, an 11-character ID with password "  " returns false, and with
     * "abc" returns true. The ID's characters themselves are not checked.
     */
    public boolean isValidMeetingCredentials(String meetingId, String password)
    {
        if (TextUtils.isEmpty(meetingId) || meetingId.length() != _MEETINGID_LENGTH
							|| TextUtils.isEmpty(password) || password.trim().equals(""))
		{
			return false;
		}
		else
		{
			return true;
		}
    }

    /**
     * Synchronized so concurrent calls do not interleave their reads and writes of the join URL
     * and meeting model. The debug-launcher and network checks return before the model is touched.
     */
    public synchronized JoinMeetingResult joinMeeting(String meetingId, final String joinName,
            final String joinEmail)
    {
    	// Return immediately if we want to use the Android built-in G2M Debugging tool:
        if (_g2mDebugActivityLauncher.launchG2MDebugActivity(meetingId))
        {
            return JoinMeetingResult.DISMISS_PROGRESS_DIALOG;
        }

        // Check for network availability.
        if (!NetworkInformation.getInstance().isNetworkAvailable())
        {
            return JoinMeetingResult.NO_INTERNET_CONNECTIVITY;
        }

        final IMeetingModel meetingModel = MeetingModel.getInstance();
        ParseURL.SessionType sessionType = null;
        String sessionTrackingId = null;

        // If a join URL was handed to us, take the meeting ID and session type from it
        final String joinUrl = meetingModel.getJoinUrl();
        // A join URL overrides the meetingId argument, supplying its parsed meeting ID, session
        // type and tracking ID instead. It is cleared before parsing, so a URL that fails to parse
        // returns ERROR_NO_SUCH_MEETING and is not tried again.
        if (!TextUtils.isEmpty(joinUrl))
        {
            // Clear joinUrl so it is not used again for later sessions
            meetingModel.setJoinUrl("");

            final ParseURL parsedUrl = new ParseURL();
            if (!parsedUrl.parseURL(joinUrl))
            {
                return JoinMeetingResult.ERROR_NO_SUCH_MEETING;
            }
            sessionType = parsedUrl.getSessionType();
            meetingId = parsedUrl.getMeetingID();
            sessionTrackingId = parsedUrl.getSessionTrackingId();
        }

        // Set the session tracking ID supplied by the join URL, or reset it if there was none.
        PreSessionHelper.updateSessionTrackingId(sessionTrackingId);

        // Make call to joining process
        if (sessionType == ParseURL.SessionType.FREE)
        {
        	// Free sessions skip name and email validation and the meeting model; the outcome
        	// arrives through G2MFreeJoinListener, and OK here only means the join was requested.
        	G2MFree.setApplicationContext(_context);
        	G2MFreeModel.getInstance().createSession(meetingId).join(new G2MFreeJoinListener());
        	   
        	return JoinMeetingResult.OK;
        	
        }
        else
        {
            // do error checking. return ERROR_NAME_NOT_PRESENT
            // or an email error as needed.
            // set the meetingID passed in, so the ownership check sees this meeting
            updateMeetingModel(meetingId);
            // Runs after updateMeetingModel because the ownership check inside validation reads
            // the meeting ID from the model.
            JoinMeetingResult result = validateNameAndEmail(joinName, joinEmail);
            if (result == JoinMeetingResult.OK)
            {
                // Update ParticipantDB data model
                updateParticipantDB(joinName, joinEmail);

                // Runs the start-or-join decision on the thread pool, off the calling thread; the
                // task takes the user name from the meeting model, not from joinName.
                new JoinMeetingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
            else if (result == JoinMeetingResult.ERROR_NAME_NOT_PRESENT)
            {
                // A link's meeting waits for the name, to be joined once it is given
                meetingModel.setJoinUrl(joinUrl);
            }
            // For any email error the join URL stays cleared here, so a retry uses the meetingId
            // argument instead.
            return result;
        }
    }

    public void startMeeting(String meetingID)
    {
        StartAndEndMeetingUtil.startMeeting(meetingID);
    }

    /**
     * Sets only the ID on the shared meeting model; its other fields are left unchanged.
     */
    public void updateMeetingModel(String meetingId)
    {
        IMeetingModel meetingModel = MeetingModel.getInstance();
        meetingModel.setMeetingId(meetingId);
    }

    /**
     * This is called when we get a join error from the joinMeeting controller
     */

    @Override
    public void unableToProcess(int code)
    {
        // Forwards the failure code to the handler so all failure UI runs on the handler's thread,
        // whichever thread reports it.
        Message msg = _joinMeetingHandler.obtainMessage();
        msg.what = code;
        _joinMeetingHandler.sendMessage(msg);
    }

    /**
     * This listens for the keyEvent sent from the join progress dialog Cancel the join process if
     * we press the back button
     */

    DialogInterface.OnKeyListener _joinProgressDialogKeyListener = new DialogInterface.OnKeyListener()
            {
                // Menu and search presses are consumed so they do nothing while joining; back
                // cancels the join and closes the dialog; every other key keeps its default
                // handling.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent evt)
                {
                    switch (keyCode)
                    {
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                    {
                        return true;
                    }
                    case KeyEvent.KEYCODE_BACK:
                    {
                        // Cancel the join process
                        _joinMeetingFlowController.resetJoinProcess();

                        PreSessionHelper.dismissProgressDialog();

                        return true;
                    }
                    default:
                    {
                        return false;
                    }
                    }

                };
            };

    private class G2MFreeJoinListener implements IG2MFreeSession.JoinListener 
    {

		/**
		 * Closes the progress dialog and reports the failure to telemetry before choosing the UI;
		 * a locked room is left to the application, and any other code shows a generic error
		 * dialog.
		 */
		@Override
		public void onJoinFailed(final IG2MFreeSession.ErrorCode errCode) 
		{
			PreSessionHelper.dismissProgressDialog();
            // send join failure notification to telemetry
            G2MApplication.getApplication().getFreeJoinFlowEventBuilder()
                    .sendJoinFailureReport(errCode);
			// if room locked, let the application handle it
			if (errCode == IG2MFreeSession.ErrorCode.ROOM_LOCKED)
			{    
			    G2MApplication.getApplication().doOperation(UIOperation.LOCKED_ROOM_FREE_SESSION);   
			}
			else
			{
				// show alertDialog for error message
				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs inside runOnUiThread on _activity, which relies on init having set
						// it.
						AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
						builder.setMessage(R.string.Free_Join_Error)
							.setTitle(R.string.Unable_To_Join_Session_Title);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			}
		}

		@Override
		public void onJoinSuccessful() 
		{
            PreSessionHelper.dismissProgressDialog();
			G2MFreeModel.getInstance().registerFreeAudioModeReceiver();
			G2MApplication.getApplication().doOperation(UIOperation.JOIN_FREE_SESSION_SUCCEEDED);
		}
    }
	
    private class JoinMeetingAsyncTask extends AsyncTask<String, Void, Void>
    {
        /**
         * When startMeeting is true, it initializes the controller, switches the UI to joining and
         * starts the organizer's meeting by its ID. Otherwise it fills the flow session from the
         * meeting model and asks the flow controller to join, with failures coming back through
         * unableToProcess. Runs on a pool thread.
         */
        private void startOrJoinMeeting(Boolean startMeeting)
        {
            IMeetingModel meetingModel = MeetingModel.getInstance();
            JoinFlowEventBuilder jfeBuilder = 
            	G2MApplication.getApplication().getJoinFlowEventBuilder();
            // The telemetry builder may be null; the start flag is recorded only when it exists.
            if (jfeBuilder != null)
            {
            	jfeBuilder.setUserStartedMeeting(startMeeting);
            }
            
            if (startMeeting)
            {
                G2MApplication.getG2MController().intializationForJoinMeeting();
                G2MApplication.getApplication().doOperation(UIOperation.JOINING_SESSION);

                // Start the logged-in organizer's own meeting.
                StartAndEndMeetingUtil.startMeeting(meetingModel.getMeetingId());

            }
            else
            // Joining Meeting
            {
                // register the join progress dialog cancel listener
                ProgressDialog progressDialog = (ProgressDialog) PreSessionHelper
                		.getCurrentDialog();
                // The current dialog is cast to ProgressDialog, so it must be one or null; when
                // present, its key presses are routed to the cancel listener.
                if (progressDialog != null)
                {
                	progressDialog.setOnKeyListener(
                		_joinProgressDialogKeyListener);
                }

                // Get flow session to set all join meeting info
                IJoinMeetingFlowSession flowSession = 
                	_joinMeetingFlowController.getFlowSession();
                flowSession.setMeetingId(meetingModel.getMeetingId());

                // Must parse joinName out of first and last name, since we permit users to enter
                // them as a single string.
                String firstName = (meetingModel.getUserName()).split(" ")[0];
                // Splits at the first space: "Ana Maria Lopez" gives first name "Ana" and last
                // name "Maria Lopez", while a single word "Ana" gives an empty last name.
                String lastName = (meetingModel.getUserName().substring(firstName.length())).trim();
                
                flowSession.setFirstName(firstName);
                flowSession.setLastName(lastName);
                flowSession.setEmail(meetingModel.getUserEmail());
                flowSession.setWebinarKey(meetingModel.getWebinarKey());
                // joining a meeting through join page or recent meetings,
                // indicate it's not the user's own meeting
                flowSession.setIsMyMeeting(false);
                Log.debug("** JOIN FLOWS ** 2. JoinMeetingFragment joinMeeting() call");
                // Called only after the flow session fields above have been set.
                _joinMeetingFlowController.joinMeeting();
            }
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Starts rather than joins only when an organizer is logged in and owns the meeting ID
            // now in the model; every other case takes the join path.
            startOrJoinMeeting(_organizerModel.isLoggedIn() && 
                StartAndEndMeetingUtil.meetingBelongsToLoggedInOrganizer(
                    MeetingModel.getInstance().getMeetingId()));

            return null;
        }
    }

}
