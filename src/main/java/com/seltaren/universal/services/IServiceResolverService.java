/*
 * Resolves a service for a meeting ID and reports the outcome through the given listener.
 */
package com.seltaren.universal.services;

public interface IServiceResolverService {

    void resolverServiceforMeetingId(String meetingId, IServiceResponseListener responseListener);
}
