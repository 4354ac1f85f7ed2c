/*
 * List adapter that binds each row of the meetings cursor from MeetingDatabase to the
 * recent-meetings row layout, copying four columns into four text views.
 */
package unnamed;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;

import com.seltaren.android.gotomeeting.R;

public class RecentMeetingsAdapter extends SimpleCursorAdapter {

    private static final String[] COLUMNS = { "meeting_title", "meeting_id", "meeting_date", "meeting_organizer" };

    /**
     * Paired with COLUMNS by position, so both arrays must keep the same length and order.
     */
    private static final int[] VIEW_IDS = { R.id.recentMeetingsFragmentMeetingTitleTextView, R.id.recentMeetingsFragmentMeetingIdTextView, R.id.recentMeetingsFragmentMeetingDateTextView, R.id.recentMeetingsFragmentMeetingOrganizerTextView };

    public RecentMeetingsAdapter(Context context) {

        super(context, R.layout.recent_meetings_fragment_list_view_item, MeetingDatabase.getInstance().getMeetings(), COLUMNS, VIEW_IDS);
    }

}
