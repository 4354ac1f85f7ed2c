package unnamed;

/**
 * An <code>Observer</code> is a base interface for all classes that wish to be
 * notified of operational state changes of &quot;observed&quot;
 * {@link Observable} objects.
 * 
 * @param <E> Observer type
 */
public interface Observer<E> {
  /**
   * Handle notification of an operational state change to the observed
   * {@link Observable} object.
   * 
   * @param observable Observed {@link Observable} object whose operational
   *     state has changed
   * @param object Context associated with the state change that caused this
   *     observation
   */
  public void onChanged(Observable<E> observable, E object);
}
