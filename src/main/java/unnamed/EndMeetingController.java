/*
 * Runs the start, end and leave actions for an organizer's meeting through MeetingStarter and the
 * injected SessionControl, checking the session's auth info first and reporting a failed end
 * request with an error dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

public class EndMeetingController {
    @Inject
    private Context activity;
    @Inject
    private SessionControl sessionManager;

    /**
     * When the stored auth info is invalid, the session is ended and the launcher moved to stage
     * 3; callers still go on to their MeetingStarter call afterwards.
     */
    private void ensureSession() {
        if (!sessionManager.getAuthInfo().isValid()) {
            G2MApplication.getController().endSession();
            G2MApplication.launcherActivity.setStage(3);
        }
    }

    public void leaveMeeting() {
        sessionManager.release();
    }

    public void endMeeting(AuthTokenInfo authToken) {
        ensureSession();
        MeetingStarter.startMeetingNow(authToken);
    }

    public void startMeeting(AuthTokenInfo authToken, String email) {
        ensureSession();
        MeetingStarter.startMeeting(authToken, email);
    }

    public void requestEndMeeting(AuthTokenInfo authInfo, String email) { 
        LegacyMeetingService.getInstance().deleteUserField(authInfo, email, new ResponseCallback() {
            @Override
            public void onResult(int status, Object response) {
                // Whatever the status, the progress dialog is closed and the session released
                // first; only status 1 skips the error dialog.
                DialogHelper.dismissCurrentDialog();
                leaveMeeting();
                switch (status) {
                case 1:
                    break;
                default:
                    AlertDialog.Builder dlgB = DialogFactory.createDialog(activity,
                        5, null, R.string.End_Meeting_Error_Title,
                        R.string.Join_Failed_Message);
                    // Casts the injected Context, so this controller must be injected with an
                    // Activity.
                    DialogHelper2.getInstance().showDialog(dlgB, (Activity) activity);
                }
            }
        });
    }

    public void notifyAttendee(AuthTokenInfo authInfo, String meetingId) {
        // Falls back to the user token's own auth token when the session's auth info is not valid.
        if (authInfo.isValid()) {
            MeetingStarter.endMeeting(authInfo, meetingId);
        } else {
            MeetingStarter.endMeeting(sessionManager.getUserAuthToken().getAuthToken(), meetingId);
        }
    }
}
