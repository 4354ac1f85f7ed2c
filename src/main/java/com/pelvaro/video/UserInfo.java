package com.pelvaro.video;

/**
 *  The participant a VideoStream comes from; made by the native engine.
 */

public final class UserInfo
{
    private final String _displayName;

    private UserInfo(String displayName)
    {
        _displayName = displayName;
    }

    public String getDisplayName()
    {
        return _displayName;
    }
}
