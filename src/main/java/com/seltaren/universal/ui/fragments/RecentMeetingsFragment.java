/*
 * Shows the recent-meetings list from a cursor supplied by RecentMeetingsModel and sends user
 * actions back to that model. A tap sends join telemetry and then selects the meeting. A long
 * press opens a confirmation dialog whose positive button deletes it. The fragment is its own view
 * binder and swaps the stored "RECURRING" date marker for localized text. refreshAdapter puts a
 * fresh cursor into the adapter, which exists only between onCreateView and onDestroyView.
 */
package com.seltaren.universal.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.adapters.RecentMeetingsSimpleCursorAdapter;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;

public class RecentMeetingsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, SimpleCursorAdapter.ViewBinder {

    /**
     * Keeps the meeting id captured when the dialog is built, so the delete does not depend on
     * reading the cursor position again later.
     */
    private class RecentMeetingsDeleteDialogClickListener implements DialogInterface.OnClickListener {

        public RecentMeetingsDeleteDialogClickListener(String meetingId) {
            _meetingId = meetingId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive (Remove) button deletes. Any other button value does nothing, and
            // the Cancel button was given no listener at all.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    RecentMeetingsModel.getInstance().deleteRecentMeeting(_meetingId);
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }

        private String _meetingId;
    }

    private RecentMeetingsSimpleCursorAdapter _adapter;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
            android.os.Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_meetings_fragment, container, false);

        // Consume the event
        FrameLayout header = (FrameLayout) view.findViewById(R.id.recentMeetingsHeader);
        // onTouch always returns true, so touches on the header are not handed on to views layered
        // beneath it.
        header.setOnTouchListener(this);

        ListView mainList = (ListView) view.findViewById(R.id.recentMeetingsFragmentListView);
        View emptyView = view.findViewById(R.id.recentMeetingsFragmentEmptyListView);
        // The ListView shows emptyView by itself whenever the adapter reports zero rows.
        mainList.setEmptyView(emptyView);

        // The adapter is created here, so refreshAdapter and the item callbacks need this step to
        // have run first.
        _adapter = new RecentMeetingsSimpleCursorAdapter(getActivity());
        _adapter.setViewBinder(this);
        mainList.setAdapter(_adapter);
        mainList.setOnItemClickListener(this);
        mainList.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Telemetry records the recent-meeting join method before the model is told which meeting
        // was chosen.
        G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.RECENT_MEETING);

        // getItem returns the adapter's cursor moved to this position, so the column reads come
        // from the tapped row.
        Cursor cursor = (Cursor) _adapter.getItem(position);
        String meetingId = cursor.getString(cursor.getColumnIndex("meeting_id"));
        RecentMeetingsModel.getInstance().recentMeetingSelected(meetingId);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) _adapter.getItem(position);
        String meetingId = cursor.getString(cursor.getColumnIndex("meeting_id"));
        String meetingTitle = cursor.getString(cursor.getColumnIndex("meeting_title"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.Cancel_Button, null);
        builder.setPositiveButton(R.string.Remove_Button, new RecentMeetingsDeleteDialogClickListener(meetingId));
        builder.setCancelable(true);
        builder.setTitle(R.string.Recent_Meetings_Delete_Dialog_Title);
        // The meeting title fills the placeholder in the localized message format string.
        builder.setMessage(String.format(getString(R.string.Recent_Meetings_Delete_Dialog_Message), meetingTitle));
        G2MDialogHelper.getInstance().showDialog(builder.create(), getActivity());
        // Returning true marks the long press as handled, so the list does not also deliver an
        // item click for it.
        return true;
    }

    public void refreshAdapter() {
        // Replaces the adapter's cursor with a new query from the model. _adapter must already
        // exist, so this is valid only between onCreateView and onDestroyView.
        _adapter.changeCursor(RecentMeetingsModel.getInstance().getRecentMeetings());
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the cursor currently held by the adapter.
        _adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        boolean retVal = false;

        // The incoming columnIndex is overwritten with the date column. The check therefore reads
        // the date however the adapter is binding this view.
        columnIndex = cursor.getColumnIndex("meeting_date");
        if (view.getId() == R.id.recentMeetingsFragmentMeetingDateTextView) {
            // Only the literal "RECURRING" value is caught. For such a row the date view shows the
            // Recurring string, and true tells the adapter to skip its own binding. Any other
            // date, or any other view, returns false and is bound normally.
            if (cursor.getString(columnIndex).equals("RECURRING")) {
                TextView meetingDateTextView = (TextView) view;
                meetingDateTextView.setText(getString(R.string.Recurring));
                retVal = true;
            }
        }

        return retVal;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // don't pass these events along
        return true;
    }

}
