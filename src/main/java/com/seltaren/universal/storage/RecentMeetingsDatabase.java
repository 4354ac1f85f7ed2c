/*
 * Keeps a single lazily created SQLite helper for a table of recent meetings, each with a title,
 * unique meeting id, date text, organizer and time. getInstance guards creation with a private
 * lock object; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when a version 1 file
 * is opened, which rewrites dates lacking a colon to the RECURRING flag.
 */
package com.seltaren.universal.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltaren.universal.miscellaneous.ApplicationModel;

public class RecentMeetingsDatabase extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "recent_meetings.db";
	public static final String MEETING_TABLE_NAME = "meeting";
	public static final int DATABASE_VERSION = 2;
	
	public static final String MEETING_ROW_ID = "_id";
	public static final String MEETING_ROW_MEETING_ID = "meeting_id";
	public static final String MEETING_ROW_ORGANIZER = "meeting_organizer";
	public static final String MEETING_ROW_DATE = "meeting_date";
	public static final String MEETING_ROW_TIME = "time";
	public static final String MEETING_ROW_TITLE = "meeting_title";
	/**
	 * Written into the date column in place of a date string by the version 1 to 2 upgrade.
	 */
	public static final String FLAG_RECURRING = "RECURRING";
	
	private static final String MEETING_TABLE_CREATE =
		"CREATE TABLE " + MEETING_TABLE_NAME + " ( " +
		MEETING_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		MEETING_ROW_TITLE + " TEXT NOT NULL, " + 
		MEETING_ROW_MEETING_ID + " VARCHAR(20) NOT NULL UNIQUE, " + 
		MEETING_ROW_DATE + " TEXT NOT NULL, " +
		MEETING_ROW_ORGANIZER + " TEXT NOT NULL, " +
		MEETING_ROW_TIME + " INT8 " +		
		"); ";
	
	private static RecentMeetingsDatabase _recentMeetingsDatabase;
	private static Object _lock = new Object();
	
	private RecentMeetingsDatabase()
	{
		super(ApplicationModel.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static RecentMeetingsDatabase getInstance()
	{
		synchronized (_lock)
		{		
			if (_recentMeetingsDatabase == null)
			{
				_recentMeetingsDatabase = new RecentMeetingsDatabase();
			}
			return _recentMeetingsDatabase;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(MEETING_TABLE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only the exact 1 to 2 step is handled; a date text containing a colon keeps its value,
		// while one such as 'Weekly', with no colon, becomes RECURRING.
		if (oldVersion == 1 && newVersion == 2)
		{
			// If the date wasn't valid it is probably recurring
			db.execSQL("UPDATE " + MEETING_TABLE_NAME + " SET " + MEETING_ROW_DATE + "='" + FLAG_RECURRING + "' WHERE " + MEETING_ROW_DATE + " NOT LIKE '%:%'");
		}
	}
}
