/*
 * Role names set on cards; BusinessCardMgr maps session superuser, author and participant roles
 * onto these three.
 */
package com.seltaren.sharedlib.businesscard;

/**
 * Description of business card role
 *
 */
public class BusinessCardRole
{
    public static final String ORGANIZER = "ORGANIZER";
    public static final String PANELIST = "PANELIST";
    public static final String ATTENDEE = "ATTENDEE";
}
