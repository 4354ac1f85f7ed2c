/*
 * Tells the user their attendee name is already in use and offers a way out. If the meeting info
 * reports the user as registered, a plain DialogFactory code-3 dialog is queued; otherwise a
 * code-2 dialog with a Register button is queued with DuplicateAttendeeListener. That listener
 * leaves the hallway if the app is there, clears the session's registration token, and for
 * Register opens the registration URL with an ACTION_VIEW intent.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

public class DuplicateAttendeeDialog {
 
    public void show(Context context)
    {
        // The attendee name fills the format placeholder in the localized message.
        String message = String.format(context.getString(R.string.Duplicate_Attendee_error_Message), MeetingInfoModelImpl.getInstance().getAttendeeName());
                
        if (MeetingInfoModelImpl.getInstance().getMeetingInfo().isRegistered()) {              
            AlertDialog.Builder builder = DialogFactory.createDialog(context, 3, null, context.getString(R.string.Unable_To_Join_Webinar_Title), message);
            DialogHelper2.getInstance().enqueueDialog(builder.create(), context);
            
        } else {
            AlertDialog.Builder builder = DialogFactory.createDialog(context, 2, R.string.Register_Button, new DuplicateAttendeeListener(), R.string.Unable_To_Join_Webinar_Title, message);               
            DialogHelper2.getInstance().enqueueDialog(builder.create(), context);
        }            
    }
    
    class DuplicateAttendeeListener implements DialogInterface.OnClickListener {

        private DuplicateAttendeeListener() {
        }

        /**
         * Acts only when the launcher is in the Hallway state; in any other state the call does
         * nothing.
         */
        private void leaveHallway() {
            if (G2MApplication.launcherActivity.getAppState() == G2MApplication.AppState.Hallway) {
                ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
                G2MApplication.launcherActivity.doOperation(0);
            }
              
        }
        
        /**
         * Both buttons leave, dismiss and set the registration token to an empty string; positive
         * also launches the registration URL. Any other button value is only logged.
         */
        public void onClick(DialogInterface dialog, int which) {
            SessionState sessionState = SessionStateModel.getSessionState();
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // User cancelled operation so leave the hallway
                    leaveHallway();
                    dialog.dismiss();                 
                    sessionState.setRegistrationToken("");
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Register for the webinar
                    leaveHallway();
                    dialog.dismiss();  
                    sessionState.setRegistrationToken("");
                    // The URL comes from RegistrationUrlProvider keyed by the meeting's
                    // registration key and is parsed and launched unchanged.
                    String url = RegistrationUrlProvider.getInstance().getTokenFor(MeetingInfoModelImpl.getInstance().getRegistrationKey());
                    Intent si = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    G2MApplication.launcherActivity.startActivity(si);
                    break;                
                default:
                    Log2.log(30, "DuplicateAttendeeDialog: Invalid case reached in onClick");
                    break;
            }           
        }    
    }
}
