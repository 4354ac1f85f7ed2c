/*
 * Fills the recent-meetings list by binding the cursor from RecentMeetingsModel to the list item
 * layout, copying four columns into four text views. The cursor is fetched once, when the adapter
 * is built.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;

public class RecentMeetingsSimpleCursorAdapter extends SimpleCursorAdapter
{
    /**
     * Column names must exist in the cursor. Column i feeds view i of the array below, so both
     * arrays must keep the same length and order.
     */
    private static final String[] from = { "meeting_title",
                                           "meeting_id",
                                           "meeting_date",
                                           "meeting_organizer" };

    private static final int[] to = { R.id.recentMeetingsFragmentMeetingTitleTextView,
                                      R.id.recentMeetingsFragmentMeetingIdTextView,
                                      R.id.recentMeetingsFragmentMeetingDateTextView,
                                      R.id.recentMeetingsFragmentMeetingOrganizerTextView };

    public RecentMeetingsSimpleCursorAdapter(Context context)
    {
        super(context, R.layout.recent_meetings_fragment_list_view_item, RecentMeetingsModel.getInstance().getRecentMeetings(), from, to);
    }
}
