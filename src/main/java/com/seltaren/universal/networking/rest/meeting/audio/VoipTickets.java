package com.seltaren.universal.networking.rest.meeting.audio;

import android.util.Base64;

/**
 * Keeps each ticket as Base64 text and decodes it on every read, so each byte getter call returns
 * a new array.
 */
public class VoipTickets {
    /** Base64-encoded ticket for the moderator. */
    private String _moderatorBase64 = null;
    /** Base64-encoded ticket for the speaker. */
    private String _speakerBase64 = null;
    /** Base64-encoded ticket for the listener. */
    private String _listenerBase64 = null;

    /**
     * @return The decoded listener ticket, or an empty array if none is set.
     */
    public byte[] getListener() {
        if (_listenerBase64 == null) {
            return new byte[0];
        } else {
            // Text that is not valid Base64 makes this decode throw IllegalArgumentException here,
            // not when the ticket is set.
            return Base64.decode(_listenerBase64, Base64.DEFAULT);
        }
    }

    /**
     * @return Base64-encoded ticket for the listener.
     */
    public String getListenerBase64() {
        return _listenerBase64;
    }

    /**
     * @return The decoded moderator ticket, or an empty array if none is set.
     */
    public byte[] getModerator() {
        if (_moderatorBase64 == null) {
            return new byte[0];
        } else {
            return Base64.decode(_moderatorBase64, Base64.DEFAULT);
        }
    }

    /**
     * @return Base64-encoded ticket for the moderator.
     */
    public String getModeratorBase64() {
        return _moderatorBase64;
    }

    /**
     * @return The decoded speaker ticket, or an empty array if none is set.
     */
    public byte[] getSpeaker() {
        if (_speakerBase64 == null) {
            return new byte[0];
        } else {
            return Base64.decode(_speakerBase64, Base64.DEFAULT);
        }
    }

    /**
     * @return Base64-encoded ticket for the speaker.
     */
    public String getSpeakerBase64() {
        return _speakerBase64;
    }

    /**
     * Same as setListenerBase64. The argument is stored unchanged, so it must already be Base64
     * text.
     */
    public void setListener(String listenerBase64) {
        this._listenerBase64 = listenerBase64;
    }

    public void setListenerBase64(String listenerBase64) {
        this._listenerBase64 = listenerBase64;
    }

    /**
     * Same as setModeratorBase64; stores the Base64 text unchanged.
     */
    public void setModerator(String moderatorBase64) {
        this._moderatorBase64 = moderatorBase64;
    }

    public void setModeratorBase64(String moderatorBase64) {
        this._moderatorBase64 = moderatorBase64;
    }

    /**
     * Same as setSpeakerBase64; stores the Base64 text unchanged.
     */
    public void setSpeaker(String speakerBase64) {
        this._speakerBase64 = speakerBase64;
    }

    public void setSpeakerBase64(String speakerBase64) {
        this._speakerBase64 = speakerBase64;
    }
}
