/*
 * Shows a session's chat: a message list, a recipient picker and an input bar that sends text to
 * one chosen recipient. The participant list model reports recipient changes through listener
 * callbacks, which rebuild the recipient adapter on the UI thread and drop a selection that is no
 * longer present. Sending builds a ChatMessage and hands it to the injected ChatController on a
 * new thread. onCreateView must run before onViewCreated, because it sets the participant model
 * that onViewCreated reads and subscribes to; onDestroy later removes those subscriptions. Tapping
 * a message opens a context menu for copying its text or replying to its author.
 */
package com.seltaren.android.presentation.insession;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

import unnamed.ChatController;
import unnamed.ChatMessage;
import unnamed.ChatMessageAdapter;
import unnamed.ClipboardHelper;
import unnamed.DialogHelper2;
import unnamed.Log2;
import unnamed.ParticipantList;
import unnamed.ParticipantListModel;
import unnamed.RecipientAdapter;
import unnamed.Role;

/**
 * One instance per context, so the adapters and selected recipient kept in fields survive when the
 * view is rebuilt.
 */
@ContextSingleton
public class ChatFragment extends RoboFragment implements View.OnTouchListener, ParticipantList.ParticipantsListener, ParticipantList.PresenceListener {

    @InjectView(android.R.id.list)
    private ListView messageList;

    @InjectView(R.id.SelectedRecipient)
    private TextView recipientText;

    @InjectView(R.id.ChatInput)
    private EditText chatInput;

    @InjectView(R.id.SendChat)
    private Button sendButton;

    @InjectView(R.id.ChatBar)
    private View chatBar;

    @Inject
    private ChatController messageStore;

    private RecipientAdapter recipientAdapter;

    private ChatMessageAdapter messageAdapter;

    private ParticipantList chatManager;

    /**
     * Current target of outgoing messages; null means nothing is selected and the send button
     * stays disabled.
     */
    private Role selectedRecipient;

    /**
     * Kept so that picking a recipient or losing chat availability can dismiss the dialog opened
     * by showRecipientDialog.
     */
    private Dialog recipientDialog;
    
