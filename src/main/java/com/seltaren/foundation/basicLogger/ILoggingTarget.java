package com.seltaren.foundation.basicLogger;

/**
 * A target that can receive and display log messages.
 */
public interface ILoggingTarget {

    /**
     * @return the level at which this target receives messages
     */
    public int getLevel();
    
    /**
     * Set the level at which messages are received
     * @param level the level at which messages are received
     */
    public void setLevel(int level);
    
    /**
     * Log a message at a given level
     * @param level the level to associate with the message
     * @param message the message to log
     */
    public void log(int level, String message);
    
    /**
     * Determine if the target is watching for a certain level
     * @param level the level to determine if its being watched
     * @return true if the target WILL receive messages sent at the 
     * given level.
     */
    public boolean isWatchingFor(int level);
 
}
