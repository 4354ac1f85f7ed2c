/*
 * Fills the session info page from several singletons. The session record supplies date, time, id,
 * subject and organizer; the meeting info model supplies the presenter and audio pin; the phone
 * audio source supplies the audio mode and dial-in string. The page is filled once in
 * onCreateView. Three listeners then keep it current: the model's subject and presenter callbacks,
 * the audio source's dial-info callback, and a MeetingConnector task that fills the pin on
 * connect. Each callback posts its view changes to the UI thread, and which rows show depends on
 * the audio mode and on waiting room versus hallway state.
 */
package com.seltaren.android.presentation.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication.AppState;
import com.seltaren.android.gotomeeting.R;

import java.util.Date;

import roboguice.inject.ContextSingleton;

import unnamed.AudioInfo2;
import unnamed.DateTimeFormatter;
import unnamed.MeetingConnector;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;
import unnamed.PhoneAudioSource;
import unnamed.ResumableTask;
import unnamed.SessionRecord;

/**
 * Shows the session information: date, time, meeting id, dial-in details,
 * organizer, presenter and subject.
 */
@ContextSingleton
public class MeetingInfoFragment extends BaseSettingsFragment implements PhoneAudioSource.PhoneAudioCallback, MeetingInfoModel.MeetingInfoListener{
    /**
     * Refreshes the pin and dial-in rows when the meeting connector reports an update.
     */
    class MeetingInfoUpdateListener extends ResumableTask {

		private MeetingInfoUpdateListener() {}

		@Override
		public void onMeetingConnected() {
			// Runs through runOnUiThread. Registering with the model here means presenter and
			// subject updates also arrive when the page was opened outside the waiting room.
			getActivity().runOnUiThread(new Runnable(){
				public void run(){
				    MeetingInfoModelImpl.getInstance().addListener(MeetingInfoFragment.this);
					// A pin of 0 counts as no pin, and the pin text is left unchanged.
					int pin = MeetingInfoModelImpl.getInstance().getAudioSettings().getAudioPin();
	                if (pin != 0) 
	                {
	                    pinText.setText(Integer.toString(pin));
	                }
	                // Both rows appear only if dial-in is available and the dial text already
	                // holds non-blank text. Only updateDialInfo writes that text.
	                if(AudioInfo2.getInstance().isDialInAvailable() && !(dialText.getText().toString().trim().equals("")))
	                {
	                	pinLayout.setVisibility(View.VISIBLE);
	                	dialLayout.setVisibility(View.VISIBLE);
	                }
				}
			});
		}
    }
    
    private TextView dateText;
    private TextView timeText;
    private LinearLayout dateLayout;
    private LinearLayout timeLayout;
    private TextView meetingIdText;
    private TextView dialText;
    private TextView pinText;
    private TextView organizerText;
    private TextView presenterText;
    private LinearLayout pinLayout;
    private LinearLayout dialLayout;
    private LinearLayout presenterLayout;
    private TextView subjectText;
    
    /**
     * Kept so onDestroy can remove the same instance from MeetingConnector.
     */
    private MeetingInfoUpdateListener meetingListener;

