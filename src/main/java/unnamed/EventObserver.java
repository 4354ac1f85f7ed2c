package unnamed;

/**
 * EventObservers get events of object parameters from EventSources they are subscribed to.
 */
public interface EventObserver {
    
    /**
     * Called by src on each notification it sends to this observer.
     */
    public void onEvent(EventSource src, Object param);

}
