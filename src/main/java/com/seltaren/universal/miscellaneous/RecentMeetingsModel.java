package com.seltaren.universal.miscellaneous;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.storage.RecentMeetingsDatabase;
import com.seltaren.universal.ui.helpers.QuickJoinItem;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;

/**
 * The model for the database of the user's recently attended meetings.
 */
public class RecentMeetingsModel
{

    /**
     * Listeners are used to notify clients when the recent meetings model has updated some part of the recent meetings
     * database.
     */
    public interface Listener
    {
        /**
         * Notifies the listener that a meeting has been deleted from the recent meetings database.
         */
        void recentMeetingDeleted();

        /**
         * Notifies the listener that a meeting has been selected in the recent meetings list.
         * 
         * @param aMeetingID
         *            - the meeting id associated with the recently joined meeting.
         */
        void recentMeetingSelected(String aMeetingID);
    }

    /** Object used internally for synchronizing this model. */
    private static Object _lock = new Object();
    /** One and only instance of the recent meetings model. */
    private static RecentMeetingsModel _model;
    /** Listeners manager which notifies registered listeners on model changes. */
    private ListenersManager<Listener> _listeners = new ListenersManager<Listener>();

    /**
     * Private constructor ensures no external instance of this model can be created.
     */
    private RecentMeetingsModel()
    {
    }

    /**
     * Remove all of the recent meetings from the recent meetings database that have instances older than one day.
     */
    private void cleanupDatabase()
    {
        RecentMeetingsDatabase db = RecentMeetingsDatabase.getInstance();

        db.getWritableDatabase().delete("meeting", "meeting_date != ? AND time < ?",
                new String[] { "RECURRING", String.valueOf(System.currentTimeMillis() - (24 * 3600 * 1000)) });
    }

    /**
     * <p>
     * Used to acquire the only recent meetings model.
     * </p>
     * 
     * @return the single recent meetings model.
     */
    public static RecentMeetingsModel getInstance()
    {
        synchronized (_lock)
        {
            if (_model == null)
            {
                _model = new RecentMeetingsModel();
            }

            return _model;
        }
    }

    /**
     * Add a meeting to the recent meetings database.
     * 
     * @param aTitle
     *            - the meeting title.
     * @param aMeetingID
     *            - the meeting id.
     * @param aDate
     *            - the meeting date/day.
     * @param aOrganizer
     *            - the meeting organizer.
     */
    public void addRecentMeeting(String aTitle, String aMeetingID, String aDate, String aOrganizer)
    {
        RecentMeetingsDatabase db = RecentMeetingsDatabase.getInstance();

        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT _id FROM meeting WHERE meeting_id = ?", new String[] { aMeetingID });
        long id = -1;

        if (cursor.getCount() == 1)
        {
            cursor.moveToNext();
            id = cursor.getLong(0);
        }

        cursor.close();

        ContentValues values = new ContentValues();

        values.put("meeting_title", aTitle);
        values.put("meeting_id", aMeetingID);
        values.put("meeting_date", aDate);
        values.put("meeting_organizer", aOrganizer);
        values.put("time", System.currentTimeMillis());

        if (id >= 0)
        {
            database.update("meeting", values, "_id = ?", new String[] { Long.toString(id) });
        }
        else
        {
            database.insert("meeting", null, values);
        }
    }

    /**
     * Deletes a meeting from the database.
     * 
     * @param aMeetingId
     *            - the meeting id.
     */
    public void deleteRecentMeeting(String aMeetingId)
    {
        String meetingID = MeetingModel.addMeetingIdSeparators(aMeetingId);
        RecentMeetingsDatabase db = RecentMeetingsDatabase.getInstance();

        db.getWritableDatabase().delete("meeting", "meeting_id = ?", new String[] { meetingID });

        synchronized (_listeners)
        {
            for (Listener listener : _listeners)
            {
                if (listener != null)
                    listener.recentMeetingDeleted();
            }
        }
    }

    /**
     * <p>
     * Fetches all recurring meetings and puts them in an array of QuickJoinItem objects.
     * </p>
     * 
     * @return the ArrayList that holds all recurring meetings.
     */
    public ArrayList<QuickJoinItem> getQuickJoinItems()
    {
        RecentMeetingsDatabase db = RecentMeetingsDatabase.getInstance();

        String[] columns = new String[] { "meeting_title", "meeting_id", "time" };
        String[] cond = new String[] { "RECURRING" };
        SQLiteDatabase database = db.getReadableDatabase();
        int titleIndex = 0;
        int idIndex = 1;
        int dateIndex = 2;
        Cursor cursor = database.query("meeting", columns, "meeting_date == ? ", cond, null, null, null);
        ArrayList<QuickJoinItem> quickJoinList = new ArrayList<QuickJoinItem>();

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    String title = cursor.getString(titleIndex);
                    String id = cursor.getString(idIndex);
                    long time = cursor.getLong(dateIndex);
                    long delta = System.currentTimeMillis() - time;

                    quickJoinList.add(new QuickJoinItem(id, title, delta));
                }while (cursor.moveToNext());
            }

            cursor.close();
        }
        
        return quickJoinList;
    }
    

    /**
     * Retrieves the recent meetings currently in the database. The caller is responsible for closing the cursor.
     * 
     * @return the list of recent meetings.
     */
    public Cursor getRecentMeetings()
    {
        cleanupDatabase();

        RecentMeetingsDatabase db = RecentMeetingsDatabase.getInstance();

        return db.getReadableDatabase().rawQuery("SELECT * FROM meeting ORDER BY time DESC", null);
    }

    /**
     * Notifies the model that a recent meeting has been selected and broadcasts the notification to registered
     * listeners.
     */
    public void recentMeetingSelected(String meetingId)
    {
        synchronized (_listeners)
        {
            for (Listener listener : _listeners)
            {
                if (listener != null)
                    listener.recentMeetingSelected(meetingId);
            }
        }
    }

    /**
     * Adds a recent meetings model listener to the recent meetings model.
     * 
     * @param aListener
     *            - the listener to add.
     */
    public void registerListener(Listener aListener)
    {
        _listeners.registerListener(aListener);
    }

    /**
     * Removes a recent meetings model listener from the recent meetings model.
     * 
     * @param aListener
     *            - the listener to remove.
     */
    public void unregisterListener(Listener aListener)
    {
        _listeners.unregisterListener(aListener);
    }

}
