package com.seltaren.foundation.utils;

import com.seltaren.foundation.colException.COLException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * public class IntegerSet provides a sorted set of 32bit integers on which you
 * can perform all set operations (union, intersection, difference, etc). The
 * capacity of the internal array might exceed the set size.
 *
 * <p><pre>
 *   IntegerSet includeSet = new IntegerSet ("1,2,3,4,5", ",");
 *   IntegerSet excludeSet = new IntegerSet ("3,4,5", ",");
 *   // Exclude a number of elements from a set:
 *   IntegerSet editSet = includeSet.difference(excludeSet);
 *   // Or, allowing either input set to be null or empty:
 *   IntegerSet editSet = edit (includeSet, null, excludeSet);
 * </pre></p>
 */

public class IntegerSet
{
  /**
   * Starting capacity for an empty set, and the capacity add allocates when the array has zero
   * length.
   */
  public final static int minimumCapacity = 4;

  /**
   * Slots [0, _size) hold the elements in strictly ascending order with no duplicates; slots past
   * _size are spare and never read as elements.
   */
  private int _elements[];

  // The size of the IntegerSet is the number of elements stored
  private int _size = 0;

  /**
   * Instantiate an empty IntegerSet.
   */
  public IntegerSet ()
  {
    _elements = new int[minimumCapacity];
  }

  /**
   * Copy constructor, since your source already has its elements sorted,
   * does not call the "addAll()" operator.
   */
  public IntegerSet (IntegerSet source, int minCapacity)
  {
    // A null source leaves _elements unassigned; union uses this to get a bare instance whose
    // array and size it sets right after.
    if (source == null) {
      return;
    }
    _size = source._size;
    // Only the live elements are copied, so the copy has no spare slots unless minCapacity asks
    // for them.
    int capacity = Math.max (_size, minCapacity);
    _elements = new int[capacity];
    System.arraycopy (source._elements, 0, _elements, 0, _size);
  }

  /**
   * Create an integer set from a delimited string.
   */
  public IntegerSet (String source, String delimiters)
  {
    // split drops empty parts, so "1,,2" gives {1,2}; a non-numeric part makes Integer.parseInt
    // throw NumberFormatException.
    String[] parts = TextUtil.split (source, delimiters);
    // Initialize with capacity for all the elements.
    _elements = new int[parts.length];
    // add sorts and drops duplicates, so "3,1,3" gives {1,3} and leaves one spare slot.
    for (int i = 0 ; i < parts.length ; ++i) {
      add (Integer.parseInt (parts[i]));
    }
  }

  /**
   * Create an integer set from an array of integers.
   */
  public IntegerSet (int[] source)
  {
    // Initialize with capacity for all the elements.
    _elements = new int[source.length];
    // An empty source gives a zero-length array; add then allocates minimumCapacity on the first
    // element.
    for (int i = 0 ; i < source.length ; ++i) {
      add (source[i]);
    }
  }

  public IntegerSet (IntegerSet source)
  {
    this (source, 0);
  }

  /**
   * This operation creates a new set that is the difference of subset2 from
   * this set.
   */
  public IntegerSet difference (IntegerSet subset2)
  {
    // Copy first so removeAll changes only the result.
    IntegerSet edit = new IntegerSet (this);
    edit.removeAll (subset2);
    return edit;
  }

  /**
   * This operation creates a new set that contains the union of the elements
   * from each set. This set is left unchanged.
   */
  public IntegerSet union (IntegerSet subset2)
  {
    // Backup current array.
    int[] orig = _elements;
    // addAll may replace or extend this set's array and size, so both are saved and put back once
    // the merged result is moved into a new instance.
    int origSize = _size;
    // A false return means subset2 brought nothing new; subset2 must not be null because addAll
    // reads its size.
    if (addAll (subset2)) {
      // Create new instance and swap the arrays.
      IntegerSet edit = new IntegerSet (null, 0);
      edit._elements = (_elements == orig) ? toArray (true) : _elements;
      edit._size = _size;
      // Restore current array.
      _elements = orig;
      _size = origSize;
      return edit;
    }
    // If no changes were made, just create a copy.
    return new IntegerSet (this);
  }

  /**
   * This operation computes the resulting operation if you are to add elements
   * from addSet and remove elements from subSet.
   */
  public IntegerSet computeDelta (IntegerSet addSet, IntegerSet subSet)
  {
    // Elements in both addSet and subSet end up removed, because the removal runs last: {1,2} with
    // add {3} and sub {3} gives {1,2}.
    IntegerSet edit = union (addSet);
    edit.removeAll (subSet);
    return edit;
  }

