/*
 * Scans device calendar event instances within a time window around now for meeting join links in
 * their descriptions. It returns each event that has a link and has not yet ended as a
 * QuickJoinItem, in start order. It also keeps a count of the last successful scan.
 */
package com.seltaren.universal.ui.helpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.seltaren.universal.miscellaneous.ApplicationModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarScraper {
    /**
     * Only this pattern is placed in _regexList and searched by findJoinURL.
     */
    private static final String G2M_REGEX = "https?://\\w*.gotomeeting.com(/meeting)?/join/\\d{9}";
    private static final String G2W_REGEX = "https?://\\w*.(gotowebinar|gotomeeting).com/(register|join)/\\d+(/\\d+)?";
    private static final String G2T_REGEX = "https?://\\w*.(gototraining|gotomeeting).com/(r|rt|join(/training)?)/\\d+(/\\d+)?";

    /**
     * For example, 2 * 60 * 60 * 1000 = 7,200,000 ms, and the next line gives 86,400,000 ms.
     */
    private static final long SEARCH_FROM = 2 * 60 * 60 * 1000; // 2 hours
    private static final long SEARCH_TO = 24 * 60 * 60 * 1000;  // 24 hours

    private static String[] _regexList = {G2M_REGEX};

    /**
     * The value stays -1 until a scan completes, and a failed scan leaves the previous value in
     * place.
     */
    private static int _eventCount = -1;

    public static int getEventCount() {
        return _eventCount;
    }

    /**
     * Returns null for a null description or when nothing matches. When several patterns match,
     * the last one in _regexList wins, and only the first occurrence of each pattern in the
     * trimmed text is taken.
     */
    public static String findJoinURL(final String description) {
        String result = null;
        if (description != null) {
            for (String regex : _regexList) {
                Pattern pattern = Pattern.compile(regex);
                Matcher match = pattern.matcher(description.trim());
                if (match.find()) {
                    result = match.group(0);
                }
            }
        }
        return result;
    }

    public static ArrayList<QuickJoinItem> getQuickJoinItems(long searchStart, long searchEnd) {
        ArrayList<QuickJoinItem> items = new ArrayList<QuickJoinItem>();
        long now = new Date().getTime();

        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end millis as path segments. For example, with
        // searchStart of 7,200,000 and searchEnd of 86,400,000, the window runs from two hours ago
        // to 24 hours ahead.
        ContentUris.appendId(eventsUriBuilder, now - searchStart);
        ContentUris.appendId(eventsUriBuilder, now + searchEnd);

        String[] projection = new String[] {
                "title",
                "begin",
                "end",
                "allDay",
                "description"
        };

        // Only visible calendars with this access level are included.
        String selection = "visible = 1 AND calendar_access_level = 700";
        String sortOrder = "startDay ASC, startMinute ASC";
        Cursor cursor = null;
        try {
            ContentResolver resolver = ApplicationModel.getInstance().getContext().getContentResolver();
            cursor = resolver.query(eventsUriBuilder.build(), projection, selection, null, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(0);
                    long startTime = cursor.getLong(1);
                    long endTime = cursor.getLong(2);
                    boolean allDay = cursor.getInt(3) > 0;
                    String description = cursor.getString(4);
                    String joinUrl = CalendarScraper.findJoinURL(description);
                    // An instance inside the look-back window that has already ended is skipped.
                    // For example, an event from 9:00 to 10:00 scanned at 10:30 is dropped.
                    if (joinUrl != null && endTime > now) {
                        QuickJoinItem item = new QuickJoinItem(joinUrl, title, allDay, startTime, endTime);
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }

            // The count is updated only after the whole cursor is read without an exception.
            _eventCount = items.size();
        } catch (Exception e) {
            // Query failed; return the items collected so far
        } finally {
            // The cursor is closed on both success and failure.
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }
}
