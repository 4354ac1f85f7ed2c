package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.ParseURL;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IOrganizerModel.IAuthenticationListener;
import com.seltaren.universal.models.IOrganizerModel.IStartAndEndMeetingListener;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.services.LoggingService.LogBuilder;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.helpers.CalendarScraper;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.JoinMeetingFragmentController;
import com.seltaren.universal.ui.helpers.JoinMeetingFragmentController.JoinMeetingResult;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.QuickJoinItem;
import com.seltaren.universal.ui.views.MeetingIdEditText;
import com.seltaren.universal.util.LocaleUtil;
import com.seltaren.universal.util.NetworkInformation;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * This class encapsulates the user interface and
 * interaction model for the pre-session UI. In the case
 * of tablets, this UI is displayed as the left hand pane
 * along with additional UI elements for displaying recent
 * meetings. In the case of phones, this UI is displayed by itself.
 * 
 */
@ContextSingleton
public class JoinMeetingFragment extends RoboFragment implements IMeetingModel.MeetingModelListener, IOrganizerModel.IStartAndEndMeetingListener,
        OnClickListener, TextWatcher, HelpBubbleFragment.Listener, IOrganizerModel.IAuthenticationListener {
    private static final int _MEETINGID_LENGTH = 11;
    private static final int MAX_QUICK_JOIN_ITEMS = 3;
	/**
	 * These are offsets in milliseconds: 2 h = 7,200,000 ms and 24 h = 86,400,000 ms.
	 */
	private static final long SEARCH_FROM = 60L * 60L * 1000L * 2;
	private static final long SEARCH_TO = 24L * 60L * 60L * 1000L;

    @Inject private JoinMeetingFragmentController _controller;
    
    @Inject private Context _context;  
    @Inject private Activity _activity;
    @Inject private IOrganizerModel _organizerModel;
    @InjectView(R.id.JoinMeetingId) private MeetingIdEditText _meetingId;
    @InjectView(R.id.JoinMeetingRecentMeetingsButton) private ImageButton _recentMeetingsButton;
    @InjectView(R.id.JoinMeetingButton) private ImageButton _joinMeetingButton = null;
    @InjectView(R.id.JoinMeetingIdClearButton) private Button _meetingIdClearButton;
    @InjectView(R.id.JoinMeetingLayout) private LinearLayout _joinMeetingLayout;
    @InjectView(R.id.JoinMeetingFreeTrialLayout) private View _freeTrialLayout;
    @InjectView(R.id.Upcoming_Meetings_Title) private TextView _upcomingMeetingsTitle;    
    @InjectView(R.id.UpcomingMeetings) private LinearLayout _quickJoinLayout;
    private boolean isJoinProcessStarted = false;
    @InjectView(R.id.JoinMeetingFreeTrialButton) private Button _freeTrialButton;
    @InjectResource(R.bool.showFreeTrial) private boolean _showFreeTrialLayout;
    
    private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();
    
    /**
     * Handle the onCreateView() callback for this Fragment.
     * 
     * @param inflater The LayoutInflater object used to create the layout for this fragment.
     * @param container The ViewGroup that will contain our user interface.
     * @param savedInstanceState The saved instance state used to restore state
     *        when an application is shutdown due to a loss of resources. This
     *        value is null if the system does not have a previously saved state.
     *        
     *  @return The view that will be displayed for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
    	// The log source is set once per view, before any join can log.
    	_logBuilder.setSource("JoinMeetingFragment");
        return inflater.inflate(R.layout.joinmeeting, container, false);
    }
    
    /**
     * Invoked once the user interface is instantiated.
     * 
     * @param view The fragment's user interface view.
     * @param savedInstanceState The saved instance state used to restore state
     *        when an application is shutdown due to a loss of resources. This
     *        value is null if the system does not have a previously saved state.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {        
        super.onViewCreated(view, savedInstanceState);
        // The controller is initialised before any listener that could call into it is attached.
        _controller.init(_activity);
        _meetingId.addTextChangedListener(this);
        _meetingId.setClearButton(_meetingIdClearButton);
        _meetingId.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                final boolean handled;
                // The editor action starts a join only when the join button is enabled. It reacts
                // to the Go action or to any key-down event, such as a hardware Enter. Otherwise
                // it returns false, so the default editor handling still runs.
                if (_joinMeetingButton.isEnabled() &&
                    (actionId == EditorInfo.IME_ACTION_GO ||
                     ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN))))
                {
                    _logBuilder.setJoinMethod(LogBuilder.JoinMethod.manual);
                    G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.MANUAL);
                    joinMeeting();
                    handled = true;
                }
                else {
                    handled = false;
                }
                
                return handled;
            }
        });
        _joinMeetingButton.setOnClickListener(this);
        // The button starts disabled. afterTextChanged enables it once the controller accepts the
        // ID and user name.
        PreSessionHelper.disableButton(_joinMeetingButton);
        MeetingModel.getInstance().registerListener(this);
        // Help-bubble registration is tablet-only. onDestroy makes the same check before it
        // unregisters.
        if (ApplicationModel.getInstance().isATablet())
            HelpBubbleFragment.registerListener(this);
        
        _freeTrialButton.setOnClickListener(this);
        
        // The free-trial area is shown only when the resource flag allows it and no organizer is
        // logged in. The login and logout callbacks keep it in step after that.
        _freeTrialLayout.setVisibility(_showFreeTrialLayout && !_organizerModel.isLoggedIn() ? View.VISIBLE : View.GONE);        
        _organizerModel.registerListener((IAuthenticationListener) this);
    }    

    /**
     * Handle the onResume events for this fragment.
     */
    @Override
    public void onResume() 
    {
        super.onResume();

        //Hide keypad when activity is going to be pop up to tablet
        PreSessionHelper.hideKeypad(_activity);
        _logBuilder.setJoinMethod(LogBuilder.JoinMethod.recent);

		// Calendar events from SEARCH_FROM to SEARCH_TO are merged with recent meetings in a set.
		// Entries from both sources are merged only as far as QuickJoinItem equality allows. The
		// list is then sorted by QuickJoinItem's own ordering.
		Set<QuickJoinItem> quickJoinItems = new HashSet<QuickJoinItem>(CalendarScraper.getQuickJoinItems(SEARCH_FROM, SEARCH_TO));
		quickJoinItems.addAll(RecentMeetingsModel.getInstance().getQuickJoinItems());
		
		List<QuickJoinItem> quickJoinList = new ArrayList<QuickJoinItem>(quickJoinItems);
		Collections.sort(quickJoinList);
		
		_upcomingMeetingsTitle.setVisibility(quickJoinList.isEmpty() ? View.GONE : View.VISIBLE );
		// At most MAX_QUICK_JOIN_ITEMS rows are shown. When the list is empty, no rows are added
		// and the title is hidden.
		for(int i = 0; i < quickJoinList.size() && i < MAX_QUICK_JOIN_ITEMS; i++) {
			QuickJoinItem quickJoinItem = quickJoinList.get(i);
		    // Each row is inflated without a parent and added to the quick-join container below.
		    LinearLayout quickJoinLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.quickjoin_layout, null);
		    TextView quickJoinTitle = (TextView)quickJoinLayout.findViewById(R.id.QuickJoinTitle);
		    quickJoinTitle.setText(quickJoinItem.getTitle());
		    TextView quickJoinDateTime = (TextView)quickJoinLayout.findViewById(R.id.QuickJoinDateTime);
		    quickJoinDateTime.setText(quickJoinItem.getSubTitle(getActivity()));
		    TextView quickJoinSessionId = (TextView)quickJoinLayout.findViewById(R.id.QuickJoinSessionId);
		    quickJoinSessionId.setText(quickJoinItem.getSessionId());
		    _quickJoinLayout.addView(quickJoinLayout);
		    quickJoinLayout.setOnClickListener(this); 
		}
		_quickJoinLayout.requestLayout();
		//Start join flow if activity is popped up from recentMeetings
		Intent intent = getActivity().getIntent();
		if(intent != null && intent.getIntExtra(Intent.ACTION_VIEW, -1) == IG2MController.JOIN_RECENT_MEETING){
			_logBuilder.setJoinMethod(LogBuilder.JoinMethod.recent);
			joinMeeting();
			// The extra is reset and the intent stored back on the activity, so a later onResume
			// does not start the same join again.
			intent.putExtra(Intent.ACTION_VIEW, -1);
			getActivity().setIntent(intent);
		}else if(G2MApplication.enumJoinMeetingState == G2MApplication.EnumJoinMeetingState.ViaURL) {
			//If flow is recieved from universal.url or via widget or via notification
			if (MeetingModel.getInstance().isWidgetJoin()){
				_logBuilder.setJoinMethod(LogBuilder.JoinMethod.widget);
				// Start new preSession Flow for join widget
				G2MApplication.getApplication()
						.initiateAndSendJoinFlowTelemetry(
								JoinFlowEventBuilder.JoinMethod.WIDGET);
				// The one-shot widget and notification flags are cleared once read, so a later URL
				// join is not logged under the wrong method.
				MeetingModel.getInstance().setWidgetJoin(false);
			} else if (MeetingModel.getInstance().isNotificationJoin()){
				// Start new preSession Flow for notification
				G2MApplication.getApplication()
						.initiateAndSendJoinFlowTelemetry(
								JoinFlowEventBuilder.JoinMethod.NOTIFICATION);
				_logBuilder.setJoinMethod(LogBuilder.JoinMethod.notification);
				MeetingModel.getInstance().setNotificationJoin(false);
			}
			else{
			
			String url = MeetingModel.getInstance().getJoinUrl();		
			ParseURL pu = new ParseURL();
			if(pu.parseURL(url))
			{
				switch(pu.getSessionType()){
				case PRO:					
					// Start new preSession Flow for join url Pro Session(Webinar, meeting)
					G2MApplication.getApplication()
							.initiateAndSendJoinFlowTelemetry(
									JoinFlowEventBuilder.JoinMethod.URL);
					break;
				case FREE:										
					// Start new preSession Flow for join url Free Session(4-up, 6-up)
					G2MApplication.getApplication()
							.initiateAndSendFreeJoinFlowTelemetry();
					break;
				default: break;
				}
			}
			else {
				// update the enum if it fails
				G2MApplication.enumJoinMeetingState = G2MApplication.EnumJoinMeetingState.Normal;
				// With no meeting ID, the stored URL is cleared and no join is made. When there is
				// an ID, the code goes on to join with the text already in the field.
				if(pu.getMeetingID() == null)
				{
					MeetingModel.getInstance().setJoinUrl("");
					return;
				}
			}
			_logBuilder.setJoinMethod(LogBuilder.JoinMethod.url);
			}
			// Widget, notification and parsed-URL joins all reach this same call. They differ only
			// in the telemetry and log method set above.
			joinMeeting();
		}
		else if(G2MApplication.enumJoinMeetingState == G2MApplication.EnumJoinMeetingState.ReJoin)
		{
			// The meeting that the phone call ended is joined again
			_meetingId.setText(MeetingModel.getInstance().getMeetingId());
			_logBuilder.setJoinMethod(LogBuilder.JoinMethod.manual);
			G2MApplication.getApplication()
					.initiateAndSendJoinFlowTelemetry(
							JoinFlowEventBuilder.JoinMethod.MANUAL);
			joinMeeting();
		}
    }
    
    /**
     * Handle the onPause events for this fragment.
     */
    @Override
    public void onPause()
    {   
    	super.onPause();
        // The typed meeting ID is pushed into the model before the fragment leaves the screen.
        updateMeetingModel();       
        // onResume adds the quick-join rows again every time it runs. Clearing them here keeps
        // them from piling up across pause and resume.
        _quickJoinLayout.removeAllViewsInLayout();
        // The state is reset so that a URL or rejoin join runs once, not again on every later
        // resume.
        G2MApplication.enumJoinMeetingState = G2MApplication.EnumJoinMeetingState.Normal;
    }  
    
    /**
     * Handle the onDestroyView() callback for this Fragment.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Both organizer listeners are removed. The start/end listener may still be registered if
        // a join was left pending.
        _organizerModel.unregisterListener((IStartAndEndMeetingListener) this);
        _organizerModel.unregisterListener((IAuthenticationListener) this);
        isJoinProcessStarted = false;
    }
    
    /**
     * Handle the onDestroy() callback for this Fragment.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The meeting-model and help-bubble listeners are removed only when the activity is
    	// present.
    	if (_activity != null)
    	{
	    	MeetingModel.getInstance().unregisterListener(this);
	        if (ApplicationModel.getInstance().isATablet())
	        	HelpBubbleFragment.unregisterListener(this);
	    	Log.debug("JoinMeetingfragment.onDestroy() called");	
    	}
    }
    
    /**
     * Join the meeting using the meeting ID entered in the corresponding field.
     */
    private void joinMeeting()
    {
    	// If there is a join in progress, it will be ignored; one that ended by another way (its
    	// progress dialog gone: failed, cancelled) holds no more
    	if (!isJoinProcessStarted || PreSessionHelper.getCurrentDialog() == null)
    	{
    		isJoinProcessStarted = true;
    		// Register with the organizer model so that we can detect successful or failed attempts
    		// to start the meeting.
    		_organizerModel.registerListener((IStartAndEndMeetingListener) this);
    		PreSessionHelper.hideKeypad(_activity);
    		PreSessionHelper.showProgressDialog(_context, _context.getString(R.string.Joining_Session_Progress), null);
    		
    		String userName = MeetingModel.getInstance().getUserName();
    		String userEmail = MeetingModel.getInstance().getUserEmail();
    		// Filter out all the "-" from the meetingId so that it can be used by the api
    		String meetingId = _meetingId.getText().toString().replaceAll("-", "").trim();        
    		final JoinMeetingResult result = _controller.joinMeeting(meetingId, userName, userEmail);
    		
    		// The progress dialog stays up only for an OK result, which waits for the
    		// organizer-model callbacks. Any other result closes it at once.
    		if (result != JoinMeetingResult.OK)
    		{
    			isJoinProcessStarted = false;
    			// If the join fails, dismiss the progress dialog    		
    			PreSessionHelper.dismissProgressDialog();
    			switch (result)
    			{ 
    			 	case ERROR_WEBBINAR_PANELIST_ORGANIZER_NOT_SUPPORTED:
    			 		displayErrorDialog(R.string.Unable_To_Join_Webinar_Title, R.string.Panelist_Organizer_Not_Supported_Error_Message);
    			 		break;
    			 	case ERROR_NO_SUCH_MEETING:
			            displayErrorDialog(R.string.Unable_To_Join_Session_Title, R.string.No_Such_Meeting_Message);
			            break;
			    	case ERROR_NAME_NOT_PRESENT:
			    		// No name is stored: it is asked for, as the in-session screen asks it
			    		new PromptForUserInfoDialogFragment().show(getActivity().getFragmentManager(), "GET_USER_INFO");
			    		break;
			    	case ERROR_EMAIL_INVALID_DOMAIN:    		
			            displayErrorDialog(R.string.Provide_Valid_Email_Title, R.string.Email_Message3);
			            break;
			    	case ERROR_EMAIL_ILLEGAL_CHARS:    		
			            displayErrorDialog(R.string.Provide_Valid_Email_Title, R.string.Email_Message2);
			            break;
			    	case ERROR_EMAIL_ILLEGAL_FORMAT:    		
			            displayErrorDialog(R.string.Provide_Valid_Email_Title, R.string.Email_Message1);
			            break;
			    	case NO_INTERNET_CONNECTIVITY:
			    	    AlertDialog.Builder dialog = G2MAlertDialogBuilder.alertDialog(getActivity(),
                               G2MAlertDialogBuilder.DIALOG_CLOSE, null, 
                               R.string.Unable_To_Join_Session_Title, 
                               R.string.Lost_Connection);
			    	    G2MDialogHelper.getInstance().showDialogOnUI(dialog, getActivity());			           
			            break;
					default:
						break;
    			}
    		}
    		// The log entry below is sent on every attempt that got past the guard, whether the
    		// join failed or not.
    		_logBuilder.setCalendarCount(CalendarScraper.getEventCount());
    		_logBuilder.setMessage("Join session flow started");
    		LoggingService.getInstance().log(_logBuilder.create(), null);
    		
    	}
    }
    
    /**
     * onClick event handler for join button. 
     * 
     * @param view The onscreen button clicked on by the user.
     */
    @Override
    public void onClick(final View view)
    {
        switch (view.getId()) 
        {
	        case R.id.JoinMeetingButton:
	        	G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.MANUAL);
	            // Here onJoinMeeting will set the state to Normal,
	            // thus Globally enumJoinMeetingState will be captured here.
	            G2MApplication.enumJoinMeetingState = G2MApplication.EnumJoinMeetingState.Normal;
	        	_logBuilder.setJoinMethod(LogBuilder.JoinMethod.manual);
	        	joinMeeting();
	            break;
	            
	        case R.id.JoinMeetingFreeTrialButton:
	        	final String countryCode = NetworkInformation.getInstance().getNetworkCountryCode();
	        	// For example, language "en" and country "us" give "en_us". A null country code is
	        	// formatted as "null".
	        	final String locale = String.format("%s_%s", LocaleUtil.getLocale().getLanguage(), countryCode);
	            
	        	try
	            {
	            	final Intent signUpForFreeTrialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Sign_Up_URL, locale)));
	            	startActivity(signUpForFreeTrialIntent);
	            }
	            catch(ActivityNotFoundException exc)
	            {
	            	Toast.makeText(view.getContext(), R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();
	            }
	        	break;
	        // The rows are recognised by the id of the inflated quickjoin_layout root, since
	        // onResume gives every row this fragment as its click listener.
	        case R.id.QuickJoinLayout:
	        	G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.QUICK_JOIN);
	        	// Each quick-join row carries its session ID in a child view. Copying it into the
	        	// field makes joinMeeting use it like typed input.
	        	TextView quickJoinSessionId = (TextView)view.findViewById(R.id.QuickJoinSessionId);
	        	_meetingId.setText(quickJoinSessionId.getText());
	        	G2MApplication.enumJoinMeetingState = G2MApplication.EnumJoinMeetingState.Normal;
	        	_logBuilder.setJoinMethod(LogBuilder.JoinMethod.quickjoin);
	        	joinMeeting();
	        	break;
	        default:
	        	Log.info("Invalid case reached in JoinMeetingFragment::onClick");
	        	break;
        }
    }  
    
    /**
     * Invoked when a user logs in as an G2MApp organizer.
     */
    @Override
    public void onOrganizerLoggedIn()
    {
        // The views are changed on the UI thread, because this callback's thread is not
        // guaranteed.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            	_freeTrialLayout.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Invoked when a user logs out as an G2MApp organizer.
     */
    @Override
    public void onOrganizerLoggedOut()
    {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {           	
            	// On logout the area is shown again only if the resource flag allows it.
            	if (_showFreeTrialLayout)
            	{
            		_freeTrialLayout.setVisibility(View.VISIBLE);
            	}
            }
        });
    }
    
    /**
     * This event handler is invoked to notify the model that the user
     * just name has changed: a link's join that waited for the name goes on (not one already
     * under way, whose name may change as it joins).
     * 
     * @param userName The new user name value.
     */
    @Override
    public void onUserNameChanged(final String userName)
    {
        if (isResumed() && !TextUtils.isEmpty(MeetingModel.getInstance().getJoinUrl())
                && G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.PreMeeting)
        {
            joinMeeting();
        }
    }
    
    /**
     * This event handler is invoked to notify the model that the user
     * just email has changed.
     * 
     * NOTE - this is a NO-OP for this class. We need to provide the implementation
     * for the IMeetingModel interface. 
     * 
     * @param userEmail The new user email value.
     */
    @Override
    public void onUserEmailChanged(final String userEmail)
    {
        // This is a NOP in this implementation
    }
    
    /**
     * This event handler is invoked to notify the model that the meeting 
     * ID has changed. The new value is shown in the meeting ID field.
     * 
     * @param meetingID The new meeting ID value (from external source).
     */
    @Override
    public void onMeetingIdChanged(final String meetingID)
    {
    	_activity.runOnUiThread(
    			new Runnable()
    			{
	            	@Override
					public void run()
	            	{
		            	// A null ID is ignored. setText fires afterTextChanged, which updates the
		            	// join button.
		            	if (meetingID != null)
		            	{
		            		_meetingId.setText(meetingID.trim());
		            	}
	            	}
			});
    }
    
    /**
     * This event handler is invoked to notify the model that the meeting info
     * has changed.
     * 
     * @param meetingInfo The new meeting info value (from external source).
     */
    @Override
    public void updateMeetingInfo(final IMeetingInfo meetingInfo)
    {
        // This is a NOP in this implementation
    }
    
    /**
     * This event handler is invoked to notify the model that the meeting title has changed.
     * 
     * NOTE - this is a NO-OP for this class. We need to provide an implementation for
     * the IMeetingModel interface. 
     * 
     * @param meetingTitle The new meeting title value.
     */
    @Override
    public void updateMeetingTitle(final String meetingTitle)
    {
        // this is a NOP in this implementation
    }
    
    /**
     * This event handler is invoked to notify the model that the organizer name has changed.
     * 
     * NOTE - this is a NO-OP for this class. We need to provide an implementation for
     * the IMeetingModel interface. 
     * 
     * @param organizerName The new organizer name value.
     */
    @Override
    public void updateOrganizer(final String organizerName)
    {
        // this is a NOP in this implementation
    }
    
    /**
     * This event handler is invoked to notify the model that the presenter name has changed.
     * 
     * NOTE - this is a NO-OP for this class. We need to provide an implementation for
     * the IMeetingModel interface. 
     * 
     * @param presenterName The new presenter name.
     */
    @Override
    public void updatePresenter(final String presenterName)
    {
        // this is a NOP in this implementation
    }
    
    /**
     * This method is invoked immediately before a session is joined so that the 
     * model can be updated with the latest values from the UI.
     */
    public void updateMeetingModel()
    {
        final String rawMeetingIdString;
        final String meetingIdString;

        rawMeetingIdString = _meetingId.getText().toString();
        // Filtered out all the "-" from the meetingId so that it can be used by the api
        meetingIdString = rawMeetingIdString.replaceAll("-", "");

        // The model gets the same dash-free, trimmed ID that joinMeeting sends.
        _controller.updateMeetingModel(meetingIdString.trim());
    }
    
    public void setOnTouchListener(View.OnTouchListener listener)
    {
    	// One listener is shared by the layout, the ID field and the join button.
    	_joinMeetingLayout.setOnTouchListener(listener);
    	_meetingId.setOnTouchListener(listener);
    	_joinMeetingButton.setOnTouchListener(listener);    
    }
    
    /**
     * This event handler is invoked to notify the application of the result
     * of the onStartMeeting request.
     */
    @Override
	public void onStartMeetingUpdated(final int webInfoStartMeetingStatus)
	{
    	// Start results are handled once per registration, so the listener is dropped before any
    	// branch runs.
    	_organizerModel.unregisterListener((IStartAndEndMeetingListener) this);
    	isJoinProcessStarted = false;
    	AlertDialog.Builder dialog;
    	String title = "";
    	String message = "";
    	
    	switch(webInfoStartMeetingStatus)
		{
		// This returns early. It dismisses no progress dialog and shows no error dialog.
		case IServiceResponseListener.OK:
			return;
		case IServiceResponseListener.OTHER_MEETING_ALREADY_IN_PROGRESS:
			// The user is already in another meeting; offer to end it and start this one
			PreSessionHelper.dismissProgressDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// The same listener serves both buttons and tells them apart by which button was
			// pressed.
			EndAndStartMeetingDialogOnClickListener listener = new EndAndStartMeetingDialogOnClickListener();
			builder.setIcon(0);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.Start_Session);	
			builder.setMessage(getString(R.string.Start_session_end_other_sessions));	
			builder.setPositiveButton(R.string.Start_Button, listener);
			builder.setNegativeButton(R.string.Cancel_Button, listener);			
			G2MDialogHelper.getInstance().showDialogOnUI(builder, getActivity());
			return;
		case IServiceResponseListener.AUTHORIZATION_FAILED:
		    title = getString(R.string.Unable_to_start_meeting);
		    message = getString(R.string.StartMeeting_SessionExpired);
		    break;
		case IServiceResponseListener.OTHER_WEBINAR_ALREADY_IN_PROGRESS:
			title = getString(R.string.Unable_to_start_meeting);
			message = getString(R.string.Webinar_Already_Running_On_Account);
			break;
		case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
			title = getString(R.string.Unable_to_start_meeting);
			message = getString(R.string.Meeting_expired);
			break;
		default:
		    title = getString(R.string.Unable_to_start_meeting);
            message = getString(R.string.Unexpected_error_try_again);
		    break;
		}
    	
    	// Every branch that reaches this point has set a title and message, so the dialog is never
    	// shown with empty text.
    	PreSessionHelper.dismissProgressDialog();
		
    	dialog = G2MAlertDialogBuilder.alertDialog(getActivity(),
				 G2MAlertDialogBuilder.DIALOG_CLOSE, 
                 null, title, message);        
        G2MDialogHelper.getInstance().showDialogOnUI(dialog, getActivity());
        
	}    
    
    public class EndAndStartMeetingDialogOnClickListener implements DialogInterface.OnClickListener
	{
		/* Click from EndAndStartMeetingOnClickListener */
		@Override
		public void onClick(final DialogInterface dialog, final int whichButton)
		{
			switch (whichButton)
			{				
				case DialogInterface.BUTTON_POSITIVE: // Yes
                    dialog.dismiss();
                    // NEED TO CHECK NETWORK AVAILABILITY BEFORE SENDING JOIN REQUEST
                    final NetworkInformation networkInformation = NetworkInformation.getInstance();

                    // Network access is checked before anything is ended. When offline, only the
                    // connection dialog is shown and the organizer model is left alone.
                    if (networkInformation.isNetworkAvailable() == false)
                    {
                        final AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(getActivity(),
                                G2MAlertDialogBuilder.DIALOG_CLOSE, null, 
                                R.string.Unable_To_Join_Session_Title, 
                                R.string.Lost_Connection);
                        G2MDialogHelper.getInstance().showDialogOnUI(builder, getActivity());                     
                        return;
                    }

                    final String userInputMeetingId = _meetingId.getText().toString().replaceAll("-", "").trim();
                    
                    PreSessionHelper.showProgressDialog(_activity, getString(R.string.Start_Meeting_ProgressDialogMessage), null);
                    
                    // This registers again so that the result of the end request reaches
                    // onEndMeetingUpdated.
                    _organizerModel.registerListener((IStartAndEndMeetingListener) JoinMeetingFragment.this);
                    _controller.endAndStartMeeting(userInputMeetingId);
                    
					break;

				case DialogInterface.BUTTON_NEGATIVE: // Cancel
					JoinFlowEventBuilder joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
					// A failure report is sent only when a join-flow telemetry builder exists.
					if (joinFlowEventBuilder != null)
					{
						joinFlowEventBuilder.sendJoinFailureReport(IG2MController.USER_CANCELED_END_OTHER_MEETING);
						
					}
					dialog.cancel();
					break;

				default:                
					Log.warn("End & Start Meeting Dialog - Invalid Option onClick()");
					break;
			}   
		}
	}
    
    /**
     * This event handler is invoked to notify the application of the result of the
     * onEndMeeting request. On success the meeting is started; otherwise an error
     * dialog is shown.
     */
    @Override
    public void onEndMeetingUpdated(final int webInfoEndMeetingStatus)
    {
        // Whether the end meeting operation failed or succeeded, remove this call
        // back in anticipation of a start meeting.
        _organizerModel.unregisterListener((IStartAndEndMeetingListener) this);
        
        switch (webInfoEndMeetingStatus)
        {
            case IServiceResponseListener.OK:
                // The ID is read again from the field as it is now, not as it was when the dialog
                // was shown.
                final String userInputMeetingId = _meetingId.getText().toString().replaceAll("-", "").trim();             
                _controller.startMeeting(userInputMeetingId);
                break;
            default:
                // The listener was already removed at the top of this method. Removing it again
                // here leaves the state unchanged.
                _organizerModel.unregisterListener((IStartAndEndMeetingListener) this);                    
                PreSessionHelper.dismissProgressDialog();
                AlertDialog.Builder dialog = G2MAlertDialogBuilder.alertDialog(getActivity(),
                  G2MAlertDialogBuilder.DIALOG_CLOSE, null,  
                  R.string.End_Meeting_Error_Title,                      
                  R.string.Join_Failed_Message);
                
                G2MDialogHelper.getInstance().showDialogOnUI(dialog, getActivity());                
                break;
        }     
    }
    
    /**
     * Joins the meeting selected from the tablet's recent meetings.
     */
    public void joinMeetingFromTabletRecentMeetings()
    {
        _logBuilder.setJoinMethod(LogBuilder.JoinMethod.recent);
        joinMeeting();
    }

    /**
     * Invoked before the text is changed.
     * 
     * @param s             The CharSequence which will be changed.
     * @param start         The starting index of the substring that will be changed.
     * @param count         The number of characters that will be replaced from the start index.
     * @param after         The number of characters that will replace the substring that was just replaced.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
        // NOP
    }

    /**
     * Invoked after the text was changed in the TextView.
     * 
     * @param s             The EditText's current text displayed to the user.
     */
    @Override
    public void afterTextChanged(final Editable s)
    {
        // This runs after every edit, so the button's enabled state always follows the current
        // text.
        setActionButtonProperties();
    }
    
    /**
     * Enable the join meeting button if the meeting credentials are valid.
     */
    public void enableJoinButton()
    {
        setActionButtonProperties();
    }
    
    /**
     * Disable the join meeting button so it cannot be pressed.
     */
    public void disableJoinButton()
    {
        PreSessionHelper.disableButton(_joinMeetingButton);
    }
    
    /**
     * This method will set the properties of the action button (enabled/disabled)
     * based on whether the user has entered a valid meeting ID and name.
     */
    private void setActionButtonProperties()
    {  
    	boolean validMeetingCredentials;
    	
    	// Validity depends on both the typed ID and the user name stored in the model, so changing
    	// the name alone does not update the button until the next text change.
    	validMeetingCredentials = _controller.isValidMeetingCredentials(_meetingId.getText().toString(), 
                MeetingModel.getInstance().getUserName());
    	
        if (validMeetingCredentials)
        {
            PreSessionHelper.enableButton(_joinMeetingButton);
        }
        else
        {
            PreSessionHelper.disableButton(_joinMeetingButton);
        }
    }
    

    /**
     * Callback method invoked when the help bubble has been displayed for tablet devices.
     */
    @Override
    public void helpBubbleSelected()
    {
        // Disable the join button while the Help Bubble fragment is being displayed on the tablet
        // device since the Join button is displayed below the Help Bubble fragment, it would
        // be strange to have the buttons update status while the help bubble is displayed over them.
        disableJoinButton();
    }
    
    /**
     * Callback method invoked when the help bubble has been hidden for tablet devices.
     */
    @Override
    public void helpBubbleClosed()
    {
        // NOP
    }
    
    /**
     * Invoked when the text has changed. This is a NOP in this implementation.
     * 
     * @param s             The EditText's current text displayed to the user.
     * @param start         The starting index of the substring that was changed.
     * @param before        The number of characters that were replaced.
     * @param count         The number of characters that replaced the substring.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
    }
    
    /**
     * Displays the error dialog based on the parameters passed
     * @param titleId Title of the error message
     * @param messageId Error message
     */
    private void displayErrorDialog(int titleId,int messageId)
    {
        AlertDialog.Builder dialog = G2MAlertDialogBuilder.alertDialog(getActivity(),
                G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, null, 
                titleId, 
                messageId);
        G2MDialogHelper.getInstance().showDialogOnUI(dialog, getActivity()); 
        return;
    }

}
