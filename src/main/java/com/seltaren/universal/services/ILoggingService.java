/*
 * Sends one built log entry; ChatService passes a null listener when it needs no reply.
 */
package com.seltaren.universal.services;

public interface ILoggingService
{
    void log(LoggingService.LogBuilder.LogEntry entry, IServiceResponseListener serviceResponseListener);
}
