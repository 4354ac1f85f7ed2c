package com.pelvaro.gotomeeting.free.controllers;

import com.pelvaro.gotomeeting.free.ui.VideoStream;

/**
 * This is the interface for a session in a GoToMeeting Free session.
 */
public interface IG2MFreeSession {

    /**
     * This is used to report errors when joining a session.
     */
    enum ErrorCode {

        /**
         * Authentication with firebase failed.
         */
        FIREBASE_AUTHENTICATION_ERROR,

        /**
         * Authentication with the GoToMeeting API failed.
         */
        API_AUTHENTICATION_ERROR,

        /**
         * Getting room info from the GoToMeeting API failed.
         */
        API_ROOM_INFO_ERROR,

        /**
         * Parsing the server's JSON response failed.
         */
        JSON_PARSE_ERROR,

        /**
         * The server returned an unexpected error when attempting to join.
         */
        SERVER_ERROR,

        /**
         * Received a 404 NOT_FOUND response from the server when attempting to join.
         */
        NOT_FOUND_ERROR,

        /**
         * The room is currently locked.
         */
        ROOM_LOCKED,

        /**
         * Unknown error when joining.
         */
        UNKNOWN_ERROR
    }

    /**
     * This listener is used for callbacks when joining a session.
     */
    interface JoinListener {

        /**
         * Callback for when the join was successful and all relevant requests to add the user to the session succeeded.
         */
        void onJoinSuccessful();

        /**
         * Callback for when the join was not successful.
         *
         * param errorCode ErrorCode describing the error that occurred while joining the session.
         */
        void onJoinFailed(ErrorCode errorCode);
    }

    /**
     * This is the listener passed into the registerSessionListener method to receive callbacks about video streams.
     */
    interface SessionListener {

        /**
         * This method is called when a session has been left.
         */
        void onLeft();

        /**
         * Called when a reconnect attempt has started.
         */
        void onReconnecting();

        /**
         * Called when a reconnect attempt has succeeded.
         */
        void onReconnectSuccessful();

        /**
         * Called when a reconnect attempt has failed.
         */
        void onReconnectFailed();

        /**
         * Called when a remote webcam stream has been added.
         *
         * param VideoStream a representation of the remote webcam stream added
         */
        void onRemoteWebcamStreamAdded(VideoStream videoStream);

        /**
         * Called when a remote webcam stream has been removed.
         *
         * param VideoStream a representation of the remote webcam stream removed
         */
        void onRemoteWebcamStreamRemoved(VideoStream videoStream);

        /**
         * Called when remote screensharing has started.
         *
         * param VideoStream a representation of the remote screenshare stream shared
         */
        void onRemoteScreensharingAdded(VideoStream videoStream);

        /**
         * Called when remote screensharing has stopped.
         *
         * param VideoStream a representation of the remote screenshare stream removed
         */
        void onRemoteScreensharingRemoved(VideoStream videoStream);

        /**
         * Called when remote document sharing has started.
         */
        void onRemoteDocumentSharingAdded();

        /**
         * Called when remote document sharing has stopped.
         */
        void onRemoteDocumentSharingRemoved();
    }

    /**
     * Joins a GoToMeeting Free session.
     *
     * @param listener an object implementing the JoinListener interface so callbacks can be received.
     */
    void join(JoinListener listener);

    /**
     * Leaves a GoToMeeting Free session.
     */
    void leave();

    /**
     * Register a SessionListener which will be used for callbacks for video streams.
     *
     * @param sessionListener optional SessionListener that will receive callbacks when remote video streams are
     *                        added or removed
     */
    void registerSessionListener(SessionListener sessionListener);

    /**
     * Removes the SessionListener so that no more callbacks will be received.
     */
    void unregisterSessionListener();

    /**
     * Get the local webcam stream
     *
     * @return a {@link VideoStream} containing these local webcam stream.
     */
    VideoStream getLocalWebcamVideoStream();

    /**
     * Returns the current audio state of the local stream.
     *
     * @return Boolean indicating enabled if true, muted if false
     */
    Boolean getLocalStreamAudioState();

    /**
     * Returns the current video state of the local stream.
     *
     * @return Boolean indicating enabled if true, disabled if false
     */
    Boolean getLocalStreamVideoState();

    /**
     * Sets the audio state of the local stream.
     *
     * @param enabled Boolean indicating enabled if true, muted if false
     */
    void setLocalStreamAudioState(Boolean enabled);

    /**
     * Sets the video state of the local stream.
     *
     * @param enabled Boolean indicating enabled if true, disabled if false
     */
    void setLocalStreamVideoState(Boolean enabled);

    /**
     * Returns the identifier of the session this object was created for.
     */
    String getSessionId();

    /**
     * Returns whether or not the document window is currently showing.
     *
     * @return boolean indicating if the document feature is currently showing
     */
    boolean isDocumentSharing();

    /**
     * Returns the web URL of the session.
     */
    String getWebUrl();
}
