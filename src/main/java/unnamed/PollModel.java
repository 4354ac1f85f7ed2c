/*
 * Holds the current Poll and its PollState for callers to set and read, plus start, reset and an
 * activity check.
 */
package unnamed;

public interface PollModel {

    public enum PollState {
        ePollNone,
        ePollOpen,
        ePollAnswered,
        ePollClose,
        ePollResult,
        ePollHide
    }

    void start();

    void setState(PollState pollState);

    void setPoll(Poll poll);

    boolean isActive();

    PollState getState();

    Poll getPoll();

    void reset();
}
