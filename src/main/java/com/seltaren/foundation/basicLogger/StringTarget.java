package com.seltaren.foundation.basicLogger;

/**
 * A implementation of the ILoggingTarget interface that simply 
 * stores all logging messages in a string.
 */
public class StringTarget extends LoggingTarget {

    private StringBuffer _content;

    /**
     * Initializing constructor.
     */
    public StringTarget(int level) {
        super(level);
        _content = new StringBuffer();
    }
    
    /**
     * Log a message
     * @param msg the message to log
     */
    public void log(String msg) {
        // A null message is skipped rather than appended as the text "null".
        if (msg != null) {
            _content.append(msg).append("\n");
        }
    }

    /**
     * Output the logged information
     */
    public String toString() {
        return _content.toString();
    }

    public void dispose() {
        // After this, log and toString throw NullPointerException, so call it only once the target
        // is finished with.
        _content = null;
    }
}
