package unnamed;

import android.support.v4.app.FragmentActivity;

/**
 * Lazily created singleton that holds the current FragmentActivity and tells listeners each time
 * it is set.
 */
public class ActivityProvider {

	/**
	 * Interface definition for a callback to be invoked when the listeners are notified.
	 */
	public interface ActivityListener {
		/**
		 * Called when the listeners are notified, e.g. after a new activity is set.
		 */
		void onActivityReady();

	}
	private static FragmentActivity currentActivity;

	private ListenerList<ActivityListener> listeners;

	private static ActivityProvider instance;

	public static synchronized ActivityProvider getInstance() {
		if (instance == null) {
			instance = new ActivityProvider();
		}
		return instance;
	}

	private ActivityProvider() {
		listeners = new ListenerList<ActivityProvider.ActivityListener>();
	}

	public void setActivity(FragmentActivity context) {
		currentActivity = context;
		// Listeners are notified on every call, including when the activity is set to null.
		notifyListeners();
	}

	public void addListener(ActivityListener listener) {
		listeners.add(listener);
	}

	public void notifyListeners() {
		// The list is locked while iterating, and null entries are skipped.
		synchronized(listeners) {
			for (ActivityListener listener : listeners) {
				if (listener != null) {
					listener.onActivityReady();
				}
			}
		}
	}

	public FragmentActivity getActivity() {
		// A null result is logged but still returned.
		if (currentActivity == null) {
			Log2.error("G2MActivityProvider get() returned null");
		}
		return currentActivity;
	}
}
