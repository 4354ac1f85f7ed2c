package com.pelvaro.video;

/**
 *  Told of the video streams that the engine receives.
 */

public interface IVideoDestinationCallback
{
    void videoStreamAdded(VideoStream stream);

    void videoStreamRemoved(VideoStream stream);
}
