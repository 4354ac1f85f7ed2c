package com.seltaren.android.gotomeeting;

/**
 * Holds the results of the last parseURL call; both fields start empty.
 */
public class ParseURL
{
    private String _meetingId = "";
    private String _brokerUrl = "";

    //The following method will attempt to parse the join URL that was passed to the app,
    //to load session info (broker, meetingid).
    public boolean parseURL(String joinMeetingUrl)
    {
        boolean bFoundGoodUrl = true;  

        /*
         //Parse out the url to get broker and meetingid 
         expected form: https://<broker host>/join/<9-digit meeting id>
         */

        int index = joinMeetingUrl.indexOf("/join/");
        if (index == -1)
            bFoundGoodUrl = false;
        else
        {
            //Found /join/ get the meetingId next to it
            _meetingId = joinMeetingUrl.substring(index + "/join/".length()); //$NON-NLS-1$
            if (_meetingId.length() != 9 || joinMeetingUrl.indexOf("://") == -1) //$NON-NLS-1$
                bFoundGoodUrl = false;
            else
            {
                _brokerUrl = joinMeetingUrl.substring(joinMeetingUrl.indexOf("://")); //$NON-NLS-1$
                _brokerUrl = _brokerUrl.substring("://".length()); //$NON-NLS-1$                
                _brokerUrl = _brokerUrl.substring(0, _brokerUrl.indexOf("/")); //$NON-NLS-1$
                if (isBrokerHost(_brokerUrl)) //$NON-NLS-1$

                {
                    //Valid join
                    bFoundGoodUrl = true;
                }
                else
                {
                    bFoundGoodUrl = false;
                }
            }
        }

        // On a false result the fields may already hold values from this attempt, so read them
        // only after true.
        return bFoundGoodUrl;
    }

    /**
     * The host must end in ".gotomeeting.com", so the bare "gotomeeting.com" is rejected. It may
     * contain only letters, digits, '-' and '.'; isLetterOrDigit also admits non-ASCII letters.
     */
    private static boolean isBrokerHost(String host)
    {
        if (!host.endsWith(".gotomeeting.com")) //$NON-NLS-1$
            return false;
        for (int i = 0; i < host.length(); i++)
        {
            char c = host.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '.')
                return false;
        }
        return true;
    }

    public String getMeetingID()
    {
        return _meetingId;
    }

    public String getBrokerUrl()
    {
        return _brokerUrl;
    }
}
