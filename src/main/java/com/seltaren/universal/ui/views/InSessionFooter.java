package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.HandModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.models.IHandModel;
import com.seltaren.universal.models.IQAndAModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.QAndAModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.ui.fragments.AttendeeListFragment;
import com.seltaren.universal.ui.fragments.AudioFragment;
import com.seltaren.universal.ui.fragments.ChatFragment;
import com.seltaren.universal.ui.fragments.QAndAFragment;
import com.seltaren.universal.ui.helpers.MainScreenSelector;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

/**
 * Footer tab bar of the session screen. Every tab except the hand swaps the fragment shown in
 * insession_body, and the hand toggles a raised hand. Model listeners show or hide tabs by
 * permission and flash chat and Q&A on unread messages. The context must be an Activity, because
 * model callbacks are moved onto its UI thread.
 */
public class InSessionFooter extends LinearLayout implements View.OnClickListener, IAttendeeListModel.IAttendeeSettingUpdatedListener, IChatModel.IChatAbilityToggleListener,
        IChatModel.IChatMessageListener, IQAndAModel.IQAndACapabilityToggleListener, IQAndAModel.IQAndAMessageListener, IHandModel.IRaiseHandListener {

    /**
     * Tab buttons keyed by view id, filled once in onFinishInflate. Every lookup below assumes the
     * id was registered there; an id that was not registered returns null.
     */
    private HashMap<Integer, ImageButton> _tabs = new HashMap<Integer, ImageButton>();
    @Inject
    private AttendeeListFragment _attendeeListFragment;
    @Inject
    private AudioFragment _audioFragment;
    @Inject
    private ChatFragment _chatFragment;
    @InjectView(R.id.insession_body_hdfaces_container)
    private HDFacesContainerView _hdFacesContainerView;
    @Inject
    private FragmentManager _fragmentManager;
    @Inject
    private MainScreenSelector _mainScreenSelector;
    @Inject
    private QAndAFragment _qAndAFragment;
    @Inject
    private SettingsScreenSelector _settingsScreenSelector;
    private IAttendeeListModel _attendeeListModel;
    private IChatModel _chatModel;
    private IQAndAModel _qAndAModel;
    private IHandModel _handModel;
    private SessionListener _sessionListener;
    private boolean _unreadChatMessage = false;
    private boolean _unreadQAndAMessage = false;

    /**
     * Constructor.
     *
     * @param context used to inject members
     * @param attrs   ui attributes
     */
    public InSessionFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs first, so the @Inject and @InjectView fields are set before anything uses
        // them.
        RoboGuice.getInjector(context).injectMembers(this);
        _attendeeListModel = AttendeeListModel.getInstance();
        _chatModel = ChatModel.getInstance();
        _qAndAModel = QAndAModel.getInstance();
        _handModel = HandModel.getInstance();
        // LinearLayout skips its own onDraw by default, and this turns drawing back on.
        setWillNotDraw(false);
    }

    /**
     * @return The selected footer tab, excluding the hand icon.
     */
    private ImageButton getSelectedTab() {
        // The hand is skipped because its selected state shows whether the hand is raised, not
        // which tab is open.
        synchronized (_tabs) {
            for (ImageButton tab : _tabs.values()) {
                if (tab.isSelected() && tab.getId() != R.id.insession_footer_hand) {
                    return tab;
                }

            }

            return null;
        }

    }

    /**
     * Renders UI animation on chat/qanda tab buttons.
     *
     * @param id The resource id of the button to be animated.
     */
    private void showAnimationOnTab(final int id) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton imageButton = _tabs.get(id);
                // Only a visible button is animated, so a tab hidden by permissions does not
                // flash.
                if (imageButton.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.new_chat_message_footer);
                    imageButton.startAnimation(animation);
                }

            }

        });
    }

    private void showChatAnimation() {
        if (_unreadChatMessage)
            showAnimationOnTab(R.id.insession_footer_chat);

    }

    private void showQAndAAnimation() {
        // The Q&A tab also signals unread chat, because in webinars chat messages flag this tab.
        // Opening Q&A clears both flags.
        if (_unreadQAndAMessage || _unreadChatMessage)
            showAnimationOnTab(R.id.insession_footer_qanda);

    }

    /**
     * Replaces the active fragment.
     */
    private void swapFragment(Fragment fragment) {
        // A fragment that is already added is skipped, so a fragment is never replaced with
        // itself. commitAllowingStateLoss lets the swap happen after the activity has saved its
        // state, but the change is lost on restore. executePendingTransactions applies it at once,
        // so isAdded() is current on the next call.
        synchronized (_fragmentManager) {
            if (fragment.isAdded())
                return;
            FragmentTransaction transaction = _fragmentManager.beginTransaction();
            transaction.replace(R.id.insession_body, fragment);
            transaction.commitAllowingStateLoss();
            _fragmentManager.executePendingTransactions();
        }

    }

    /**
     * Switches back to the previously selected tab, or defaults to the
     * 'screen' tab if none of the tabs are selected.
     */
    public void clickCurrentTab() {
        // performClick() runs onClick again, which redoes the fragment swap and the video
        // container visibility.
        ImageButton button = getSelectedTab();
        if (button != null) {
            button.performClick();
        } else {
            _tabs.get(R.id.insession_footer_screen).performClick();
        }

    }

    /**
     *  Release resources for this view.
     */
    public void dispose() {
        // This undoes every registration made in onFinishInflate, using the same casts.
        MCSConnector.getInstance().unregisterListener(_sessionListener);
        _attendeeListModel.unregisterListener(this);
        _chatModel.unregisterListener((IChatModel.IChatMessageListener) this);
        _chatModel.unregisterListener((IChatModel.IChatAbilityToggleListener) this);
        _qAndAModel.unregisterListener((IQAndAModel.IQAndAMessageListener) this);
        _qAndAModel.unregisterListener((IQAndAModel.IQAndACapabilityToggleListener) this);
        _handModel.unregisterListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        // The video model holds the container only while this footer is attached;
        // onDetachedFromWindow clears it.
        VideoSessionModel.getInstance().setView(_hdFacesContainerView);
    }

    @Override
    public void onChatAbilityToggled(final boolean canChat) {
        // Webinars never show the chat tab. Enabling chat is ignored there, while disabling it
        // always applies.
        if (!(MeetingModel.getInstance().isWebinar() && canChat)) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageButton chatButton = _tabs.get(R.id.insession_footer_chat);
                    // This stops any unread flash before the visibility changes.
                    chatButton.clearAnimation();
                    chatButton.setVisibility(canChat ? View.VISIBLE : View.GONE);
                    if (canChat)
                        showChatAnimation();
                    // If the tab being hidden is the open one, fall back to the screen tab.
                    if (chatButton.isSelected()) {
                        if (!canChat) {
                            ImageButton screenButton = _tabs.get(R.id.insession_footer_screen);
                            screenButton.performClick();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // While the footer is hidden, only the screen tab gets through. This keeps the fall-back
        // clicks from permission changes working.
        if (getVisibility() == View.GONE && v.getId() != R.id.insession_footer_screen) {
            Log.debug("InSessionFooter.onClick(): since visibility is gone, returning ");
        } else {
            // hide video fragment always and call appropriate tab click functions
            if (v.getId() != R.id.insession_footer_hand) {
                // Every tab except the hand hides the video container, and only the screen tab
                // shows it again below.
                _hdFacesContainerView.setVisibility(View.GONE);
            }
            switch (v.getId()) {
                case R.id.insession_footer_audio:

                    swapFragment(_audioFragment);
                    break;
                case R.id.insession_footer_chat:
                    // Opening the tab stops its flash and clears its unread flag.
                    v.clearAnimation();
                    _unreadChatMessage = false;
                    swapFragment(_chatFragment);
                    break;
                case R.id.insession_footer_qanda:
                    v.clearAnimation();
                    _unreadQAndAMessage = false;
                    _unreadChatMessage = false;
                    swapFragment(_qAndAFragment);
                    break;
                case R.id.insession_footer_attendees:

                    swapFragment(_attendeeListFragment);
                    break;
                case R.id.insession_footer_screen:
                    swapFragment(_mainScreenSelector.getFragment());
                    // show video fragment and bring in front.
                    _hdFacesContainerView.setVisibility(View.VISIBLE);
                    _hdFacesContainerView.bringToFront();
                    break;
                case R.id.insession_footer_hand:
                    _handModel.toggleHand();
                    // This returns before the selection loop, so the open tab stays selected. The
                    // hand's selected state is set by onHandRaised.
                    return;
                case R.id.insession_footer_settings:
                    swapFragment(_settingsScreenSelector.getFragment());
                    break;
                default:
                    // Every button registered in onFinishInflate is handled above, so any other id
                    // is treated as an error.
                    throw new RuntimeException("InSessionFooter.onClick() event for unknown view.");
            }
            // The hand keeps its own selected state. Every other tab is cleared, so only v stays
            // selected.
            synchronized (_tabs) {
                for (ImageButton button : _tabs.values()) {
                    if (button.getId() != R.id.insession_footer_hand) {
                        button.setSelected(false);
                    }
                }
                // update current tab selection state
                v.setSelected(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        VideoSessionModel.getInstance().setView(null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageButton screenView = (ImageButton) findViewById(R.id.insession_footer_screen);
        screenView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_screen, screenView);
        ImageButton btnAudioView = (ImageButton) findViewById(R.id.insession_footer_audio);
        btnAudioView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_audio, btnAudioView);
        ImageButton attendeesView = (ImageButton) findViewById(R.id.insession_footer_attendees);
        attendeesView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_attendees, attendeesView);
        ImageButton chatView = (ImageButton) findViewById(R.id.insession_footer_chat);
        chatView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_chat, chatView);
        ImageButton qAndAView = (ImageButton) findViewById(R.id.insession_footer_qanda);
        qAndAView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_qanda, qAndAView);
        ImageButton handView = (ImageButton) findViewById(R.id.insession_footer_hand);
        handView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_hand, handView);
        ImageButton settingsView = (ImageButton) findViewById(R.id.insession_footer_settings);
        settingsView.setOnClickListener(this);
        _tabs.put(R.id.insession_footer_settings, settingsView);

        // Toggle events sent before this view existed were missed, so the current permissions are
        // applied here. Otherwise the audio tab only appears on joinSucceeded.
        if (MCSConnector.getInstance().sessionExists()) {
            updateICanViewAttendeeList(_attendeeListModel.iCanViewAttendeeList());
            onChatAbilityToggled(_chatModel.canChat());
            onQAndACapabilityToggled(_qAndAModel.canQAndA());
            onRaiseHandAbilityToggled(_handModel.canRaiseHand());
            btnAudioView.setVisibility(View.VISIBLE);
        }

        // The listener is kept so that dispose() can unregister the same instance.
        MCSConnector.getInstance().registerListener(_sessionListener = new SessionListener());
        _attendeeListModel.registerListener(this);
        // The casts pick the overload for each listener interface, because this class implements
        // both.
        _chatModel.registerListener((IChatModel.IChatMessageListener) this);
        _chatModel.registerListener((IChatModel.IChatAbilityToggleListener) this);
        _qAndAModel.registerListener((IQAndAModel.IQAndAMessageListener) this);
        _qAndAModel.registerListener((IQAndAModel.IQAndACapabilityToggleListener) this);
        _handModel.registerListener(this);
        // Messages that arrived before inflation count as unread. In webinars the chat tab is
        // hidden, so the Q&A tab flashes instead.
        if (_chatModel.getChatMessages().size() > 0) {
            _unreadChatMessage = true;
            if(MeetingModel.getInstance().isWebinar()){
                showQAndAAnimation();
            }else {
                showChatAnimation();
            }
        }
        if (_qAndAModel.getQuestionsAndAnswers().size() > 0) {
            _unreadQAndAMessage = true;
            showQAndAAnimation();
        }


    }

    @Override
    public void onHandRaised(final boolean handRaised) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageButton handButton = _tabs.get(R.id.insession_footer_hand);
                handButton.setSelected(handRaised);
            }
        });
    }

    @Override
    public void onMessageListUpdated() {
        ImageButton qAndAView = _tabs.get(R.id.insession_footer_qanda);
        // An update while the Q&A tab is open is already seen, so it is not flagged as unread.
        if (!qAndAView.isSelected()) {

            _unreadQAndAMessage = true;
            showQAndAAnimation();
        }

    }

    @Override
    public void onNewMessage(ChatMessage message) {
        ImageButton chatView = _tabs.get(R.id.insession_footer_chat);
        // A message that arrives while the chat tab is open is already seen, so it is not flagged
        // as unread.
        if (!chatView.isSelected()) {
            _unreadChatMessage = true;
            showChatAnimation();
        }
    }

    @Override
    public void onQAndACapabilityToggled(final boolean canQandA) {
        // This is the reverse of the chat rule. Outside webinars the Q&A tab is never shown, but
        // hiding it always applies. For example, with no webinar and canQandA true, the method
        // returns.
        if (!(MeetingModel.getInstance().isWebinar() || !canQandA)) {
            return;
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageButton qAndAButton = _tabs.get(R.id.insession_footer_qanda);
                qAndAButton.clearAnimation();
                qAndAButton.setVisibility(canQandA ? View.VISIBLE : View.GONE);
                if (canQandA)
                    showQAndAAnimation();
                if (qAndAButton.isSelected()) {
                    if (!canQandA) {
                        ImageButton screenButton = _tabs.get(R.id.insession_footer_screen);
                        screenButton.performClick();
                    }
                }
            }
        });
    }

    @Override
    public void onRaiseHandAbilityToggled(final boolean canRaiseHand) {
        // The same rule as Q&A applies here: the hand button is only ever shown in webinars, and
        // hiding it always applies.
        if (!(MeetingModel.getInstance().isWebinar() || !canRaiseHand)) {
            return;
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageButton handButton = _tabs.get(R.id.insession_footer_hand);
                handButton.setVisibility(canRaiseHand ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Organizer rights do not change the footer.
     */
    @Override
    public void updateICanOrganize(boolean newCanOrganizeValue) {
    }

    @Override
    public void updateICanViewAttendeeList(final boolean newCanViewAttendeeListValue) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton attendeesButton = _tabs.get(R.id.insession_footer_attendees);
                // The attendees tab follows the permission. If the open tab is removed, the screen
                // tab is clicked instead.
                attendeesButton.setVisibility(newCanViewAttendeeListValue ? View.VISIBLE : View.GONE);
                if (attendeesButton.isSelected()) {
                    if (!newCanViewAttendeeListValue) {
                        ImageButton screenButton = _tabs.get(R.id.insession_footer_screen);
                        screenButton.performClick();
                    }
                }
            }
        });
    }

    /**
     * Session Listener.
     */
    private class SessionListener extends MSessionListener {
        /*
         * (non-Javadoc)
         * @see com.seltaren.universal.helpers.MSessionListener#joinSucceeded()
         */
        @Override
        public void joinSucceeded() {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                // The audio tab is shown once joining succeeds, unless a session already existed
                // at inflation.
                @Override
                public void run() {
                    _tabs.get(R.id.insession_footer_audio).setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
