/*
 * Shows a chat screen with a message list, a text box, a send button and a tappable recipient
 * label that opens a picker dialog. A single InputWatcher handles typing, clicks and list taps. It
 * enables Send only when the trimmed text is non-empty and a recipient is selected. The chat model
 * is fetched in onCreateView because onViewCreated uses it right away to choose a default
 * recipient and register both listeners. Model callbacks post their adapter and view changes
 * through runOnUiThread. Sending builds a ChatMessage on a worker thread and passes it to
 * ChatController, and onDestroy removes both listeners.
 */
package com.seltaren.universal.ui.fragments;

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
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.ChatRecipient;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.ui.adapters.ChatMessagesAdapter;
import com.seltaren.universal.ui.adapters.ChatRecipientsAdapter;
import com.seltaren.universal.ui.helpers.ChatController;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.util.ClipboardManager;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

@ContextSingleton
public class ChatFragment extends RoboFragment implements IChatModel.IChatRecipientUpdatedListener, View.OnTouchListener, IChatModel.IChatAbilityToggleListener 
{
	private static int CHAT_MENU_OPTION = 2;

    @InjectView(R.id.ChatMessagesList)  private ListView 	_chatMessages;
    @InjectView(R.id.ChatInput) 		private EditText 	_chatInput;
    @InjectView(R.id.SendChat) 			private Button 		_sendChat;
    @InjectView(R.id.ChatBar) 			private View 		_chatBar;
    @InjectView(R.id.SelectedRecipient) private TextView 	_chatRecipient;
    
    @Inject private ChatController 		_chatController;
    
    /**
     * Kept across view recreation: onViewCreated builds it only when it is null, and onDestroy
     * disposes it and resets it to null.
     */
    private ChatMessagesAdapter _chatMessagesAdapter;
    /**
     * Holds the recipients shown in the picker dialog; only onRecipientListUpdated fills it, by
     * clearing and refilling it on the UI thread.
     */
    private ChatRecipientsAdapter _recipientsAdapter;
    /**
     * The current chat target; null means none, which keeps Send disabled, and
     * updateSelectedRecipient resets it to null when it is no longer in the adapter.
     */
    private ChatRecipient _selectedRecipient;
    /**
     * The last picker dialog shown, kept so a recipient tap or a loss of chat ability can dismiss
     * it.
     */
    private Dialog _recipientSelectorDialog;
    
    /**
     * Serialises the snapshot step in onRecipientListUpdated, so concurrent callbacks copy their
     * lists one at a time.
     */
    private final Object _lock = new Object();
    /**
     * Set in onCreateView from ChatModel.getInstance(); onViewCreated relies on it being non-null.
     */
    private IChatModel _chatModel;
    
    /**
     * Tells its event sources apart by comparing the source view or its id, so one instance can
     * serve the text box, the clickable views and both lists.
     */
    private class InputWatcher implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener
    {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) 
		{
			// For example, input of only spaces trims to empty and disables Send even when a
			// recipient is chosen.
			_sendChat.setEnabled(!TextUtils.isEmpty(s.toString().trim()) && _selectedRecipient != null);
		}

		@Override
		public void onClick(View v) 
		{
			if (v.equals(_sendChat))
			{
				String textToSend = _chatInput.getText().toString();
				// Clearing the box fires afterTextChanged, which disables Send until new text is
				// typed.
				_chatInput.setText("");
				
				// The recipient reference is captured now, so a later change of selection does not
				// redirect this message.
				sendChat(_selectedRecipient, textToSend);
			}
			else if (v.equals(_chatRecipient))
			{
				showRecipientsDialog();
			}
			else if (v.equals(_chatBar))
			{
			  //consume the click event    
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The picker list is inflated anew for each dialog, so it is matched by its id rather
			// than by reference.
			if (parent.getId()==R.id.recipientsList)
			{
				_selectedRecipient = _recipientsAdapter.getItem(position);
				_chatRecipient.setText(_recipientsAdapter.getRecipientAsString(_selectedRecipient));
				G2MDialogHelper.getInstance().dismissDialog(_recipientSelectorDialog);
				
				// The recipient is now non-null, so only the text decides whether Send is enabled.
				_sendChat.setEnabled(!TextUtils.isEmpty(_chatInput.getText().toString().trim()));
			}
			else if (parent.equals(_chatMessages))
			{
				// A plain tap on a message opens the same context menu as a long press.
				getActivity().openContextMenu(view);
			}
		}
    } 
    
