/*
 * Controls an image channel's lifecycle and subscriptions: start, stop and reset it, attach
 * listeners and observers, and check readiness.
 */
package unnamed;

public interface ImageChannelHandle {
    void start();
    public void addListener(ImageChannelListener l);
    void addObserver(Observer<TiledImageInfo> o);
    void removeObserver(Observer<TiledImageInfo> o);
    boolean isReady();
    void stop();
    void reset();

    public interface ImageChannelListener extends ImageChannel.ImageListener {

    }
}
