package unnamed;

import java.io.IOException;

/**
 * A shared space is a key-value data structure shared between the organizer and the attendees of a session. Listeners
 * can be registered for a shared object name; when a notification for that object is received, all of its listeners are
 * notified. To send a shared object to the rest of the session, sendObject() is used.
 */
public interface SharedSpace {
	/**
	 * start5 opens the channels, and isStarted is true afterwards. Listeners must be registered
	 * before it.
	 */
	public abstract void start5();

	public abstract boolean isStarted();

	public abstract void stop();

	/**
	 * Sending a name again replaces this side's previous object of that name.
	 */
	public abstract void sendObject(String name, XmlStruct container)
			throws IOException;

	public abstract void registerListener2(String objName,
			SharedSpaceListener sharedSpaceListener);

	public abstract void unregisterListener(String objName,
			SharedSpaceListener sharedSpaceListener);
}
