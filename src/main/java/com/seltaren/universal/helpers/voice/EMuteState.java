package com.seltaren.universal.helpers.voice;

/**
 * The mute state of a person in the conference.
 *
 */
public enum EMuteState {
    
    /**
     * The person is unmuted.
     */
    eUnmuted(0),
    
    /**
     * The person is muted, but can only be unmuted through gui (or renegotiate/rejoin conferences).
     */
    eRelaxed(1),
    
    /**
     * The person is muted. Will not be able to unmute themselves until conference is reset, and
     * you have permission to unmute (could be self or organizer unmuted).
     */
    eStrict(2),
    
    /**
     * The mute state is invalid.
     */
    eInvalidState(3);

    private int _state;

    /**
     * Set the state based on the value passed in, though it
     * is recommended that you use the fromInt() function.
     */
    private EMuteState(int state) {
        _state = state;
    }

    /**
     * Change an int into an EMuteState.
     * @param state the state to change
     * @return the EMuteState representing that state
     */
    public static EMuteState fromInt(int state) {
        // Any value outside 0 to 3 maps to eInvalidState, so both fromInt(7) and fromInt(-1) give
        // eInvalidState.
        if (state < eUnmuted.state() || state > eInvalidState.state()) {
            return eInvalidState;
        }
        // Indexing by the int relies on the declaration order matching the codes 0 to 3.
        // Reordering or renumbering the constants breaks this lookup.
        return values()[state];
    }

    /**
     * Return the state represented by this EMuteState as an int.
     * @return The state as an int.
     */
    public int state() {
        return _state;
    }
}
