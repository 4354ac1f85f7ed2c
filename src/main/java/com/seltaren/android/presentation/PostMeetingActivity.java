/*
 * Shown after the user leaves a session. It explains why the session ended and offers a free-trial
 * link plus join, host and feedback buttons; it may also show the rate prompt. updateSubtitle
 * reads the exit reason from ConferenceStatusStore and also sets rejoinNeeded, which the Join
 * button turns into the app-wide join mode. Join and Host write the initial view to SecurePrefs
 * and then end the process, as the key handled in onKeyDown does. The meeting info model is told
 * when this screen starts and each time it pauses.
 */
package com.seltaren.android.presentation;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import unnamed.AppEnvironment;
import unnamed.ConferenceStatusStore;
import unnamed.DialogFactory;
import unnamed.DialogHelper2;
import unnamed.LocaleManager;
import unnamed.Log2;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;
import unnamed.NetworkInformation;
import unnamed.RateAppDialog;
import unnamed.SecurePrefs;
import unnamed.SessionControl;
import unnamed.SessionExitSource;

public class PostMeetingActivity extends UIControllerChildActivity
{
    private static final String TAG = PostMeetingActivity.class.getName();
    /**
     * Consulted only to decide whether the free-trial section is hidden.
     */
    @Inject
    SessionControl trialPolicy;
    private Button joinButton = null;
	private Button hostButton = null;
    private Button feedbackButton = null;
    private TextView subtitleView = null;
    /**
     * Set by updateSubtitle: true for every exit reason except SESSION_SHUTDOWN and DISMISSED.
     */
    private boolean rejoinNeeded = false;
    /**
     * When true, the next resume without a pending finish queues the lost-connection dialog and
     * clears the flag, so the dialog appears once.
     */
    private boolean lostConnectionPending = false;

    /**
     * Maps the exit reason to a subtitle and to rejoinNeeded. LOST_CONNECTION gives the
     * lost-connection text and true, so Join later uses ReJoin mode; DISMISSED gives false, so
     * Join uses Normal. A null reason, or one not listed here such as LEFT, falls to the last
     * branch: the left-session text and true.
     */
    private void updateSubtitle()
    {
        SessionExitSource.SessionExitReason er = ConferenceStatusStore.getInstance().getExitReason();
        
        if (er == SessionExitSource.SessionExitReason.SESSION_SHUTDOWN)
        {
            rejoinNeeded = false;
            subtitleView.setText(R.string.Organizer_Ends_Session);
        }
        else if (er == SessionExitSource.SessionExitReason.ENDED_FOR_ALL)
        {
            rejoinNeeded = true;
            subtitleView.setText(R.string.Ended_Session_For_Everyone);
        }
        else if (er == SessionExitSource.SessionExitReason.DISMISSED)
        {
            rejoinNeeded = false;
            subtitleView.setText(R.string.Participant_Me_Dismissed_Title);
        }
        else if (er == SessionExitSource.SessionExitReason.LOST_CONNECTION)
        {
            rejoinNeeded = true;
            subtitleView.setText(R.string.Lost_Connection_Title);
        }
        else if (er == SessionExitSource.SessionExitReason.RECONNECTION_FAILED)
        {
            rejoinNeeded = true;
            subtitleView.setText(R.string.Unable_To_Reconnect_Meeting);
        }
        else
        {
            rejoinNeeded = true;
            subtitleView.setText(R.string.Attendee_Left_Session);
        }
            
    }

