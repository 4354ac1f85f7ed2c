/*
 * Contract for the two asynchronous lookups, app-store info and build mappings, that report
 * through a listener.
 */
package com.seltaren.universal.services;

public interface IAndroidEPService
{
    public void getAndroidEPMarketInfo(final IServiceResponseListener serviceResponseListener);
    public void getBuildNumberMappings(final IServiceResponseListener serviceResponseListener);
}
