/*
 * Keeps home-screen widgets filled with upcoming calendar events that carry a meeting join link,
 * and joins a meeting when a row is tapped twice. A repeating alarm broadcast reaches
 * MyBroadCastReceiver about once a minute; it refreshes every widget's click actions, takes any
 * calendar selection sent with the broadcast, and schedules readCalendar. readCalendar queries
 * event instances from two hours back to a day ahead, parses link, phone and access code out of
 * each description, and repaints through createConfigAction and initializeWidget when the list
 * changed or an event is near. Static fields hold the running instance, the tap state and the
 * dialled number, so the static entry points can reach the live service.
 */
package com.seltaren.universal.miscellaneous;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.ui.activities.WidgetDescriptionActivity;
import com.seltaren.universal.ui.activities.WidgetPreferencesActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.seltaren.foundation.basicLogger.Log;

public class G2MWidgetService extends Service {
	/**
	 * Extra set to true on the VIEW intent StartG2M sends, marking a launch that came from the
	 * widget.
	 */
	public static final String WIDGET_INTENT_EXTRA = "WidgetJoin";
	private static final String BASE_CALENDAR_URI_POST_2_2 = "content://calendar";
	private static final String BASE_CALENDAR_URI_2_2 = "content://com.android.calendar/calendars";

	/**
	 * Running service, set in onStartCommand and onReceive and cleared in onDestroy; the static
	 * helpers check it for null before using it.
	 */
	static G2MWidgetService _instance;
	private static final String LOG = "Acme.Widget";
	/**
	 * Widget id to the calendar ids chosen for that widget; getListForWidget shows only events
	 * whose "id" extra is in that widget's list.
	 */
	private HashMap<Integer, List<String>> selectedCalendars = new HashMap<Integer, List<String>>();
	private boolean hasWidgets = false;
	/**
	 * Parsed events, each an Intent whose extras carry link, title, descr, start, id, access and
	 * phone; readCalendar replaces the whole list rather than editing it.
	 */
	private List<Intent> events = new ArrayList<Intent>();
	private static String g2mLink;
	MyBroadCastReceiver intervalReceiver = new MyBroadCastReceiver();
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Tap state shared across handleClick calls: tapCount counts taps on lastRow, and
	 * lastTouchTime holds the System.nanoTime of the previous tap.
	 */
	static int tapCount = 0;
	static String lastRow = "";
	static long lastTouchTime = 0;
	private static Handler mHandler = new Handler();
	/**
	 * Tags the pending single-tap callback so a second tap, or a tap on another row, can cancel
	 * it.
	 */
	private static final Object TAP_TOKEN = new Object();
	/**
	 * Number this service last dialled, separators stripped; setDialingPhone compares against it
	 * and the IDLE call state clears it.
	 */
	private static String g2mPhone = "";
	private PendingIntent timerIntent;
	private static boolean autoDial = false; 
	// Held only by apps signed as this one, so no other app's broadcast reaches the timer receiver.
	private static final String TIMER_PERMISSION = "com.seltaren.universal.permission.WIDGET_TIMER";

	public List<Intent> getEvents() {
		synchronized(events) {
			return events;
		}
	}

	public boolean getHasWidgets() {
		return hasWidgets;
	}

