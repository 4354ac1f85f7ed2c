package com.seltaren.universal.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.models.IParticipantModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.util.RestrictedProfile;

/**
 * Adapter over the chat transcript. It starts with the messages already in ChatModel and appends
 * new ones through the listener registered in the constructor. Call dispose() when done, or
 * ChatModel keeps a reference to this adapter and its context and keeps delivering messages to it.
 */
public class ChatMessagesAdapter extends ArrayAdapter<ChatMessage> implements IChatModel.IChatMessageListener {

   /**
    * View-type ids must lie in 0..getViewTypeCount()-1 because ListView uses them as indexes into
    * its recycle bins.
    */
   private static final int PVT = 0;
   private static final int ALL = 1;
   private static final int ORGS = 2;

   private Context _context;
   private LayoutInflater _inflater;
   private IParticipantModel _participantModel;

   private class ChatMessageViewHolder {
      TextView title;
      TextView text;
   }

   private class PrivateViewHolder extends ChatMessageViewHolder {
   }

   private class EveryoneViewHolder extends ChatMessageViewHolder {
   }

   private class OrganizersViewHolder extends ChatMessageViewHolder {
   }

   public ChatMessagesAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
      _context = context;
      _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      _participantModel = ParticipantModel.getInstance();

      // Copies the current transcript so that messages sent before the adapter existed are shown.
      for(ChatMessage chatMessage : ChatModel.getInstance().getChatMessages()){
            add(chatMessage);
      }

