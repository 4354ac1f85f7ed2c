/*
 * Declares sending one telemetry log entry, with its outcome passed to a response listener.
 */
package com.seltaren.universal.telemetry;

import com.seltaren.universal.services.IServiceResponseListener;

public interface ITelemetryService
{	
	public void log(final TelemetryService.TelemetryBuilder.LogEntry logEntry, final IServiceResponseListener serviceResponseListener);
}
