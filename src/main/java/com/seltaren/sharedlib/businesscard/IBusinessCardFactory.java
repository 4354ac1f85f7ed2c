package com.seltaren.sharedlib.businesscard;

/**
 * Simple Business card factory interface
 */
public interface IBusinessCardFactory
{
    /**
     * BusinessCardMgr calls this once for the local card and once per received update, caching
     * each result.
     */
    IBusinessCard create();
}