	/**
	 * Guards the copy of the incoming recipient list in replaceRecipients.
	 */
	private final Object lock = new Object();

    
    /**
     * A single instance handles the bar, the recipient label, the send button and text changes,
     * and each call is routed by comparing the source view. showRecipientDialog also creates an
     * instance for the dialog's list.
     */
    class ChatListener implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // The text is read before the field is cleared. Clearing fires afterTextChanged, which
            // disables the button again until new text is typed.
            if (v.equals(sendButton)) {
                String message = chatInput.getText().toString();
                chatInput.setText("");
                sendMessage(selectedRecipient, message);
            } else if (v.equals(recipientText)) {
                showRecipientDialog();
            } else if (v.equals(chatBar)) {
                // clicks on the bar are consumed here
            }
        }

        /*
         * (non-Javadoc)
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The recipient dialog's list is matched by resource id because that list is inflated
            // per dialog and is not held in a field.
            if (parent.getId() == R.id.recipientsList) {
                selectedRecipient = recipientAdapter.getItem(position);
                recipientText.setText(recipientAdapter.getLabel(selectedRecipient));
                DialogHelper2.getInstance().dismissDialog(recipientDialog);
                // A recipient was just chosen, so only the input text decides the button: for
                // example, "  hi " trims to "hi" and enables it, while "   " trims to empty and
                // disables it.
                boolean enableSendButton = !TextUtils.isEmpty(chatInput.getText().toString().trim());
                sendButton.setEnabled(enableSendButton);
            } else if (parent.equals(messageList)) {
                getActivity().openContextMenu(view);
            }
        }

        /*
         * (non-Javadoc)
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Both conditions must hold. Text typed before any recipient is chosen leaves the
            // button disabled until onItemClick picks one.
            boolean enableSendButton = !TextUtils.isEmpty(s.toString().trim()) && selectedRecipient != null;
            sendButton.setEnabled(enableSendButton);
        }

        /*
         * (non-Javadoc)
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /*
         * (non-Javadoc)
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private static int historyLimit = 2;

    /**
     * Keeps the label, the selection and the send button consistent with the recipient adapter's
     * current contents.
     */
    private void updateRecipientLabel() {
        // A position below zero means the stored recipient is no longer among the adapter's items,
        // for example after replaceRecipients dropped a participant who left.
        if (selectedRecipient == null || recipientAdapter.getPosition(selectedRecipient) < 0) {
            recipientText.setText("");
            recipientText.setHint(R.string.SelectRecipientPrompt);
            selectedRecipient = null;
            sendButton.setEnabled(false);
        } else {
            recipientText.setText(recipientAdapter.getLabel(selectedRecipient));
        }
    }

    /**
     * Builds and sends one chat message off the UI thread. The author id is taken on the calling
     * thread before the thread starts.
     */
    private void sendMessage(final Role recipient, final String text) {
        final int authorId = this.chatManager.getParticipantCount();

        Thread sendMessage = new Thread(new Runnable() {

            @Override
            public void run() {
                ChatMessage message = new ChatMessage();
                message.setAuthorId(authorId);
                message.setMessage(text);
                message.setSendTime(System.currentTimeMillis());
                // The group always comes from the recipient's role. A role id is added only when
                // the recipient carries an id.
                message.setGroup(recipient.getRole());
                if (recipient.getId() != null) {
                    message.setRole(recipient.getId().getId());
                }

                messageStore.sendMessage(message);
            }
        });

        sendMessage.start();
    }

    /**
     * Builds a fresh dialog on every call around the shared recipientAdapter. The dialog is queued
     * through DialogHelper2 instead of being shown directly.
     */
    private void showRecipientDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tableView = inflater.inflate(R.layout.chatrecipientlist, null);
        ListView recipientList = (ListView)tableView.findViewById(R.id.recipientsList);
        recipientList.setOnItemClickListener(new ChatListener());
        recipientList.setAdapter(recipientAdapter);

        builder.setView(tableView);
        recipientDialog = builder.create();
        recipientDialog.setTitle(R.string.SelectRecipientPrompt);

        DialogHelper2.getInstance().enqueueDialog(recipientDialog, getActivity());
    }

    /**
     * Participant callback. The incoming list is copied so that later changes to the caller's list
     * do not affect the update posted to the UI thread.
     */
    @Override
    public void replaceRecipients(final ArrayList<Role> newRecipients) {
    	synchronized(lock) {
    		final ArrayList<Role> recipients = new ArrayList<Role>(newRecipients);
        
	        Activity activity = getActivity();
	        // Adapter changes must happen on the UI thread. The label is refreshed only after the
	        // new contents are in place, so a recipient who left is cleared.
	        activity.runOnUiThread(new Runnable() {
	                public void run() {
	                    recipientAdapter.clear();
	                    for (Role role : recipients) {
	                        recipientAdapter.add(role);
	                    }
	                    recipientAdapter.notifyDataSetChanged();
	                    
	                    updateRecipientLabel();
	                }
            });
    	}
    }

    /**
     * Only sets the field on the UI thread. The label is not refreshed here.
     */
    @Override
    public void setSelectedRecipient(final Role role) {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    selectedRecipient = role;
                }
        });
    }

    /**
     * When chat becomes unavailable, an open recipient picker is dismissed so no recipient can be
     * chosen.
     */
    @Override
    public void onChatAvailabilityChanged(boolean chatAvailable) {
        if (!chatAvailable) {
            DialogHelper2.getInstance().dismissDialog(recipientDialog);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu callbacks reach every fragment in the activity, so items outside the chat
        // group are passed on.
        if (item.getGroupId() != R.id.GroupChat) {
            return super.onContextItemSelected(item);
        }

        getActivity().closeContextMenu();
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ChatMessage message = messageAdapter.getItem(menuInfo.position);
        if (message == null) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.CopyChatText:
                new ClipboardHelper(getActivity()).copyToClipboard(getString(R.string.CopyChatText), message.getMessage());
                Toast.makeText(getActivity(), R.string.ChatTextCopied, Toast.LENGTH_SHORT).show();
                return true;
            // The participant index is used directly as a position in recipientAdapter. This
            // relies on the adapter listing recipients in the participant list's order, and an
            // unknown author clears the selection.
            case R.id.ReplyChat:
                int participantIndex = chatManager.indexOfParticipant(message.getAuthorId());
                selectedRecipient = participantIndex < 0 ? null : recipientAdapter.getItem(participantIndex);
                updateRecipientLabel();

                // Focus moves to the input so the reply can be typed at once.
                chatInput.requestFocus();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the message list registers this fragment for context menus, and other views fall
        // back to the default behaviour.
        if (!v.equals(messageList)) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        ChatMessage message = messageAdapter.getItem(info.position);
        if (message == null) {
            Log2.error("Chat Message - Selected Message doesn't exist in the List.");
        } else {
            menu.setHeaderTitle(getString(R.string.SelectOption));
            getActivity().getMenuInflater().inflate(R.menu.chatmessage_options, menu);

            // Hide reply when the author is unknown or no longer a participant.
            if (message.getAuthorId() == 0 || this.chatManager.indexOfParticipant(message.getAuthorId()) < 0) {
                MenuItem reply = menu.findItem(R.id.ReplyChat);
                reply.setVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must be set here, because onViewCreated and the callbacks read chatManager.
        chatManager = ParticipantListModel.getInstance();

        return inflater.inflate(R.layout.chatfragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tears down the adapter and the listeners that onViewCreated set up. This happens only
        // when the fragment itself is destroyed, not on each view teardown.
        messageAdapter.detach();
        messageAdapter = null;
        this.chatManager.removeParticipantsListener(this);
        this.chatManager.removePresenceListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Activity activity = getActivity();
        // Closes any context menu still open for the list whose view is going away.
        activity.closeContextMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide the soft keyboard.
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's root view token, so the keyboard hides whichever field in it had
        // focus.
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Consume every touch event.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ChatListener listener = new ChatListener();
        chatBar.setOnClickListener(listener);
        recipientText.setOnClickListener(listener);
        chatInput.addTextChangedListener(listener);
        sendButton.setOnClickListener(listener);

        // The adapters are created only when absent, so the message history and recipients carried
        // in fields persist across view recreation.
        if (messageAdapter == null) {
            messageAdapter = new ChatMessageAdapter(getActivity(), R.id.ChatMessageText);
        }
        messageList.setDivider(null);
        messageList.setDividerHeight(0);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(listener);
        registerForContextMenu(messageList);

        if (recipientAdapter == null) {
            // The first participant becomes the default recipient only when the adapter is first
            // built. updateRecipientLabel later clears it if it is not in the adapter.
            recipientAdapter = new RecipientAdapter(getActivity(), android.R.id.text1, new ArrayList<Role>());
            
            ArrayList<Role> participants = this.chatManager.getParticipants();
            if (!participants.isEmpty()) {
                selectedRecipient = participants.get(0);
            }
        }

        this.chatManager.addParticipantsListener(this);
        this.chatManager.addPresenceListener(this);

        // The recipient list is filled now only when visible. Otherwise it waits for the
        // participant callbacks.
        if (isVisible()) {
            replaceRecipients(this.chatManager.getParticipants());
        }
    }
}
