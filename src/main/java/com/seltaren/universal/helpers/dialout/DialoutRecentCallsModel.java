package com.seltaren.universal.helpers.dialout;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.storage.DialoutRecentCallsDatabase;
import com.crashlytics.android.Crashlytics;

/**
 * This class defines the <code>DialoutRecentCallsModel</code> that is used to
 * record the recent telephony calls made by the user. The calls are stored in
 * a SQLite database known as <code>DialoutRecentCallsDatabase</code> and the
 * number of entries retrieved in a single query is restricted.
 */
public class DialoutRecentCallsModel
{
    /** private instance of <code>DialoutRecentCallsModel</code> class. */
    private static DialoutRecentCallsModel _instance;
    /** the maximum number of recent calls returned by a query */
    private static final int MAX_NUMBER_OF_RECENT_CALLS = 10;
    
    /**
     * The private constructor
     */
    private DialoutRecentCallsModel()
    {
    }

    /**
     * Deletes the older entries (older than 30 days).
     */
    private void cleanupDatabase()
    {
        // The cutoff is now minus 30 days in milliseconds: 30 * 24 * 60 * 60 * 1000 =
        // 2,592,000,000, which is larger than an int can hold, so the 30L literal makes the whole
        // product long.
        SQLiteDatabase db;
        try
        {
            db = DialoutRecentCallsDatabase.getInstance().getWritableDatabase();
            db.delete("calls", "call_time < ?", new String[]
                {
                 String.valueOf(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)
                });
        }
        catch (SQLiteException e)
        {
            // SQLite failures are swallowed here and the caller is not told. They are reported to
            // Crashlytics only in release builds.
            VersionCheck version = VersionCheck.getInstance();
            if (version.isReleaseVersion())
            {
                Crashlytics.logException(e); 
            }
        }
    }
    
    /**
     * Returns the instance of the {@link DialoutRecentCallsModel} class.
     * 
     * @return the instance of the <code>DialoutRecentCallsModel</code> class.
     */
    public static synchronized DialoutRecentCallsModel getInstance()
    {
        if (_instance == null)
            _instance = new DialoutRecentCallsModel();
        
        return _instance;
    }

    /**
     * Updates the entry in the database, if present. Adds a new one, otherwise.
     * 
     * @param number 
     *        Phone number of the entry
     * @param displayName 
     *        Display name of the entry
     * @param phoneType 
     *        Phone type of the entry
     * @param customLabel 
     *        Custom label for the entry
     */
    public synchronized void addRecentCall(String number,
                                           String displayName,
                                           int phoneType,
                                           String customLabel)
    {
        SQLiteDatabase db;
        try
        {
            db = DialoutRecentCallsDatabase.getInstance().getReadableDatabase();
            
            Cursor c = db.rawQuery("SELECT _id FROM calls WHERE phone_number = ?",
                    new String[] { number });
            
            long id = -1;
            if (c != null)
            {
                // An existing row is reused only when exactly one row matches. No match, or
                // several matches, falls through to an insert.
                if (c.getCount() == 1)
                {
                    c.moveToNext();
                    id = c.getLong(0);
                }
                
                c.close();
            }
            
            ContentValues values = new ContentValues();
            values.put("phone_number", number);
            values.put("display_name", displayName);
            values.put("phone_type", phoneType);
            values.put("custom_label", customLabel);
            // call_time is written on update as well as insert. Calling a number again moves it to
            // the top of getRecentCalls and restarts its 30-day expiry.
            values.put("call_time", System.currentTimeMillis());
            
            // id is still -1 unless exactly one row matched above.
            if (id >= 0)
            {
                db.update("calls", 
                          values, 
                          "_id = ?",
                          new String[] { Long.toString(id) });
            }
            else
            {
                db.insert("calls", 
                          null, 
                          values);
            }
        }
        catch (SQLiteException e)
        {
            VersionCheck version = VersionCheck.getInstance();
            if (version.isReleaseVersion())
            {
                Crashlytics.logException(e); 
            }
        }
    }
    
    /**
     * Deletes the recent call which has the number provided
     * @param number - number of the recent call
     */
    public synchronized void deleteRecentCall(String number)
    {
        SQLiteDatabase db;
        try
        {
            db = DialoutRecentCallsDatabase.getInstance().getWritableDatabase();
            db.delete("calls", "phone_number = ?",
                      new String[]  { number  });
        }
        catch (SQLiteException e)
        {
            VersionCheck version = VersionCheck.getInstance();
            if (version.isReleaseVersion())
            {
                Crashlytics.logException(e); 
            }
        }
    }

    /**
     * Returns a cursor to the results of the raw query.
     * 
     * @return the cursor to results of the raw query.
     */
    public synchronized Cursor getRecentCalls()
    {
        Cursor c = null;
        try
        {
            // Expired rows are pruned before the query so they never appear. A cleanup failure is
            // caught inside cleanupDatabase, so the query still runs.
            cleanupDatabase();
            
            SQLiteDatabase db = DialoutRecentCallsDatabase.getInstance().getReadableDatabase();
            // Returns the newest calls first, at most MAX_NUMBER_OF_RECENT_CALLS (10) rows.
            String query = 
                    "SELECT * FROM calls" + 
                    " ORDER BY call_time" + 
                    " DESC " + 
                    "LIMIT " +
                    Integer.toString(MAX_NUMBER_OF_RECENT_CALLS);
        
            c = db.rawQuery(query, null);
        }
        catch (SQLiteException e)
        {
            VersionCheck version = VersionCheck.getInstance();
            if (version.isReleaseVersion())
            {
                Crashlytics.logException(e); 
            }
        }
        // Returns null if the query threw. Otherwise the caller owns the cursor and must close it.
        return c;
    }
}
