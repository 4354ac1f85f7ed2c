/*
 * Tracks sharing: start, stop and refresh it, read the current sharer, and register listeners that
 * are told when sharing changes.
 */
package unnamed;

public interface ShareControl {

    public interface ShareListener {
        void onShareChanged();
    }

    void start();

    void addListener(ShareListener shareListener);

    void stop();

    ProfileInfo getSharer();

    void refresh();
}
