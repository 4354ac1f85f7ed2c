/*
 * Shows the user's meetings as rows of subject and a time line, from a list of MyMeetingsItem
 * handed in at construction. setMeetings replaces the contents and sorts them, and getView reads
 * rows straight from that same list by position.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MyMeetingsAdapter extends ArrayAdapter<MyMeetingsItem> {

   private Context _context;
   private List<MyMeetingsItem> _meetings;
   private LayoutInflater _inflater;

   public MyMeetingsAdapter(Context context, int resource, List<MyMeetingsItem> meetings) {
      super(context, resource, meetings);
      // With notify on change, every add and clear refreshes the list view, so setMeetings with n
      // items notifies n + 1 times.
      setNotifyOnChange(true);
      _context = context;
      _meetings = meetings;
      _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   private String formatMeetingTime(Date date) {
      String formattedTime = "";
      if (date == null) return formattedTime;

      // The pattern comes from a string resource and a new formatter is built on each call.
      SimpleDateFormat df = new SimpleDateFormat(_context.getString(R.string.MyMeetingsDateFormat));
      formattedTime = df.format(date);

      return formattedTime;
   }

   /**
    * In-session wins over recurring, and only a one-off meeting not in session shows its formatted
    * start time, or an empty string if it has none.
    */
   public String getTimeString(IMeetingInfo meeting) {
      if (meeting.isInSession()) {
         return _context.getString(R.string.Meeting_In_Session);
      } else if (meeting.isRecurring()) {
         return _context.getString(R.string.Recurring);
      } else {
         return formatMeetingTime(meeting.getStartTime());
      }
   }

   private class MeetingViewHolder {
      TextView subject;
      TextView date;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      MeetingViewHolder holder;

      if (convertView == null) {
         // Inflated with no parent, so layout parameters on the meetingitem root are not applied.
         convertView = _inflater.inflate(R.layout.meetingitem, null);

         holder = new MeetingViewHolder();
         holder.subject = (TextView) convertView.findViewById(R.id.meetingSubject);
         holder.date = (TextView) convertView.findViewById(R.id.meetingTime);

         convertView.setTag(holder);
      } else {
         holder = (MeetingViewHolder) convertView.getTag();
      }

      MyMeetingsItem item = _meetings.get(position);

      holder.subject.setText(item.getMeetingInfo().getSubject());
      holder.date.setText(getTimeString(item.getMeetingInfo()));

      return convertView;
   }

   public void setMeetings(List<MyMeetingsItem> newList) {
      // A null list is rejected before clear, so the current items stay; an empty list just
      // empties the adapter.
      if (null == newList) {
         throw new IllegalArgumentException("Meeting list cannot be null");
      }

      // clear and add change the list passed to the constructor, which _meetings also holds, so
      // the sort afterwards reorders the same items getView reads; MyMeetingsItem's natural
      // ordering decides the row order.
      clear();

      // Populate our list with the contents of newList
      for (MyMeetingsItem item : newList) {
         add(item);
      }

      // Sort via Collections. We will then be sorted in the ArrayAdapter.
      Collections.sort(_meetings);
   }
}
