package unnamed;

import java.util.Hashtable;

/**
 * Keeps a list of listeners for each topic and lets listeners subscribe to and unsubscribe from topics.
 */
public class TopicRegistry implements Subscriptions {

    /**
     * Subscribers are keyed by the SessionEvent stored in topics for the topic name. dispatch
     * looks up the event it gets, so only an event equal to that key reaches them.
     */
    private Hashtable listenersByTopic = new Hashtable();
    private Hashtable topics = new Hashtable();
    
    static class SubscriberList extends EventSource {
        public void dispatch(SessionEvent event) {
            // observers only get notified on state changes
            setChanged();
            notifyObservers(event);
        }
    }
    
    /**
     * Listen for all events for some topic
     */
    public void subscribe(String topic, TopicListener listener) {
        SessionEvent topicEvent = (SessionEvent)topics.get(topic);
        if (topicEvent == null) {
            topicEvent = new SessionEvent(topic);
            topics.put(topic, topicEvent);
        }
        SubscriberList subscribers = (SubscriberList)listenersByTopic.get(topicEvent);
        if (subscribers == null) {
            subscribers = new SubscriberList();
            listenersByTopic.put(topicEvent, subscribers);
        }
        subscribers.addObserver(listener);
    }
    
    /**
     * The topic entry stays, so hasTopic is still true afterwards.
     */
    public void unsubscribeAll(String topic) {
        SessionEvent topicEvent = (SessionEvent)topics.get(topic);
        if (topicEvent != null) {
            SubscriberList subscribers = (SubscriberList)listenersByTopic.get(topicEvent);
            if (subscribers != null) {
                subscribers.removeAllObservers();
                listenersByTopic.remove(topicEvent);
            }
        }        
    }

    public void unsubscribe(String topic, TopicListener listener) {
        SessionEvent topicEvent = (SessionEvent)topics.get(topic);
        if (topicEvent != null) {
            SubscriberList subscribers = (SubscriberList)listenersByTopic.get(topicEvent);
            if (subscribers != null) {
                subscribers.removeObserver(listener);
            }
        }        
    }

    /**
     * Pass an event to the subscribers of its topic, if there are any.
     */
    public void dispatch(SessionEvent event) {
        SubscriberList subscribers = (SubscriberList)listenersByTopic.get(event);
        if (subscribers != null) {
            subscribers.dispatch(event);
        }
    }
    
    public boolean hasTopic(String topicid) {
        return (topics.get(topicid) != null);
    }
}
