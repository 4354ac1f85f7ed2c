package com.seltaren.android.gotomeeting.net.rest.webinar;

import java.util.Date;

/**
 * A start and end time of a webinar, ordered by start time.
 */
public class WebinarTime implements Comparable{
    /** The date and time that this period ends. */
    private Date _endTime;
    /** The date and time that this period begins. */
    private Date _startTime;


    public WebinarTime(Date startTime, Date endTime) {
        _startTime = startTime;
        _endTime = endTime;
    }

    /**
     * Orders by start time only, so two periods with the same start compare as 0 even if their
     * ends differ. Both start times must be non-null.
     */
    @Override
    public int compareTo(Object anotherTime) {
        WebinarTime otherTime = (WebinarTime) anotherTime;
        if (_startTime.before(otherTime._startTime)) {
            return -1;
        } else if (_startTime.after(otherTime._startTime)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        WebinarTime wt = (WebinarTime) o;
        // Unlike compareTo, equality also needs matching end times.
        return _startTime.equals(wt._startTime) && _endTime.equals(wt._endTime);
    }

    public Date getEndTime() {
        return _endTime;
    }

    public Date getStartTime() {
        return _startTime;
    }

    @Override
    public int hashCode() {
        // Uses both dates, matching equals.
        return _startTime.hashCode() + _endTime.hashCode();
    }

    public void setEndTime(Date endTime) {
        this._endTime = endTime;
    }

    public void setStartTime(Date startTime) {
        this._startTime = startTime;
    }
}
