/*
 * Supplies chat rows for a list. It loads the stored message history at construction, then
 * registers for new-message events and appends each new message on the UI thread. Each message is
 * put in one of three view types by its group, and each type has its own layout and holder
 * subclass. Each row's title is built from the sender, the recipient and the group, looked up in
 * the roster. detach unregisters the listener when the list is finished.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> implements ParticipantList.MessageListener {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Roster used to look up senders and private recipients by id when building titles.
     */
    private RosterSource attendeeList;
    /**
     * Caches a row's title and text views in its tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView titleView;
        TextView messageView;
    }

    /**
     * There is one subclass per view type, so the cast in getView on a reused row checks that the
     * holder matches the type.
     */
    class AllViewHolder extends ViewHolder {};
    class OrganizerViewHolder extends ViewHolder {};
    class PrivateViewHolder extends ViewHolder {};

    public ChatMessageAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // this model is needed when putting together the message title
        attendeeList = ParticipantModel.getInstance();

        // populate with history
        for (ChatMessage message : ParticipantListModel.getInstance().getMessages()) {
            // History is loaded before the listener is added, so existing messages come first and
            // new ones are appended after them.
            add(message);
        }

        // listen for new message events
        ParticipantListModel.getInstance().addMessageListener(this);
    }

    public void detach() {
        // After this call, new messages no longer reach onMessageReceived.
        ParticipantListModel.getInstance().removeMessageListener(this);
    }

    @Override
    public void onMessageReceived(final ChatMessage message) {
        
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holds the model singleton's monitor while the message is appended and the list
                // is redrawn.
                synchronized( ParticipantListModel.getInstance() ) {
                    add(message);
                    // Notify the adapter so it can update the view
                    notifyDataSetChanged();
                }
            }
        });
    }

    // Need this method for the array adapter
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0, 1 and 2), because
        // ListView keeps a separate recycle pool for each type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Private maps to 0 (chatmessage_pvt), and Panelists, Presenter and Organizers map to 2
        // (chatmessage_org). A null group, Everyone or any other group maps to 1, which the
        // default branch of getView draws with chatmessage_all.
        ChatMessage message = getItem(position);
        if (message.getGroup() == null) {
            return 1; // "All"
        }
        switch (message.getGroup()) {
            case Private:
                return 0;
            case Panelists:
            case Presenter:
            case Organizers:
                return 2;
            default: {
            	return 1;
            }
        }
    }

    private String getMessageTitle(ChatMessage message) {
        String title = null;

        // A message with no group and author id 0 gets the welcome title without a roster lookup.
        if (message.getGroup() == null && message.getAuthorId() == 0) {
            title = context.getString(R.string.WelcomeMessageTitle);
        } else {
            Participant sender = attendeeList.getParticipant( message.getAuthorId() );
            // If the sender is not in the roster, null is returned, and the title view is set to
            // no text.
            if (sender == null) return title;

            String groupTitle = "";
            if (message.getGroup() != null) switch(message.getGroup()) {
                case Private:
                    // The sender's isSharing flag decides between sent and received. For a sent
                    // private message, the recipient is looked up with the message's getRole value
                    // as its id. Its name is wrapped in PrivateMessageTitle, then in
                    // SentPrivateMessageTitle.
                    if (sender.isSharing()) {
                        // sent private message
                        Participant recipient = attendeeList.getParticipant( message.getRole() );
                        String receiverName = recipient.getName();
                        String privateTitle = context.getString(R.string.PrivateMessageTitle, receiverName);
                        return context.getString(R.string.SentPrivateMessageTitle, privateTitle);
                    } else {
                        // received private message
                        return context.getString(R.string.PrivateMessageTitle, sender.getName());
                    }
                case Everyone:
                    groupTitle = context.getString(R.string.SendToEveryone);
                    break;
                case Panelists:
                    groupTitle = context.getString(R.string.SendToPanelists);
                    break;
                case Presenter:
                    groupTitle = context.getString(R.string.SendToPresenter);
                    break;
                case Organizers:
                    groupTitle = context.getString(R.string.SendToOrganizers);
                    break;
                default:
                    break;
            }
            // groupTitle stays empty when the group is null or unlisted. For example, a
            // non-sharing sender in Everyone gives ReceivedMessageTitle formatted with the
            // sender's name and the SendToEveryone text.
            if (sender.isSharing()) {
                title = context.getString(R.string.SentMessageTitle, groupTitle);
            } else {
                title = context.getString(R.string.ReceivedMessageTitle, sender.getName(), groupTitle);
            }
        }
        return title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item view
        View row;

        // The view holder object
        ViewHolder holder;

        // The current chat message
        ChatMessage message = getItem(position);

        // ListView hands back a convertView only from the same type's pool, so each branch can
        // cast the tag to its own holder class.
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    row = inflater.inflate(R.layout.chatmessage_pvt, parent, false);

                    holder = new PrivateViewHolder();
                    holder.titleView = (TextView)row.findViewById(R.id.ChatMessageTitle);
                    holder.messageView = (TextView)row.findViewById(R.id.ChatMessageText);
                    row.setTag(holder);
                } else {
                    row = convertView;
                    holder = (PrivateViewHolder)row.getTag();
                }

                holder.titleView.setText( getMessageTitle(message) );

                holder.messageView.setText(message.getMessage());
                break;
            case 2:
                if (convertView == null) {
                    row = inflater.inflate(R.layout.chatmessage_org, parent, false);

                    holder = new OrganizerViewHolder();
                    holder.titleView = (TextView)row.findViewById(R.id.ChatMessageTitle);
                    holder.messageView = (TextView)row.findViewById(R.id.ChatMessageText);
                    row.setTag(holder);
                } else {
                    row = convertView;
                    holder = (OrganizerViewHolder)row.getTag();
                }

                holder.titleView.setText( getMessageTitle(message) );

                holder.messageView.setText(message.getMessage());
                break;
            // Covers type 1: null group, Everyone and any other group.
            default:
                if (convertView == null) {
                    row = inflater.inflate(R.layout.chatmessage_all, parent, false);

                    holder = new AllViewHolder();
                    holder.titleView = (TextView)row.findViewById(R.id.ChatMessageTitle);
                    holder.messageView = (TextView)row.findViewById(R.id.ChatMessageText);
                    row.setTag(holder);
                } else {
                    row = convertView;
                    holder = (AllViewHolder)row.getTag();
                }

                holder.titleView.setText( getMessageTitle(message) );

                holder.messageView.setText(message.getMessage());
                break;
        }
        
        return row;
    }
}