  /**
   * This operation creates a new set that is the intersection of subset2 and
   * this set.
   */
  public IntegerSet intersection (IntegerSet subset2)
  {
    IntegerSet edit = new IntegerSet (this);
    edit.retainAll (subset2);
    return edit;
  }

  /**
   * Clear sets the _size of the set to zero and drops the allocated elements.
   */
  public void clear()
  {
    // The next add reallocates minimumCapacity slots.
    _elements = new int[0];
    _size = 0;
  }

  /**
   * Merges a single element "num" into the existing sorted array.
   * @return "true" if the element was not yet in the set.
   */
  public boolean add (int num)
  {
    int capacity = _elements.length;
    boolean newItem = true;
    // Case first item.
    if (_size == 0) {
      if (capacity == 0) {
        _elements = new int[minimumCapacity];
      }
      _elements[0] = num;
      _size = 1;
    }
    // Case new item within range and existing elements.
    else {
      // The search is bounded by _size so spare slots are ignored.
      int inPos = binarySearch (num, _elements, 0, _size);
      if (inPos >= 0) {
        newItem = false;
      }
      else {
        // Decode the insertion point: adding 6 to {2,5,9} gives -3, so inPos is 2.
        inPos = - inPos - 1;
        int[] elements = _elements;
        // A full array doubles, for example 4 to 8; only the prefix is copied here, and the tail
        // is copied one slot to the right below.
        if (_size == capacity) {
          elements = new int [capacity * 2];
          System.arraycopy (_elements, 0, elements, 0, inPos);
        }
        // Insert into a sorted array
        if (inPos != _size) {
          // When not growing this shifts within the same array; System.arraycopy handles the
          // overlap as if through a temporary copy.
          System.arraycopy (
              _elements, inPos, elements, inPos + 1, _size - inPos);
        }
        elements[inPos] = num;
        _elements = elements;
        ++_size;
      }
    }
    return (newItem);
  }

  /**
   * This operation adds the union of the subset2 to the subset1 that can be
   * used to accumulate elements. This is an optimized version.
   * @return "true" if some element has been updated.
   */
  public boolean addAll (IntegerSet subset2)
  {
    // Quick optimized case: adding nothing
    int size2 = subset2._size;
    if (size2 == 0) {
      return false;
    }
    // Quick Optimized case: adding to an empty set.
    if (_size == 0) {
      // The new array has exactly size2 slots, so the next add will grow it.
      _elements = subset2.toArray (true);
      _size = size2;
      return true;
    }

    // Case: Merging existing elements.
    int[] elements = _elements;
    // scan1 is where the next search starts in this set, sigStart the first element of this set
    // not yet copied, and insertPos the write position in the merged array.
    int scan1 = 0;
    int scan2 = 0;   // index into subset2
    int insertPos = 0;
    int sigStart = 0;

    while ((scan1 < _size) && (scan2 < size2)) {
      // Both sets are sorted, so each later element of subset2 can only sit at or after the
      // previous match.
      scan1 = binarySearch (subset2._elements[scan2], _elements, scan1, _size);
      // Check if need to insert.
      if (scan1 < 0) {
        // A new array is allocated only at the first insertion; _size plus the subset2 elements
        // left is an upper bound for the result.
        if (elements == _elements) {
          elements = new int [_size + size2 - scan2];
        }
        scan1 = -scan1 - 1;
        // Copy the elements of this set lying between the previous insertion and this one.
        int trailLength = scan1 - sigStart;
        if (trailLength > 0) {
          // Copy the old value.
          System.arraycopy (_elements, sigStart, elements, insertPos, trailLength);
          insertPos += trailLength;
        }
        elements[insertPos++] = subset2._elements[scan2++];
        // scan1 is not advanced, so the next subset2 element is searched from this same insertion
        // point.
        sigStart = scan1;
      }
      else {
        ++scan1;
        ++scan2;
      }
    }

    // Fill up the rest.
    int trailLength = _size - sigStart;
    // With no insertion, elements is still this set's array and the tail is already in place.
    if (elements != _elements) {
      if (trailLength > 0) {
        // Copy the old value.
        System.arraycopy (_elements, sigStart, elements, insertPos, trailLength);
      }
    }
    // With no insertion sigStart is 0, so insertPos becomes _size.
    insertPos += trailLength;


    // Case: All the sub element has already been added, exiting now.
    if (scan2 == size2) {
      if (elements != _elements) {
        _elements = elements;
        _size = insertPos;
        return true;
      }
      return false;
    }

    // Fill up the rest of the set with the remaining source.
    int remLength = size2 - scan2;
    // reallocate if we're still using the original array
    if (elements == _elements) {
      // If the original array has room, the rest is appended in place after _size, where insertPos
      // already points.
      int size = _size + remLength;
      if (size > _elements.length) {
        elements = new int[size];
        System.arraycopy (_elements, 0, elements, 0, _size);
        insertPos = _size;
      }
    }
    System.arraycopy (subset2._elements, scan2, elements, insertPos, remLength);
    insertPos += remLength;
    _elements = elements;
    _size = insertPos;
    return true;
  }

