package unnamed;

/**
 * An <code>Observable</code> is an object which notifies an arbitrary collection
 * of <code>Observer</code> objects about changes in its operating state.
 * <p>
 * To be notified of changes in an Observable's state, observers register by
 * passing an object implementing the <code>Observer</code> interface to
 * {@link #addObserver(Observer)}. As the status of the Observable changes, it
 * will then notify observers of the change by invoking their
 * {@link Observer#onChanged(Observable, Object)} handler callback.
 *
 * @param <E>	Observable type
 */
public interface Observable<E> {
	/**
	 * Register the supplied observer to receive notifications of changes to this
	 * <code>Observable</code> object's status.
	 * @param observer	Observer object interested in receiving notification of
	 * status changes to this object
	 */
	public void addObserver(Observer<E> observer);
	
	/**
	 * Remove the supplied observer object from future observer state change
	 * notifications.
	 * @param observer	Observer object that was previously registered with a
	 * call to {@link #addObserver(Observer)}
	 */
	public void removeObserver(Observer<E> observer);
}
