/*
 * Keeps a single lazily created SQLite helper for a table of recently dialed numbers, each stored
 * once with a display name, phone type, custom label and call time.
 */
package com.seltaren.universal.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltaren.universal.miscellaneous.ApplicationModel;

public class DialoutRecentCallsDatabase extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "dialout_recent_calls.db";
	public static final int DATABASE_VERSION = 1;
	
	public static final String RECENT_CALLS_ID = "_id";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String DISPLAY_NAME = "display_name";
	public static final String PHONE_TYPE = "phone_type";
	public static final String PHONE_CUSTOM_LABEL = "custom_label";
	public static final String CALL_TIME = "call_time";
	public static final String RECENT_CALLS_TABLE_NAME = "calls";
	
	/**
	 * The UNIQUE constraint on the phone number allows at most one row per number, so a repeat
	 * call to a stored number must update or replace that row.
	 */
	private static final String RECENT_CALLS_TABLE_CREATE =
			"CREATE TABLE " + RECENT_CALLS_TABLE_NAME + " ( " +
			RECENT_CALLS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			PHONE_NUMBER + " TEXT NOT NULL UNIQUE, " +
			DISPLAY_NAME + " VARCHAR(30), " +
			PHONE_TYPE + " INT, " +
			PHONE_CUSTOM_LABEL + " VARCHAR(20), " +
			CALL_TIME + " INT8 " +
			"); ";
	
	private static DialoutRecentCallsDatabase _instance;

	private DialoutRecentCallsDatabase()
	{
		// The application context must already be set on ApplicationModel before the first
		// getInstance call, since the helper is built from it.
		super(ApplicationModel.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one helper.
	 */
	public static synchronized DialoutRecentCallsDatabase getInstance()
	{
		if (_instance == null)
		{
			_instance = new DialoutRecentCallsDatabase();
		}
		return _instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(RECENT_CALLS_TABLE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
}
