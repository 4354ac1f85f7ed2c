package com.seltaren.universal.foundation.debugging;

/**
 * @class
 * 
 * @brief Enumerated ECResult error values.
 * 
 */
public class ECError extends ECResult
{
    // ---------------------------------------------------------------
    // @section Enumeration Related Error Objects.
    // ---------------------------------------------------------------
    /** @name Enumeration Related ECError Objects.
     * Predefined base enumeration errors.  These errors are pre-associated
     * with their numerical equivalents based on ECResultBases.
     */
    //& @{
    /** The error codes are derived from ECResultBases.eGeneralErrorBase (2001). */
    

    /** General Status Codes. */
    //& @{
    /** No error */
    public static final ECError eNoError = new ECError(ECResultBases.eGeneralErrorBase - 1);
    //& @}
    
    /** Custom/unknown errors. */
    //& @{
    /** Some error error */
    public static final ECError eSomeError = new ECError(ECResultBases.eGeneralErrorBase + 0);
    //& @}
    
    /** Access Related Errors. */
    //& @{
    /** Attempted to initialize with a NULL pointer. */
    public static final ECError eNullPointer = new ECError(ECResultBases.eGeneralErrorBase + 1);
    /** Bad internal handle */
    public static final ECError eBadHandle = new ECError(ECResultBases.eGeneralErrorBase + 2);
    /** No memory for operation */
    public static final ECError eNoMemory = new ECError(ECResultBases.eGeneralErrorBase + 3);
    /** Bad parameter to method */
    public static final ECError eBadParameter = new ECError(ECResultBases.eGeneralErrorBase + 4);
    /** Invalid state an operation requires, but can't complete. */
    public static final ECError eBadState = new ECError(ECResultBases.eGeneralErrorBase + 34);
    /** No access-privileges to perform operation */
    public static final ECError eNoAccess = new ECError(ECResultBases.eGeneralErrorBase + 5);
    /** object in use and can't be accessed */
    public static final ECError eInUse = new ECError(ECResultBases.eGeneralErrorBase + 28);
    /** object uninitialized */
    public static final ECError eNotInitialized = new ECError(ECResultBases.eGeneralErrorBase + 6);
    //& @}
    
    /** Non-data I/O Errors. */
    //& @{
    /** requested object not found. */
    public static final ECError eNotFound = new ECError(ECResultBases.eGeneralErrorBase + 7);
    /** object already exists. */
    public static final ECError eExists = new ECError(ECResultBases.eGeneralErrorBase + 8);
    /** generic I/O error */
    public static final ECError eIOError = new ECError(ECResultBases.eGeneralErrorBase + 9);
    /** Too many items in storage container. */
    public static final ECError eTooMany = new ECError(ECResultBases.eGeneralErrorBase + 10);
    //& @}
    
    /** I/O Status Errors. */
    //& @{
    /** busy, try again later */
    public static final ECError eBusy = new ECError(ECResultBases.eGeneralErrorBase + 11);
    /** incomplete operation */
    public static final ECError eIncomplete = new ECError(ECResultBases.eGeneralErrorBase + 12);
    /** at end of object or container */
    public static final ECError eEnd = new ECError(ECResultBases.eGeneralErrorBase + 13);
    /** Write operation failed due to write protection error. */
    public static final ECError eWriteProtect = new ECError(ECResultBases.eGeneralErrorBase + 29);
    /** Device currently unavailable */
    public static final ECError eNotReady = new ECError(ECResultBases.eGeneralErrorBase + 30);
    //& @}
    
    /** File Storage-Container Related Errors. */
    //& @{
    /** No space left on device (aka disk full) */
    public static final ECError eDiskFull = new ECError(ECResultBases.eGeneralErrorBase + 14);
    /** value for index was out of range */
    public static final ECError eBadIndex = new ECError(ECResultBases.eGeneralErrorBase + 15);
    /** bad format of some object */
    public static final ECError eBadFormat = new ECError(ECResultBases.eGeneralErrorBase + 16);
    //& @}
    
    /** Machine State Errors. */
    //& @{
    /** Called method is not implemented on object. */
    public static final ECError eNotImplemented = new ECError(ECResultBases.eGeneralErrorBase + 17);
    /** bad status (internal logic error). */
    public static final ECError eBadStatus = new ECError(ECResultBases.eGeneralErrorBase + 18);
    /** unexpected error occurred */
    public static final ECError eUnexpected = new ECError(ECResultBases.eGeneralErrorBase + 19);
    /** Unexpected action or state. */
    public static final ECError eExpected = new ECError(ECResultBases.eGeneralErrorBase + 31);
    //& @}
    
    /** Validation Errors. */
    //& @{
    /** Precondition for operation failed. */
    public static final ECError ePreconditionFailed = new ECError(ECResultBases.eGeneralErrorBase + 20);
    /** verify failure */
    public static final ECError eVerifyFailed = new ECError(ECResultBases.eGeneralErrorBase + 21);
    //& @}
    
    /** Protocol Errors. */
    //& @{
    /** generic RPC error */
    public static final ECError eRPC = new ECError(ECResultBases.eGeneralErrorBase + 22);
    /** operation timed out */
    public static final ECError eTimeout = new ECError(ECResultBases.eGeneralErrorBase + 23);
    /** data is not formatted correctly */
    public static final ECError eBadProtocol = new ECError(ECResultBases.eGeneralErrorBase + 24);
    /** Invalid or unknown typecode */
    public static final ECError eInvalidType = new ECError(ECResultBases.eGeneralErrorBase + 25);
    //& @}
    
    /** User Related Errors. */
    //& @{
    /** Operation canceled by user. */
    public static final ECError eUserCanceled = new ECError(ECResultBases.eGeneralErrorBase + 27);
    //& @}
    
    /** Size Related Errors. */
    //& @{
    /** Value passed is too long. */
    public static final ECError eTooLong = new ECError(ECResultBases.eGeneralErrorBase + 32);
    //& @}
    
    /** Sequence Errors. */
    //& @{
    /** Sequential operation called out of order. */
    public static final ECError eBadSequence = new ECError(ECResultBases.eGeneralErrorBase + 33);
    //& @}
    
    /** Error Count -- used for range-checking. */
    //& @{
    /** Upper bound of the enumerated errors. */
    public static final ECError eErrorCount = new ECError(ECResultBases.eGeneralErrorBase + 35);
    //& @}
    //& @}
    
    
    /** Internal object constructor.
     * @param code
     *  Error code to base error object on. 
     */
    ECError(int code)
    {
        // Codes are ECResultBases.eGeneralErrorBase (1000 + 1001 = 2001) plus an offset. For
        // example, eNoError is 2000, eSomeError 2001, eBadState 2035 and eErrorCount 2036. Offsets
        // are not in declaration order. The highest one used is 34, and no constant uses offset
        // 26. A new code needs an unused offset, and eErrorCount must stay above every offset to
        // remain the range upper bound. The constructor is package-private, so only classes in
        // this package can create ECError values. Neither this class nor ECResult overrides
        // equals. A result rebuilt from an int, as ECResultParcel does, is therefore never the
        // same object as these constants, so compare code() values.
        super(code);
    }
}
