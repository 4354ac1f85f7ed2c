/*
 * Declares the organizer option flags for a meeting account as boolean properties, each with a
 * getter and a matching setter. It also has a bulk `set` method that takes a `JSONObject`.
 * Implementations decide how that JSON maps onto the individual flags.
 */
package com.seltaren.universal.networking.rest.meeting.api;

import org.json.JSONObject;

public interface IOrganizerOptionsInfo {
    boolean isAttendeeListDisabled();

    boolean isChatAndQADisabled();

    boolean isChatDisabled();

    boolean isControlDisabled();

    boolean isCorporateAccount();

    boolean isFreeConfCallEnabled();

    boolean isMeetingEnabled();

    boolean isNativeEndpointDisabled();

    boolean isOrganizerPromotionDisabled();

    boolean isRecordMeetingDisabled();

    boolean isSightboardEnabled();

    boolean isSyncReminders();

    boolean isTrainingEnabled();

    boolean isWebinarEnabled();

    /**
     * Bulk entry point that takes the whole JSON payload; the individual setters below let callers
     * change single flags afterwards.
     */
    void set(JSONObject json);

    void setIsAttendeeListDisabled(boolean disabled);

    void setIsChatAndQADisabled(boolean disabled);

    void setIsChatDisabled(boolean disabled);

    void setIsControlDisabled(boolean disabled);

    void setIsCorporateAccount(boolean corporateAccount);

    void setIsFreeConfCallEnabled(boolean enabled);

    void setIsMeetingEnabled(boolean enabled);

    void setIsNativeEndpointDisabled(boolean disabled);

    void setIsOrganizerPromotionDisabled(boolean disabled);

    void setIsRecordMeetingDisabled(boolean disabled);

    void setIsSightboardEnabled(boolean enabled);

    void setIsSyncReminders(boolean syncReminders);

    void setIsTrainingEnabled(boolean enabled);

    void setIsWebinarEnabled(boolean enabled);
}
