/*
 * Declares one call that sends an attendee's identity and device details for a meeting, with the
 * result going to a listener.
 */
package com.seltaren.universal.services;

public interface ISessionService
{
	void addAttendeeInfo(String meetingId, long attendeeId, String attendeeName, int deviceType, String deviceName,
                String deviceManufacturer, boolean isMobile, String firstName, String lastName,
                IServiceResponseListener errorListener);
}
