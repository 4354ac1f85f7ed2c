package unnamed;

import android.content.Context;

/**
 * Holds a Context, and tells whether the device is a tablet.
 * 
 */
public interface ServiceContextHolder {

    /**
     * Check if the device is a tablet.
     * 
     * @return True on a tablet, false if not.
     */
    boolean isTablet();

    /**
     * Check if the context is registered.
     * 
     * @return True if registered, false if not.
     */
    boolean isRegistered();

    /**
     * Set the enabled state.
     * 
     * @param isEnabled
     *            True to enable, false to disable.
     */
    void setEnabled(boolean isEnabled);

    /**
     * Set the {@code Context} to store.
     * 
     * @param context
     *            The context to store.
     */
    void setContext(Context context);

    /**
     * Get the stored {@code Context}.
     * 
     * @return The stored {@code Context}.
     */
    Context getContext();
}