	/**
	 * Without auto-dial or a phone number, opens the join link after 50 ms. Otherwise places a
	 * call: with access "123-456-789" the call URI gets ",,123-456-789%23,1%23" appended (commas
	 * pause, %23 is the URL-encoded #), while g2mPhone keeps a literal # so setDialingPhone can
	 * match the number as dialled.
	 */
	private void dialPhone(Intent launchData, Context context) {
		String phone = launchData.getStringExtra("phone");
		
		if (!autoDial || TextUtils.isEmpty(phone)) {
			// Needs _instance set and g2mLink stored first, which launchSession does before
			// calling here.
			mHandler.postDelayed(_instance.new StartG2M(g2mLink, _instance), 50);
		}
		else {
			g2mPhone = phone;
			String access = launchData.getStringExtra("access");
			if (!TextUtils.isEmpty(access)) {
				phone = phone + ",," + access + "%23,1%23";
				g2mPhone = g2mPhone + ",," + access + "#,1#";
			}
			
			g2mPhone = PhoneNumberUtils.stripSeparators(g2mPhone);
			
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent); 
		}
	}

	/**
	 * Only IDLE changes state: it clears g2mPhone so a later setDialingPhone no longer treats the
	 * number as the one this service dialled.
	 */
	private class WidgetPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber){

			if (TelephonyManager.CALL_STATE_RINGING == state){
				Log.debug(LOG + " RINGING, number: " + incomingNumber);
			}

			if (TelephonyManager.CALL_STATE_OFFHOOK == state){
				Log.debug(LOG + " OFFHOOK");
			}

			if (TelephonyManager.CALL_STATE_IDLE  == state){
				Log.debug(LOG + " IDLE");
				g2mPhone = "";
			}
		}
	}

	class StartG2M implements Runnable {
		String link;
		final Context context;

		public StartG2M(String link, Context context) {
			this.link = link;
			this.context = context;
		}
		
		public void run() {
			if (!(link.startsWith("http://") || link.startsWith("https://")))
				link = "http://" + link;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra(WIDGET_INTENT_EXTRA, true);
			intent.setClassName(context, "com.seltaren.universal.ui.activities.LauncherActivity");
			context.startActivity(intent);
		}
	}

	/**
	 * Registers intervalReceiver for the timer action and the row0 action, accepting only
	 * broadcasts from holders of TIMER_PERMISSION, and returns a fresh timer intent; called from
	 * both createTimer and updateSelectedCalendars.
	 */
	private Intent getTimerIntent() {
		IntentFilter iFilter = new IntentFilter("com.alanco.G2Mwidget");
		registerReceiver(intervalReceiver, iFilter, TIMER_PERMISSION, null);

		IntentFilter iFilter2 = new IntentFilter("com.alanco.widget.row0");
		registerReceiver(intervalReceiver, iFilter2, TIMER_PERMISSION, null);

		return new Intent("com.alanco.G2Mwidget");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Binder giving clients direct access to the service instance.
	 */
	public class LocalBinder extends Binder {
		public G2MWidgetService getService() {
			return G2MWidgetService.this;
		}
	}

	/**
	 * Each timer tick locks the service, rebuilds click actions on all widgets, adopts the
	 * calendar map sent with the broadcast, and asks readCalendar to run one second later.
	 */
	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.debug(LOG + " onReceive " + intent.getAction());
			synchronized(G2MWidgetService.this) {
				_instance = G2MWidgetService.this;
				updateConfigActions();

				// Only the PendingIntent rebuilt by updateSelectedCalendars carries this map; the
				// first alarm from createTimer carries none, so null keeps the current selection.
				HashMap<Integer, List<String>> pick = 
					(HashMap<Integer, List<String>>)intent.getSerializableExtra("selected calendars");

				if (pick != null)
					selectedCalendars = pick;
				
				mHandler.postDelayed(readCalendar, 1000);
			}
		}
	}

	/**
	 * Header and calendar-list taps open WidgetPreferencesActivity for that widget with the
	 * visible calendars. The widget id in the action makes each widget's PendingIntent distinct,
	 * so FLAG_UPDATE_CURRENT does not overwrite one shared intent. Nothing is updated when the
	 * calendar query gives null, and rows and caption are filled only while the service instance
	 * exists.
	 */
	public static void createConfigAction(Context context, int[] widgetIds) {
		Log.debug("G2M widget createConfigAction");
		HashMap<String, String> calendars = getCalendarIds(context);
		if (calendars == null)
			return;

		AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
		for (int widgetId : widgetIds) {
			RemoteViews widgets = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			Intent configIntent = new Intent(context, WidgetPreferencesActivity.class);
			configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			configIntent.setAction("com.alanco.CalendarEvent.config" + String.valueOf(widgetId));
			configIntent.putExtra("widgetId", widgetId);
			configIntent.putExtra("calendars", calendars);
			PendingIntent configPending = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			widgets.setOnClickPendingIntent(R.id.header, configPending);
			if (_instance != null) {
				_instance.updateCalendarListCaption(widgetId, widgets);
				_instance.initializeWidget(widgetId, widgets);
			}
			widgets.setOnClickPendingIntent(R.id.calendarList, configPending);
			manager.updateAppWidget(widgetId, widgets);
		}
	}

	/**
	 * Row 2 of widget 17 gives "com.alanco.widget.row2widget17", so every row keeps its own
	 * PendingIntent; the same string goes in the "action" extra, which handleClick uses to tell
	 * rows apart.
	 */
	private PendingIntent createPendingIntentForClick(Intent launchData, int row, int id) {
		Intent intent = new Intent(this, G2MWidgetProvider.class);
		String action = "com.alanco.widget.row" + row + "widget" + id;
		intent.setAction(action);
		intent.putExtra("action", action);
		intent.putExtra("link", launchData.getStringExtra("link"));
		intent.putExtra("descr", launchData.getStringExtra("descr"));
		intent.putExtra("title", launchData.getStringExtra("title"));
		intent.putExtra("access", launchData.getStringExtra("access"));
		intent.putExtra("phone", launchData.getStringExtra("phone"));
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The trigger of 500 ms after boot has already passed, so the first broadcast goes out at once
	 * and then every 60 s; ELAPSED_REALTIME does not wake the device. The request code matches
	 * updateSelectedCalendars, which relies on it to replace this intent's extras.
	 */
	private void createTimer() {
		Intent timerIntent = getTimerIntent();
		this.timerIntent = PendingIntent.getBroadcast(getApplicationContext(), 234325243, timerIntent, 0);
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 500, 60000, this.timerIntent);
	}

	public void onCreate() {
		Log.debug("G2M calendar widget onCreate");
		super.onCreate();
		// Starting the timer here also registers the receiver that onDestroy unregisters.
		createTimer();
	}

	private void fillUI() {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int ids[] = manager.getAppWidgetIds(new ComponentName(this, G2MWidgetProvider.class));

		createConfigAction(getApplicationContext(), ids);
	}

	/**
	 * Schedules the first calendar read one second out; START_STICKY asks the system to recreate
	 * the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		mHandler.postDelayed(readCalendar, 1000);
		Log.debug(LOG + " onStartCommand");
		_instance = this;
		return START_STICKY;
	}

	public static void setAutoDial(boolean isAutoDial) {
		autoDial = isAutoDial;
	}
	
	/**
	 * First tap on a row schedules its description 300 ms later; a second tap within 300 ms
	 * cancels that and joins. Taps at 0 and 200 ms join; taps at 0 and 400 ms show the description
	 * at 300 ms, which resets tapCount, so the 400 ms tap counts as a new first tap.
	 */
	public static void handleClick(Context context, Intent intent) {
		String action = intent.getStringExtra("action");
		if (!lastRow.equals(action)) {
			mHandler.removeCallbacksAndMessages(TAP_TOKEN);
			lastRow = action;
			tapCount = 0;
		}

		// nanoTime is in nanoseconds, so the 300 ms window below is written as 300000000.
		long currentTouchTime = System.nanoTime();
		tapCount++;
		
		if (_instance == null) {
			Log.debug(LOG + " _instance is null!"); 
		}
		else {
			if (tapCount == 1)
				mHandler.postAtTime(_instance.new DisplayDescription(intent, context), TAP_TOKEN, SystemClock.uptimeMillis() + 300);
			else  {
				// a second tap within 300 ms joins the session
				if (currentTouchTime - lastTouchTime < 300000000) {
					mHandler.removeCallbacksAndMessages(TAP_TOKEN);
					_instance.launchSession(intent, context);
				}
				tapCount = 0;
			}
			lastTouchTime = currentTouchTime;
		}
	}

	class DisplayDescription implements Runnable {
		Intent launchData;
		Context context;

		public DisplayDescription(Intent intent, Context context) {
			this.launchData = intent;
			this.context = context;
		}

		/**
		 * Resets tapCount after opening, so the next tap on any row is counted as a first tap.
		 */
		public void run() {
			Intent intent = new Intent(context, WidgetDescriptionActivity.class);
			intent.putExtra("action", launchData.getStringExtra("action"));
			intent.putExtra("descr", launchData.getStringExtra("descr"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("link", launchData.getStringExtra("link"));
			intent.putExtra("title", launchData.getStringExtra("title"));
			intent.putExtra("phone", launchData.getStringExtra("phone"));
			intent.putExtra("access", launchData.getStringExtra("access"));

			context.startActivity(intent);
			tapCount = 0;
		}
	}

	private void updateConfigActions() {
		Log.debug("G2M widget updateConfigActions");
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int ids[] = manager.getAppWidgetIds(new ComponentName(this, G2MWidgetProvider.class));
		createConfigAction(this, ids);
	}

	/**
	 * Empty for a widget with no selection. Keeps events of the widget's calendars that started at
	 * most two hours ago: 90 minutes ago is kept, 150 is dropped, and future starts always pass
	 * since the difference is negative. Order follows events, filled per calendar in start order.
	 */
	private List<Intent> getListForWidget(long currentTime, int widgetId) {
		List<Intent> res = new ArrayList<Intent>();
		if (selectedCalendars.size() == 0 || 
				!selectedCalendars.containsKey(widgetId) ||
				selectedCalendars.get(widgetId).size() == 0)
			return res;

		synchronized(events) {
			for (int eventIdx = 0; eventIdx < events.size(); eventIdx++) {
				Intent intent = events.get(eventIdx);

				String eventCal = intent.getStringExtra("id");

				if (selectedCalendars.get(widgetId).contains(eventCal) &&
						(currentTime - intent.getLongExtra("start", 0) <= 2 * 60 * 60 * 1000))
					res.add(intent);
			}
		}

		return res;
	}

	/**
	 * Each of four rows has a plain view and 5, 10 and 15 minute variants. An event 7 minutes from
	 * now or ago gives 420000 ms, 420000 / 300000 = 1, index 2, the 10-minute view; only that view
	 * is shown, with title and time, and gets the click. Rows without an event are blanked.
	 */
	private void initializeWidget(int widgetId, RemoteViews widgets) {
		int row[][] = {	{R.id.row1, R.id.row1_5_away, R.id.row1_10_away, R.id.row1_15_away},
				{R.id.row2, R.id.row2_5_away, R.id.row2_10_away, R.id.row2_15_away},
				{R.id.row3, R.id.row3_5_away, R.id.row3_10_away, R.id.row3_15_away},
				{R.id.row4, R.id.row4_5_away, R.id.row4_10_away, R.id.row4_15_away}};
		long currentTime = new Date().getTime();

		List<Intent> sortedEvents = getListForWidget(currentTime, widgetId);
		
		for (int rowIdx = 0; rowIdx < row[0].length; rowIdx++) {
			int finalView = row[rowIdx][0];
			if (rowIdx < sortedEvents.size()) {
				Intent calendarEvent = sortedEvents.get(rowIdx);
				long eventStartTime = calendarEvent.getLongExtra("start", 0);
				String eventTitle = calendarEvent.getStringExtra("title");

				long timeDiffMSec = Math.abs(currentTime - eventStartTime);
				if (timeDiffMSec < 15 * 60 * 1000)
					finalView = row[rowIdx][(int) timeDiffMSec / (5 * 60 * 1000) + 1];

				for (int view : row[rowIdx]) {
					if (view == finalView) {
						widgets.setViewVisibility(view, View.VISIBLE);
						widgets.setTextViewText(view, eventTitle + '\n' + 
								DateUtils.formatSameDayTime(eventStartTime, currentTime, DateFormat.SHORT, DateFormat.SHORT));
					}
					else
						widgets.setViewVisibility(view, View.INVISIBLE);
				}

				PendingIntent aPending = createPendingIntentForClick(calendarEvent, rowIdx, widgetId);
				widgets.setOnClickPendingIntent(finalView, aPending);
			}
			else
				for (int viewToClear : row[rowIdx]) {
					widgets.setTextViewText(viewToClear, "");
					widgets.setViewVisibility(viewToClear, View.INVISIBLE);
				}
		}
	}

	/**
	 * Cancels the alarm and drops the receiver; nulling selectedCalendars makes an already posted
	 * readCalendar return at once.
	 */
	@Override
	public void onDestroy() {
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(timerIntent);
		unregisterReceiver(intervalReceiver);
		Log.debug("G2M Widget service onDestroy()");
		_instance = null;
		selectedCalendars = null;
		super.onDestroy();
	}

	/**
	 * Visible calendar id, as a string, to display name; null for no rows, a null cursor or any
	 * exception, which callers treat as nothing to show.
	 */
	public static HashMap<String, String> getCalendarIds(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			final String[] EVENT_PROJECTION = new String[] { 
					CalendarContract.Calendars._ID,                           // 0
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME      // 1
			};

			cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
					CalendarContract.Calendars.VISIBLE + "=1", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// fetching calendars name
				HashMap<String, String> res = new HashMap<String, String>();
				do {
					res.put(String.valueOf(cursor.getLong(0)), cursor.getString(1));
				} while (cursor.moveToNext());
				cursor.close();
				return res;
			}
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e) {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Adds the GoToMeeting events of the cursor to the list.
	 * Returns true if any event of the cursor starts within 16 minutes of now.
	 */
	private boolean fillEvents(Cursor cursor, List<Intent> events, String calendarId) {
		boolean active = false;
		final long currentTime = new Date().getTime();

		// Rewinds so every row is read whatever position the cursor was left at.
		cursor.moveToPosition(-1);

		while (cursor.moveToNext()) {
			String title = cursor.getString(0);
			long begin = cursor.getLong(1);
			Date startDate = new Date(begin);
			
			// Checked before the link filter, so an event with no link still counts as near.
			if (Math.abs(startDate.getTime() - currentTime) <= 16 * 60 * 1000)
				active = true;
			
			String description = cursor.getString(3);
			if (description == null)
				continue;

			// Events whose description has no join link ending in nine digits are skipped.
			Matcher matcher = Pattern.compile("https?://\\w*.gotomeeting.com/join/\\d{9}").
					matcher(description.trim());
			String link = "";
			if (matcher.find())
				link = matcher.group(0);
			if (link.length() == 0)
				continue;
			// Takes the line starting at "Dial", else at "United States: ", then extracts a number
			// from it; with no match it keeps the text from the first "1" on that line.
			String phone = findText(description, "Dial");
			if (phone.length() == 0)
				phone = findText(description, "United States: ");
			
			matcher = Pattern.compile("((\\+\\d{1,3}(-| )?\\(?\\d\\)?(-| )?\\d{1,5})|(\\(?\\d{2,6}\\)?))(-| )?(\\d{3,4})(-| )?(\\d{4})(( x| ext)\\d{1,5}){0,1}").
					matcher(phone);
			if (matcher.find())
				phone = matcher.group(0);
			else
				phone = findText(phone, "1");
			
			// Taken from the "Access Code:" or "Meeting ID:" line and narrowed to the first
			// ddd-ddd-ddd group; without one the whole line is kept.
			String access = findText(description, "Access Code:");
			if (access.length() == 0) {
				access = findText(description, "Meeting ID:");
			}
			matcher = Pattern.compile("\\d{3}-\\d{3}-\\d{3}").matcher(access);
			if (matcher.find())
				access = matcher.group(0);
			Intent calEvent = new Intent();
			calEvent.putExtra("link", link);
			calEvent.putExtra("title", title);
			calEvent.putExtra("descr", description);
			calEvent.putExtra("start", begin);
			calEvent.putExtra("id", calendarId);
			calEvent.putExtra("access", access);
			calEvent.putExtra("phone", phone);
			events.add(calEvent);
		}
		return active;
	}
	
	/**
	 * Returns text from the first match up to the next newline or the end, including the match:
	 * "Dial +1 555\nX" with "Dial" gives "Dial +1 555". Null text or no match gives "".
	 */
	private String findText(String text, String substring) {
		if (text == null)
			return "";
		int start = text.indexOf(substring);
		if (start != -1) {
			int end = text.indexOf("\n", start);
			if (end == -1)
				end = text.length();
			if (end != -1)
				return text.substring(start, end);
		}
		return "";
	}

	/**
	 * Appending begin and end to the Instances URI selects occurrences overlapping two hours ago
	 * to one day ahead. Each visible calendar is queried separately so each event records its
	 * calendar id; the non-short-circuit | runs fillEvents for every calendar. A null cursor
	 * returns false, keeping events already added.
	 */
	private boolean isCalendarEventInInterval(Context context, List<Intent> events) {
		boolean eventNearNow = false;

		ContentResolver contentResolver = getContentResolver();

		// Construct the query with the desired date range.
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

		final long now = new Date().getTime();
		final long SEARCH_START = 2 * 60 * 60 * 1000L; //2 hours
		final long SEARCH_END = 24 * 60 * 60 * 1000L; //1 day

		ContentUris.appendId(builder, now - SEARCH_START);
		ContentUris.appendId(builder, now + SEARCH_END);

		// Submit the query
		HashMap<String, String> calendarIds = getCalendarIds(getBaseContext());
		if (calendarIds == null)
			return false;
		for (String id : calendarIds.keySet()) {
			final String event_selection = CalendarContract.Instances.CALENDAR_ID + "=" + id;
			final String[] event_projection = new String[] {
					CalendarContract.Instances.TITLE,
					CalendarContract.Instances.BEGIN,
					CalendarContract.Instances.END,
					CalendarContract.Instances.DESCRIPTION
			};

			Cursor eventCursor = contentResolver.query(builder.build(), 
					event_projection, event_selection, null,
					"startDay ASC, startMinute ASC");

			if (eventCursor == null) {
				Log.debug("no event cursor");
				return false;
			}
			eventNearNow = fillEvents(eventCursor, events, id) | eventNearNow;
			eventCursor.close();
		}

		return eventNearNow;
	}

	/**
	 * Builds the new list apart, then under the events lock repaints when an event is near (so the
	 * minute views advance), when the count changed or the list is empty, or when any event's
	 * extras differ by Bundle.toString. An exception abandons this run and keeps the old list.
	 */
	private Runnable readCalendar = new Runnable() {

		public void run() {
			if (selectedCalendars == null) {
				return;
			}
			
			List<Intent> newEvents = new ArrayList<Intent>();
			boolean active = false;
			try {
				active = isCalendarEventInInterval(getBaseContext(), newEvents);	
			}
			catch( Exception e)
			{
				e.printStackTrace();
				return;
			}
			synchronized(events) {
				boolean needToRepaint = false;
				if (!active && newEvents.size() == events.size() && newEvents.size() != 0) {
					for (int i = 0; i < events.size(); i++) {
						Intent newEvent = newEvents.get(i);
						Bundle newExtras = newEvent.getExtras();
						Bundle oldExtras = events.get(i).getExtras();
						if (!newExtras.toString().equals(oldExtras.toString())) {
							needToRepaint = true;
							break;
						}
					}
				}
				else 
					needToRepaint = true;
				
				if (needToRepaint) {
					events = newEvents;
					
					fillUI();
				}
			}
		}
	};

	/**
	 * Clearing the list before the read 50 ms later makes the counts differ, so readCalendar
	 * repaints with the new selection.
	 */
	public static void setSelectedCalendars(int widgetId, List<String> newSelection) {
		if (_instance != null) {
			_instance.updateSelectedCalendars(widgetId, newSelection);
			if (_instance != null)
				synchronized(_instance.events) {
					_instance.events.clear();
				}
			mHandler.postDelayed(_instance.readCalendar, 50);
		}
	}

	/**
	 * Same request code and action as createTimer, so FLAG_UPDATE_CURRENT writes the selection
	 * into the intent the running alarm holds; later ticks hand it to onReceive. Only the caption
	 * is redrawn here.
	 */
	private void updateSelectedCalendars(int widgetId, List<String> newList) {
		selectedCalendars.put(widgetId, newList);

		Intent timerIntent = getTimerIntent();

		//passing selected calendars along with the timer broadcast
		timerIntent.putExtra("selected calendars", selectedCalendars);

		this.timerIntent = PendingIntent.getBroadcast(getApplicationContext(), 234325243, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews widgets = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

		updateCalendarListCaption(widgetId, widgets);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		appWidgetManager.updateAppWidget(widgetId, widgets);
	}

	/**
	 * When the widget's selection is as large as the visible calendar list, shows the
	 * all-calendars text in green; otherwise appends each selected calendar's name in quotes. A
	 * widget with no selection keeps its caption.
	 */
	private void updateCalendarListCaption(int widgetId, RemoteViews widgets) {
		Log.debug("G2M widget updateCalendarListCaption");
		HashMap<String, String> calendars = getCalendarIds(getBaseContext());
		if (calendars == null)
			return;

		String caption = getText(R.string.widget_active).toString();
		List<String> cals = selectedCalendars.get(widgetId);
		if (cals != null) {
			if (calendars.size() == cals.size()) {
				caption = caption + getText(R.string.SendToEveryone);
				widgets.setTextColor(R.id.calendarList, Color.GREEN);
			}
			else {
				for (String name : cals)
					caption += "'" + calendars.get(name) + "' ";
			}
			widgets.setTextViewText(R.id.calendarList, caption);
		}
	}

	/**
	 * A number equal to g2mPhone opens the stored link after 3 s and returns "". Otherwise finds
	 * the event whose phone, with spaces, dashes and parentheses removed, equals the number, opens
	 * its link after 4 s, and returns number;access#,1#. Returns "" with no match or no running
	 * service.
	 */
	public static String setDialingPhone(String phone) {
		if (_instance == null)
			return "";

		if (g2mPhone.equals(phone)) {
			mHandler.postDelayed(_instance.new StartG2M(g2mLink, _instance), 3000);
			return "";
		}
			
		synchronized(_instance.events) {
			for (Intent event : _instance.events) {
				String phoneNbr = event.getStringExtra("phone").replaceAll(" ", "").replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "");

				if (phoneNbr.equals(phone)) {
					String link = event.getStringExtra("link");
					mHandler.postDelayed(_instance.new StartG2M(link, _instance), 4000);
					String access = event.getStringExtra("access");
					return phoneNbr + ";" + access + "#,1#";
				}
			}
		}
		return "";
	}

	/**
	 * The link is stored first because dialPhone's non-dialling path opens g2mLink.
	 */
	public void launchSession(Intent intent, Context context) {
		g2mLink = intent.getStringExtra("link");
		dialPhone(intent, context);
	}

}
