package unnamed;

/**
 * A set of methods for managing subscription of TopicListeners to topics
 */
public interface Subscriptions {

    /**
     * Remove all listeners from some topic
     */
    public void unsubscribeAll(String topic);
    
    /**
     * Listen for all events for some topic
     */
    public void subscribe(String topic, TopicListener listener);
    
    /**
     * Discontinue listening to all events for some topic from the listener
     */
    public void unsubscribe(String topic, TopicListener listener);

}
