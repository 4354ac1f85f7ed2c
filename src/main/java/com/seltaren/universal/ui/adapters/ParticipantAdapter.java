/*
 * Shows meeting participants as list rows, each with a name, a joined role label and an audio
 * icon. New participants go through addOrUpdate, and every refresh passes through the overridden
 * notifyDataSetChanged, which first sorts the list the adapter reads from. So the row order always
 * follows Participant's natural ordering. getView reads shared singletons to bind a row:
 * ParticipantModel for the local participant, MeetingModel for the webinar flag and
 * ApplicationModel for the tablet check. Each row view keeps a holder that records the screen
 * orientation it was inflated under, so a rotated screen gets fresh rows.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.Participant.MuteState;
import com.seltaren.universal.models.ParticipantModel;

import java.util.ArrayList;
import java.util.Collections;

public class ParticipantAdapter extends ArrayAdapter<Participant>
{
    /**
     * Appended to the displayed name of web-viewer endpoints; the leading space separates it from
     * the name.
     */
    private static String ENDPOINT_WEBVIEWER = " (Web Viewer)";

    private Context _context;
    private LayoutInflater _inflater;
    /**
     * This is the same list given to the superclass constructor, so sorting it reorders the rows
     * that getItem returns.
     */
    private ArrayList<Participant> _participants;

    /**
     * Caches the row's child views plus the orientation at inflation time, so getView can tell
     * whether a recycled row still fits the current layout.
     */
    private class ParticipantViewHolder
    {
        ImageView icon;
        TextView name;
        TextView role;
        int orientation;
    }

    public ParticipantAdapter(Context context, ArrayList<Participant> participants)
    {
        super(context, R.layout.participant, participants);

        this._context = context;
        this._participants = participants;
        this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Membership is tested with the participant's equals. A known participant is not added again;
     * the refresh only re-sorts and redraws, so a changed role or state can move its row.
     * ArrayAdapter.add also notifies by default, so a newly added participant is sorted into place
     * as well.
     */
    public void addOrUpdate(Participant participant)
    {
        if (!_participants.contains(participant))
        {
            super.add(participant);
        }
        else
        {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ParticipantViewHolder holder;
        int orientation = _context.getResources().getConfiguration().orientation;

        // The cast assumes every recycled view was tagged by this method. Short-circuit evaluation
        // reads the tag only when convertView is non-null.
        if (convertView == null || (orientation != ((ParticipantViewHolder)convertView.getTag()).orientation))
        {
            // Don't reuse the old view if we changed orientations.
            convertView = _inflater.inflate(R.layout.participant, null);
            holder = new ParticipantViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.ParticipantAudioIcon);
            holder.name = (TextView) convertView.findViewById(R.id.ParticipantName);
            holder.role = (TextView) convertView.findViewById(R.id.ParticipantRole);
            // Kept so a later call can detect rotation; the landscape check below reads this
            // value, which always equals the current orientation once this test has passed.
            holder.orientation = orientation;

            convertView.setTag(holder);
        }
        else
        {
            holder = (ParticipantViewHolder) convertView.getTag();
        }

        Participant participant = getItem(position);
        // Rows are bound only once the local participant is known, since it is dereferenced
        // further down to decide the icon rules.
        Participant me = ParticipantModel.getInstance().getMe();
        if( participant != null && me != null )
        {
            // Parts are joined with ", " in a fixed order: role, then presenter, then me. For
            // example, an organizer who is presenting and is the local user gets the organizer,
            // presenter and me strings in that order. A plain attendee who is neither presenting
            // nor local gets empty text.
            String role = "";
            switch ( participant.getRole() )
            {
                case eOrganizer:
                {
                    role += _context.getString(R.string.organizer_role_string);
                    break;
                }
                case ePanelist:
                {
                    role += _context.getString(R.string.panelist_role_string);
                    break;
                }
                default:
                {
                    break;
                }
            }

            if ( participant.isPresenter() )
            {
                if ( role.length() > 0 )
                {
                    role += ", ";
                }

                role += _context.getString(R.string.presenter_role_string);
            }

            if (participant.isMe())
            {
                if ( role.length() > 0 )
                {
                    role += ", ";
                }

                role += _context.getString(R.string.attendee_me);
            }

            // Visibility is chosen before the landscape parentheses are added, so an empty role
            // stays hidden instead of showing as "()".
            if( role.length() > 0 )
            {
                holder.role.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.role.setVisibility(View.GONE);
            }

            // On a smartphone in landscape mode, enclose the role in parentheses
            if (holder.orientation == Configuration.ORIENTATION_LANDSCAPE && !ApplicationModel.getInstance().isATablet())
            {
                role = "(" + role + ")";
            }

            // Adjust participant name and role text appearance
            if (participant.getState() == Participant.State.eIdle)
            {
                holder.name.setTextAppearance(_context, R.style.AttendeeList_AttendeeNameOfflineTextStyle);
                holder.role.setTextAppearance(_context, R.style.AttendeeList_AttendeeRoleOfflineTextStyle);
            }
            else
            {
                // Presenter styling applies only to participants who are not idle; an idle
                // presenter gets the offline styles.
                if (participant.isPresenter())
                {
                    holder.name.setTextAppearance(_context, R.style.AttendeeList_PresenterNameTextStyle);
                    holder.role.setTextAppearance(_context, R.style.AttendeeList_PresenterRoleTextStyle);
                }
                else
                {
                    holder.name.setTextAppearance(_context, R.style.AttendeeList_AttendeeNameTextStyle);
                    holder.role.setTextAppearance(_context, R.style.AttendeeList_AttendeeRoleTextStyle);
                }
            }

            // Update the name and role text views
            holder.name.setText(participant.getName() + ((participant.getEndpointType() == Participant.EndpointType.eWebViewer) ? ENDPOINT_WEBVIEWER : ""));
            holder.role.setText(role);

            // Update the audio icon
            holder.icon.setVisibility(View.VISIBLE);

            // me is non-null here because of the guard above. The icon was made visible just above
            // because a recycled row may still be INVISIBLE from an earlier participant.
            boolean amOrganizer = me.isOrganizer();
            Participant.MuteState muteState = participant.getMuteState();
            if (MeetingModel.getInstance().isWebinar() &&
                    !participant.isOrganizer() &&
                    !participant.isPresenter() &&
                    participant.getRole() != Participant.Role.ePanelist &&
                    !participant.isMe()) // In a webinar, hide the audio icon of other attendees
            {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            else
            {
                switch (participant.getConnectionType())
                {
                    case eModeVoip:
                    {
                        // A forced mute, or the local user's own self-mute, shows the force-muted
                        // icon. An unmuted participant, or any other participant when the local
                        // user is not an organizer, shows the unmuted icon, so non-organizers
                        // never see others' self-mute. Only an organizer sees another participant
                        // as self-muted: for example, an organizer viewing a self-muted attendee
                        // fails the first two tests and reaches the third.
                        if (muteState == MuteState.eForced || (muteState == MuteState.eSelf && participant.isMe()))
                        {
                            holder.icon.setImageResource(R.drawable.icon_voip_connected_force_muted);
                        }
                        else if (muteState == MuteState.eUnmuted || (!participant.isMe() && !amOrganizer))
                        {
                            holder.icon.setImageResource(R.drawable.icon_voip_connected_unmuted);
                        }
                        else if (muteState == MuteState.eSelf)
                        {
                            holder.icon.setImageResource(R.drawable.icon_voip_connected_self_muted);
                        }
                        break;
                    }
                    case eModePstn:
                    {
                        // Same decision order as the VoIP case, using the PSTN icon set.
                        if (muteState == MuteState.eForced || (muteState == MuteState.eSelf && participant.isMe()))
                        {
                            holder.icon.setImageResource(R.drawable.icon_pstn_connected_force_muted);
                        }
                        else if (muteState == MuteState.eUnmuted || (!participant.isMe() && !amOrganizer))
                        {
                            holder.icon.setImageResource(R.drawable.icon_pstn_connected_unmuted);
                        }
                        else if (muteState == MuteState.eSelf)
                        {
                            holder.icon.setImageResource(R.drawable.icon_pstn_connected_self_muted);
                        }
                        break;
                    }
                    case eModePstnWaiting:
                    {
                        // Regardless of the muteState, display PSTN not muted
                        if(muteState == MuteState.eUnmuted)
                        {
                            holder.icon.setImageResource(R.drawable.icon_pstn_nopin_unmuted);
                        }
                        else
                        {
                            holder.icon.setImageResource(R.drawable.icon_pstn_nopin_unmuted);
                        }
                        break;
                    }
                    default:
                    {
                        // Connection types other than VoIP, PSTN and PSTN-waiting get no icon.
                        holder.icon.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        }

        // When the item or the local participant is null, the row is returned without being bound.
        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Sorting by Participant's natural order (its compareTo) runs before every refresh,
        // including the one ArrayAdapter.add triggers.
        Collections.sort(_participants);
        super.notifyDataSetChanged();
    }
}
