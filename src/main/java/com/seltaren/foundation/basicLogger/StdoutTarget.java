package com.seltaren.foundation.basicLogger;

/**
 * A implementation of the ILoggingTarget that simply sends 
 * all output to stdout.
 */
public class StdoutTarget extends LoggingTarget {

    /**
     * Initializing constructor.
     */
    public StdoutTarget(int level) {
        super(level);
    }
    
    /**
     * Log a message
     * @param msg the message to log
     */
    public void log(String msg) {
        // println adds the line separator, so messages need no trailing newline of their own.
        System.out.println(msg);
    }
}
