package com.pelvaro.video;

import android.view.SurfaceView;

/**
 *  Interface represeting a Citrix Video engine.
 *  <p/>
 *  This is a singleton class.
 */

public interface IVcEngine {

    /**
     *  Connect to the video cluster
     */
    void connect(String clusterAddr, String roomId, String logonPwd)
        throws CitrixApiException;

    /**
     *  Disconnect
     */
    void disconnect()
        throws CitrixApiException;

    /**
     *  Sets the callback that receives video destinations.
     */
    void setVideoDestinationCallback(IVideoDestinationCallback destCb)
        throws CitrixApiException;

    /**
     *  Removes the callback.
     */
    void removeVideoDestinationCallback()
        throws CitrixApiException;

    /**
     *  getStatsForLogging
     */
    String getStatsForLogging ()
        throws  CitrixApiException;

    /**
     *  Starts sending video.
     *  <p/>
     *  @param destination View used to preview the camera.
     *  @param capturerDeviceId Used to identify the video input.
     */
    void startSendingVideo(SurfaceView destination, int capturerDeviceId)
        throws CitrixApiException;

    /**
     *  Stops sending video.
     */
    void stopSendingVideo()
        throws CitrixApiException;
};
