/*
 * Read-only view of a service's base URL and its legacy and webinar flags.
 */
package com.seltaren.universal.services;

public interface ICOLService
{

    public abstract String getBaseURL();

    public abstract boolean isLegacy();

    public abstract boolean isWebinar();

}