    /**
     * Updates the dial-in and pin rows for the current audio mode.
    **/
    private void updateDialInfo() {
		// First pass, by audio mode: internet audio hides both rows; a custom conference shows
		// only the dial row; any other mode shows the dial row, and the pin row too in the waiting
		// room. Outside the waiting room that last case leaves the pin row's visibility as it was.
		PhoneAudioSource.AudioMode mode = AudioInfo2.getInstance().getAudioMode();
		if (mode == PhoneAudioSource.AudioMode.eVoip){
			pinLayout.setVisibility(View.GONE);
			dialLayout.setVisibility(View.GONE);
		} else if (mode == PhoneAudioSource.AudioMode.eCustom) {
		    pinLayout.setVisibility(View.GONE);
			dialLayout.setVisibility(View.VISIBLE);
		} else {
			dialLayout.setVisibility(View.VISIBLE);
			AppState state = AppState.getCurrent();
			if (state == AppState.WaitingRoom) {
				pinLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// Second pass, which overrides the first: a null or empty dial string hides both rows
		// whatever the mode. Example: phone mode in the hallway with a dial string shows the dial
		// row, and the branch below hides the pin row.
		String dial = getDialInfo();		
		if (dial == null || dial.equals("")) {
            pinLayout.setVisibility(View.GONE);
            dialLayout.setVisibility(View.GONE);
		} else {
			dialText.setText(dial);
			AppState state = AppState.getCurrent();
			if (state == AppState.WaitingRoom) {			
				int pin = MeetingInfoModelImpl.getInstance().getAudioSettings().getAudioPin();
				if (pin != 0) {
					pinText.setText(Integer.toString(pin));
				}
			} else if (state == AppState.Hallway) {
				pinLayout.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Called to refresh all session information from the model (such as audio and presenter info).
    **/
	private void refreshSessionInfo(){
	    // Locks on the fragment. Java monitors are reentrant, so the call from inside
	    // onCreateView's synchronized block does not block itself.
	    synchronized (this) {
	    	
			//Before populating the page, determine the current application state.
			//This is needed because we will need to show or hide different UI
			//elements, depending on the state.
			AppState state = AppState.getCurrent();
				
			//Retrieve the session-specific information from the model
			SessionRecord record = MeetingInfoModelImpl.getInstance().getSessionRecord();			
			
			// The session record must exist by this point, because it is dereferenced without a
			// check. Date and time rows are shown only when a start date is present.
			Date startDate = record.getStartDate();
			if (startDate != null)
			{
				dateLayout.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.VISIBLE);
				String date = DateTimeFormatter.formatDate(startDate);				
				dateText.setText(date);
				
				String time = DateTimeFormatter.formatTime(startDate);
				timeText.setText(time);
			}

			updateDialInfo();
			// The presenter is filled only in the waiting room and hidden in the hallway; in other
			// states the row keeps its current visibility.
			if (state == AppState.WaitingRoom) {
				updatePresenter(MeetingInfoModelImpl.getInstance().getPresenterName());
			} else if (state == AppState.Hallway) {
				presenterLayout.setVisibility(View.GONE);
			}
			subjectText.setText(record.getSubject());
			organizerText.setText(record.getOrganizerName());
		}
	}
	
	private String getDialInfo(){
		//Get audio info
		PhoneAudioSource source = AudioInfo2.getInstance();
		String dial;
		// A custom conference with blank text falls back to a localized placeholder, so its dial
		// row still shows. A non-custom source returns its dial string as is, and a null or empty
		// one hides both rows in updateDialInfo.
		if (source.isCustomConference()) {
			dial = source.getCustomConferenceInfo();
			if (dial == null || dial.length() == 0) {
				dial = getActivity().getString(R.string.custom_conference_call_info_empty); 
			}
		} else {
			dial = source.getDialString();
		}
		return dial;
	}
	
	private void updatePresenter(String presenter){
		// A null or empty name hides the row rather than showing a blank presenter.
		if (presenter != null && !presenter.equals("")) {
			presenterLayout.setVisibility(View.VISIBLE);
			presenterText.setText(presenter);
		} else {
			presenterLayout.setVisibility(View.GONE);			
		}
	}
	
	/*****************************
	 * Phone and Meeting Listeners
	******************************/
	@Override
	public void onSubjectChanged(final String subject) {        
		// The text change is posted with runOnUiThread, so it runs on the UI thread whichever
		// thread reports the change.
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				synchronized (this) {
					subjectText.setText(subject);       
				}
			}
		});
	}
	
	@Override
	public void onPresenterChanged(final String presenter) {
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				synchronized (this) {
					updatePresenter(presenter);
				}
			}
		});
	}
	
	/**
	 * Name and email changes have no effect on this page.
	 */
	@Override
	public void onFirstNameChanged(String firstName) { /* Do nothing */ }
	@Override
	public void onLastNameChanged(String lastName) { /* Do nothing */ }
	@Override
	public void onEmailChanged(String email) { /* Do nothing */ }

	
	@Override
	public void onDialInfoChanged() {
		// Recomputes both dial and pin rows from the current audio state on the UI thread.
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				synchronized (this) {
				    updateDialInfo();
				}
			}
		});
	}
    
	/*****************************
	 * Fragment Lifecycle Events
	 ******************************/
    /**
     * Inflates the session info page and fills it with the current session data.
    **/
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meetinginformation, container, false);
        
        dateText = (TextView) root.findViewById(R.id.date);
        timeText = (TextView) root.findViewById(R.id.time);
        dateLayout = (LinearLayout) root.findViewById(R.id.date_layout);
        timeLayout = (LinearLayout) root.findViewById(R.id.time_layout);
        meetingIdText = (TextView) root.findViewById(R.id.meeting_id);
        dialText = (TextView) root.findViewById(R.id.dial);
        pinText = (TextView) root.findViewById(R.id.pin);
        pinLayout = (LinearLayout) root.findViewById(R.id.pinLayout);
        dialLayout = (LinearLayout) root.findViewById(R.id.dialLayout);
        organizerText = (TextView) root.findViewById(R.id.organizername);
        presenterText = (TextView) root.findViewById(R.id.presentername);
        presenterLayout = (LinearLayout) root.findViewById(R.id.presenter_layout);
        subjectText = (TextView) root.findViewById(R.id.meeting_subject);
        
    	TextView title = (TextView) root.findViewById(R.id.settings_title);
    	title.setText(R.string.Session_Info_Title);
        
        //Populate the controls with the latest settings to be displayed on this screen
        Long id = MeetingInfoModelImpl.getInstance().getSessionRecord().getMeetingId();
        if (id != null) {
        	// A null meeting id leaves the id text as inflated.
        	String meetingIdStr = AppState.formatMeetingId(id.toString());
        	meetingIdText.setText(meetingIdStr);
        }
        synchronized (this) {
			// The model listener is added here only in the waiting room; otherwise
			// MeetingInfoUpdateListener adds it when a connection is reported.
			if (AppState.getCurrent() == AppState.WaitingRoom){
			    MeetingInfoModelImpl.getInstance().addListener(this);
			}
			AudioInfo2.getInstance().addListener(this);
			refreshSessionInfo();
		}
		// Added after the first refresh, so a connection reported later can fill the pin and show
		// the dial rows.
		meetingListener = new MeetingInfoUpdateListener();
		MeetingConnector.getInstance().addListener(meetingListener);
        
        return root;
    }
    
    /**
     * Unregisters the listeners when the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This removal runs whether or not the model listener was ever added.
        MeetingInfoModelImpl.getInstance().removeListener(this);
        AudioInfo2.getInstance().removeListener(this);
        MeetingConnector.getInstance().removeListener(meetingListener);
    }
}
