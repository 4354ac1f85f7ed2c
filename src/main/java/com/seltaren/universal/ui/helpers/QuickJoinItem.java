/*
 * Models one entry in a quick-join list. An entry is either a calendar meeting with a join URL and
 * start and end times, or a recurring session known by id and time since last join. compareTo puts
 * meetings in session now first by start time, then other calendar meetings by start time, then
 * recurring ones by priority and elapsed time. Equality and hashing rest on the session id alone,
 * and getSubTitle builds the time line shown under the title.
 */
package com.seltaren.universal.ui.helpers;

import android.content.Context;
import android.text.format.DateUtils;

import com.seltaren.android.gotomeeting.R;

import java.text.DateFormat;
import java.util.Calendar;

public class QuickJoinItem implements Comparable<QuickJoinItem>
{
	private boolean _isRecurring;
	/**
	 * Set only for recurring items; calendar items keep 0 here, and recurring items keep 0 start
	 * and end times.
	 */
	private long _millisSinceLastJoin;
	private boolean _isAllDay;
	private String _joinUrl;
	private String _sessionId;
	private String _title;
	private long _startTimeInMillis;
	private long _endTimeInMillis;

	private QuickJoinItem()
	{
	}

	public QuickJoinItem(String sessionId, String title, long millisSinceLastJoin)
	{
		_sessionId = sessionId;
		_title = title;
		_isRecurring = true;
		_millisSinceLastJoin = millisSinceLastJoin;
	}

	public QuickJoinItem(String joinUrl, String title, boolean isAllDay, long startTimeInMillis, long endTimeInMillis)
	{
		_joinUrl = joinUrl;
		_title = title;
		_isRecurring = false;
		_isAllDay = isAllDay;
		_startTimeInMillis = startTimeInMillis;
		_endTimeInMillis = endTimeInMillis;
		// The last nine characters of the URL become the id, split into groups of three. A URL
		// ending in 123456789 gives 123-456-789, and the lookahead keeps a dash off the end. A URL
		// shorter than nine characters throws.
		_sessionId = _joinUrl.substring(_joinUrl.length() - 9).replaceAll("(.{3})(?!$)", "$1-");
	}

	private int getPriority()
	{
		final double msInDay = 1000.0 * 60 * 60 * 24;
		// Whole days, rounded down: 2.9 days gives 2 and priority 1. Exactly 7 days gives 2, 14
		// gives 3, and 30 or 31 gives 4. Any other count, such as 5, gives 4 + 5 = 9, and lower
		// values sort first.
		int days = (int) (_millisSinceLastJoin / msInDay);

		if (days < 3)
		{
			return 1;
		}

		if (days == 7)
		{
			return 2;
		}

		if (days == 14)
		{
			return 3;
		}

		if (days == 30 || days == 31)
		{
			return 4;
		}

		return 4 + days;
	}

	private boolean isInSession()
	{
		boolean isInSession = false;

		if (!_isRecurring)
		{
			// An all-day meeting counts when its start or end falls today. A timed one counts when
			// now is after the start and no later than the end.
			if (_isAllDay && (DateUtils.isToday(_startTimeInMillis) || DateUtils.isToday(_endTimeInMillis)))
			{
				isInSession = true;
			}
			else if (System.currentTimeMillis() > _startTimeInMillis && System.currentTimeMillis() <= _endTimeInMillis)
			{
				isInSession = true;
			}
		}

		return isInSession;
	}

	@Override
	public int compareTo(QuickJoinItem another)
	{
		boolean thisIsInSession = this.isInSession();
		boolean anotherIsInSession = another.isInSession();

		if (thisIsInSession && !anotherIsInSession)
		{
			return -1;
		}
		if (thisIsInSession && anotherIsInSession)
		{
			if (this._startTimeInMillis < another._startTimeInMillis)
			{
				return -1;
			}
			else if (this._startTimeInMillis == another._startTimeInMillis)
			{
				return 0;
			}
			return 1;
		}
		else if (!thisIsInSession && anotherIsInSession)
		{
			return 1;
		}
		else
		{
			// When neither item is in session, calendar items come before recurring ones.
			if (!this._isRecurring && another._isRecurring)
			{
				return -1;
			}
			else if (!this._isRecurring && !another._isRecurring)
			{
				if (this._startTimeInMillis < another._startTimeInMillis)
				{
					return -1;
				}
				else if (this._startTimeInMillis == another._startTimeInMillis)
				{
					return 0;
				}
				return 1;
			}
			else if (this._isRecurring && !another._isRecurring)
			{
				return 1;
			}
			else
			{
				if (this.getPriority() != another.getPriority())
				{
					// For example, 7 days against 5 days gives 2 - 9 = -7, so the weekly item
					// sorts first.
					return this.getPriority() - another.getPriority();
				}
				else
				{
					// With equal priorities, the shorter time since the last join comes first.
					Long currLong = new Long(this._millisSinceLastJoin);
					Long anotherLong = new Long(another._millisSinceLastJoin);
					return currLong.compareTo(anotherLong);
				}
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (o instanceof QuickJoinItem)
		{
			QuickJoinItem other = (QuickJoinItem) o;
			// A null session id on this item throws here.
			return this.getSessionId().equals(other.getSessionId());
		}
		return false;
	}

	public long getEndTime()
	{
		return _endTimeInMillis;
	}

	public String getJoinUrl()
	{
		return _joinUrl;
	}

	public String getSessionId()
	{
		return _sessionId;
	}

	public long getStartTime()
	{
		return _startTimeInMillis;
	}

	public String getSubTitle(Context context)
	{
		java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);

		StringBuilder builder = new StringBuilder();

		// Shifting the start back by a fixed 24 hours tests whether it falls tomorrow.
		if (DateUtils.isToday(_startTimeInMillis - 24 * 3600 * 1000))
		{
			builder.append(context.getString(R.string.Tomorrow) + ", ");
		}

		if (_isRecurring)
		{
			builder.append(context.getString(R.string.Recurring));
		}
		else if (_isAllDay)
		{
			builder.append(context.getString(R.string.All_Day_Event));
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(_startTimeInMillis);
			builder.append(format.format(calendar.getTime()));

			builder.append(" - ");

			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(_endTimeInMillis);
			builder.append(format.format(calendar.getTime()));
		}

		return builder.toString();
	}

	public String getTitle()
	{
		return _title;
	}

	@Override
	public int hashCode()
	{
		return getSessionId().hashCode();
	}
}
