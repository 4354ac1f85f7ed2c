/*
 * Labels chat recipients in a list. A recipient with a participant gets the participant's name
 * with role tags, and one with only a scope gets that scope's label. One with neither gets an
 * empty string. Each getView call inflates a new chatrecipient row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import java.util.ArrayList;

public class RecipientAdapter extends ArrayAdapter<ChatRecipient> {

    private LayoutInflater inflater;
    private Context context;

    public RecipientAdapter(Context context, int resource, ArrayList<ChatRecipient> lst) {
        super(context, resource, lst);
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String getNameWithRoles(Participant p) {
        String basename = p.getName();

        // Tags are joined by ArrayList.toString. For example, a connected organizer gets the name,
        // a space, then the organizer and presenter strings in brackets, separated by a comma.
        ArrayList<String> roles = new ArrayList<String>();
        if (Participant.Role.eOrganizer.equals(p.getRole())) {
            roles.add(context.getString(R.string.organizer_role_string));
        }
        // Being connected adds the presenter tag, whatever the participant's role.
        if (p.isConnected()) {
            roles.add(context.getString(R.string.presenter_role_string));
        }
        if (!roles.isEmpty()) {
            basename += " " + roles.toString();
        }

        return basename;
    }

    private String getChatTargetLabel(ChatMessage.ChatScope c) {
        switch (c) {
            case Organizers: return context.getString(R.string.ChatToOrganizers);
            case Presenter: return context.getString(R.string.ChatToPresenter);
            case Panelists: return context.getString(R.string.ChatToPanelists);
            case Private: return context.getString(R.string.ChatPrivate);
            // Everyone, and any scope not listed above, gets the ChatToEveryone label.
            case Everyone:
            default: return context.getString(R.string.ChatToEveryone);
        }
        
    }

    public String getLabel(ChatRecipient r) {
        // either actual participant or the role
        if (r.getId() != null) {
            return getNameWithRoles(r.getId());
        }
        
        if(r.getRole() != null) {
            return getChatTargetLabel(r.getRole());
        }

        // Really nothing to send to, but an empty string
        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRecipient recipient = getItem(position);
        // convertView is not reused, so each call builds a new TextView from the chatrecipient
        // layout.
        TextView textView = (TextView)inflater.inflate(R.layout.chatrecipient, parent, false);
        textView.setText(getLabel(recipient));
        return textView;
    }
}
