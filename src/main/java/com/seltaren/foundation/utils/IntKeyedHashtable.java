package com.seltaren.foundation.utils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hashtable keyed by integers wrapped in IntegerValue. Lookups by int reuse a
 * single IntegerValue allocated at construction.
 * 
 * @see IntegerValue
 */
public class IntKeyedHashtable {
	/**
	 * entries.
	 */
	private Hashtable entries = new Hashtable();

	/**
	 * This one box serves as the lookup key for get, containsKey and remove. Concurrent calls on
	 * one map can overwrite each other's key value.
	 */
	private IntegerValue keyHolder = new IntegerValue(0);

	/**
	 * Construct Empty hash.
	 */
	public IntKeyedHashtable() {
	}

	/**
	 * Return entry value of the key.
	 * 
	 * @param key
	 *            to be searched.
	 * @return value of the key, return null if not found.
	 */
	public Object get(int key) {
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

	public Object put(int key, Object value) {
		// A new box is needed here, because storing keyHolder would let the next lookup change a
		// stored key.
		IntegerValue box = new IntegerValue(key);
		return entries.put(box, value);
	}

	/**
	 * Remove all entries.
	 */
	public void clear() {
		entries.clear();
	}

	/**
	 * Check if a key is in this hashtable.
	 * 
	 * @param key
	 *            to be searched.
	 * @return true if the hashtable has the key with value.
	 */
	public boolean containsKey(int key) {
		keyHolder.value = key;
		return entries.containsKey(keyHolder);
	}

	/**
	 * Return an enumerator of the values of entries.
	 * 
	 * @return a new Enumerator for iterator.
	 */
	public Enumeration elements() {
		return entries.elements();
	}

	/**
	 * Return an enumerator of the keys of entries. <b>Note</b> the caller should not
	 * modify IntegerValue of Key.
	 * 
	 * @return a new Enumerator for iterator.
	 */
	public Enumeration keys() {
		return entries.keys();
	}

	/**
	 * Remove a key.
	 * 
	 * @param key
	 *            to be removed
	 * @return removed value of the key if exists.
	 */

	public Object remove(int key) {
		keyHolder.value = key;
		return entries.remove(keyHolder);
	}

	/**
	 * Returned number of entries.
	 * 
	 * @return count of entries in this hashtable.
	 */
	public int size() {
		return entries.size();
	}

	public Object get(IntegerValue box) {
		return entries.get(box);
	}

	public Object remove(IntegerValue box) {
		return entries.remove(box);
	}

	/**
	 * The box becomes the stored key itself, so it must not be changed afterwards.
	 */
	public Object put(IntegerValue box, Object value) {
		return entries.put(box, value);
	}
}
