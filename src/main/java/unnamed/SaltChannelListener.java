/*
 * Reports the outcome of the salt exchange: success, or failure with a numeric reason code.
 */
package unnamed;

public interface SaltChannelListener {
    public void onSucceeded() throws Exception;

    public void onFailed(int reason);
}
