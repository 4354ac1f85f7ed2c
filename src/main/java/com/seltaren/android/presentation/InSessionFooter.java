/*
 * Runs the in-session footer, a row of image buttons that swap the fragment shown in the
 * insession_body container, plus a raise-hand toggle. onFinishInflate stores the seven buttons in
 * the buttons map and, if the meeting is already connected, syncs their visibility. It then
 * registers this view with four model singletons and the meeting connector, and clicks the screen
 * button to choose the first fragment. Model callbacks then show or hide buttons, mark chat or Q&A
 * as pending with a pulse animation, and fall back to the screen button when the selected button
 * disappears. Every view change made from a callback is posted through runOnUiThread, so the
 * hosting Context must be an Activity; unregisterListeners removes every registration made here.
 */
package com.seltaren.android.presentation;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.insession.ChatFragment;
import com.seltaren.android.presentation.insession.QAndAFragment;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

import unnamed.AttendeeListModel;
import unnamed.AudioController;
import unnamed.CanAskQuestionsModel;
import unnamed.ChatMessage;
import unnamed.ChatSource;
import unnamed.InSessionFragmentController;
import unnamed.Log2;
import unnamed.MeetingConnector;
import unnamed.MeetingInfoModelImpl;
import unnamed.ParticipantList;
import unnamed.ParticipantListModel;
import unnamed.RaiseHandModel;
import unnamed.RaiseHandState;
import unnamed.ResumableTask;
import unnamed.SessionInfo;
import unnamed.SettingsNavigator;

public class InSessionFooter extends LinearLayout implements View.OnClickListener, AudioController.AudioStateListener, ParticipantList.MessageListener, ParticipantList.PresenceListener, RaiseHandState.RaiseHandListener, ChatSource.ChatListener, ChatSource.ChatMessageListener
{
    /**
     * Filled by the injectMembers call in the constructor, like the other injected fields below;
     * they stay null until that call has run.
     */
    @Inject
    private FragmentManager fragmentManager;
    @Inject
    private InSessionFragmentController screenFragmentProvider;
    @Inject
    private SettingsNavigator settingsFragmentProvider;
    @Inject
    private AudioFragment audioFragment;
    @Inject
    private AttendeeListFragment attendeeListFragment;
    @Inject
    private ChatFragment chatFragment;
    @Inject
    private QAndAFragment qAndAFragment;
    /**
     * Keyed by the button's view id and filled only in onFinishInflate, so every callback and
     * click that looks up a button depends on inflation having finished first.
     */
    private HashMap<Integer,ImageButton> buttons = new HashMap<Integer, ImageButton>();
    /**
     * This and the next three models are read once from their singletons in the constructor. The
     * same instances are used for both adding and removing listeners, so every removal matches an
     * earlier registration.
     */
    private AudioController attendeeManager;
    private ParticipantList sessionManager;
    private ChatSource roleManager;
    private RaiseHandState handManager;
    /**
     * Kept so unregisterListeners can remove the exact connector listener that onFinishInflate
     * added.
     */
    private SessionReadyListener readyListener;
    /**
     * Set when a chat message arrives while the chat button is not selected, and cleared when the
     * chat button is clicked. While it is set, the button pulses each time it becomes visible
     * again.
     */
    private boolean chatPending = false;
    /**
     * Same rule as chatPending, for the Q&A button: set by onSessionInfo and cleared by a Q&A
     * click.
     */
    private boolean qAndAPending = false;

    public InSessionFooter(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Dependency injection
        RoboGuice.getInjector(context).injectMembers(this);

        attendeeManager = AttendeeListModel.getInstance();
        sessionManager = ParticipantListModel.getInstance();
        roleManager = CanAskQuestionsModel.getInstance();
        handManager = RaiseHandModel.getInstance();

        // LinearLayout skips onDraw by default; clearing this flag lets the view draw itself.
        setWillNotDraw(false);
    }

