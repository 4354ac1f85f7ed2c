package com.seltaren.universal.helpers;

/**
 * DEBUG_LISTENERS is a compile-time constant, so javac drops code guarded by it while it is false.
 */
public class ConditionalDebugCode
{
    /**
     * Set DEBUG_LISTENERS to true to enable additional debugging of
     * listener memory management.
     */
    public static final boolean DEBUG_LISTENERS = false;
}
