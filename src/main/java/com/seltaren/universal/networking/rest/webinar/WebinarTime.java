/*
 * Holds a start and end Date pair that sorts by start time alone and counts as equal only when
 * both dates match.
 */
package com.seltaren.universal.networking.rest.webinar;

import java.util.Date;

public class WebinarTime implements Comparable
{
    WebinarTime(Date startTime, Date endTime)
    {
        _startTime = startTime;
        _endTime = endTime;
    }

    /**
     * Ordering uses only the start time, so two values with the same start and different ends
     * compare as 0 while equals returns false. A null start time, or an argument that is not a
     * WebinarTime, throws.
     */
    @Override
    public int compareTo(Object arg)
    {
        WebinarTime input = (WebinarTime) arg;
        if (_startTime.before(input._startTime))
        {
            return -1;
        }
        else if (_startTime.after(input._startTime))
        {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object arg)
    {
        if (!(arg instanceof WebinarTime))
        {
            return false;
        }
        WebinarTime input = (WebinarTime) arg;
        if (_startTime.equals(input._startTime) && _endTime.equals(input._endTime))
        {
            return true;
        }

        return false;
    }

    public Date getEndTime()
    {
        return _endTime;
    }

    public Date getStartTime()
    {
        return _startTime;
    }

    @Override
    public int hashCode()
    {
        // Sums both hash codes so that values equal under equals hash alike; both dates must be
        // non-null here, as they must be in equals.
        return _startTime.hashCode() + _endTime.hashCode();
    }

    public void setEndTime(Date endTime)
    {
        _endTime = endTime;
    }

    public void setStartTime(Date startTime)
    {
        _startTime = startTime;
    }

    private Date _startTime;
    private Date _endTime;
}