  /**
   * Remove an element from the set.
   */
  public boolean remove (int val)
  {
    boolean found = false;
    int position = binarySearch (val, _elements, 0, _size);

    if (position >= 0) {
      // The size is decremented first, then the tail shifts left over the removed slot: removing
      // index 1 of 4 moves 2 elements.
      int scanLength = --_size - position;
      if (scanLength > 0) {
        System.arraycopy (_elements, position + 1, _elements, position, scanLength);
      }
      found = true;
    }
    return found;
  }

  /**
   * This operation removes from this set all the elements found in subset2.
   * @return "true" if some element has been removed.
   */
  public boolean removeAll (IntegerSet subset2)
  {
    if (_size == 0) {
      return false;
    }

    int size2 = subset2._size;
    if (size2 == 0) {
      return false;
    }

    // In-place compaction: sigEnd is the first index of the current run of removed elements,
    // sigStart the index just past it, and sigStart - sigEnd is the run length; {1,2,3,4,5} minus
    // {2,3,5} gives {1,4} with remove 3.
    int scan1 = 0;
    int scan2 = 0;
    int sigStart = -1;  // The starting point of the block to recopy in.
    int sigEnd = -1;
    int insertPos = -1;
    int remove = 0;

    while ((scan1 < _size) && (scan2 < size2)) {
      int pos = binarySearch (subset2._elements[scan2], _elements, scan1, _size);
      // scan2 moves on whether or not the value was found.
      ++scan2;
      if (pos < 0) {
        scan1 = - pos - 1;
      }
      else {
        scan1 = pos + 1;
        if (insertPos < 0) {
          // The first element to be removed.
          insertPos = pos;
        }
        // Consecutive element in the source set found.
        if (sigStart == pos) {
          // The removed run grows by one, so the kept block now starts one later.
          ++sigStart;
        }
        // Non consecutive element in the source set found.
        else {
          // There is a pending copy already.
          if (sigStart >= 0) {
            // Copy the old value.
            int copyLength = pos - sigStart;
            // Move the kept block between the previous run and this removal down to insertPos; the
            // ranges may overlap, which arraycopy allows.
            System.arraycopy (_elements, sigStart, _elements, insertPos,
                copyLength);
            insertPos += copyLength;
            remove += sigStart - sigEnd;
          }
          sigStart = scan1;
          sigEnd = pos;
        }
      }
    }
    // sigEnd is set only if something was removed; close the last run and move the remaining tail
    // down.
    if (sigEnd >= 0) {
      int addLength = _size - sigStart;
      if (addLength > 0) {
        System.arraycopy (_elements, sigStart, _elements, insertPos, addLength);
      }
      remove += sigStart - sigEnd;
    }
    _size -= remove;
    return remove > 0 ? true : false;
  }

  /**
   * This operation updates the current set.
   */
  public void updateDelta (IntegerSet addSet, IntegerSet subSet)
  {
    // Adding runs before removing, so an element present in both sets ends up absent.
    addAll (addSet);
    removeAll (subSet);
  }

  /**
   * This ensures that this set contains all elements of the secondary subset.
   */
  public boolean containsAll (IntegerSet underset)
  {
    int usize = underset._size;
    if (usize == 0) {
      // The empty is always contained.
      return true;
    }
    if (usize > _size) {
      // The underset will never fit.
      return false;
    }
    // The loop index doubles as the search position; the loop's ++i moves past each match, so
    // {1,4,7} contains {4,7} but not {4,5}.
    int[] elements = underset._elements;
    int offset = 0;
    for (int i = 0; i < _size; ++i) {
      i = binarySearch (elements[offset], _elements, i, _size);
      if (i < 0) {
        return false;
      }
      ++offset;
      if (offset == usize) {
        return true;
      }
    }
    // This set ran out before every underset element was matched.
    return false;
  }

