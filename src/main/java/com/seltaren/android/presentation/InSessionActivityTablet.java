/*
 * A tablet in-session activity that drives the action bar and four side panels: settings, attendee
 * list, chat and Q&A. At most one panel is open at a time. onCreate picks the first screen from
 * AppState and the poll state, and registers this activity with the attendee, chat, Q&A,
 * hand-raise and meeting-info models; onDestroy removes each of those registrations. Callbacks
 * that touch views post that work through runOnUiThread, and menu changes are skipped until
 * onCreateOptionsMenu has stored the menu. A chat or Q&A arrival while its panel is hidden sets a
 * pending flag and blinks the matching action-bar button until that panel is opened.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication.AppState;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import unnamed.AttendeeListModel;
import unnamed.AttendeeListModelProvider;
import unnamed.CanAskQuestionsModel;
import unnamed.CanAskQuestionsModelProvider;
import unnamed.ChatMessage;
import unnamed.InSessionFragmentController;
import unnamed.LeaveMeetingDialogs;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;
import unnamed.MessageHandler;
import unnamed.ParticipantListModel;
import unnamed.ParticipantListModelProvider;
import unnamed.PollController;
import unnamed.RaiseHandModel;
import unnamed.RaiseHandModelProvider;
import unnamed.ReconnectionHandler;
import unnamed.SessionInfo;
import unnamed.SessionStateModel;
import unnamed.SettingsNavigator;
import unnamed.VoiceModel;

public class InSessionActivityTablet 
					extends G2MBaseActivity
					implements View.OnClickListener, MessageHandler, AttendeeListModel.ChangeListener,
					ParticipantListModel.MessageListener, ParticipantListModel.PresenceListener,
					RaiseHandModel.RaiseHandListener, MeetingInfoModel.MeetingInfoListener,
					CanAskQuestionsModel.PermissionListener, CanAskQuestionsModel.QuestionListener {
	
    /**
     * Null until onCreateOptionsMenu runs; every menu-changing callback checks it first.
     */
    private Menu optionsMenu;
    
    @Inject
    private FragmentManager fragmentManager;

    @Inject
    private InSessionFragmentController screenNavigator;

    @Inject
    private SettingsNavigator sessionPanels;

    @Inject
    private LeaveMeetingDialogs leaveController;

    /**
     * Used both to dismiss the keyboard when a panel hides and to get first refusal on posted
     * messages.
     */
    @Inject
    private ReconnectionHandler panelHelper;
    
    @InjectView(R.id.settings_container)
    private View settingsContainer;
    
    @InjectView(R.id.attendeelist_container)
    private View attendeeListContainer;
    
    @InjectView(R.id.chat_container) 
    private View chatContainer;
    
    @InjectView(R.id.qanda_container) 
    private View qandaContainer;
    
    /**
     * The model singletons are kept so that onDestroy removes the listeners from the same
     * instances it registered with.
     */
    private AttendeeListModel attendeeList;
    private ParticipantListModel chatManager;
    private CanAskQuestionsModel qandaController;
    private RaiseHandModel handRaiseController;

    /**
     * The other three panels are closed first, so toggling never leaves two panels open.
     */
    private void toggleSettingsPanel() {
    	hideAttendeePanel();
    	hideChatPanel();
    	hideQandaPanel();
		// isShown also checks the ancestors, so a panel under a hidden parent counts as closed and
		// is made visible.
		if (settingsContainer.isShown()) {
			hideSettingsPanel();
		} else {
			settingsContainer.setVisibility(View.VISIBLE);
		}
    }

    private void toggleAttendeePanel() {
    	hideSettingsPanel();
    	hideChatPanel();
    	hideQandaPanel();
		attendeeListContainer.setVisibility(attendeeListContainer.isShown() ? View.GONE : View.VISIBLE);
    }
    
    private void hideAttendeePanel() {
		attendeeListContainer.setVisibility(View.GONE);   	
    }
    
    /**
     * The keyboard tied to the panel is dismissed before the panel is hidden; the chat and Q&A
     * hide helpers below do the same.
     */
    private void hideSettingsPanel() {
    	panelHelper.hideKeyboard(this, settingsContainer);
    	settingsContainer.setVisibility(View.GONE);
    }
    
    private void toggleChatPanel() {
    	hideSettingsPanel();
    	hideAttendeePanel();
    	hideQandaPanel();
		chatContainer.setVisibility(chatContainer.isShown() ? View.GONE : View.VISIBLE);
    }
    
    private void hideChatPanel() {
    	panelHelper.hideKeyboard(this, chatContainer);
		chatContainer.setVisibility(View.GONE);
    }
    
    private void toggleQandaPanel() {
    	hideSettingsPanel();
    	hideAttendeePanel();
    	hideChatPanel();
    	qandaContainer.setVisibility(qandaContainer.isShown() ? View.GONE : View.VISIBLE);
    }
    
    private void hideQandaPanel() {
    	panelHelper.hideKeyboard(this, qandaContainer);
    	qandaContainer.setVisibility(View.GONE);
    }
    
    private void setActionBarTitle(String title) {
        getActionBar().setTitle(title);
    }
    
    /**
     * Pending-message flags: set when a message arrives while the panel is GONE, and cleared when
     * the panel is opened from its button or menu item.
     */
    private boolean chatHasNewMessage = false;
    private boolean qandaHasNewMessage = false;
    
    /**
     * Created at the end of onCreate, and kept as separate objects so each button's start and end
     * state is tracked apart.
     */
    private Animation chatBlinkAnimation;
    private Animation qandaBlinkAnimation;
    
    /**
     * Looks the view up on the UI thread and does nothing if no view with that id is in the
     * window, for example before the action bar is inflated.
     */
    private void clearViewAnimation(final int viewId) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View v = findViewById(viewId);
				if (v != null) {
					v.clearAnimation();
				}
			}
		});
    }
    
    private void startViewAnimation(final int viewId, final Animation anim) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View v = findViewById(viewId);
				if (v != null) {
					v.startAnimation(anim);
				}
			}
		});
    }
    
    /**
     * The clear is only posted, so it runs later on the UI thread. True means the blink was
     * mid-run when checked: started but not yet ended.
     */
    private boolean cancelAnimationIfRunning(Animation a, int viewId) {
    	boolean result = false;
    	
    	if (a.hasStarted() && !a.hasEnded()) {
    		clearViewAnimation(viewId);
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * Blinks only while a chat message is still pending, so restarts after menu changes stay quiet
     * once the user has opened chat.
     */
    private void startChatBlink() {
    	if (chatHasNewMessage) {
    		startViewAnimation(R.id.insession_titlebar_chat_button, chatBlinkAnimation);
    	}
    }
    
    private void startQandaBlink() {
    	if (qandaHasNewMessage) {
    		startViewAnimation(R.id.insession_titlebar_qanda_button, qandaBlinkAnimation);
    	}
    }
    
    @Override
    public void updateTitle(final String title) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setActionBarTitle(title);				
			}
    	});
    }
    
	@Override
	public void onChatMessage(ChatMessage message) {
		// Only a panel that is GONE counts as unseen; while the chat panel is open, new messages
		// set no flag.
		if (chatContainer != null && chatContainer.getVisibility() == View.GONE) {
			chatHasNewMessage = true;
			startChatBlink();
		}
	}
	
	@Override
	public void onQandaMessage(SessionInfo record) {
		if (qandaContainer != null && qandaContainer.getVisibility() == View.GONE) {
			qandaHasNewMessage = true;
			startQandaBlink();
		}		
	}
    
    @Override
    public void updateAttendeeMenuVisibility(final boolean active) {
    	if (optionsMenu != null) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// Stop any running chat/Q&A blink while the menu item changes
    				boolean chatWasAnimating = cancelAnimationIfRunning(chatBlinkAnimation, R.id.insession_titlebar_chat_button);
    				boolean qandaWasAnimating = cancelAnimationIfRunning(qandaBlinkAnimation, R.id.insession_titlebar_qanda_button);
    				// Any blink cancelled above was stopped before this visibility change.
    				optionsMenu.findItem(R.id.attendee_menu_item).setVisible(active);;    
		    		// When the attendee item is hidden, its panel and any open context menu are
		    		// closed too, so neither stays open without its menu entry.
		    		if (!active) {
		    			hideAttendeePanel();
		    			closeContextMenu();
		    		}
		    		// Restart any blink that was stopped above
		    		if (chatWasAnimating) {
		    			startChatBlink();
		    		}
		    		if (qandaWasAnimating) {
		    			startQandaBlink();
		    		}			
    			}
    		});
    	}
    }
    
   /**
	 * Handles messages posted to this activity.
	 */
	@Override
	public boolean handleMessage2(Message msg) {
		// The same delegation order as the phone activity: the ReconnectionHandler first, then the
		// base class.
		if (panelHelper.handleMessage(msg)) return true;
		return super.handleMessage2(msg);
	}

	@Override
	public void onBecomeOrganizer(final boolean organizer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only gaining organizer status shows a toast; false is ignored.
				if (organizer) {    	
		            Toast toast = Toast.makeText(InSessionActivityTablet.this, R.string.Now_an_Organizer, Toast.LENGTH_LONG);
		            toast.setGravity(Gravity.CENTER, 0, 0);
		            toast.show();
		        }		
			}			
		});
        
	}

	@Override
	public void onHandRaiseStateChanged(final boolean raised) {
		// Run on UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (optionsMenu != null) {
					// The icon lives inside the hand item's action view, so it is reached through
					// the stored menu rather than findViewById on the activity.
					ImageView icon = (ImageView)optionsMenu.findItem(R.id.hand_menu_item).getActionView().findViewById(R.id.insession_titlebar_hand_button);
					icon.setImageResource(raised ? R.drawable.icon_tablet_raise_hand_active : R.drawable.icon_tablet_raise_hand_inactive);

					Toast toast = Toast.makeText(
							InSessionActivityTablet.this, 
							raised ? R.string.Hand_Raised_Toast : R.string.Hand_Lowered_Toast, 
							Toast.LENGTH_SHORT);
		            toast.setGravity(Gravity.CENTER, 0, 0);
		            toast.show();							
				}
			}			
		});
	}

	@Override
	public void onClick(View view) {
		// Reached from clicks on the menu items' action views, which onCreateOptionsMenu wires to
		// this listener.
		switch (view.getId()) {
			case (R.id.insession_titlebar_leave_button): {
				leaveController.showLeaveDialog(this);
				break;
			}
			case (R.id.insession_titlebar_settings_button): {
				toggleSettingsPanel();
				break;
			}
			case (R.id.insession_titlebar_attendees_button): {
				toggleAttendeePanel();
				break;
			}
			case (R.id.insession_titlebar_chat_button): {
				// The blink is cleared and the pending flag reset before the toggle, so opening
				// chat counts as reading it; Q&A below does the same.
				clearViewAnimation(R.id.insession_titlebar_chat_button);
				chatHasNewMessage = false;
				toggleChatPanel();
				break;
			}
			case (R.id.insession_titlebar_qanda_button): {
				clearViewAnimation(R.id.insession_titlebar_qanda_button);
				qandaHasNewMessage = false;
				toggleQandaPanel();
				break;
			}
			case (R.id.insession_titlebar_hand_button): {
				// Only the model is asked to toggle; the icon and toast change in
				// onHandRaiseStateChanged.
				handRaiseController.toggleRaisedHand();
				break;
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.insession);
        // Set the background for the action bar
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_backgroundrepeat));
        // Pick the initial screen based on whether we're in the Hallway or
        // Waiting Room.
        AppState state = AppState.getCurrent(); 
        // Hallway selects screen index 0. In WaitingRoom a screen-sharing fragment already shown
        // is kept; otherwise index 3 is used while a poll is active and index 1 when none is. In
        // any other state no screen is selected here.
        if (state == AppState.Hallway) {
        	screenNavigator.selectFragment(0);
        } else if (state == AppState.WaitingRoom) {
        	// If the screen share display is already showing, leave it as it is
        	if (screenNavigator.getCurrentFragment() instanceof ScreenSharingFragment) {
            	;; //  Do nothing
            } else {            	
            	// Show the poll screen if a poll is active, otherwise the default one
            	if (PollController.getInstance().isActive()) {
            		screenNavigator.selectFragment(3);
            	} else {
            		screenNavigator.selectFragment(1);
            	}
            }
        }
        // Initialize the settings panel for rendering
        sessionPanels.showSettings();

        // Register this activity for attendee list changes
    	attendeeList = AttendeeListModelProvider.getInstance();
    	attendeeList.addChangeListener(this);
    	
    	// Initialize the attendee list container view
	    attendeeListContainer.setVisibility(View.GONE);
    	
    	// Register with the chat model so we can track incoming messages
	    chatManager = ParticipantListModelProvider.getInstance();
	    chatManager.addMessageListener(this);
	    chatManager.addPresenceListener(this);

	    // Register with the Q&A model so we can track incoming
	    // messages and permission changes
	    qandaController = CanAskQuestionsModelProvider.getInstance();
	    qandaController.addQuestionListener(this);
	    qandaController.addPermissionListener(this);
	    
	    // Register with the hand raise model
	    handRaiseController = RaiseHandModelProvider.getInstance();
	    handRaiseController.addListener(this);
	    
	    // Initialize the chat container view
	    chatContainer.setVisibility(View.GONE);
	    
	    // Initialize the Q&A container view
	    qandaContainer.setVisibility(View.GONE);
        
        // As on the phone, VoiceModel gets this activity and the session state is checked.
        VoiceModel.getInstance().setContext(this);
        panelHelper.checkSessionState();
        
        MeetingInfoModel sessionModel = MeetingInfoModelImpl.getInstance();
        // Registered here and removed in onDestroy. The title is read from the record once here,
        // and updateTitle changes it later.
        sessionModel.addListener(this);

        // Show the session title from the model
        setActionBarTitle(sessionModel.getSessionRecord().getTitle());
        
        // Does nothing while optionsMenu is still null; onCreateOptionsMenu then applies the same
        // isViewable check itself.
        updateAttendeeMenuVisibility(attendeeList.isViewable());

        // Both buttons load the same animation resource.
        chatBlinkAnimation = AnimationUtils.loadAnimation(this, R.animator.new_chat_message_actionbar);
        qandaBlinkAnimation = AnimationUtils.loadAnimation(this, R.animator.new_chat_message_actionbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so that later model callbacks can change item visibility.
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tablet_actionbar_menu, menu);
        
        // Leave and settings are always visible; the other four items need the WaitingRoom state.
        // Example: in WaitingRoom with a hidden record and isCanAsk true, Q&A shows and chat stays
        // hidden. Chat also needs isInAudio and a record that is not hidden. Q&A and hand each
        // need a hidden record plus their own permission check.
        menu.findItem(R.id.attendee_menu_item).setVisible(AppState.getCurrent() == AppState.WaitingRoom && attendeeList.isViewable());
        menu.findItem(R.id.chat_menu_item).setVisible(AppState.getCurrent() == AppState.WaitingRoom && chatManager.isInAudio() && !MeetingInfoModelImpl.getInstance().getSessionRecord().isHidden());
        menu.findItem(R.id.qanda_menu_item).setVisible(AppState.getCurrent() == AppState.WaitingRoom && CanAskQuestionsModelProvider.getInstance().isCanAsk() && MeetingInfoModelImpl.getInstance().getSessionRecord().isHidden());
        menu.findItem(R.id.hand_menu_item).setVisible(AppState.getCurrent() == AppState.WaitingRoom && RaiseHandModelProvider.getInstance().isAllCanRaiseHand() && MeetingInfoModelImpl.getInstance().getSessionRecord().isHidden());
        
        // Clicks on action views reach onClick rather than onOptionsItemSelected, so both paths
        // handle the same actions.
        menu.findItem(R.id.leave_menu_item).getActionView().setOnClickListener(this);
        menu.findItem(R.id.settings_menu_item).getActionView().setOnClickListener(this);
        menu.findItem(R.id.attendee_menu_item).getActionView().setOnClickListener(this);
        menu.findItem(R.id.chat_menu_item).getActionView().setOnClickListener(this);
        menu.findItem(R.id.qanda_menu_item).getActionView().setOnClickListener(this);
        menu.findItem(R.id.hand_menu_item).getActionView().setOnClickListener(this);
        
	    return true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Every registration made in onCreate is undone here, together with the navigator's
    	// listeners.
    	attendeeList.removeChangeListener(this);
    	chatManager.removeMessageListener(this);
    	chatManager.removePresenceListener(this);
    	qandaController.removeQuestionListener(this);
    	qandaController.removePermissionListener(this);
    	handRaiseController.removeListener(this);
    	MeetingInfoModelImpl.getInstance().removeListener(this);
    	screenNavigator.unregisterListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
            	AppState.getCurrent();
            	// Back opens the leave dialog only while the session model reports the hallway or
            	// waiting room; otherwise the default key handling runs.
            	if (SessionStateModel.getInstance().isInHallwayOrWaitingRoom()) {
            		leaveController.showLeaveDialog(this);
            		handled = true;
            	}
            	break;
            }
        }
        if (!handled) handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The hand item has no case here and falls through to the base class; its clicks arrive
        // through onClick.
        switch (item.getItemId()) {
        	case R.id.leave_menu_item: {
        		leaveController.showLeaveDialog(this);
        		return true;
        	}
        	case R.id.settings_menu_item: {
        		toggleSettingsPanel();
        		return true;
        	}
        	case R.id.attendee_menu_item: {
        		toggleAttendeePanel();
        		return true;    		
        	}
        	case R.id.chat_menu_item: {
        		clearViewAnimation(R.id.insession_titlebar_chat_button);
        		chatHasNewMessage = false;
        		toggleChatPanel();
        		return true;    		
        	}
        	case R.id.qanda_menu_item: {
        		clearViewAnimation(R.id.insession_titlebar_qanda_button);
        		qandaHasNewMessage = false;
        		toggleQandaPanel();
        		return true;    		
        	}
        }
        return super.onOptionsItemSelected(item);
    }

    
    
    @Override
    protected void onStart() {
      super.onStart();
      // Recorded with AppState on every start, as the phone activity does.
      AppState.setCurrent(this);
    }

    /**
     * This and the next three listener callbacks do nothing; the session title is updated only in
     * onCreate and updateTitle.
     */
    @Override
    public void onSessionStatusChanged(String sessionStatus) {
    }

    @Override
    public void onMeetingIdChanged(String meetingId) {
    }

    @Override
    public void onSubjectChanged(String subject) {
    }

    @Override
    public void onOrganizerNameChanged(String organizerName) {
    }

    @Override
    public void setChatMenuVisible(final boolean chatEnabled) {
    	// Make sure the meeting isn't one of those pesky hidden ones
    	if (!MeetingInfoModelImpl.getInstance().getSessionRecord().isHidden() && optionsMenu != null) {
    		// Disabling chat clears the blink and hides the panel. It also dismisses the recipient
    		// picker, found by its prompt-string tag, if it is visible, and closes the context
    		// menu. Enabling chat restarts the blink only if a message is still pending.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// If the chat menu visibility is being set to false, as we will close every open panel as well
    				if (!chatEnabled) {
    					clearViewAnimation(R.id.insession_titlebar_chat_button);
    					hideChatPanel();
    					// We will find the recipient select list that may be open and close it here
    					DialogFragment df = (DialogFragment)fragmentManager.findFragmentByTag(getString(R.string.SelectRecipientPrompt));
    					if (df != null && df.isVisible()) {
    						df.dismiss();
    					}
    					closeContextMenu();
    				}
		    		optionsMenu.findItem(R.id.chat_menu_item).setVisible(chatEnabled);
		    		if (chatEnabled) {
		    			startChatBlink();
		    		}
    			}
    		});
    	}
    }

    @Override
    public void setQandaMenuVisible(final boolean chatEnabled) {
    	// Only applies when the session record is hidden
    	if (MeetingInfoModelImpl.getInstance().getSessionRecord().isHidden() && optionsMenu != null) {
    		// Mirrors the chat case for Q&A, except that there is no recipient picker to dismiss
    		// and the check requires a hidden record.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// If the qanda menu visibility is being set to false, as we will close every open panel as well
    				if (!chatEnabled) {
    					clearViewAnimation(R.id.insession_titlebar_qanda_button);
    					hideQandaPanel();
    					closeContextMenu();
    				}
		    		optionsMenu.findItem(R.id.qanda_menu_item).setVisible(chatEnabled);
		    		if (chatEnabled) {
		    			startQandaBlink();
		    		}
    			}
    		});    		
    	}
    }

    @Override
    public void setHandMenuVisible(final boolean chatEnabled) {
    	// Only the hand item's visibility changes; the record's hidden flag is not checked here.
    	if (optionsMenu != null) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
		    		optionsMenu.findItem(R.id.hand_menu_item).setVisible(chatEnabled);
    			}
    		});    		
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Any touch the views do not consume closes all four panels. Returning false leaves the
    	// event unconsumed, and touches forwarded from HallwayFragment end up here too.
    	hideAttendeePanel();
		hideSettingsPanel();
		hideChatPanel();
		hideQandaPanel();
    	return false;
    }
    
    
}