      // Listen for new messages.
      ChatModel.getInstance().registerListener(this);
   }

   @Override
   public int getViewTypeCount() {
      // Must equal the number of distinct type constants above. ListView recycles a row only into
      // a row of the same type, and getView's casts of getTag() depend on that.
      return 3;
   }

   @Override
   public int getItemViewType(int position) {
      ChatMessage message = getItem(position);
      // Any recipient group not listed below falls through to ALL.
      int type = ALL;

      // Messages without a recipient group (such as the welcome message)
      // use the ALL appearance.
      if (message.getRecipientGroup() == null) {
         type = ALL;
      }
      else {
         switch (message.getRecipientGroup()) {
            case Private:
               type = PVT;
               break;
            // Organizers, Presenter and Panelists all share the organizer layout.
            case Organizers:
            case Presenter:
            case Panelists:
               type = ORGS;
               break;
            case Everyone:
            default:
               type = ALL;
         }
      }

      return type;
   }

   /**
    * Returns null when the sender id is not found in the participant model. A message with no
    * recipient group and sender id 0 gets the welcome title.
    */
   private String createMessageTitle(ChatMessage message) {
      String messageTitle = null;

      // Show the welcome title for a message without a recipient group
      // and without a valid sender.
      if (message.getRecipientGroup() == null && message.getSenderId() == 0) {
         messageTitle = _context.getString(R.string.WelcomeMessageTitle);
      }
      else{
         Participant sender = _participantModel.getParticipant(message.getSenderId());
         if(sender == null)
            return null;

         String recipientType = "";
         // Private has no group label. Its title is built from participant names below instead.
         // A message without a recipient group is labelled as to everyone, as getItemViewType shows it.
         switch (message.getRecipientGroup() == null ? ChatMessage.RECIPIENT.Everyone : message.getRecipientGroup()) {
            case Presenter:
               recipientType = _context.getString(R.string.SendToPresenter);
               break;
            case Organizers:
               recipientType = _context.getString(R.string.SendToOrganizers);
               break;
            case Panelists:
               recipientType = _context.getString(R.string.SendToPanelists);
               break;
            case Everyone:
               recipientType = _context.getString(R.string.SendToEveryone);
               break;
            case Private:
            default:
               recipientType = "";
               break;
         }

         if (message.getRecipientGroup() == ChatMessage.RECIPIENT.Private) {
            if (sender.isMe()) {

               // construct the message title if the message is private and if the user is the sender
               Participant recipient = _participantModel.getParticipant(message.getRecipientId());
               // The title format is nested. PrivateMessageTitle is filled with the recipient's
               // name, and that result fills SentPrivateMessageTitle.
               String recipientName = recipient != null ? recipient.getName() : "";
               messageTitle = _context.getString(R.string.SentPrivateMessageTitle, _context.getString(R.string.PrivateMessageTitle,
                     recipientName));
            } else {
               // construct the message title if the message is private and the user is recipient
               messageTitle = _context.getString(R.string.PrivateMessageTitle, sender.getName());
            }
         } else { // construct the message title if the message is public
            if (sender.isMe()) {
               // construct the message title if the user is the sender
               messageTitle = _context.getString(R.string.SentMessageTitle, recipientType);
            } else {
               // construct the message title if the user is recipient
               messageTitle = _context.getString(R.string.ReceivedMessageTitle, sender.getName(), recipientType);
            }
         }
      }

      return messageTitle;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;

      ChatMessage message = getItem(position);
      int type = getItemViewType(position);

      // Each case inflates its own layout and holder class. A recycled convertView always comes
      // from the same view type, so the cast of its tag matches.
      switch (type) {
         case PVT:
            PrivateViewHolder privateHolder;
            if (view == null) {
               view = _inflater.inflate(R.layout.chatmessage_pvt, parent, false);
               privateHolder = new PrivateViewHolder();
               privateHolder.title = (TextView) view.findViewById(R.id.ChatMessageTitle);
               privateHolder.text = (TextView) view.findViewById(R.id.ChatMessageText);
               //Disable linkify actions in android tablets by checking the user restrictions
               if (!RestrictedProfile.isRestrictedProfile(_context)) {
                  // The auto-link mask is set only when a row is inflated. Recycled rows keep the
                  // mask they were created with.
                  privateHolder.text.setAutoLinkMask(Linkify.ALL);
               }
               view.setTag(privateHolder);
            }
            else {
               privateHolder = (PrivateViewHolder) view.getTag();
            }
            privateHolder.title.setText(createMessageTitle(message));
            privateHolder.text.setText(message.getText());
            break;
         case ORGS:
            OrganizersViewHolder orgsHolder;
            if (view == null) {
               view = _inflater.inflate(R.layout.chatmessage_org, parent, false);
               orgsHolder = new OrganizersViewHolder();
               orgsHolder.title = (TextView) view.findViewById(R.id.ChatMessageTitle);
               orgsHolder.text = (TextView) view.findViewById(R.id.ChatMessageText);
               //Disable linkify actions in android tablets by checking the user restrictions
               if (!RestrictedProfile.isRestrictedProfile(_context)) {
                  orgsHolder.text.setAutoLinkMask(Linkify.ALL);
               }
               view.setTag(orgsHolder);
            }
            else {
               orgsHolder = (OrganizersViewHolder) view.getTag();
            }
            orgsHolder.title.setText(createMessageTitle(message));
            orgsHolder.text.setText(message.getText());
            break;
         case ALL:
         default:
            EveryoneViewHolder allHolder;
            if (view == null) {
               view = _inflater.inflate(R.layout.chatmessage_all, parent, false);
               allHolder = new EveryoneViewHolder();
               allHolder.title = (TextView) view.findViewById(R.id.ChatMessageTitle);
               allHolder.text = (TextView) view.findViewById(R.id.ChatMessageText);
               //Disable linkify actions in android tablets by checking the user restrictions
               if (!RestrictedProfile.isRestrictedProfile(_context)) {
                  allHolder.text.setAutoLinkMask(Linkify.ALL);
               }
               view.setTag(allHolder);
            }
            else {
               allHolder = (EveryoneViewHolder) view.getTag();
            }
            allHolder.title.setText(createMessageTitle(message));
            allHolder.text.setText(message.getText());
            break;
      }

      return view;
   }
   
   public void dispose(){
      ChatModel.getInstance().unregisterListener(this);
   }

  /**
   * May be called off the UI thread. _context must be an Activity, or this cast throws
   * ClassCastException.
   */
  @Override
   public void onNewMessage(final ChatMessage chatMessage) {
      // make sure we add the message on the UI thread
      ((Activity) _context).runOnUiThread(new Runnable() {

         @Override
         public void run() {
             // Synchronize changes on the chat model
             synchronized (ChatModel.getInstance()) {
               // Locks the ChatModel singleton so the add does not interleave with other code that
               // synchronizes on the model.
               add(chatMessage);
               notifyDataSetChanged();
             }
         }
     });
   }
}
