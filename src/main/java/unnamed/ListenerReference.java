package unnamed;

/**
 * A wrapper class for the listener objects held in collections
 * supplied by this package.
 *
 * @param <T> Listener type
 */
public class ListenerReference<T> {
	
	/**
	 * Whether the reference is valid for retrieve operations.
	 */
	private boolean valid = true;
	
	/**
	 * The wrapped strong reference.
	 */
	private T referent;
	
	/**
	 * Construct the <code>ListenerReference</code> wrapper for the supplied strong
	 * reference.
	 * 
	 * @param referent	Listener to wrap
	 */
	public ListenerReference(T referent) {
		// A null referent is accepted after logging. Such a reference hashes to -1 and equals any
		// other null or cleared one.
		if(referent == null)
			Log2.error("ListenerReference object constructed with null reference parameter");
		this.referent = referent;
	}
	
	/**
	 * Mark the reference as released and drop its referent.
	 */
	public synchronized void clear() {
		valid = false;
		referent = null;
	}
	
	/**
	 * Retrieve the wrapped reference. Either a meaningful reference is returned
	 * or null if the reference has been released by a call to {@link #clear()}.
	 * 
	 * @return reference
	 * @see #clear()
	 */
	public synchronized T get() {
		// After clear() this is always null, even for callers holding the wrapper.
		return valid ? referent : null;
	}
	
	/**
	 * Determine if the supplied object is equivalent to this object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
	    boolean result = false;
	    if (o != null && o instanceof ListenerReference<?>) {
	    	if (o == this)
	    		result = true;
	    	else {
	    		ListenerReference<T> other = (ListenerReference<T>)o;
	    		// Referents are compared by identity, not equals(), so two cleared references
	    		// compare equal.
	    		result = get() == other.get();
	    	}
	    }
	    return result;
	}

	/**
	 * Generate a hash code for this object.
	 */
	@Override
	public int hashCode() {
	    // Returns -1 once the referent has been cleared.
	    return (referent != null && referent != null) ? referent.hashCode() : -1;
	}
}