    /**
     * Reapplies the locale and then kills this process, so callers must finish their own work
     * before calling it.
     */
    private void exitApp()
    {
        // Reapply the locale before killing the process
        LocaleManager.reapplyLocale();

    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Called before the layout is built, so the model hears that the post-meeting screen
        // started even when a finish was requested.
        MeetingInfoModelImpl.getInstance().onPostMeetingStarted();
        
        // Android throws if a window feature is requested after content has been added, which is
        // why this comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Note that this code must remain after setting no title above
        // and before other attempts to modify contentView.
        setContentView(R.layout.postmeeting);

        // The subtitle, buttons and rate prompt are set up only when no finish was requested;
        // otherwise only the layout is shown.
        if (!finishRequested)
        {
            subtitleView = (TextView) findViewById(R.id.sub_title);
            updateSubtitle();
            
            ActionClickListener oocl = new ActionClickListener();
            Button b = (Button) findViewById(R.id.PostMeetingFreeTrialButton);
            b.setOnClickListener( oocl );
            
            // Hide the free trial section for CN or when disabled by policy.
            if (NetworkInformation.getInstance().getDisplayName().equals("CN") || trialPolicy.isFreeTrialDisabled())
            {
                // Reached when the network display name is exactly CN or the trial policy disables
                // the trial. The button stays wired, but the user cannot see it.
                View layout = findViewById(R.id.PostMeetingFreeTrialLayout);
                layout.setVisibility( View.GONE );
            }
            
            // Connect available buttons
            joinButton = (Button) findViewById(R.id.JoinAMeeting);
            joinButton.setOnClickListener( oocl );
            hostButton = (Button)findViewById(R.id.HostAMeeting);
			hostButton.setOnClickListener( oocl );
            feedbackButton = (Button) findViewById(R.id.ProductFeedback);
            feedbackButton.setOnClickListener( oocl );
            
            // Offer the rate prompt after the session ended normally.
            if(!ConferenceStatusStore.getInstance().isRatePromptHandled() && ConferenceStatusStore.getInstance().getExitReason() != null)
            {
                // Reached only while the store reports the prompt as not yet handled and the exit
                // reason is non-null. The prompt is then offered only for SESSION_SHUTDOWN,
                // ENDED_FOR_ALL or LEFT; a lost connection, dismissal or failed reconnection never
                // triggers it.
                switch (ConferenceStatusStore.getInstance().getExitReason())
                {
                    case SESSION_SHUTDOWN:
                    case ENDED_FOR_ALL:
                    case LEFT:
                        RateAppDialog.showRatePromptIfNeeded(this);
                        break;                
                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Tablets get no Settings entry; the method still returns true in both cases.
        if(!AppEnvironment.getInstance().isTablet())
        {
            menu.add(
            		Menu.NONE, 
            		R.id.settings_menu_item, 
            		Menu.NONE, 
            		R.string.Settings).setIcon(R.drawable.icon_gear);
        }

        return true;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Key code 4 ends the process through exitApp, so the base handler below never runs
			// for it.
			case 4:
			{
				exitApp();
			
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        boolean consumeKey = true;
        switch(keyCode)
        {
        // A long press of the menu key is consumed and does nothing.
        case KeyEvent.KEYCODE_MENU:
            break;

        default:
            consumeKey = super.onKeyLongPress(keyCode, event);
            break;
        }
        return consumeKey;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        // Returns false only for ids other than the settings entry, so other handlers can still
        // see those items.
        boolean consumed = true;

        switch(item.getItemId())
        {
        case R.id.settings_menu_item:
            Intent intent = new Intent (this, ApplicationSettingsActivity.class);
            startActivity(intent);
            break;

        default:
            Log2.info(TAG + ": Unexpected item selected");
            consumed = false;
            break;
        }

        return consumed;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
        // Paired with onPostMeetingStarted in onCreate; the model hears about every pause of this
        // screen.
        model.onPostMeetingPaused();        
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	if( !finishRequested )
    	{
            if (lostConnectionPending)
            {
                // Display 'Lost Connection' dialog
                AlertDialog.Builder ab = 
                    DialogFactory.createDialog(
                        this, 
                        5, 
                        null, 
                        R.string.Lost_Connection_Title, 
                        R.string.Lost_Connection_Undetermined_Error);
                // Queued through the shared dialog helper rather than shown directly, then the
                // flag is cleared so the dialog is queued only once.
                DialogHelper2.getInstance().enqueueDialog(ab.create(), this);
                lostConnectionPending = false;
            }
    	}
    }

    /**
     * The free-trial button opens the sign-up URL with an ACTION_VIEW intent and feedback opens
     * ProductFeedbackActivity; Join and Host set the join mode and initial view, then exit the
     * process.
     */
    class ActionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.PostMeetingFreeTrialButton:
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Sign_Up_URL))));
                break;
            }
            case R.id.JoinAMeeting:
            {
                // rejoinNeeded comes from updateSubtitle; after RECONNECTION_FAILED, for example,
                // it is true and the mode becomes ReJoin.
                if (rejoinNeeded)
                {
                    G2MApplication.joinMode = G2MApplication.JoinMode.ReJoin;
                }
                else
                {
                    G2MApplication.joinMode = G2MApplication.JoinMode.Normal;
                }
                
                SecurePrefs.setInitialView(0);
                exitApp();
                break;
            }
            case R.id.HostAMeeting:
            {
            	// Host always uses Normal mode, whatever rejoinNeeded holds.
            	SecurePrefs.setInitialView(1);
                G2MApplication.joinMode = G2MApplication.JoinMode.Normal;
                exitApp();
                break;
            }
            case R.id.ProductFeedback:
            {
                Intent intent = new Intent(PostMeetingActivity.this, ProductFeedbackActivity.class);
                startActivity(intent);
                break;
            }
            default:
                Log2.info(TAG + ": Invalid case reached in onClick");
                break;
            }
        }
    }

}
