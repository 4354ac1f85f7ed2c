/*
 * Carries no state or behaviour; each Scheduler creates one and returns it from getLock.
 */
package com.seltaren.platform.schedulingLayer;

public class SchedulerLock {
}