  /**
   * Retains only those values in the edited set that is also allocated
   * here. Set operation of the intersection of current set with externally
   * provided set.
   */
  public boolean retainAll (IntegerSet subset)
  {
    if (_size == 0) {
      return false;
    }
    int size2 = subset._size;
    // There will never be any intersections, since there is no value.
    if (size2 == 0) {
      // The array is kept and only the size drops to zero.
      _size = 0;
      return true;
    }
    int scan1 = 0;
    int insertPos = 0;
    for (int scan2 = 0; scan2 < size2; ++scan2) {
      // Found the end of the relevance.
      if (scan1 >= _size) {
        break;
      }
      // Each match is written at insertPos, which never exceeds the matched index, so no unread
      // element is overwritten.
      scan1 = binarySearch (subset._elements[scan2], _elements, scan1, _size);
      if (scan1 >= 0) {
        _elements[insertPos] = subset._elements[scan2];
        ++scan1;
        ++insertPos;
      }
      else {
        scan1 = -scan1 - 1;
      }
    }
    // Every element was kept, so nothing changed.
    if (_size == insertPos) {
      return false;
    }
    _size = insertPos; // Close off unused elements.
    return true;
  }


  /**
   * Checks for empty condition.
   */
  public boolean isEmpty()
  {
    return (_size == 0);
  }

  /**
   * Get the current size of the set.
   */
  public int size()
  {
    return _size;
  }

  /**
   * This determines whether the value is in the current array.
   */
  public boolean contains (int val)
  {
    int ret = binarySearch (val, _elements, 0, _size);
    return (ret >= 0);
  }

  /**
   * Return the first value in the set if there is one in the set. Throws an
   * exception if no elements exists in the set (or is empty).
   */
  public int any ()
  {
    if (_size <= 0) {
      throw new COLException (this, "any(): No integer available in the set");
    }
    // The array is sorted, so this is the smallest element.
    return _elements[0];
  }

  /**
   * This returns a copy of the current elements as an array of integers.
   */
  public int[] toArray (boolean isDirect)
  {
    // Simply duplicate the array without the extra remembered size.
    int[] elements = new int[_size];
    // A new array of exactly _size elements, so changes to it do not reach this set.
    System.arraycopy (_elements, 0, elements, 0, _size);
    return elements;
  }

  /**
   * Debugging purposes.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer ("{");
    for (int i = 0; i < _size; ++i) {
      // A length above 1 means an element has already been appended after the opening brace.
      if (sb.length() > 1) {
        sb.append (",");
      }
      sb.append (_elements[i]);
    }
    return sb.append ("}").toString();
  }

  /**
   * Hash code built from the size and the first element.
   */
  public int hashCode ()
  {
    if (_size == 0) {
      return 0;
    }
    // Equal sets share size and first element, so this matches equals; {3,7} gives 2 * 31 + 3 =
    // 65.
    return _size * 31 + _elements[0];
  }

  /**
   * Content comparison.
   */
  public boolean equals (Object other)
  {
    if (! (other instanceof IntegerSet)) {
      return false;
    }
    IntegerSet obj = (IntegerSet) other;
    // Only the live ranges are compared; spare capacity does not affect equality.
    return equals (obj._elements, obj._size, _elements, _size);
  }

  /**
   * This serializes the data to the stream. The length of the data
   * is written first followed by the actual integer data.
   */
  public void serialize (DataOutput stream)
  {
    try {
      // The count goes first so deserialize knows how many integers to read; an IOException is
      // rethrown as COLException.
      stream.writeInt (size());
      serializeVal (stream);
      return;
    }
    catch (IOException ex) {
      throw new COLException (this,
          "serialization failed in serialize() ", ex);
    }
  }

  /**
   * This serializes just the integer data to the stream, without the length.
   * @param stream - stream to serialize into
   */
  public void serializeVal (DataOutput stream)
  {
    try {
      for (int i = 0; i < _size; ++i) {
        stream.writeInt (_elements[i]);
      }
    }
    catch (IOException ex) {
      throw new COLException (this,
          "serialization failed in serializeVal() ", ex);
    }
  }


  /**
   * This deserializes the data from the stream. The read in data will
   * then be placed in _elements, overwriting any data held there
   * @param stream - stream with serialized length followed by data
   */
  public void deserialize (DataInput stream)
  {
    try {
      int arsize = stream.readInt();

      deserializeVal(stream, arsize) ;
    }
    catch (IOException e) {
      throw new COLException (this, "deserialization failed in deserialize()", e);
    }

  }