    /**
     * Posts to the UI thread and plays the new-message animation on the button with this id, but
     * only while that button is visible. A hidden button gets no animation; its pending flag lets
     * the availability handlers start the pulse later, once the button is shown.
     */
    private void animateButton(final int buttonId)
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            public void run()
            {
                ImageButton button = buttons.get(buttonId);
                if (button.getVisibility() == View.VISIBLE)
                {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.animator.new_chat_message_footer);
                    button.startAnimation(animation);
                }
            }
        });
    }
    
    private void showFragment(Fragment fragment)
    {
        // Serialises transactions on the shared manager so two callers cannot interleave their
        // replace steps.
        synchronized (fragmentManager)
        {
            // A fragment that is already added is left alone, so clicking the selected button
            // again does not replace the fragment with itself.
            if (!fragment.isAdded())
            {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.insession_body, fragment);
                // commitAllowingStateLoss avoids the exception a plain commit throws after the
                // activity has saved its state. executePendingTransactions then applies the
                // replace at once, so isAdded is already accurate for the next call.
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    }
    
    /**
     * Only replays the pulse while chatPending is set; it never changes which fragment is shown.
     */
    private void showChatIfPending()
    {
        if (chatPending)
        {
            animateButton(R.id.insession_footer_chat);
        };
    }
    
    /**
     * Q&A counterpart of showChatIfPending, driven by qAndAPending.
     */
    private void showQAndAIfPending()
    {
        if (qAndAPending)
        {
            animateButton(R.id.insession_footer_qanda);
        };
    }
    
    /**
     * The owner must call this, because nothing in this view removes the listeners on detach. The
     * casts pick between the overloaded removeListener methods for the two interfaces each of
     * these models accepts.
     */
    public void unregisterListeners()
    {
        MeetingConnector.getInstance().removeListener(readyListener);
        attendeeManager.removeListener(this);
        sessionManager.removeListener((ParticipantList.MessageListener)this);
        sessionManager.removeListener((ParticipantList.PresenceListener)this);
        roleManager.removeListener((ChatSource.ChatMessageListener)this);
        roleManager.removeListener((ChatSource.ChatListener)this);
        handManager.removeListener(this);
    }

    /**
     * A message that arrives while the chat button is selected is not flagged. Otherwise the flag
     * is set and the chat button pulses, if it is visible.
     */
    @Override
    public void onChatMessage(ChatMessage message)
    {
        // Handle a chat message for attention.
        if (!buttons.get(R.id.insession_footer_chat).isSelected())
        {
            chatPending = true;
            showChatIfPending();
        }
    }

    /**
     * Any session info that arrives while the Q&A button is not selected marks Q&A as pending and
     * pulses its button.
     */
    @Override
    public void onSessionInfo(SessionInfo info)
    {
        // Handle pending QnA messages.
        if (!buttons.get(R.id.insession_footer_qanda).isSelected())
        {
            qAndAPending = true;
            showQAndAIfPending();
        }
    }

    @Override
    public void onAttendeesVisibilityChanged(final boolean visible)
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Show or hide the attendee button.
                ImageButton button = buttons.get(R.id.insession_footer_attendees);
                // GONE rather than INVISIBLE, so the remaining buttons close up in the row.
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
                
                // If attendee button was selected and is no longer visible, switch to screen button.
                if (button.isSelected() && !visible)
                {
                    // performClick goes through onClick, which shows the screen fragment and moves
                    // the selection to the screen button. onClick ignores the click while the
                    // footer itself is GONE.
                    buttons.get(R.id.insession_footer_screen).performClick();
                }
            }
        });
    }

    @Override
    public void onOrganizerChanged(boolean isOrganizer)
    {
        // Only becoming an organizer shows a toast; losing the role is ignored.
        if (isOrganizer)
        {
            ((Activity)getContext()).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Present toast for becoming an organizer.
                    Toast toast = Toast.makeText(getContext(), R.string.Now_an_Organizer, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }
    
    @Override
    public void onChatAvailabilityChanged(final boolean visible)
    {
        // This handler acts only when Q&A is disabled for the meeting, while
        // onQAndAAvailabilityChanged acts only when Q&A is enabled. So the chat button follows
        // chat availability in one kind of meeting, and the Q&A button follows Q&A availability in
        // the other.
        if (!MeetingInfoModelImpl.getInstance().getMeetingInfo().isQAndAEnabled())
        {
            ((Activity)getContext()).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Show or hide the chat button.
                    ImageButton button = buttons.get(R.id.insession_footer_chat);
                    // Any running pulse is cleared first. If the button is shown again while a
                    // message is still pending, showChatIfPending restarts the pulse.
                    button.clearAnimation();
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    
                    if (visible)
                    {
                        // Start animation if necessary.
                        showChatIfPending();
                    }
    
                    // If chat button was selected and is no longer visible, switch to screen button.
                    if (button.isSelected() && !visible)
                    {
                        buttons.get(R.id.insession_footer_screen).performClick();
                    }
                }
            });
        }
    }
    
    @Override
    public void onQAndAAvailabilityChanged(final boolean visible)
    {
        if (MeetingInfoModelImpl.getInstance().getMeetingInfo().isQAndAEnabled())
        {
            ((Activity)getContext()).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Show or hide the qanda button.
                    ImageButton button = buttons.get(R.id.insession_footer_qanda);
                    // Same clear-then-restart order as the chat button, driven by qAndAPending.
                    button.clearAnimation();
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    
                    if (visible)
                    {
                        // Start animation if necessary.
                        showQAndAIfPending();
                    }

                    // If qanda button was selected and is no longer visible, switch to screen button.
                    if (button.isSelected() && !visible)
                    {
                        buttons.get(R.id.insession_footer_screen).performClick();
                    }
                }
            });
        }
    }

    @Override
    public void onHandAvailabilityChanged(final boolean visible)
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Show or hide hand button.
                ImageButton button = buttons.get(R.id.insession_footer_hand);
                // Only visibility changes here; the button's selected state comes from
                // onHandRaisedChanged.
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onHandRaisedChanged(final boolean raised)
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Set selected state.
                ImageButton button = buttons.get(R.id.insession_footer_hand);
                // The hand button's selected state mirrors the raised flag, which is why onClick
                // never clears it.
                button.setSelected(raised);
                
                // Present toast for raised hand.
                Toast toast = Toast.makeText(getContext(), raised ? R.string.Hand_Raised_Toast : R.string.Hand_Lowered_Toast, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
    
    /**
     * Fragment buttons show their fragment and then take over the selection. The hand button
     * returns early, so the current fragment's button keeps its selected state. Any id not listed
     * throws a RuntimeException.
     */
    @Override
    public void onClick(View view)
    {
        // Ignore clicks while the footer is gone.
        if (this.getVisibility() == View.GONE)
        {
            Log2.debug("InSessionFooter.onClick(): since visibility is gone, returning ");
            return;
        }
        
        switch (view.getId())
        {
            case R.id.insession_footer_screen:
                {
                	// Show screen view fragment.
                    showFragment(screenFragmentProvider.getCurrentFragment());
                }
                break;

            case R.id.insession_footer_audio:
                {
                    // Show audio setup fragment.
                    showFragment(audioFragment);
                }
                break;

            case R.id.insession_footer_attendees:
                {
                    // Show attendee fragment.
                    showFragment(attendeeListFragment);
                }
                break;

            case R.id.insession_footer_chat:
                {
                    // Clear animation.
                    view.clearAnimation();
                    // Clicking chat both stops the pulse and clears the pending flag, so the pulse
                    // does not come back when the button is next shown.
                    chatPending = false;

                    // Show chat fragment.
                    showFragment(chatFragment);
                }
                break;

            case R.id.insession_footer_qanda:
                {
                    // Clear animation.
                    view.clearAnimation();
                    qAndAPending = false;

                    // Show question and answer fragment.
                    showFragment(qAndAFragment);
                }
                break;

            case R.id.insession_footer_hand:
                {
                	// Toggle the raised hand; the hand listener updates the button.
                    handManager.toggleHand();
                }
                // Returning instead of breaking skips the selection loop below.
                return;

            case R.id.insession_footer_settings:
                {
                    // Show settings fragment.
                    showFragment(settingsFragmentProvider.currentFragment());
                }
                break;

            default:
                throw new RuntimeException("InSessionFooter.onClick() event for unknown view.");
        };
        
        // Make all buttons unselected except for hand button, which represents attendee hand status.
        for (ImageButton button : buttons.values())
        {
            // Clears every fragment button. For example, clicking chat while audio is selected
            // leaves only chat selected, and the hand button keeps its raised state.
            if (button.getId() != R.id.insession_footer_hand)
            {
                button.setSelected(false);
            }
        }
        
        // Set this button as selected.
        view.setSelected(true);
    }

    /**
     * Runs once the XML children exist, so findViewById can reach the buttons. Every button is
     * stored before any listener is registered, so no callback finds an empty slot in the map. The
     * final screen click shows the first fragment and selects the screen button.
     */
    @Override
    protected void onFinishInflate()
    {
        ImageButton button;

        // Get, store and wire button for screen view.
        button = ((ImageButton)findViewById(R.id.insession_footer_screen));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_screen, button);
        
        // Get, store and wire button for attendee audio view.
        button = ((ImageButton)findViewById(R.id.insession_footer_audio));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_audio, button);

        // Get, store and wire button for attendee list view.
        button = ((ImageButton)findViewById(R.id.insession_footer_attendees));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_attendees, button);

        // Get, store and wire button for chat view.
        button = ((ImageButton)findViewById(R.id.insession_footer_chat));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_chat, button);

        // Get, store and wire button for question and answer view.
        button = ((ImageButton)findViewById(R.id.insession_footer_qanda));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_qanda, button);

        // Get, store and wire button for raise hand action.
        button = ((ImageButton)findViewById(R.id.insession_footer_hand));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_hand, button);

        // Get, store and wire button for settings view.
        button = ((ImageButton)findViewById(R.id.insession_footer_settings));
        button.setOnClickListener(this);
        buttons.put(R.id.insession_footer_settings, button);
        
        // Sync button state if the meeting is already connected.
        if (MeetingConnector.getInstance().isConnected())
        {
            // Update visibilities based on current state.
            onAttendeesVisibilityChanged(attendeeManager.isAttendeeListVisible());
            // These calls go through the same handlers the models use, so the chat and Q&A checks
            // against meeting info apply here too.
            onChatAvailabilityChanged(sessionManager.isChatAvailable());
            onQAndAAvailabilityChanged(roleManager.isQAndAAvailable());
            onHandAvailabilityChanged(handManager.isHandAvailable());
            // Shown directly when the meeting is already connected; otherwise
            // SessionReadyListener.onReady shows it once the meeting is ready.
            buttons.get(R.id.insession_footer_audio).setVisibility(View.VISIBLE);
        }

        // Listen for meeting connection events.
        MeetingConnector.getInstance().addListener(readyListener = new SessionReadyListener());
        
        // Listen for attendee list events.
        attendeeManager.addListener(this);
        
        // Listen for participant list events.
        sessionManager.addListener((ParticipantList.MessageListener)this);
        sessionManager.addListener((ParticipantList.PresenceListener)this);
        
        // Listen for chat and question events.
        roleManager.addListener((ChatSource.ChatMessageListener)this);
        roleManager.addListener((ChatSource.ChatListener)this);
        
        // Listen for changes in hand state.
        handManager.addListener(this);
        
        // Set the screen view as the initial view.
        buttons.get(R.id.insession_footer_screen).performClick();
    }

    /**
     * Registered with the meeting connector; its only job is to reveal the audio button on the UI
     * thread when onReady fires.
     */
    class SessionReadyListener extends ResumableTask
    {
        @Override
        public void onReady()
        {
            // Show the audio button once the meeting is ready.
            ((Activity)getContext()).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((ImageButton)buttons.get(R.id.insession_footer_audio)).setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
