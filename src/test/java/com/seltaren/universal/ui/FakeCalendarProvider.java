/*
 * Serves an in-memory calendar to code that reads CalendarContract. install registers a new
 * instance for the calendar authority, and calendar and event append rows and return the provider
 * for chaining. query builds a MatrixCursor in the caller's projection. The calendars path returns
 * every stored calendar, and the instances path returns the events that overlap the URI's window,
 * optionally limited to one calendar by a calendar_id= selection. Any other path gives an empty
 * cursor, and writes change nothing.
 */
package com.seltaren.universal.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's calendar provider, holding calendars and event instances in memory.
 * It answers the calendars list (visible ones) and the instances of a time window
 * (instances/when/begin/end), filtered by "calendar_id=N" or by visible owned calendars.
 */
public class FakeCalendarProvider extends ContentProvider {
    /** A join link in the form that the calendar readers look for. */
    public static final String JOIN_URL = "https://global.gotomeeting.com/join/123456789";

    private final List<Object[]> calendars = new ArrayList<>();   // id, name
    private final List<Object[]> events = new ArrayList<>();      // calendar id, title, begin, end, description

    /**
     * Each call returns a new, empty provider registered for CalendarContract.AUTHORITY, so a test
     * can start over with only its own events.
     */
    public static FakeCalendarProvider install() {
        return Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    public FakeCalendarProvider calendar(long id, String name) {
        calendars.add(new Object[] {id, name});
        return this;
    }

    /**
     * Times are epoch milliseconds, stored as boxed Long values that query casts back.
     */
    public FakeCalendarProvider event(long calendarId, String title, long begin, long end, String description) {
        events.add(new Object[] {calendarId, title, begin, end, description});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        // The first path segment chooses the table.
        if (path.get(0).equals("calendars")) {
            for (Object[] c : calendars) {
                // A calendar row puts its id in _id and calendar_id and its name in
                // calendar_displayName; the event columns are null or zero.
                cursor.addRow(row(projection, c[0], c[1], null, 0L, 0L, null));
            }
        } else if (path.get(0).equals("instances")) {
            // For instances/when/begin/end, segments 2 and 3 are the window's begin and end in
            // milliseconds.
            long from = Long.parseLong(path.get(2));
            long to = Long.parseLong(path.get(3));
            // A selection such as calendar_id=1 keeps only calendar 1; 12 is the length of
            // "calendar_id=". Any other selection is ignored.
            String onlyCalendar = selection != null && selection.startsWith("calendar_id=") ? selection.substring(12) : null;
            for (Object[] e : events) {
                // The overlap test is begin < to and end > from; for a window of 100..200, an
                // event at 150..250 is kept, but events at 200..300 and 50..100 are not.
                if ((onlyCalendar == null || onlyCalendar.equals(String.valueOf(e[0])))
                        && (Long) e[2] < to && (Long) e[3] > from) {
                    cursor.addRow(row(projection, e[0], null, e[1], e[2], e[3], e[4]));
                }
            }
        }
        return cursor;
    }

    /**
     * Fills each requested column by its name; unknown columns get null, and allDay is always 0.
     */
    private static Object[] row(String[] projection, Object calendarId, Object name, Object title, Object begin, Object end, Object description) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case "_id": case "calendar_id": row[i] = calendarId; break;
                case "calendar_displayName": row[i] = name; break;
                case "title": row[i] = title; break;
                case "begin": row[i] = begin; break;
                case "end": row[i] = end; break;
                case "allDay": row[i] = 0; break;
                case "description": row[i] = description; break;
                default: row[i] = null;
            }
        }
        return row;
    }

    /**
     * Nothing to set up; returning true reports that the provider loaded.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
