package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The <code>ListenerList</code> class provides an implementation of
 * {@link Iterable} over listener objects, each held in a
 * {@link ListenerReference} wrapper. Adding a listener that is already in the
 * list is ignored; a removed listener's wrapper is cleared before it is taken
 * out of the list.
 * 
 * @param <T> Listener type
 */
public class ListenerList<T> implements Iterable<T> {
	
	/**
	 * A thread safe collection of the listeners.
	 */
	private CopyOnWriteArrayList<ListenerReference<T>> items = new CopyOnWriteArrayList<ListenerReference<T>>();
	
	/**
	 * The simple class name of this list.
	 */
	private String name = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	
	/**
	 * A read-only {@link Iterator} returning the listeners held by the
	 * wrapped references.
	 */
	class ListenerIterator implements Iterator<T> 
	{
		/**
		 * Iterator over the wrapped references to which all calls are forwarded.
		 */
		private Iterator<ListenerReference<T>> delegate = null;
		
		/**
		 * Create a <code>ListenerIterator</code> over the supplied list.
		 * @param list	List of references we are iterating
		 */
		public ListenerIterator(CopyOnWriteArrayList<ListenerReference<T>> list) 
		{
			// The iterator works on a snapshot of the list. next() can return null for a listener
			// removed after the snapshot, since remove2 clears the wrapper first.
			delegate = list.iterator();
		}
		
		@Override
		public boolean hasNext()
		{
			return delegate.hasNext();
		}
		
		@Override
		public T next()
		{
			if(!delegate.hasNext())
				throw new NoSuchElementException();
			return delegate.next().get();
		}
		
		/**
		 * Removing from iterator is not allowed.
		 * @throws UnsupportedOperationException
		 */
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Attempt to add the supplied listener to the list of listeners to be
	 * notified of changes to this object&apos;s state. If the supplied reference
	 * is already in the list, this request is ignored. 
	 * @param listener	Reference to listener
	 * @return <code>true</code> if the listener reference was added;
	 * 			<code>false</code> otherwise
	 */
	public synchronized boolean add(T listener) {
		ListenerReference<T> ref = new ListenerReference<T>(listener);
		// contains uses ListenerReference.equals, so duplicates are found by listener identity.
		// The lock makes the check and the add one step.
		return items.contains(ref) ? false : items.add(ref);
	}
	
	/**
	 * Attempt to remove the supplied listener from the list of listeners to
	 * be notified of changes to this object&apos;s state. If the supplied
	 * reference cannot be found in the list, this request is ignored. The
	 * {@link ListenerReference} objects are released before removal from
	 * the list.
	 * @param listener	Reference to listener to remove
	 * @return <code>true</code> if the listener reference was removed;
	 * 			<code>false</code> otherwise
	 */
	public synchronized boolean remove2(T listener) {
		boolean removed = false;
		// A fresh wrapper finds the stored one because equality goes by referent.
		int index = items.indexOf(new ListenerReference<T>(listener));
		if(index > -1) {
			// Clearing before removal makes iterators over older snapshots see null instead of the
			// removed listener.
			items.get(index).clear();
			items.remove(index);
			removed = true;
		}
		return removed;
	}
	
	/**
	 * Assess whether the supplied object is identical to this <code>ListenerList</code>
	 * object. This amounts to the two lists holding equivalent listener objects,
	 * not the list of <code>ListenerReference</code> objects themselves.
	 * @param obj	List against which to check for equality
	 * @return <code>true</code> if this object is equal to the supplied object;
	 * 			<code>false</code> otherwise
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj != null && obj instanceof ListenerList<?>) {
			if(obj == this)
				result = true;
			else {
				ListenerList<T> other = (ListenerList<T>)obj;
				Iterator<T> i1 = iterator();
				Iterator<T> i2 = other.iterator();
				if(i1.hasNext() == i2.hasNext()) {
					result = true;
					while(i1.hasNext() && i2.hasNext()) {
						// Lists are equal only when they hold equal listeners, by the listeners'
						// equals(), in the same order and of the same length.
						T a = i1.next();
						T b = i2.next();
						if(!(a == null ? b == null : a.equals(b)) || (i1.hasNext() != i2.hasNext())) {
							result = false;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Return an iterator for the listener objects held by this object&apos;s
	 * lists.
	 * @return iterator
	 */
	@Override
	public Iterator<T> iterator()
	{
		return new ListenerIterator(items);
	}
}
