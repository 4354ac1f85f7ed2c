/*
 * Backs a list view of the user's saved meetings, each row showing the meeting title and a
 * subtitle that reads in session, recurring, or the formatted start date. setMeetings refills the
 * list and sorts it with MeetingComparator, whose order follows the same cases: in-session
 * meetings first, recurring ones by title, the rest by start date. The list given to the
 * constructor is shared with the ArrayAdapter superclass, and add and remove are routed to
 * addMeeting and removeMeeting, which change that same list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MeetingListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * One comparator is reused for every sort.
     */
    private MeetingComparator meetingOrder = new MeetingComparator();
    /**
     * The same list object the superclass was given, so changes made here are what the adapter
     * displays.
     */
    private List<SessionRecord> meetings;
    private LayoutInflater inflater;

    class ViewHolder {
        TextView subjectView;
        TextView timeView;
    }

    public MeetingListAdapter(final Context context, int textViewResourceId, List meetingList) {
        super(context, textViewResourceId, meetingList);
        this.context = context;
        // Lets the superclass refresh the view after its own changes such as clear and sort;
        // addMeeting writes to the list directly and so does not trigger it.
        setNotifyOnChange(true);
        this.meetings = meetingList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String formatDate(Date date) {
        String result = "";
        if (date != null) {
            // The pattern is read from a string resource and a new formatter is made on each call.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.MyMeetingsDateFormat));
            result = dateFormatter.format(date);
        }
        return result;
    }

    private void sortMeetings() {
        // ArrayAdapter.sort orders the backing list in place.
        this.sort(meetingOrder); // sort the meetings
        this.notifyDataSetChanged(); // refresh the UI
    }

    public void addMeeting(SessionRecord meeting) {
        // Null meetings are ignored rather than added.
        if (meeting != null) {
            this.meetings.add(meeting);
        }
    }

    public void setMeetings(List<SessionRecord> meetingList) {
        if (meetingList == null) {
            // A null list is rejected before clear runs, so the old contents survive a bad call.
            throw new IllegalArgumentException("Meeting list cannot be null");
        }

        // clear empties the shared list, the new meetings are copied in one by one without
        // notifying, and a single sort and refresh follow.
        clear();

        for (SessionRecord meeting : meetingList) {
            addMeeting(meeting);
        }
        sortMeetings();

    }

    @Override
    public void add(Object meeting) {
        addMeeting((SessionRecord) meeting);
    }

    public void removeMeeting(SessionRecord meeting) {
        meetings.remove(meeting);
        // The refresh is needed because the list is changed directly; the remaining items keep
        // their order.
        this.notifyDataSetChanged();
    }

    public String getSubtitle(SessionRecord meeting) {
        String subtitle;

        // isEnabled is checked before isActive, in the same order as the comparator.
        if (meeting.isEnabled()) {
            subtitle = context.getString(R.string.Meeting_In_Session);
        } else if (meeting.isActive()) {
            subtitle = context.getString(R.string.Recurring);
        } else {
            Date startDate = meeting.getStartDate();
            subtitle = formatDate(startDate);
        }

        return subtitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // Rows are reused: a new row and ViewHolder are made only when convertView is null;
        // otherwise the holder saved in the row's tag spares the findViewById lookups.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.meetingitem, null);
            holder = new ViewHolder();
            holder.subjectView = (TextView) rowView.findViewById(R.id.meetingSubject);
            holder.timeView = (TextView) rowView.findViewById(R.id.meetingTime);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        SessionRecord meeting = meetings.get(position);
        holder.subjectView.setText(meeting.getTitle());
        holder.timeView.setText(getSubtitle(meeting));

        return rowView;
    }

    @Override
    public void remove(Object o) {
        removeMeeting((SessionRecord) o);
    }

    class MeetingComparator implements Comparator {
        /**
         * Provides a sort order for the user's meetings: meetings in session first, then
         * recurring meetings ordered by name, then the other meetings ordered by start time,
         * earliest to latest.
         * 
         * @param fst - first meeting to compare
         * @param snd - second meeting to compare
         * @return - negative if fst comes first, 0 if equal, positive if snd comes first
         */
        private int compareMeetings(SessionRecord fst, SessionRecord snd) {
            int lessThan = -1;
            int greaterThan = 1;
            int equal = 0;
            int result = lessThan;

            // A null on either side compares as equal.
            if ((fst == null) || (snd == null)) {
                result = equal;

            } else if (fst.isEnabled()) {
                // Two in-session meetings compare equal, so the stable sort keeps their earlier
                // relative order.
                result = snd.isEnabled() ? equal : lessThan;
            } else if (snd.isEnabled()) {
                result = greaterThan;
            }

            else if ((fst.isActive()) && snd.isActive()) { // both are recurring
                // Recurring meetings sort by title ignoring case, so "alpha" comes before "Beta".
                result = fst.getTitle().compareToIgnoreCase(snd.getTitle());
            } else if (!(fst.isActive()) && !snd.isActive()) {
                Date fDate = fst.getStartDate();
                Date sDate = snd.getStartDate();
                // Date.compareTo puts the earlier start first.
                result = fDate.compareTo(sDate);
            } else if (fst.isActive() && !(snd.isActive())) {
                // A recurring meeting comes before a non-recurring one.
                result = lessThan;
            } else if (!fst.isActive() && snd.isActive()) {
                result = greaterThan;
            }
            return result;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Casts both sides, so every item in the list must be a SessionRecord.
            return compareMeetings((SessionRecord) lhs, (SessionRecord) rhs);
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }
}
