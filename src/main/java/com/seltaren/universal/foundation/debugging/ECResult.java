package com.seltaren.universal.foundation.debugging;

/**
 * Results code from a method or callback.
 */
public class ECResult
{
    // ---------------------------------------------------------------
    // Internal Members.
    // ---------------------------------------------------------------
    /** Stored Result code. */
    protected int _code;
    
    // ---------------------------------------------------------------
    // Constructors.
    // ---------------------------------------------------------------
    /** Constructor.
     * @param code -- Result code.
     */
    public ECResult(int code)
    {
        // Any int is accepted; the value is not checked against the ranges in ECResultBases.
        _code = code;
    }
    
    // ---------------------------------------------------------------
    /** Extract the code.
     * @return int -- The result code.
     */
    public int code()
    {
        // Compare results through this value, because ECResult has no equals or hashCode override.
        return _code;
    }
    
}
