/*
 * Image channel contract: publishes tiled images to observers, takes one image listener for update
 * and reset events, and reports readiness.
 */
package unnamed;

public interface ImageChannel extends ChannelListener2, Observable<TiledImageInfo> {
    void purgeDeadReferences();

    interface ImageListener {
        public void onImageUpdated();
        
        public void onImageReset();
    }
    
    void registerListener(ImageListener listener);
    boolean isReady();
}
