/*
 * Mute levels with integer codes 0 to 3, plus fromValue, which turns a code back into its constant
 * and sends any code outside 0 to 3 to eInvalidState.
 */
package unnamed;

public enum MuteState {

    eUnmuted(0), eRelaxed(1), eStrict(2), eInvalidState(3);
    
    private int value;
    
    MuteState(int value) {
       this.value = value;
    }
    
    public static MuteState fromValue(int value) {
        if ((value >= eUnmuted.getValue()) && (value <= eInvalidState.getValue())) {
            // Indexing values() works because each code equals its ordinal, so 2 gives eStrict.
            return MuteState.values()[value];
        }
        else {
            return eInvalidState;
        }
    }

    public int getValue() {
       return value;
    }
}
