package com.pelvaro.video;

/**
 *  Told by a VideoRenderer when its stream's rotation changes.
 */

public interface IVideoRendererCallback
{
    void rotationChanged(long streamId, EVideoStreamRotation rotation);
}