  /**
   * This deserializes just the data from the stream. The read in data will
   * then be placed in _elements, overwriting any data held there.
   * @param stream - stream with the serialized data, without the length
   * @param arsize - length of array
   */
  public void deserializeVal (DataInput stream, int arsize)
  {
    // Existing content is discarded; an arsize of zero or less gives an empty set.
    _size = 0;
    while (_size < arsize) {
      // Grow the array as the data arrives, up to the announced length.
      if (_size == _elements.length) {
        // Growth doubles from at least minimumCapacity but stops at arsize, computed in long so
        // doubling cannot overflow int; for arsize 10 from capacity 0 this gives 4, 8, then 10.
        long grown = Math.max ((long) minimumCapacity, 2L * _elements.length);
        int[] elements = new int[(int) Math.min (grown, (long) arsize)];
        System.arraycopy (_elements, 0, elements, 0, _size);
        _elements = elements;
      }
      try {
        _elements[_size] = stream.readInt();
      }
      catch (IOException e) {
        throw new COLException (this, "insufficient data", e);
      }

      ++_size;
    }

    // the values have to be in order for Integer set to work
    // correctly
    Arrays.sort (_elements, 0, _size);
  }

  public Iterator getIterator()
  {
    return new Iterator();
  }

  /**
   * Walks elements in ascending order, reading the enclosing set's current array and size on every
   * call.
   */
  public class Iterator
  {
    private int _index = 0;

    public synchronized int next()
    {
      return (_elements[_index++]);
    }

    public synchronized boolean hasNext()
    {
      return (_index < _size);
    }
  }

  /**
   * Static methods utilities.
   */

  /**
   * This operation returns the union of setA and setB without the elements
   * of setC. Any of the sets may be null or empty.
   * @param setA The first set of elements to include.
   * @param setB The second set of elements to include.
   * @param setC The elements to remove.
   */
  public static IntegerSet edit (IntegerSet setA, IntegerSet setB, IntegerSet setC)
  {
    // The result may be setA or setB itself rather than a copy, or null when setA is null or empty
    // and setB is null.
    IntegerSet setD = null;
    if ((setA == null) || setA.isEmpty()) {
      setD = setB;
    }
    else if ((setB) == null || setB.isEmpty()) {
      setD = setA;
    }
    else {
      setD = setA.union (setB);
    }

    // difference returns a new set, so setC is applied without changing setA or setB: edit({1,2},
    // {2,3}, {3}) gives {1,2}.
    if ((setD != null) && !setD.isEmpty() && (setC != null && !setC.isEmpty())) {
      setD = setD.difference (setC);
    }
    return setD;
  }

  /**
   * This searches for the index to find the value
   * @param val Value to be searched
   * @param arrayFrom Array to start the search
   * @param fromIndex Starting point (inclusive) of the search
   * @param toIndex   Ending point (exclusive) of the search
   * @return the index "i" to the value in the interval [fromIndex, toIndex] that
   * is new the required value. If the value is not found, return (-1 -i) to
   * indicate that "i" is where the value should have been.
   */
  public static int binarySearch (int val, int arrayFrom[], int fromIndex, int toIndex)
  {
    // toIndex is clamped to the array length.
    if (toIndex >= arrayFrom.length)
      toIndex = arrayFrom.length;
    int rngmin = fromIndex;
    int rngmax = toIndex - 1;
    while (rngmin <= rngmax) {
      int avg = rngmin + rngmax;
      avg >>= 1;  // divide by two and floor.
      int avgVal = arrayFrom[avg];
      if (avgVal < val) {
        rngmin = avg + 1;
      }
      else if (avgVal > val) {
        rngmax = avg - 1;
      }
      else {
        return (avg);
      }
    }
    // The negative result encodes the insertion point: searching 6 in {2,5,9} ends with rngmin 2
    // and returns -3; insertion point 0 gives -1, so any result of zero or more means found.
    return (- (rngmin + 1));
  }



  /**
   * Check for equality of IntegerSets.
   * @return true if two IntegerSets are equal
   */
  public static boolean equals (int[] arrayA, int sizeA, int[] arrayB,
      int sizeB)
  {
    // Two null arrays with equal sizes also count as equal here.
    if ((arrayA == arrayB) && (sizeA == sizeB)) {
      return (true);
    }
    if ((arrayA == null) || (arrayB == null)) {
      return (false);
    }
    if (sizeB != sizeA) {
      return (false);
    }
    for (int i = 0; i < sizeA; i++) {
      if (arrayA[i] != arrayB[i]) {
        return (false);
      }
    }
    return (true);
  }
}
