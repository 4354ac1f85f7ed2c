package unnamed;

/**
 * Provides a value when needed.
 * @param <T> The type of the value to be fetched.
 */
public interface ValueProvider<T> {

    /**
     * Get the value.
     * @return The requested value.
     */
    T get();
}
