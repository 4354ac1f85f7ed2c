/*
 * Declares getters for a webinar registration URL built from a webinar key, and for the meeting
 * and webinar service URLs.
 */
package com.seltaren.universal.services;

/**
 * IURLService
 *
 */
public interface IURLService {

    String getWebinarResgistrationURL(String webinarKey);

    String getMeetingServiceUrl();

    String getWebinarServiceUrl();
}
