/*
 * Keeps the app's saved meetings in the "meeting" table of the database that KeyProvider opens,
 * and tells registered listeners about changes. One lazily created instance is shared by all
 * callers. saveMeeting upserts a row by meeting id and stamps it with the save time. getMeetings
 * first prunes stale rows and then returns the rest newest first. removeMeeting deletes by the id
 * passed through formatMeetingId before firing onMeetingRemoved, and notifyMeetingChanged lets
 * other code broadcast an edit to the same listeners.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltaren.android.gotomeeting.R;

public class MeetingDatabase
{
    private static MeetingDatabase instance;
    /**
     * Monitor for getInstance; the static block creates it, so it exists before any caller can
     * lock on it.
     */
    private static Object lock;
    private ListenerList<MeetingListener> listeners;
    
    static {
        MeetingDatabase.lock = new Object();
    }
    
    private MeetingDatabase() {
        super();
        this.listeners = new ListenerList<MeetingListener>();
    }
    
    public static MeetingDatabase getInstance() {
        synchronized (MeetingDatabase.lock) {
            if (MeetingDatabase.instance == null) {
                MeetingDatabase.instance = new MeetingDatabase();
            }
            return MeetingDatabase.instance;
        }
    }
    
    // Removes non-recurring meetings older than one day
    private void deleteOldMeetings() {
        final SQLiteDatabase writableDatabase = KeyProvider.getInstance().getWritableDatabase();
        // The cutoff is 86,400,000 ms, which is 24 hours before now. Because "time" is rewritten
        // on every save, a row saved at T survives until the first getMeetings call after T plus
        // 24 hours. Rows whose meeting_date equals the Recurring resource string are kept however
        // old they are.
        writableDatabase.delete("meeting", "meeting_date != ? AND time < ?", new String[] { AppEnvironment.getInstance().getContext().getString(R.string.Recurring), String.valueOf(System.currentTimeMillis() - 86400000L) });
    }
    
    public void removeMeeting(final String meetingId) {
        final String formattedId = MeetingInfoModelImpl.formatMeetingId(meetingId);
        KeyProvider.getInstance().getWritableDatabase().delete("meeting", "meeting_id = ?", new String[] { formattedId });
        // Listeners hear of the removal even when no row matched; null entries are skipped, and
        // iteration holds the list's monitor.
        synchronized (this.listeners) {
            for (final MeetingListener meetingListener : this.listeners) {
                if (meetingListener != null) {
                    meetingListener.onMeetingRemoved();
                }
            }
        }
    }
    
    public void saveMeeting(final String title, final String meetingId, final String date, final String organizer) {
        final SQLiteDatabase readableDatabase = KeyProvider.getInstance().getReadableDatabase();
        final Cursor cursor = readableDatabase.rawQuery("SELECT _id FROM meeting WHERE meeting_id = ?", new String[] { meetingId });
        // -1 marks "no existing row". Only an exact single match is reused, so when zero or
        // several rows match, a new row is inserted.
        long rowId = -1L;
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            rowId = cursor.getLong(0);
        }
        cursor.close();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("meeting_title", title);
        contentValues.put("meeting_id", meetingId);
        contentValues.put("meeting_date", date);
        contentValues.put("meeting_organizer", organizer);
        contentValues.put("time", System.currentTimeMillis());
        if (rowId >= 0L) {
            readableDatabase.update("meeting", contentValues, "_id = ?", new String[] { Long.toString(rowId) });
        }
        else {
            readableDatabase.insert("meeting", null, contentValues);
        }
    }
    
    public void addListener(final MeetingListener meetingListener) {
        this.listeners.add(meetingListener);
    }
    
    public Cursor getMeetings() {
        this.deleteOldMeetings();
        // The caller owns the returned cursor and must close it.
        return KeyProvider.getInstance().getReadableDatabase().rawQuery("SELECT * FROM meeting ORDER BY time DESC", null);
    }
    
    public void notifyMeetingChanged(final String meetingId) {
        synchronized (this.listeners) {
            for (final MeetingListener meetingListener : this.listeners) {
                if (meetingListener != null) {
                    meetingListener.onMeetingChanged(meetingId);
                }
            }
        }
    }
    
    public void removeListener(final MeetingListener meetingListener) {
        this.listeners.remove(meetingListener);
    }
    
    public interface MeetingListener
    {
        void onMeetingChanged(final String meetingId);
        
        void onMeetingRemoved();
    }
}
