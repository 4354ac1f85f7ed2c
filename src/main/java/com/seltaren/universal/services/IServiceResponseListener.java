/*
 * Defines the callback that receives a REST result as an integer status code plus an untyped
 * payload, along with the shared table of status codes.
 */
package com.seltaren.universal.services;

/**
* Handles the response of a REST request
*
*/
public interface IServiceResponseListener
{
    /**
     * OK is 1 and AUTHORIZATION_FAILED is 0, so a zero status does not mean success; every code
     * here is implicitly a public static final int.
     */
    static int OK = 1;
    static int AUTHORIZATION_FAILED = 0;
    static int UNRECOVERABLE_ERROR = 2;
    static int MEETING_DOES_NOT_EXIST = 3;
    static int SESSION_DOES_NOT_EXIST = 4;
    static int MEETING_ALREADY_IN_PROGRESS = 5;
    static int OTHER_MEETING_ALREADY_IN_PROGRESS = 6;
    static int WEBINAR_DOES_NOT_EXIST = 7;
    static int WEBINAR_ATTENDEE_JOINED_FROM_DIFFERENT_DEVICE = 8;
    static int WEBINAR_COULD_NOT_REGISTER = 9;
    static int EMAIL_ALREADY_REGISTERED_FOR_WEBINAR = 10;
    static int GLOBAL_WEBINAR = 11;
    static int MISSING_EMAIL = 12;
    static int MISSING_FIRST_NAME = 13;
    static int MISSING_LAST_NAME = 14;
    static int REGISTRANT_DOES_NOT_EXIST = 15;
    static int REGISTRANT_NOT_APPROVED = 16;
    static int REGISTRANT_WAITING_APPROVAL = 17;
    static int VIDEO_SESSION_COULD_NOT_START = 18;
    static int WEBINAR_HAS_EXPIRED = 19;
    static int OTHER_WEBINAR_ALREADY_IN_PROGRESS = 20;
    static int OTHER_SESSION_ALREADY_IN_PROGRESS = 21;
    static int GOTOTRAINING_NOT_SUPPORTED = 22;
    static int VALID_ACCOUNT_WITHOUT_G2M = 23;
    static int BAD_REQUEST = 24;
    static int BAD_REQUEST_TIME = 25;
    static int BAD_REQUEST_SUBJECT = 26;
    static int BAD_REQUEST_CUSTOM_INFO = 27;
    static int DIALOUT_SUCCESS = 28;
    static int DIALOUT_INVALID_PARAMTER = 29;
    static int DIALOUT_INVALID_MEETING = 30;
    static int DIALOUT_CALL_LIMIT_REACHED = 31;
    static int DIALOUT_RATE_LIMIT_REACHED = 32;
    static int DIALOUT_SERVER_ERROR = 33;
    static int WEB_ONLY_MEETING = 34;


    /**
     * Callers compare status against the constants above; data is a plain Object, so each receiver
     * must know which type to cast to for each status, and it can be null.
     */
    void processResponse(int status, Object data);
}
