package com.pelvaro.video;

/**
 *  Thrown when a call to the video engine fails.
 */

public class CitrixApiException extends Exception
{
    public CitrixApiException(String message)
    {
        super(message);
    }
}
