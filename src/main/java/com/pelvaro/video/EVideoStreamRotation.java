package com.pelvaro.video;

/**
 *  Rotation of a video stream, in the quarter turns the engine reports.
 */

public enum EVideoStreamRotation
{
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
