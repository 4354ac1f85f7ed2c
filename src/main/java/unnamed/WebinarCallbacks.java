/*
 * Declares webinar lifecycle and status callbacks, plus a nested per-item interface with open,
 * close, update and refresh hooks.
 */
package unnamed;

public interface WebinarCallbacks {

    void onStart();
    void onError(Poll poll);
    void onStatus(StatusItem status);
    void onStop();
    void onRemove(StatusItem status);

    interface StatusItem {
        void onOpen();
        void onClose();
        void onUpdate();
        void onRefresh();
    };
}
