/*
 * Handles lost-connection UI: a blocking reconnection progress dialog and the listeners for
 * network-lost prompts. handleMessage reacts to message code 22 by building a non-cancelable
 * spinner dialog and queueing it at top priority on the UI thread, and to code 40 by dismissing
 * it; the progressDialog field carries the dialog between those two calls. checkSessionState shows
 * an error dialog when the launcher is not active and reconnects audio in the waiting room. The
 * nested listeners end the session with LOST_CONNECTION or retry the join.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;
import com.google.inject.Injector;

import roboguice.RoboGuice;

public class ReconnectionHandler {

    /**
     * Injected; handleMessage and checkSessionState cast it to Activity, so it has to be one.
     */
    @Inject
    private Context          context;
    private ProgressDialog   progressDialog;

   
    public ReconnectionHandler() {
     
    }

    
    public void checkSessionState(){

        // An inactive launcher gets a DialogFactory code-5 dialog whose body is the launcher's
        // error message for code 34.
        if(!G2MApplication.launcherActivity.getActive()) {
            AlertDialog.Builder builder = DialogFactory.createDialog(context,
                    5, 
                    null, 
                    context.getString(R.string.Screen_Sharing_Not_Supported_Message_Title), 
                    G2MApplication.launcherActivity.getErrorMessage(34));
           
            DialogHelper2.getInstance().showDialog(builder, (Activity)context);
        }

        //If were in the waiting room reconnect audio
        if(G2MApplication.launcherActivity.getAppState() == G2MApplication.AppState.WaitingRoom) {
            // The two checks are independent, so one call can both show the error dialog and
            // reconnect audio.
            VoiceModel.getInstance().connectAudio();
        }
    }

    public void hideKeyboard(Activity activity, View view)
    {
        // A null view gives no window token to hide from, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns true for codes 22 and 40 and false for any other code.
     */
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            case 22:
                // Each code-22 message replaces the field with a fresh dialog, so a following code
                // 40 dismisses only the latest one.
                progressDialog = new ProgressDialog(context);
    
               
                progressDialog.setTitle(context.getString(R.string.Reconnection_Title));
                progressDialog.setMessage(context.getString(R.string.Reconnection_Message));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Non-cancelable plus BackKeyBlocker keeps the dialog up until code 40 arrives or
                // Cancel is pressed.
                progressDialog.setOnKeyListener(new BackKeyBlocker());
                // The single-argument-pair setButton registers a positive button, so the
                // BUTTON_POSITIVE branch of InSessionNetworkLostListener is the one that runs.
                progressDialog.setButton(context.getString(R.string.Cancel_Button), new InSessionNetworkLostListener());
                progressDialog.setIcon(null);
               

                ((Activity)context).runOnUiThread(new Runnable() {
                    // Only the queueing is posted to the UI thread; the dialog itself is built on
                    // the thread that called handleMessage.
                    public void run() {
                        DialogHelper2.getInstance().enqueueDialogWithPriority(progressDialog, DialogHelper2.maxPriority, context);
                    }
                });

                return true;

            case 40:
                // The null check makes a code 40 with no earlier 22, or a repeated 40, do nothing.
                if (progressDialog != null) {
                    DialogHelper2.getInstance().dismissDialog(progressDialog);
                    progressDialog = null;
                }
                return true;

        }

        return false;
    }

    public static class HallwayNetworkLostListener implements DialogInterface.OnClickListener {
        
        @Inject
        private MeetingFlow joinHelper;
        
        /**
         * Instances are created with new, not by Guice, so the constructor asks RoboGuice's
         * injector for the app context to fill joinHelper.
         */
        public HallwayNetworkLostListener(){
            Injector i = RoboGuice.getInjector(AppEnvironment.getInstance().getContext());
            i.injectMembers(this);
        }


        /**
         * Negative dismisses and leaves with LOST_CONNECTION; positive dismisses and retries
         * through joinHelper.joinMeeting; other values are only logged.
         */
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // User cancelled operation so leave the hallway
                    dialog.dismiss();
                    
                    ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LOST_CONNECTION);
                    G2MApplication.launcherActivity.doOperation(0);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // User wants to continue trying to join 
                    dialog.dismiss();
                    
                    Log2.debug("** JOIN FLOWS ** 1. InsessionHelper joinMeeting() call");
                    joinHelper.joinMeeting();
                    break;                
                default:
                    Log2.warn("HallwayNetworkLostConfirmationDialog: Invalid case reached in onClick");
                    break;
            }
        }    
    }

    public static class InSessionNetworkLostListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // User cancelled operation so leave the session
                    dialog.dismiss();
              
                    ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LOST_CONNECTION);
                    G2MApplication.launcherActivity.doOperation(0);
                    break;
                default:
                    Log2.warn("InSessionNetworkLostConfirmationDialog: Invalid case reached in onClick");
                    break;
            }
        }

    }
  
    /**
     * Consuming menu, back and search keeps them from closing the dialog; returning false lets
     * every other key through.
     */
    public static class BackKeyBlocker implements DialogInterface.OnKeyListener {

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_SEARCH: return true;
            }

            return false;
        }

    }
}
