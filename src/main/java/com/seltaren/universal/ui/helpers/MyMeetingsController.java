/*
 * Carries out the actions offered on the organizer's meeting list: starting a scheduled or
 * impromptu meeting, ending one, logging out, and refreshing the list through the injected
 * organizer model. The start actions first prepare the app's join state and switch the UI to
 * joining, then hand off to StartAndEndMeetingUtil. endMeeting calls the meeting service; on its
 * reply it dismisses the progress dialog, refreshes the list, and shows an error dialog for any
 * status other than OK.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.MeetingService;
import com.google.inject.Inject;

public class MyMeetingsController
{
    @Inject private Context _context;
    @Inject private IJoinMeetingFlowController _joinMeetingFlowController;
    @Inject private IOrganizerModel _organizerModel;

    public void endAndStartMeeting(String activeMeetingId)
    {
        // Hands the ending to StartAndEndMeetingUtil rather than to this class's endMeeting.
        StartAndEndMeetingUtil.endMeeting(activeMeetingId);
    }

    public void endMeeting(String activeMeetingId)
    {
        // Send API call to end the meeting
        MeetingService.getInstance().endMeeting(activeMeetingId, new IServiceResponseListener()
        {
            @Override
            public void processResponse(int requestStatus, Object data)
            {
                // We should no longer show the loading dialog
                PreSessionHelper.dismissProgressDialog();

                // We should refresh our list of meetings
                refreshMyMeetingsList();

                // Every status other than OK gets the same close-only dialog, and the list has
                // already been refreshed above either way.
                switch (requestStatus)
                {
                    case IServiceResponseListener.OK:
                        // Nothing to do on success
                        break;

                    default:
                        // Show a generic error
                        AlertDialog.Builder adb = G2MAlertDialogBuilder.alertDialog(_context, G2MAlertDialogBuilder.DIALOG_CLOSE, null,
                            R.string.End_Meeting_Error_Title,
                            R.string.Join_Failed_Message);

                        // showDialogOnUI is given the context cast to Activity, so the injected
                        // context must be an Activity.
                        G2MDialogHelper.getInstance().showDialogOnUI(adb, (Activity) _context);
                        break;
                }
            }
        });
    }

    public void onOrganizerLogout()
    {
        _organizerModel.logoutOrganizer();
    }

    public void refreshMyMeetingsList()
    {
        // Request an update for the meetings so it is reflected.
        _organizerModel.getG2MAccountStatus();
    }

    public void startImpromptuMeeting()
    {
        setUpUIForStartMeetingProcess();
        StartAndEndMeetingUtil.startImromptuMeeting();
    }

    private void setUpUIForStartMeetingProcess()
    {
        // Runs before each start call, so the join controller is initialized and the UI shows the
        // joining state before the meeting start is requested.
        G2MApplication.getG2MController().intializationForJoinMeeting();
        G2MApplication.getApplication().doOperation(UIOperation.JOINING_SESSION);
    }

    public void startMeeting(String meetingId)
    {
        setUpUIForStartMeetingProcess();

        StartAndEndMeetingUtil.startMeeting(meetingId);
    }
}
