package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hashtable keyed by integers wrapped in IntBox. Lookups by int reuse a
 * single IntBox allocated at construction.
 * 
 * @see IntBox
 */
public class IntKeyMap {
	/**
	 * entries.
	 */
	private Hashtable entries = new Hashtable();

	/**
	 * This one box serves as the lookup key for find, hasKey and removeKey. Concurrent calls on
	 * one map can overwrite each other's key value.
	 */
	private IntBox keyHolder = new IntBox(0);

	/**
	 * Construct Empty hash.
	 */
	public IntKeyMap() {
	}

	/**
	 * Return entry value of the key.
	 * 
	 * @param key
	 *            to be searched.
	 * @return value of the key, return null if not found.
	 */
	public Object find(int key) {
		keyHolder.value = key;
		return entries.get(keyHolder);
	}

	/**
	 * Store a new key/value.
	 * 
	 * @param key
	 *            to be inserted.
	 * @param value
	 *            associated with the key
	 * @return previous value of the key if exists.
	 */

	public Object store(int key, Object value) {
		// A new box is needed here, because storing keyHolder would let the next lookup change a
		// stored key.
		IntBox box = new IntBox(key);
		return entries.put(box, value);
	}

	/**
	 * Remove all entries.
	 */
	public void removeAll() {
		entries.clear();
	}

	/**
	 * Check if a key is in this hashtable.
	 * 
	 * @param key
	 *            to be searched.
	 * @return true if the hashtable has the key with value.
	 */
	public boolean hasKey(int key) {
		keyHolder.value = key;
		return entries.containsKey(keyHolder);
	}

	/**
	 * Return an enumerator of the values of entries.
	 * 
	 * @return a new Enumerator for iterator.
	 */
	public Enumeration elementValues() {
		return entries.elements();
	}

	/**
	 * Return an enumerator of the keys of entries. <b>Note</b> the caller should not
	 * modify IntBox of Key.
	 * 
	 * @return a new Enumerator for iterator.
	 */
	public Enumeration keyList() {
		return entries.keys();
	}

	/**
	 * Remove a key.
	 * 
	 * @param key
	 *            to be removed
	 * @return removed value of the key if exists.
	 */

	public Object removeKey(int key) {
		keyHolder.value = key;
		return entries.remove(keyHolder);
	}

	/**
	 * Returned number of entries.
	 * 
	 * @return count of entries in this hashtable.
	 */
	public int count() {
		return entries.size();
	}

	public Object find(IntBox box) {
		return entries.get(box);
	}

	public Object discard(IntBox box) {
		return entries.remove(box);
	}

	/**
	 * The box becomes the stored key itself, so it must not be changed afterwards.
	 */
	public Object store(IntBox box, Object value) {
		return entries.put(box, value);
	}
}
