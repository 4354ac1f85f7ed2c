/*
 * Validates and starts a join: joinMeeting3 runs the passcode past joinGuard, checks connectivity,
 * folds in any meeting URL stored in MeetingInfoModelImpl, checks name and email, stores the
 * details and starts JoinMeetingTask. The task decides off the UI thread whether the signed-in
 * user owns the meeting, then either starts it through MeetingStarter or fills MeetingFlow's
 * MeetingStatus and asks the flow to join. Flow results come back through postMessage, and the
 * handler turns them into error or upgrade dialogs while resetting the flow and launcher stage.
 * The model singleton and DialogHelper's current progress dialog are the state these steps share.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import unnamed.EmailValidator.ValidationResult;
import unnamed.MeetingStatus.Status;
import unnamed.Participant.SessionRole;

public class JoinMeetingController extends BaseFragmentController {
    private static final String LOG_TAG = JoinMeetingController.class.getName();

    /**
     * Returned by joinMeeting3 for the caller to act on; OK only means the background check has
     * started, not that the join succeeded.
     */
    public static enum JoinResult {
        /** Join can proceed successfully */
        OK,
        /**
         * Returned when joinGuard handles the passcode itself, in which case no join is attempted.
         */
        DISMISS_PROGRESS_DIALOG,
        /** No internet connectivity, try again later */
        NO_INTERNET_CONNECTIVITY,
        /** Name is not entered, caller should warn user */
        ERROR_NAME_NOT_PRESENT,
        /** Email domain part was not found, caller should warn user */
        ERROR_EMAIL_INVALID_DOMAIN,
        /** Email contained illegal characters */
        ERROR_EMAIL_ILLEGAL_CHARS,
        /** Email format did not parse correctly */
        ERROR_EMAIL_ILLEGAL_FORMAT,
        /** The meeting URL could not be parsed */
        ERROR_NO_SUCH_MEETING,
        ERROR_UNDETERMINED,
        /** Panelists/Organizers are not able to join a webinar */
        ERROR_WEBBINAR_PANELIST_ORGANIZER_NOT_SUPPORTED
    };

    @Inject
    private Context context;
    @Inject
    private SessionControl sessionManager;
    @Inject
    private MeetingFlow meetingFlow;
    @Inject
    private DebugCodeHandler joinGuard;
    /**
     * Handles the messages passed to postMessage
     */
    final Handler handler = new Handler() {
        // The no-argument Handler constructor binds to the looper of the thread that created this
        // controller, so messages sent through postMessage are handled there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 8 and 9 first remove the meeting from the saved meetings, while the model still
            // holds its id, then fall through to the shared error handling.
            case 8:
                // fall-through
            case 9:
                // remove the meeting from my meetings before showing error
                MeetingDatabase.getInstance().removeMeeting(MeetingInfoModelImpl.getInstance().getMeetingId());
                // fall-through
            case 2:
            // Shared ending for these codes: the model is disposed, the launcher returns to stage
            // 1, an error dialog with the launcher's text for msg.what is shown, then the progress
            // dialog is closed and the flow reset.
            case 10:
            case 25:
            case 26:
            case 27:
            case 28:
            case 35:
            case 47:
            case 9012:
                // errors that end the join attempt
                MeetingInfoModelImpl.getInstance().dispose();
                G2MApplication.launcherActivity.setStage(1);
                AlertDialog.Builder dlgBuilder = DialogFactory.createDialog(context, 5,
                    null, context.getString(R.string.Unable_To_Join_Session_Title),
                    G2MApplication.launcherActivity.getErrorMessage(msg.what));
                DialogHelper2.getInstance().showDialog(dlgBuilder, (Activity) context);
                DialogHelper.dismissCurrentDialog();
                meetingFlow.reset();
                break;

            // 45 defers to showJoinError, which reads the details from the model's presenter
            // session.
            case 45:
                showJoinError();
                break;

            // 37 also re-enables AppEnvironment before sharing 38's path; msg.what is passed on as
            // the upgrade type, matching the 37 and 38 checks in showUpgradeDialog, and JOIN makes
            // a declined optional upgrade resume the join.
            case 37:
                AppEnvironment.getInstance().setEnabled(true);
                //fall-through
            case 38:
                G2MApplication.launcherActivity.setStage(1);
                DialogHelper.dismissCurrentDialog();
                DialogHelper.showUpgradeDialog((Activity) context, msg.what, DialogHelper.DialogSource.JOIN);
                break;
            }
        }
    };

    /**
     * Set on the progress dialog once the background check finds the user is not the owner: back
     * cancels by resetting the flow and closing the dialog, search and menu are swallowed, other
     * keys keep default handling.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean consumed = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                meetingFlow.reset();
                DialogHelper.dismissCurrentDialog();
                consumed = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                consumed = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                consumed = true;
                break;
            }
            return consumed;
        }
    };

    /**
     * This method verifies name and email address.
     * 
     * @param enteredName
     * @param enteredEmail
     * @return - OK if the input can be used, otherwise the error that was found
     */
    private JoinResult checkJoinInput(final String enteredName, final String enteredEmail) {
        // The name is checked first; the email is validated only when the name passes.
        JoinResult retval = JoinResult.OK;

        // An empty name is allowed only for a user with auth info whose meeting is owned by the
        // organizer, the case JoinMeetingTask later starts directly.
        if (TextUtils.isEmpty(enteredName)
            && ((sessionManager.getAuthInfo() == null) || !MeetingStarter
                .isMeetingOwnedByOrganizer(MeetingInfoModelImpl.getInstance().getMeetingId()))) {
            retval = JoinResult.ERROR_NAME_NOT_PRESENT;
        } else if (!(TextUtils.isEmpty(enteredEmail))) {
            // Check format
            ValidationResult result = EmailValidator.validate(enteredEmail);
            // An empty email is accepted without validation; a non-empty one must come back VALID.
            switch (result) {
            case VALID: // we are valid.
                break;
            case INVALID_DOMAIN:
                retval = JoinResult.ERROR_EMAIL_INVALID_DOMAIN;
                break;
            case ILLEGAL_CHARS:
                retval = JoinResult.ERROR_EMAIL_ILLEGAL_CHARS;
                break;
            case ILLEGAL_FORMAT:
                retval = JoinResult.ERROR_EMAIL_ILLEGAL_FORMAT;
                break;          
            }
        }
        return retval;
    }
    
    private void showJoinError() {
        // Every branch below works from this presenter session record and its status type.
        SessionRecord err = MeetingInfoModelImpl.getInstance().getPresenterSession();
        Status status = err.getType();

        // A duplicate attendee keeps the current stage and meeting flow.
        if (status != Status.WebinarDuplicateAttendee) {
            G2MApplication.launcherActivity.setStage(1);
            meetingFlow.reset();
        }

        String missingParams = err.getName();
        // When the record is not hidden, only the stage and flow reset above happen and no dialog
        // is shown.
        if (err.isHidden()) {
            // The progress dialog is closed before any of the dialogs below is queued.
            DialogHelper.dismissCurrentDialog();
            AlertDialog.Builder dlgBuilder = null;
            switch (status) {            
                case WebinarExpired:
                    // remove the meeting from my meetings before showing error
                    MeetingDatabase.getInstance().removeMeeting(err.getTimestamp().toString());
    
                    dlgBuilder = DialogFactory.createDialog(context, 3, null,
                        R.string.Unable_To_Join_Webinar_Title, R.string.Meeting_Is_Expired_Message);
                    DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
                    break;
                case WebinarMissingFirstName:
                case WebinarMissingLastName:
                    // Either missing part leads to the same check, which shows a dialog only if
                    // the stored name lacks a full name.
                    showInvalidNameDialog(MeetingInfoModelImpl.getInstance().getName());
                    break;
                case WebinarMissingEmail:
                    showEmailRequired(MeetingInfoModelImpl.getInstance().getEmail());
                    break;
                case WebinarMissingUserId:
                case WebinarMissingMachineId:
                case WebinarNotRegistered:
                    // These three send the user to the presenter session's owner URL in a browser.
                    openMeetingUrl();
                    break;              
    
                case WebinarDuplicateAttendee:
                    // No stage or flow reset was done for this status, so the join state survives
                    // behind this dialog.
                    DuplicateAttendeeDialog dialog = new DuplicateAttendeeDialog();
                    dialog.show(G2MApplication.launcherActivity.getContext());
                    break;
                case WebinarNotSupported:
                    dlgBuilder = DialogFactory.createDialog(context, 3, null,
                        R.string.Unable_To_Join_Webinar_Title,
                        R.string.Panelist_Organizer_Not_Supported_Error_Message);
                    DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
                    break;
                case WebinarCouldNotRegister:
                    dlgBuilder = DialogFactory.createDialog(context, 3, null,
                            R.string.Unable_To_Join_Webinar_Title,
                            R.string.Panelist_Organizer_Not_Supported_Error_Message);
                        DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
                        break;
                case WebinarRegistrantRegistrationDenied:
                    String title = context.getString(R.string.Unable_To_Join_Webinar_Title);
                    // The denial message is formatted with the record's title.
                    String message = context.getString(R.string.Organizer_denial, err.getTitle());
                    dlgBuilder = DialogFactory.createDialog(context, 3, null, title,
                        message);
                    DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
                    break;
                // Unlisted statuses are logged with the record's name and get a generic
                // join-failed dialog.
                default:
                    Log2.error("JoinMeetingFragMentController: Missing a param when joining webinar, could not recover. MissingParams: "
                                    + missingParams);
                    dlgBuilder = DialogFactory.createDialog(context, 3, null,
                        R.string.Unable_To_Join_Session_Title, R.string.Join_Failed_Message);
                    DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
            }
        }
    }
    
    private void showInvalidNameDialog(String enteredName) {
        // Does nothing when hasFullName accepts the name.
        if (!EmailValidator.hasFullName(enteredName)) {
            AlertDialog.Builder dlgBuilder = DialogFactory.createDialog(context, 3, null,
                R.string.Invalid_FullName_Title, R.string.Invalid_FullName_Message);
            DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
        }
    }

    private void openMeetingUrl() {      
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The presenter session's owner value is parsed as the URI for ACTION_VIEW.
        browserIntent.setData(Uri.parse(MeetingInfoModelImpl.getInstance().getPresenterSession().getOwner()));
        G2MApplication.launcherActivity.startActivity(browserIntent);
    }

    private void showEmailRequired(String enteredEmail) {
        // Shown only when no email is stored.
        if (TextUtils.isEmpty(enteredEmail)) {
            AlertDialog.Builder dlgBuilder = DialogFactory.createDialog(context, 3, null,
                R.string.Email_Required_Title, R.string.Email_Required);
            DialogHelper2.getInstance().enqueueDialog(dlgBuilder.create(), context);
        }
    }

    // Stores the trimmed name and email in the session cache.
    private void saveNameAndEmail(String enteredName, String enteredEmail) {
        SessionInfoCache sessionInfoCache = SessionInfoCache.getInstance();
        // Both values are trimmed, so " Ann Lee " is stored as "Ann Lee".
        sessionInfoCache.setSessionId(enteredName.trim());
        sessionInfoCache.setSessionName(enteredEmail.trim());
    }

    /**
     * Synchronized method for Android to call. A meeting URL stored in the meeting model
     * takes the place of the entered passcode and, where it has them, of the name and email.
     */
    public synchronized JoinResult joinMeeting3(String enteredPasscode, String enteredName, String enteredEmail) {
        // The checks run in order (joinGuard, connectivity, URL parsing, role, input) and the
        // first that fails decides the result; synchronized so two calls cannot interleave their
        // writes to the shared model.
        JoinResult retval = JoinResult.ERROR_UNDETERMINED;

        if (joinGuard.handleCode(enteredPasscode)) {
            retval = JoinResult.DISMISS_PROGRESS_DIALOG;
        }

        else if (!NetworkInformation.getInstance().isConnected()) {
            retval = JoinResult.NO_INTERNET_CONNECTIVITY;
        }

        else {
            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
            // Defaults used when no URL is stored: empty webinar key and user id, ATTENDEE role.
            String webinarKey = "";
            String mId = "";
            SessionRole role = SessionRole.ATTENDEE;
            String inputUrl = model.getUrl();

            if (!TextUtils.isEmpty(inputUrl)) {
                // Cleared before parsing so a stored URL is used only once; a failed parse also
                // leaves it cleared.
                model.setUrl("");
                UrlParser parser = new UrlParser();
                if (!parser.parseUrl(inputUrl)) {
                    return JoinResult.ERROR_NO_SUCH_MEETING;
                }
                webinarKey = parser.getWebinarKey();
                mId = parser.getUserId();
                // The parsed meeting id replaces the typed passcode; name and email are replaced
                // only when the URL carries non-empty ones.
                enteredPasscode = parser.getMeetingId();
                if (!TextUtils.isEmpty(parser.getUserName())) {
                    enteredName = parser.getUserName();
                }
                if (!TextUtils.isEmpty(parser.getEmail())) {
                    enteredEmail = parser.getEmail();
                }
                role = parser.getRole();
            }
            // Without a URL the role stays ATTENDEE; a panelist or organizer role from the URL is
            // rejected before anything is stored.
            if (role != SessionRole.ATTENDEE) {
                retval = JoinResult.ERROR_WEBBINAR_PANELIST_ORGANIZER_NOT_SUPPORTED;
            } else {
                // Stored before validation, so the model holds the entered values even when
                // checkJoinInput rejects them.
                storeMeetingDetails(enteredPasscode, enteredName, enteredEmail, webinarKey);

                // A URL with a user id skips the name and email checks; mId also becomes the
                // task's parameter and so the meeting code.
                if (TextUtils.isEmpty(mId)) {
                    JoinResult checkJoinInput = checkJoinInput(enteredName, enteredEmail);
                    if (checkJoinInput != JoinResult.OK) {
                        return checkJoinInput;
                    }
                }

                saveNameAndEmail(enteredName, enteredEmail);
                JoinMeetingTask checkMeetingTask = new JoinMeetingTask();
                // execute returns at once and the outcome reaches handleJoinResult later, which is
                // why OK is returned before the join is decided.
                checkMeetingTask.execute(mId);
                retval = JoinResult.OK;
            }
        }
        return retval;
    }

  

    /**
     * doInBackground runs the ownership test of checkMeeting, which may block; onPostExecute
     * calls handleJoinResult, so dialog and flow calls run on the UI thread.
     */
    class JoinMeetingTask extends AsyncTask<String, Void, Void> {

        /**
         * Holds the mId passed to execute, which is an empty string when no URL was parsed.
         */
        private String meetingCode;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs those steps in that
         * order, so the read sees the write.
         */
        private boolean ownedByOrganizer;

        private void handleJoinResult(Boolean result) {
            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
            // result is the autoboxed ownedByOrganizer value.
            if (result) {
                //
                // User is authenticated and owns the meeting so join it
                //
                if (!sessionManager.getAuthInfo().isValid()) {
                    G2MApplication.getController().endSession();
                    G2MApplication.launcherActivity.setStage(3);
                } else {
                    MeetingStarter.startMeeting(sessionManager.getAuthInfo(), model.getMeetingId());
                }
            } else {
                // 
                // Otherwise join through the meeting flow.
                //
                ProgressDialog pd = (ProgressDialog) DialogHelper.getCurrentDialog();
                if (pd != null) {
                    pd.setOnKeyListener(keyListener); //enable back-button
                }
                // Fill in the meeting status so the MeetingFlow has the information it needs
                MeetingStatus status = meetingFlow.getMeetingStatus();

                status.setMeetingId(model.getMeetingId());

                // Split the name into first and last name
                String firstName = model.getName().split(" ")[0];
                // firstName is everything before the first space and lastName the trimmed rest:
                // "Ann Lee Smith" gives "Ann" and "Lee Smith", while "Ann" gives "Ann" and "".
                String lastName = (model.getName().substring(firstName.length())).trim();
                status.setFirstName(firstName);
                status.setLastName(lastName);                
                status.setEmail(model.getEmail());
                status.setWebinarKey(model.getWebinarKey());
                status.setMeetingCode(meetingCode);
                // The meeting code is mirrored into the model as well as the status.
                model.setMeetingCode(meetingCode);
               
                // Marks the status as not yet joined before the flow takes over.
                status.setJoined(false);

                Log2.debug("** JOIN FLOWS ** 2. JoinMeetingFragment joinMeeting() call");
                meetingFlow.joinMeeting();
            }
        }

        /**
         * Counts as owner only when auth info is present and MeetingStarter reports the model's
         * meeting as owned by the organizer; param[0] is kept as the meeting code.
         */
        protected Void checkMeeting(String... param) {
            meetingCode = param[0];
            if (sessionManager.getAuthInfo() != null
                && MeetingStarter.isMeetingOwnedByOrganizer(MeetingInfoModelImpl.getInstance().getMeetingId())) {
                // Authenticated user who owns the meeting
                ownedByOrganizer = true;
            } else {
                ownedByOrganizer = false;
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... param) {
            return checkMeeting(param);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleJoinResult(ownedByOrganizer);
        }
    }

    public void register() {
        // Adds this controller to MeetingFlow's listeners.
        meetingFlow.addListener(this);
    }

    /**
     * Posts the message to the handler.
     * 
     * @param message - message received from Meeting Flow
     */
    @Override
    public void postMessage(int message) {
        // obtainMessage takes a pooled Message bound to this handler and sendMessage queues it, so
        // handleMessage runs later on the handler's thread even when this is called from another
        // thread.
        Message msg = handler.obtainMessage();
        msg.what = message;
        handler.sendMessage(msg);
    }

    public void openMeeting(AuthTokenInfo token, String meetingId) {
        MeetingStarter.startMeeting(token, meetingId);
    }

    public void joinFromUrl(String meetingId) {
        // A non-null timestamp on the user token is taken as a meeting in progress: that one is
        // ended, using the session auth info when valid and the token's own auth token otherwise,
        // and meetingId is not opened in that case.
        String currentMeeting = sessionManager.getUserAuthToken().getTimestamp() == null ? null
            : sessionManager.getUserAuthToken().getTimestamp().toString();
        if (currentMeeting != null) {
            // end current meeting
            if (sessionManager.getAuthInfo().isValid()) {
                MeetingStarter.endMeeting(sessionManager.getAuthInfo(), currentMeeting);
            } else {
                MeetingStarter.endMeeting(sessionManager.getUserAuthToken().getAuthToken(), currentMeeting);
            }
        } else {
            // start new meeting
            openMeeting(sessionManager.getAuthInfo(), meetingId);
        }
    }

    public void storeMeetingDetails(String enteredPasscode, String enteredName, String enteredEmail, String webinarKey) {
        MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
        model.setMeetingId(enteredPasscode);
        model.setName(enteredName);
        model.setEmail(enteredEmail);
        model.setWebinarKey(webinarKey);
    }
    
    public boolean isValidCredentials(String passcode, String name) {
        // The passcode must be exactly 11 characters and the name must contain a non-blank
        // character, so ("12345678901", "  ") fails on the name.
        return !TextUtils.isEmpty(passcode) && passcode.length() == 11 && !TextUtils.isEmpty(name)
            && !name.trim().equals("");
    }
}
