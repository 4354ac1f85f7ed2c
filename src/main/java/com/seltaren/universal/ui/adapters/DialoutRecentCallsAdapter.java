/*
 * Lists recent dial-out calls from the cursor that DialoutRecentCallsModel supplies, one row per
 * call. newView inflates a row and stores its view holder as the tag, and bindView fills that
 * holder from the cursor's current row, so bindView depends on rows made by newView. Each row
 * shows either the number alone or the contact name with a phone-type label, followed by the call
 * time and, for calls before today, a relative date.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.dialout.DialoutRecentCallsModel;

public class DialoutRecentCallsAdapter extends CursorAdapter {

   /**
    * These must match the child order of the RecentCallPhoneDetails switcher in the row layout:
    * number view at 0, name view at 1.
    */
   private static final int INDEX_PHONE_NUMBER = 0;
   private static final int INDEX_DISPLAY_NAME = 1;

   public DialoutRecentCallsAdapter(Context context) {
      // The true argument asks CursorAdapter to requery automatically when the cursor's content
      // changes.
      super(context, DialoutRecentCallsModel.getInstance().getRecentCalls(), true);
   }

   /**
    * Turns a contacts phone type into a label; only TYPE_CUSTOM keeps customLabel, so customLabel
    * may be null for the other types. TYPE_WORK and TYPE_WORK_MOBILE share the work label, and
    * TYPE_OTHER or any unlisted type, such as TYPE_PAGER, gets the other label.
    */
   private String getPhoneType(Context context, int type, String customLabel) {
      String phoneType = customLabel;

      switch (type) {
         case CommonDataKinds.Phone.TYPE_CUSTOM:
            // keep the custom label
            break;
         case CommonDataKinds.Phone.TYPE_HOME:
            phoneType = context.getString(R.string.Dialout_Phone_Type_Home);
            break;
         case CommonDataKinds.Phone.TYPE_MOBILE:
            phoneType = context.getString(R.string.Dialout_Phone_Type_Mobile);
            break;
         case CommonDataKinds.Phone.TYPE_WORK:
         case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            phoneType = context.getString(R.string.Dialout_Phone_Type_Work);
            break;
         case CommonDataKinds.Phone.TYPE_MAIN:
            phoneType = context.getString(R.string.Dialout_Phone_Type_Main);
            break;
         case CommonDataKinds.Phone.TYPE_OTHER:
         default:
            phoneType = context.getString(R.string.Dialout_Phone_Type_Other);
      }

      return phoneType;
   }

   private class RecentCallsViewHolder {
      ViewSwitcher phoneDetails;
      TextView phoneNumber;
      TextView displayName;
      TextView phoneType;
      TextView callTime;
      TextView callRelativeDate;
   }

   @Override
   public void bindView(View view, Context context, Cursor cursor) {
      RecentCallsViewHolder holder = (RecentCallsViewHolder) view.getTag();
      // Columns are looked up by name on each bind, so the model's cursor must expose
      // phone_number, display_name, phone_type, custom_label and call_time, with call_time in
      // epoch milliseconds as DateUtils expects.
      String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
      String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
      int type = cursor.getInt(cursor.getColumnIndex("phone_type"));
      String customType = cursor.getString(cursor.getColumnIndex("custom_label"));
      long callTimeMillis = cursor.getLong(cursor.getColumnIndex("call_time"));

      // A null or empty display name shows the bare number; the phone type label is only set in
      // the name branch.
      if (TextUtils.isEmpty(displayName)) {
         holder.phoneDetails.setDisplayedChild(INDEX_PHONE_NUMBER);
         holder.phoneNumber.setText(phoneNumber);
      } else {
         holder.phoneDetails.setDisplayedChild(INDEX_DISPLAY_NAME);
         holder.displayName.setText(displayName);
         holder.phoneType.setText(getPhoneType(context, type, customType));
      }

      // The time and the relative date (minimum resolution of one day, absolute date past one
      // week) are formatted separately.
      String callTime = DateUtils.formatDateTime(context, callTimeMillis, DateUtils.FORMAT_SHOW_TIME);
      CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(callTimeMillis,
            System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);

      holder.callTime.setText(callTime);
      // A call made today shows only its time; earlier calls also show the relative date, and a
      // reused row must be made visible again after an earlier bind set it to GONE.
      if(DateUtils.isToday(callTimeMillis)){
         holder.callRelativeDate.setVisibility(View.GONE);
      }
      else{
         holder.callRelativeDate.setVisibility(View.VISIBLE);
         holder.callRelativeDate.setText(relativeDate);
      }
      
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      final LayoutInflater inflater = LayoutInflater.from(context);
      View recentCallItem = inflater.inflate(R.layout.dialout_recent_calls_item, parent, false);

      RecentCallsViewHolder holder = new RecentCallsViewHolder();
      holder.phoneDetails = (ViewSwitcher) recentCallItem.findViewById(R.id.RecentCallPhoneDetails);
      holder.phoneNumber = (TextView) recentCallItem.findViewById(R.id.RecentCallPhoneNumber);
      holder.displayName = (TextView) recentCallItem.findViewById(R.id.RecentCallDisplayName);
      holder.phoneType = (TextView) recentCallItem.findViewById(R.id.RecentCallPhoneType);
      holder.callTime = (TextView) recentCallItem.findViewById(R.id.RecentCallTime);
      holder.callRelativeDate = (TextView) recentCallItem.findViewById(R.id.RecentCallRelativeDate);
      recentCallItem.setTag(holder);

      return recentCallItem;
   }
}
