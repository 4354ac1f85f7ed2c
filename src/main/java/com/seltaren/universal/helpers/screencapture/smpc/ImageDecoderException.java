package com.seltaren.universal.helpers.screencapture.smpc;

/**
 * A fatal exception encountered while trying to decode an image.
 * 
 */
public class ImageDecoderException extends Exception {
    /**
     * Kept fixed so that serialized instances of this exception stay readable across builds. The
     * class has no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param message Short message about the exception.
     */
    public ImageDecoderException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message Short message about the exception.
     * @param exception The root cause of the exception.
     */
    public ImageDecoderException(String message, Exception exception) {
        super(message, exception);
    }
}
