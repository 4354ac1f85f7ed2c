package com.pelvaro.video;

/**
 *  Receives the video engine's session events.
 */

public interface IVcEngineCallbackHandler
{
    void connectCompleted(boolean success);

    void disconnectCompleted(boolean success);

    /**
     *  The engine lost the session and could not get it back.
     */
    void sessionReconnectFailed(int reason);
}
