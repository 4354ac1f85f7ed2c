/*
 * Contract for joining a meeting session, with the result reported to a listener, and for
 * querying, pausing and resuming its polling.
 */
package com.seltaren.universal.services;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;

public interface IJoinSessionService
{
    public boolean isPolling();
    public void join(IJoinMeetingFlowSession joinSession, final IServiceResponseListener serviceResponseListener);
    public void pausePolling();
    public void resumePolling();
}
