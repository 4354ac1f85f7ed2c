package com.seltaren.foundation.basicLogger;

/**
 * Base of the logging targets: keeps the target's level and passes on
 * the messages at or above it to {@link #log(String)}.
 */
public abstract class LoggingTarget implements ILoggingTarget {

    private int _level;

    /**
     * Initializing constructor.
     * @param level the lowest level that this target receives
     */
    public LoggingTarget(int level) {
        _level = level;
    }

    public int getLevel() {
        return _level;
    }

    public void setLevel(int level) {
        _level = level;
    }

    public void log(int level, String message) {
        if (isWatchingFor(level)) {
            log(message);
        }
    }

    public boolean isWatchingFor(int level) {
        return level >= _level;
    }

    /**
     * Output a message that passed the level check
     * @param msg the message to log
     */
    public abstract void log(String msg);
}
