/*
 * Mutable holder for three message strings, one each for listener, moderator and speaker. Each
 * field starts null and each setter stores its value without checks.
 */
package com.seltaren.universal.networking.rest.meeting.audio;

/**
 * Holds the private messages for listeners, moderators and speakers.
 */
public class PrivateMessages {
    private String _listener;
    private String _moderator;
    private String _speaker;


    public String getListener() {
        return _listener;
    }

    public String getModerator() {
        return _moderator;
    }

    public String getSpeaker() {
        return _speaker;
    }

    public void setListener(String listener) {
        this._listener = listener;
    }

    public void setModerator(String moderator) {
        this._moderator = moderator;
    }

    public void setSpeaker(String speaker) {
        this._speaker = speaker;
    }
}
