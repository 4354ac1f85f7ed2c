/*
 * Holds the current FragmentActivity in a static field behind a lazily created singleton.
 * setActivity stores the activity and then notifies every registered listener, so listeners call
 * get() to fetch the new one. get() logs an error when no activity is set.
 */
package com.seltaren.universal.ui.helpers;

import android.support.v4.app.FragmentActivity;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.util.ListenersManager;

/*
 * Singleton for providing access to the current activity.
 */
public class G2MActivityProvider {

    public interface IG2MActivityProviderListener {
        public void onActivityChange();
    }

    private static FragmentActivity _activity;
    private static G2MActivityProvider _g2mActivityProvider;
    /**
     * Unlike _activity, this is per-instance state and lives on the singleton.
     */
    private ListenersManager<IG2MActivityProviderListener> _listenersManager = new ListenersManager<IG2MActivityProviderListener>();

    private G2MActivityProvider() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized G2MActivityProvider getInstance() {
        if (_g2mActivityProvider == null) {
            _g2mActivityProvider = new G2MActivityProvider();
        }
        return _g2mActivityProvider;
    }

    /**
     * Returns null, after logging, before setActivity is called or after it is set to null.
     */
    public FragmentActivity get() {
        if (_activity == null) {
            Log.error("G2MActivityProvider get() returned null");
        }
        return _activity;
    }

    public void registerListener(IG2MActivityProviderListener listener) {
        _listenersManager.registerListener(listener);
    }

    /**
     * Iterates while holding the manager's monitor and skips null entries.
     */
    public void reportActivityChange() {
        synchronized(_listenersManager) {
            for (IG2MActivityProviderListener listener : _listenersManager) {
                if (listener != null) {
                    listener.onActivityChange();
                }
            }
        }
    }

    public void setActivity(FragmentActivity activity) {
        // Listeners are notified even when the activity is unchanged or null.
        _activity = activity;
        reportActivityChange();
    }

    public void unregisterListener(IG2MActivityProviderListener listener) {
        _listenersManager.unregisterListener(listener);
    }
}
