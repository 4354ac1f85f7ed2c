/*
 * Accumulates a count of executed tasks. Schedule adds each run's executed-task count through
 * incrementRanTaskCount; callers can read the total, overwrite it or reset it to zero.
 */
package com.seltaren.platform.schedulingLayer.schedules;

public class SchedulerStatistics {
    private int _ranTaskCount;

    public SchedulerStatistics () {
        _ranTaskCount = 0;
    }

    public void setRanTaskCount(int value) {
        _ranTaskCount = value;
    }

    public int getRanTaskCount() {
        return _ranTaskCount;
    }

    public void incrementRanTaskCount(int value) {
        _ranTaskCount += value;
    }

    public void reset() {
        _ranTaskCount = 0;
    }
}