    private void sendChat(final ChatRecipient recipient, final String message)
    {
    	// Read on the calling thread before the worker starts; the worker uses only this captured
    	// value.
    	final int senderID = AttendeeListModel.getInstance().getMyId();
    	
    	new Thread(new Runnable()
    	{
			@Override
			public void run() 
			{
				ChatMessage chatMessage = new ChatMessage();    	
		    	chatMessage.setSenderId(senderID);
		    	chatMessage.setText(message);
		    	chatMessage.setSentTime(System.currentTimeMillis());
		    	chatMessage.setRecipientGroup(recipient.getRecipientGroup());
		    	// The participant is optional: without one the message carries only the recipient
		    	// group and no recipient id.
		    	if
		    	(
		    		recipient.getParticipant() != null
		    	)
		    	{
		    		chatMessage.setRecipientId(recipient.getParticipant().getId());
		    	}
		    	
		    	_chatController.sendChat(chatMessage);
			}
    	}).start();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);

        // The watcher holds no state of its own, so one instance can serve every view wired here.
        InputWatcher _inputWatcher = new InputWatcher();
        _chatBar.setOnClickListener(_inputWatcher);
        _chatRecipient.setOnClickListener(_inputWatcher);
        _chatInput.addTextChangedListener(_inputWatcher);
        _sendChat.setOnClickListener(_inputWatcher);
        
    	// The fragment can outlive its view, so only the first onViewCreated creates the message
    	// adapter.
    	if (_chatMessagesAdapter == null)
    	{
    		_chatMessagesAdapter = new ChatMessagesAdapter(getActivity(), R.id.ChatMessageText);
    	}
    	
    	//We don't use dividers for chat
    	_chatMessages.setDivider(null);
    	_chatMessages.setDividerHeight(0);
    	_chatMessages.setAdapter(_chatMessagesAdapter);
    	_chatMessages.setOnItemClickListener(_inputWatcher);
    	
    	// Lets a long press on a message open the menu built in onCreateContextMenu and handled in
    	// onContextItemSelected.
    	registerForContextMenu(_chatMessages);
    	
    	// The adapter starts empty and is filled later by onRecipientListUpdated; only the default
    	// selection is taken here.
    	if (_recipientsAdapter == null)
    	{
	    	_recipientsAdapter = new ChatRecipientsAdapter(getActivity(), android.R.id.text1,
	    												   new ArrayList<ChatRecipient>());
	    	
	    	//By default, select the first recipient in the list
	    	ArrayList<ChatRecipient> recipients = _chatModel.getChatRecipients();
	    	if(!recipients.isEmpty())
	    	{
	    		// Chosen before the adapter holds anything, so updateSelectedRecipient clears it
	    		// if the next roster does not contain it.
	    		_selectedRecipient = recipients.get(0);
	    	}	    	
    	}
    	
    	// The casts pick the registerListener overload for each listener interface; onDestroy
    	// removes both.
    	_chatModel.registerListener((IChatModel.IChatRecipientUpdatedListener)this);
    	_chatModel.registerListener((IChatModel.IChatAbilityToggleListener)this);
    	
