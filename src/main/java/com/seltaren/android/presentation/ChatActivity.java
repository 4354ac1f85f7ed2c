/*
 * Chat screen for one destination, taken from the ChatDest intent extra. On create it registers
 * with the session's chat manager for new messages, loads the stored history for that destination,
 * marks it read, and wires a send button. Incoming events mark matching messages read while the
 * list is visible and are appended on the UI thread. Each row is rendered as HTML with the sender,
 * destination and text escaped.
 */
package com.seltaren.android.presentation;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import java.util.List;

import unnamed.ChatManager;
import unnamed.ChatMessage;
import unnamed.ChatNames;
import unnamed.AppLogger;
import unnamed.Participant;

public class ChatActivity extends G2MBaseActivity implements ChatManager.ChatListener
{
  private ListView chatList;
  private ChatManager chatManager;
  private ChatMessageAdapter messageAdapter;
  private int chatDest;

  /**
   * String.valueOf turns a null into the text null before encoding, so the result is never null.
   */
  private static String escapeHtml(String text)
  {
    return TextUtils.htmlEncode(String.valueOf(text));
  }

  private String getChatTitle(int chatDest)
  {
    String chatTitle = null;
    // A known participant's name fills the title; otherwise ChatNames supplies a name for the
    // destination id.
    Participant participant = G2MApplication.instance.getSession().getParticipants().getParticipant(chatDest);
    if(participant != null) {
      chatTitle = String.format(getString(R.string.Chat_Title), participant.name);
    }
    else {
      chatTitle = String.format(getString(R.string.Chat_Title), ChatNames.getChatName(chatDest, this));
    }
    return chatTitle;
  }
  
  public void onChatEvent(final ChatManager.ChatListener.Event eT, final Object obj)
  {
    // The event object is cast directly, so it must be a ChatMessage.
    final ChatMessage msg = (ChatMessage) obj;
    
    // set the property of the chat to be read as it is shown on the screen
    AppLogger.debug(" Hitting chat activity");
    // Read marking and the notification reset happen only while the list is on screen and only for
    // this chat; they run on the calling thread, before the UI-thread post.
    if(chatList.isShown()){
        AppLogger.debug(" Chat is read in the chat activity------------------------------");
        msg.destName = ChatNames.getChatName(msg.chatDest, getApplicationContext());
        boolean belongstoChat = belongsToChat(msg); 
        if(belongstoChat){
            msg.read = Boolean.TRUE;
            // clear the notification count
            G2MApplication.instance.getSession().getChatManager().setNotificationCount(chatDest, 0);
         }
    }
    // Messages for other destinations are not added here: with chatDest 5, a message whose
    // chatDest is 7 is ignored.
    if(msg.chatDest == chatDest) {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          synchronized(this) {
            messageAdapter.add(msg);
            chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
          }
        }
      });
    }
  }
  
  public boolean belongsToChat(ChatMessage msg){
     
    if(msg.chatDest == (chatDest)) {
        return true;
    }
    return false;
}

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chatlist);
    // getInt yields 0 when the extra is missing, and a chatDest of 0 makes the send button do
    // nothing.
    chatDest = getIntent().getExtras().getInt("ChatDest");

    setHeader((LinearLayout)findViewById(R.id.ChatTitle), getChatTitle(chatDest));

    // The layout id only satisfies the constructor; getView inflates its own row layouts.
    messageAdapter = new ChatMessageAdapter(this, R.layout.chatlist); 
    chatList = (ListView)findViewById(R.id.ChatList);
    chatList.setAdapter(messageAdapter);
    final Button button = (Button)findViewById(R.id.send_chat);
    final  EditText input = (EditText)findViewById(R.id.Chat_EditText);
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Perform action on click        
        String message = input.getText().toString();
        ChatMessage m = null;
        // Sending needs a nonzero destination, a chat manager (assigned later in onCreate) and
        // non-empty text.
        if((chatDest != 0) && (chatManager != null)
            && (message != null)
            && (!message.equals("")))
        {
          ChatMessage chatMessage = new ChatMessage();
          chatMessage.fromName = getString(R.string.attendee_me);
          chatMessage.text = input.getText().toString();
          chatMessage.destName = ChatNames.getChatName(chatDest, getApplicationContext());
          // Each branch passes a destination equal to chatDest; the two constants just get their
          // own branches.
          if(chatDest == -100000000)
          {
            m = chatManager.sendMessage(chatMessage, -100000000);
          }
          else if(chatDest == -200000000){
            chatMessage.text = input.getText().toString();
            m = chatManager.sendMessage(chatMessage, -200000000);
          }
          else{
            chatMessage.text = input.getText().toString();
            m = chatManager.sendMessage(chatMessage, chatDest);
          }
        }
        // The input is cleared even when nothing was sent, and only a message returned by the chat
        // manager is added to the list.
        input.setText("");
        if(m != null) {
          messageAdapter.add(m);
        }
      }
    });
    synchronized(this)
    {
      // session comes from the base activity; registering before reading the history means new
      // messages reach onChatEvent from this point on.
      chatManager = session.getChatManager();
      if(chatManager != null) {
        chatManager.register(ChatManager.ChatListener.Event.NEW_CHAT_MESSAGE, this, 1);
        List <ChatMessage> msgList = chatManager.getMessages(chatDest);
        if(msgList != null) {
          for(ChatMessage m : msgList) {
            m.read = Boolean.TRUE;
            if(m.destName == null){
              m.destName = ChatNames.getChatName(m.chatDest, getApplicationContext());
            }
            messageAdapter.add(m);
          }
          messageAdapter.notifyDataSetChanged();
          chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
          chatList.setScrollContainer(true);
          // Selecting the last index scrolls the list to the newest message.
          chatList.setSelection(messageAdapter.getCount()-1);
        }
      }
    }
  }

  private class ChatMessageAdapter extends ArrayAdapter<ChatMessage>
  {

    public ChatMessageAdapter(Context context, int textViewResourceId)
    {
      super(context, textViewResourceId);
    }

    /**
     * convertView is not reused: a fresh row is inflated for every position, picked by the
     * message's outgoing flag, and a null item returns convertView unchanged.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View v = convertView;
      ChatMessage msg = getItem(position);
      LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (msg != null) {
        if(msg.outgoing) {
          v = vi.inflate(R.layout.outgoingchatitem, null); 
         TextView outChatView = (TextView)v.findViewById(R.id.outcomingchatitem);
          // Every field is escaped before it goes inside the bold markup, so message text shows as
          // plain text; Linkify then turns web URLs into links.
          outChatView.setText(Html.fromHtml("<b>"+escapeHtml(msg.fromName)+" (to "+ escapeHtml(msg.destName) +"): </b>&nbsp;"+escapeHtml(msg.text)));
         Linkify.addLinks(outChatView, Linkify.WEB_URLS) ;
         outChatView.setVisibility(View.VISIBLE);
        } else {
          v = vi.inflate(R.layout.incomingchatlistitem, null);
          TextView incomingChat = (TextView)v.findViewById(R.id.incomingchatitem); 
          incomingChat.setText(Html.fromHtml("<b>"+escapeHtml(msg.fromName)+" (to "+ escapeHtml(msg.destName) +"): </b>&nbsp;"+escapeHtml(msg.text)));
          Linkify.addLinks(incomingChat, Linkify.WEB_URLS) ;
          incomingChat.setVisibility(View.VISIBLE);
        }        
      }
      return v;
    }     
  }
}
