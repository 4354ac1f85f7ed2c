/*
 * Declares a lookup by name, answered through a ResponseCallback.
 */
package unnamed;

public interface NameRequestApi
{
    void fetchByName(String name, ResponseCallback callback);
}
