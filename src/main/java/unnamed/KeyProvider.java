/*
 * Opens the app's SQLite file of recent meetings through one shared helper, created lazily under a
 * lock. The schema is a single meeting table, built the first time the file is created. A version
 * change runs no migration.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyProvider extends SQLiteOpenHelper {

    /**
     * meeting_id is UNIQUE, so inserting a second row with the same meeting_id fails the
     * constraint.
     */
    private static final String CREATE_MEETING_TABLE =
            "CREATE TABLE meeting ( _id INTEGER PRIMARY KEY AUTOINCREMENT, meeting_title TEXT NOT NULL, meeting_id VARCHAR(20) NOT NULL UNIQUE, meeting_date TEXT NOT NULL, meeting_organizer TEXT NOT NULL, time INT8 ); ";

    private static final String DATABASE_NAME = "recent_meetings.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Guards the lazy creation so that concurrent first calls build only one helper.
     */
    private static Object lock = new Object();
    private static KeyProvider instance = null;

    public static KeyProvider getInstance() {
        synchronized (lock)
        {
            if (instance == null) {
                instance = new KeyProvider();
            }
            return instance;
        }
    }

    private KeyProvider() {
        super(AppEnvironment.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MEETING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
