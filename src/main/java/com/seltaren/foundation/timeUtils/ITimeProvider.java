package com.seltaren.foundation.timeUtils;

/**
 * Source of the current time in milliseconds.
 */
public interface ITimeProvider {
    public long getCurrentTime();
}
