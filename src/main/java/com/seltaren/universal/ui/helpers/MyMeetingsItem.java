/*
 * Pairs a meeting's details with its audio details as one entry in the meeting list, and defines
 * how entries sort and when two are the same. Sorting puts in-session meetings first, then
 * recurring meetings by subject ignoring case, then one-time meetings by start time. Equality
 * depends only on the meeting ID, so two entries with different audio info but the same ID are
 * equal.
 */
package com.seltaren.universal.ui.helpers;

import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;

public class MyMeetingsItem implements Comparable<MyMeetingsItem>
{
    private IAudioInfo _audioInfo;
    private IMeetingInfo _meetingInfo;

    public MyMeetingsItem(IMeetingInfo meetingInfo, IAudioInfo audioInfo)
    {
        _meetingInfo = meetingInfo;
        _audioInfo = audioInfo;
    }

    /**
     * The in-session check runs before the recurring check, so an in-session one-time meeting
     * sorts before a recurring one that is not in session. Among meetings not in session,
     * recurring ones come first; for example, recurring subjects "alpha" and "Beta" order "alpha"
     * first, and one-time meetings follow by start time.
     */
    public int compareTo(MyMeetingsItem i)
    {
        IMeetingInfo thisMeetingInfo = this.getMeetingInfo();
        IMeetingInfo otherMeetingInfo = i.getMeetingInfo();
        // Items with the same meeting ID compare as 0 before any other rule, which keeps compareTo
        // in step with equals for them.
        if (i == null || this.equals(i))
        {
            return 0;
        }
        else if (thisMeetingInfo.isInSession() && !otherMeetingInfo.isInSession())
        {
            return -1;
        }
        else if (otherMeetingInfo.isInSession() && !thisMeetingInfo.isInSession())
        {
            return 1;
        }
        else
        {
            if (thisMeetingInfo.isRecurring() && otherMeetingInfo.isRecurring())
            {
                return thisMeetingInfo.getSubject().compareToIgnoreCase(otherMeetingInfo.getSubject());
            }
            else if (thisMeetingInfo.isRecurring() == false && otherMeetingInfo.isRecurring() == false)
            {
                return thisMeetingInfo.getStartTime().compareTo(otherMeetingInfo.getStartTime());
            }
            else if (thisMeetingInfo.isRecurring() && otherMeetingInfo.isRecurring() == false)
            {
                return -1;
            }
            else if (thisMeetingInfo.isRecurring() == false && otherMeetingInfo.isRecurring())
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Determine if the meetingInfo is equivalent to this one or not
     * Two MyMeetingsItems would be the same if they both contained the same meeting ID
     */
    @Override
    public boolean equals(Object o)
    {
        boolean isSame = false;

        if (this == o)
        {
            isSame = true;
        }else if (o == null || getClass() != o.getClass())
        {
            isSame = false;
        }else
        {
            IMeetingInfo otherInfo = ((MyMeetingsItem) o).getMeetingInfo();
            // Only the meeting ID is compared; subject, start time and audio info play no part.
            if (otherInfo.getMeetingId().equals(this.getMeetingInfo().getMeetingId()))
            {
                isSame = true;
            }
        }

        return isSame;
    }

    public IAudioInfo getAudioInfo()
    {
        return _audioInfo;
    }

    public void setAudioInfo(IAudioInfo audioInfo)
    {
        _audioInfo = audioInfo;
    }

    public IMeetingInfo getMeetingInfo()
    {
        return _meetingInfo;
    }

    /**
     * Replacing the meeting info changes what equals and compareTo use for this item.
     */
    public void setMeetingInfo(IMeetingInfo meetingInfo)
    {
        _meetingInfo = meetingInfo;
    }
}
