/*
 * Holds the organizer's mute state and the participant's own mute state, which callers set
 * directly through the public fields, and works out the effective state from both each time
 * getStatus is called.
 */
package com.seltaren.universal.helpers.voice;

public class MuteStatus {
    public EMuteState orgState  = EMuteState.eUnmuted;
    public EMuteState selfState = EMuteState.eUnmuted;

    public EMuteState getStatus() {
        if (orgState == EMuteState.eUnmuted) {
            return selfState;
        }
        else {
            // When the organizer mutes, strict on either side wins and anything else is relaxed,
            // so an org state of eRelaxed with a self state of eUnmuted gives eRelaxed.
            if ((orgState == EMuteState.eStrict) || (selfState == EMuteState.eStrict)) {
                return EMuteState.eStrict;
            }
        }

        return EMuteState.eRelaxed;
    }

    public String getString() {
        return String.format("Self Mute: %s, Org Mute: %s",
            getString(selfState), getString(orgState));
    }

    public String getString(EMuteState state) {
        String description;
        switch (state) {
        case eUnmuted:
            description = "Unmuted";
            break;

        case eRelaxed:
            description = "Relaxed Mute";
            break;

        case eStrict:
            description = "Strict Mute";
            break;

        default:
            description = "Unknown mute state";
        }

        return description;
    }
}
