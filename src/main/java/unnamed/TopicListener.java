package unnamed;

/**
 * An EventObserver that receives SessionEvents of the topics it subscribed to.
 */
public abstract class TopicListener implements EventObserver {
    
    /**
     * Any event that is not a SessionEvent throws ClassCastException here.
     */
    public final void onEvent(EventSource src, Object evt) {
        handleTopic((SessionEvent) evt);
    }
    
    public abstract void handleTopic(SessionEvent tevt);
}