    	//If we're already showing, fire the event to populate the roster immediately
    	if (isVisible())
    	{
    		// Fills the picker adapter at once instead of waiting for the model's next update.
    		onRecipientListUpdated(_chatModel.getChatRecipients());
    	}
    }
    
    private void showRecipientsDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	LayoutInflater inflater = 
    			(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A fresh view for each dialog, but bound to the shared _recipientsAdapter, so the list
    	// always shows the latest roster.
    	View recipientsListView = inflater.inflate(R.layout.chatrecipientlist, null);
    	
    	ListView list = (ListView)recipientsListView.findViewById(R.id.recipientsList);
    	// This watcher recognises taps on this list by its recipientsList id.
    	list.setOnItemClickListener(new InputWatcher());
    	list.setAdapter(_recipientsAdapter);
    	
    	builder.setView(recipientsListView);
    	
    	// Stored so that onItemClick and onChatAbilityToggled can dismiss this dialog later.
    	_recipientSelectorDialog = builder.create();
    	_recipientSelectorDialog.setTitle(R.string.SelectRecipientPrompt);
    	
    	G2MDialogHelper.getInstance().showDialog(_recipientSelectorDialog, getActivity());
    }
    
	/**
	 * Updates the selected recipient to the appropriate username
	 */
	private void updateSelectedRecipient()
	{
		//If we don't have a selected recipient, or if the selected recipient 
		//is no longer in the list
		if (_selectedRecipient == null || _recipientsAdapter.getPosition(_selectedRecipient) < 0)
		{
			_chatRecipient.setText("");
			// While the label text is empty, the hint prompts the user to pick a recipient.
			_chatRecipient.setHint(R.string.SelectRecipientPrompt);
			
			_selectedRecipient = null;
			// Send stays disabled whatever the text until a recipient is picked.
			_sendChat.setEnabled(false);
		}
		else
		{
			_chatRecipient.setText(_recipientsAdapter.getRecipientAsString(_selectedRecipient));
		}
	}
    
    @Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		//Consume all touches
		return true;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	// Fetched here because onViewCreated runs after this and uses the model immediately.
    	_chatModel = ChatModel.getInstance();
        return inflater.inflate(R.layout.chatfragment, container, false);
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        // The null reset stops a second dispose and lets a later onViewCreated build a new
        // adapter.
        if (_chatMessagesAdapter != null)
        {
        	_chatMessagesAdapter.dispose();
        	_chatMessagesAdapter = null;
        }
        
        if (_chatModel != null)
        {
            // Removes the registrations made in onViewCreated, so the model stops calling back
            // into this fragment.
            _chatModel.unregisterListener((IChatModel.IChatRecipientUpdatedListener)this);
            _chatModel.unregisterListener((IChatModel.IChatAbilityToggleListener)this);
        }
    }
    
    @Override
    public void onDestroyView() 
    {
    	super.onDestroyView();
    	// Closes any message menu still open, since that menu belongs to the list being torn down.
    	getActivity().closeContextMenu();
    	
    }
    
	@Override
	public void onPause() 
	{
		super.onPause();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard that the chat input may have raised, so it does not stay on
		// screen after the pause.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onRecipientListInitialized(final ChatRecipient defaultRecipient) 
	{
		// The assignment runs on the UI thread, where the other handlers read the selection; the
		// label is not refreshed until the next updateSelectedRecipient.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				_selectedRecipient = defaultRecipient;
			}
		});
	}    
    
    @Override
    public void onRecipientListUpdated(final ArrayList<ChatRecipient> recipients)
    {
        synchronized (_lock)
        {
        	//Make a copy of the recipients list in case it changes AFTER the UI thread runs our Runnable
        	final ArrayList<ChatRecipient> recipientsCopy = new ArrayList<ChatRecipient>(recipients);

        	// Adapter and view changes are posted to the UI thread, using the copy made under the
        	// lock.
        	getActivity().runOnUiThread(new Runnable() 
            {
                public void run() 
				{
					// The whole roster is replaced: for example, an update from [A, B] to [B, C]
					// leaves only B and C.
					_recipientsAdapter.clear();
					
					for (ChatRecipient recipient : recipientsCopy)
		            {
						_recipientsAdapter.add(recipient);
		            }
					_recipientsAdapter.notifyDataSetChanged();
					
					// Runs after the refill, so the selection is checked against the new roster; a
					// recipient who left is cleared and Send is disabled.
					updateSelectedRecipient();
				}
			});
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.equals(_chatMessages))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // The menu is built for the message in the long-pressed or tapped row.
            ChatMessage selectedMessage = _chatMessagesAdapter.getItem(info.position);
            
            if (selectedMessage == null)
            {
                Log.error("Chat Message - Selected Message doesn't exist in the List.");
                return;
            }
            menu.setHeaderTitle(getString(R.string.SelectOption));
            getActivity().getMenuInflater().inflate(R.menu.chatmessage_options, menu);
            // Reply is hidden when the sender id is 0 or the model has no recipient for that
            // sender, because there would be nobody to reply to.
            if (selectedMessage.getSenderId() == 0 || _chatModel.getRecipientPosition(selectedMessage.getSenderId()) < 0)
            {
                menu.findItem(R.id.ReplyChat).setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // Only items in the chat group are handled here; other context menu items pass through to
        // the default handling.
        if (item.getGroupId() != R.id.GroupChat)
        {
            return super.onContextItemSelected(item);
        }
        getActivity().closeContextMenu();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ChatMessage selectedMessage = _chatMessagesAdapter.getItem(info.position);
        if (selectedMessage == null)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId())
        {
            case R.id.CopyChatText:
                ClipboardManager clipMgr = new ClipboardManager(getActivity());
                clipMgr.copyToClipboard(getString(R.string.CopyChatText),
                        selectedMessage.getText());
                Toast.makeText(getActivity(), R.string.ChatTextCopied, Toast.LENGTH_SHORT).show();
                return true;
               
            case R.id.ReplyChat:
                // The model's position indexes _recipientsAdapter directly, so both rosters are
                // expected in the same order; a negative position gives a null recipient.
                int recipientID = _chatModel.getRecipientPosition(selectedMessage.getSenderId());
                ChatRecipient recipient = recipientID < 0 ? null : _recipientsAdapter.getItem(recipientID);
                _selectedRecipient = recipient;
                // With a null recipient this clears the label and disables Send; otherwise it
                // shows the sender as the target.
                updateSelectedRecipient();
                // Moves focus to the input so the reply can be typed straight away.
                _chatInput.requestFocus();
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
    
	@Override
	public void onChatAbilityToggled(boolean isAbleToChat)
	{
		//Dismiss the recipient selector once chatting is no longer possible
		if(!isAbleToChat)
		{
			G2MDialogHelper.getInstance().dismissDialog(_recipientSelectorDialog);
		}		
	}
}
