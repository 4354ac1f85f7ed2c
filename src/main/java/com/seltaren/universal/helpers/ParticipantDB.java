/*
 * Holds the local user's participant ID, name and email behind synchronized accessors. The single
 * instance registers with the meeting model when it is created, so that model's name and email
 * change callbacks overwrite the fields. The other meeting callbacks are ignored.
 */
package com.seltaren.universal.helpers;

import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;

public class ParticipantDB implements IMeetingModel.MeetingModelListener
{
    private static ParticipantDB _db;

    /**
     * -1 until setMyID assigns an ID.
     */
    private int                  _myID    = -1;
    private String               _myName  = "";

    private String               _myEmail = "";


    public static synchronized ParticipantDB getParticipantDB()
    {
        if (_db == null)
        {
            // Registration happens once, together with creation, so each change is delivered to
            // one instance only once.
            _db = new ParticipantDB();
            MeetingModel.getInstance().registerListener(_db);
        }
        return _db;
    }

    public synchronized String getMyEmail()
    {
        return _myEmail;
    }

    public synchronized int getMyID()
    {
        return _myID;
    }

    public synchronized String getMyName()
    {
        return _myName;
    }

    @Override
    public void onMeetingIdChanged(String oldMeetingId)
    {
        // Ignore meetingId Changed
    }

    @Override
    public synchronized void onUserEmailChanged(String userEmail)
    {
        // Set by the meeting model callback and by setMyEmail alike; whichever runs last wins.
        _myEmail = userEmail;
    }

    @Override
    public synchronized void onUserNameChanged(String userName)
    {
        _myName = userName;
    }

    public synchronized void setMyEmail(String myEmail)
    {
        _myEmail = myEmail;
    }

    public synchronized void setMyID(int myID)
    {
        _myID = myID;
    }

    public synchronized void setMyName(String myName)
    {
        _myName = myName;
    }

    @Override
    public void updateMeetingInfo(IMeetingInfo meetingInfo)
    {
        // ignore meetingInfo
    }

    @Override
    public void updateMeetingTitle(String meetingTitle)
    {
        // ignore
    }

    @Override
    public void updateOrganizer(String organizer)
    {
        // ignore
    }

    @Override
    public void updatePresenter(String presenter)
    {
     // ignore
    }
}
