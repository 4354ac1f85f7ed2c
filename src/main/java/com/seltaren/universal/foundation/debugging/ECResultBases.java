package com.seltaren.universal.foundation.debugging;

/**
 * @class
 * 
 * @brief Base offset values for all result-code values.
 */
public class ECResultBases 
{
    // ---------------------------------------------------------------
    // Public Declarations.
    // ---------------------------------------------------------------
    /** Hard base values. Don't touch these. */
    //&  @{
    /** Used when no error is present. */ 
    public static final int eUndefined = 0;
    /** Defines the lower bounds of hard-coded error values. */
    public static final int eBaseLowerBound = eUndefined;
    /** Defines the upper bounds of hard-coded error values. */
    public static final int eBaseUpperBound = 20000;
    //& @}

    /** General soft pre-defined error range. */
    //&  @{
    /** Base value for invalid, non-specific error codes. */
    public static final int eStatusBase = eBaseLowerBound + 1000;
    /** Max allowed value for invalid, non-specific error codes. */
    public static final int eStatusMax = eStatusBase + 499;

    /** Base value for valid, non-specific error codes. */
    public static final int eGeneralErrorBase = eStatusBase + 1001;
    /** Max allowed value for valid, non-specific error codes. */
    public static final int eGeneralErrorMax = eGeneralErrorBase + 998;
    //& @}

    /** ICAF Hard-Coded Base Values. */
    //&  @{
    /** Base value for network status codes. */
    public static final int eNetworkStatusBase = eStatusMax + 1;
    /** Max allowed value for network status codes. */
    public static final int eNetworkStatusMax = eNetworkStatusBase + 499;

    /** Base value where custom-error codes have been reserved for ThreadPool/Thread based errors. */
    public static final int eThreadErrorBase = eGeneralErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for ThreadPool/Thread based errors. */
    public static final int eThreadErrorMax = eThreadErrorBase + 499;

    /** Base value where custom-error codes have been reserved for EC-based errors. */
    public static final int eProcessErrorBase = eThreadErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for EC-based errors. */
    public static final int eProcessErrorMax = eProcessErrorBase + 499;

    /** Base value where custom-error codes have been reserved for Network-based errors. */
    public static final int eNetworkErrorBase = eProcessErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Network-based errors. */
    public static final int eNetworkErrorMax = eNetworkErrorBase + 999;

    /** Base value where custom-error codes have been reserved for Compression-based errors. */
    public static final int eCompressionErrorBase = eNetworkErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Compression-based errors. */
    public static final int eCompressionErrorMax = eCompressionErrorBase + 999;

    /** Base value where custom-error codes have been reserved for Multicast-based errors. */
    public static final int eMulticastErrorBase = eCompressionErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Multicast-based errors. */
    public static final int eMulticastErrorMax = eMulticastErrorBase + 999;

    /** Base value where custom-error codes have been reserved for Broker-based errors. */
    public static final int eBrokerErrorBase = eMulticastErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Broker-based errors. */
    public static final int eBrokerErrorMax = eBrokerErrorBase + 999;

    /** Base value where custom-error codes have been reserved for Rpc-based errors. */
    public static final int eRpcErrorBase = eBrokerErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Rpc-based errors. */
    public static final int eRpcErrorMax = eRpcErrorBase + 999;

    /** Base value where custom-error codes have been reserved for Security-based errors. */
    public static final int eSecurityErrorBase = eRpcErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Security-based errors. */
    public static final int eSecurityErrorMax = eSecurityErrorBase + 999;

    /** Base value where custom-error codes have been reserved for ScreenSharing-based errors. */
    public static final int eScreenSharingErrorBase = eSecurityErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for ScreenSharing-based errors. */
    public static final int eScreenSharingErrorMax = eScreenSharingErrorBase + 499;

    /** Base value where custom-error codes have been reserved for WindowsSecurity-based errors. */
    public static final int eWindowsSecurityErrorBase = eScreenSharingErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for WindowsSecurity-based errors. */
    public static final int eWindowsSecurityErrorMax = eWindowsSecurityErrorBase + 499;
    
    /** Base value where custom-error codes have been reserved for Voip-based errors. */
    public static final int eVoipErrorBase = eWindowsSecurityErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Voip-based errors. */
    public static final int eVoipErrorMax = eVoipErrorBase + 999;
    
    /** Base value where custom-error codes have been reserved for Device-based errors. */
    public static final int eDeviceErrorBase = eVoipErrorMax + 1;
    /** Max allowed value where custom-error codes have been reserved for Device-based errors. */
    public static final int eDeviceErrorMax = eDeviceErrorBase + 1249;
    //& @}
}
