package unnamed;

import android.content.Context;

/**
 * Holds a Context together with its availability state.
 * 
 */
public interface ServiceContextHolder {

    /**
     * Check if the context is available.
     * 
     * @return True if the context is available, false if not.
     */
    boolean isAvailable();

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
