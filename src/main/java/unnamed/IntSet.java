/*
 * Stores a set of distinct ints as an ascending run in the first size slots of an array; spare
 * slots after it do not count. Single lookups, insertions and removals find positions with
 * binarySearch, which returns either the index or minus one minus the insertion point. The bulk
 * operations walk the argument's sorted elements, starting each search where the previous one
 * stopped, and merge or compact in one pass. difference and unionKeepingOld build new sets, and
 * the serialization methods write a count followed by the values.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A set of integers in order. Not synchronized.
 */
public class IntSet {
    private int[] elements = null;
    private int size = 0;

    /**
     * Reads the live array and size, so changes made to the set during iteration show through; the
     * lock taken is the iterator's, not the set's.
     */
    public class IntIterator {
        private int index = 0;
        public synchronized int next() {
            return elements[index++];
        }
        
        public synchronized boolean hasNext() {
            return index < size;
        }
    }
    
    public IntSet() {
        elements = new int[4];
    }
    
    /**
     * Capacity is the larger of the source size and extralimit. A null source leaves elements
     * null, so the caller must assign an array before use, as unionKeepingOld does.
     */
    public IntSet(IntSet is, int extralimit) {
        if (is != null) {
            size = is.size;
            elements = new int[Math.max(size, extralimit)];
            System.arraycopy(is.elements, 0, elements, 0, size);
        }
    }
        
    /**
     * Elements go through add, which sorts them and drops repeats: {3,1,3} becomes [1,3] with size
     * 2.
     */
    public IntSet(int[] in) {
        elements = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            add(in[i]);
        }
    }
    
    public IntSet(IntSet is) {
        this(is, 0);
    }
    
    /**
     * Return a new IntSet holding the elements of this that are not in the second IntSet.
     */
    public IntSet difference(IntSet is) {
       IntSet ret = new IntSet(this);
       ret.removeAll(is);
       return ret;
    }
    
    /**
     * Return a new IntSet holding the elements of this and of the argument. This is left unchanged.
     */
    public IntSet unionKeepingOld(IntSet is) {
        // addAll runs on this set and is then undone by restoring the saved array and size. When
        // addAll appended into spare capacity of the same array, the result still shares that
        // array, so a copy is taken. Restoring the old size then hides the appended tail and
        // leaves this set as it was.
        int[] oldelements = elements;
        int oldsize = size;
        boolean didsomething = addAll(is);
        IntSet ret;
        if (!didsomething) {
            ret = new IntSet(this);
        } else {
            ret = new IntSet(null, 0);
            ret.elements = (elements == oldelements) ? toArray(true) : elements;
            ret.size = size;
            elements = oldelements;
            size = oldsize;
        }
        return ret;
    }
    
    public void clear() {
        elements = new int[0];
        size = 0;
    }
    
    public boolean add(int elem) {
        int[] temp;
        int arraysize = elements.length;

        if (size == 0) {
            if (arraysize == 0) {
                elements = new int[4];
            }
            elements[0] = elem;
            size = 1;
            return true;
        }
        // A miss returns -(insertion point + 1): adding 7 to [2,5,9] gives -3, so where is 2, 9
        // shifts to index 3 and 7 goes in at 2.
        int where = binarySearch(elem, elements, 0, size);
        if (where >= 0) {
            // already in the set
            return false;
        }
        
        where = - where - 1;
        // A full array is doubled: the part before the insertion point is copied here, and the
        // rest one slot later below.
        if (size == arraysize) {
            // no space, so grow
            temp = new int[arraysize * 2];
            System.arraycopy(elements, 0, temp, 0, where);
        } else {
            temp = elements;
        }
        if (where != size) {
            // insert
            System.arraycopy(elements, where, temp, where + 1, size - where);
        }
        temp[where] = elem;
        elements = temp;
        size++;
        
        return true;
    }
    
    /**
     * Example: with this set [1,4] and the argument [2,4,7], 2 misses at index 1, so a new array
     * is made and receives 1 and then 2. Next, 4 is found and skipped, and the loop ends because
     * this set is exhausted. 4 is copied as the tail and 7 as the excess, giving [1,2,4,7].
     */
    public boolean addAll(IntSet is) {
        boolean ret = false;
        final int outersize = is.size;
        if (outersize != 0) {
            if (size == 0) {
                elements = is.toArray(true);
                size = outersize;
                ret = true;
            } else { 
                int[] next = elements;
                int current = 0;
                int outer = 0;
                int nextindex = 0;
                int base = 0;
                while ((current < size) && (outer < outersize)) {
                    // Each search can start at current because both arrays are ascending, so no
                    // later argument element can belong before it.
                    current = binarySearch(is.elements[outer], elements, current, size);
                    if (current >= 0) {
                        // already in set
                        current++;
                        outer++;
                        continue;
                    }
                    // The merged array is made only on the first new element. It is sized as if
                    // every remaining argument element were new, so it never has to grow.
                    if (next == elements) {
                        next = new int[size + outersize - outer];
                    }
                    current = -current - 1;
                    int count = current - base;
                    if (count > 0) {
                        System.arraycopy(elements, base, next, nextindex, count);
                    }
                    nextindex += count;
                    next[nextindex++] = is.elements[outer];
                    outer++;
                    base = current;
                }
                int count = size - base;
                if (next != elements) {
                    if (count > 0) {
                        System.arraycopy(elements, base, next, nextindex, count);
                    }
                }
                nextindex += count;
                if (outer == outersize) {
                    if (next != elements) {
                        elements = next;
                        size = nextindex;
                        ret = true;
                    }
                } else {
                    // copy the excess
                    count = outersize - outer;
                    // If nothing new was found before the excess, the excess is appended in place
                    // when spare capacity holds it, otherwise into a copy.
                    if ((next == elements) && ((size + count) > elements.length)) {
                        next = new int[size + count];
                        System.arraycopy(elements, 0, next, 0, size);
                        nextindex = size;
                    }
                    System.arraycopy(is.elements, outer, next, nextindex, count);
                    nextindex += count;
                    // done
                    elements = next;
                    size = nextindex;
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    public boolean remove(int elem) {
        final int where = binarySearch(elem, elements, 0, size);
        if (where >= 0) {
            size--;
            int tail = size - where;
            if (tail > 0) {
                System.arraycopy(elements, where + 1, elements, where, tail);
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Deleted elements are squeezed out by moving each kept run between deletions down to copyto.
     * copystart marks where the run after the latest deletions begins and copyend where those
     * deletions began, so copystart - copyend counts them. Example: removing [2,3,5] from
     * [1,2,3,4,5] moves 4 to index 1 and counts 2 then 1 deletions, leaving [1,4].
     */
    public boolean removeAll(IntSet is) {
        boolean ret = false;
        if ((size != 0) && (is.size != 0)) {
            final int len = is.size;
            int current = 0;
            int elementcount = 0;
            int copyto = -1;
            int copystart = -1;
            int copyend = -1;
            for (int i = 0; (current < size) && (i < len); i++) {
                current = binarySearch(is.elements[i], elements, current, size);
                if(current < 0) {
                    // Not in set
                    current = - current - 1;
                } else {
                    // In set: delete from this
                    
                    if (copyto < 0) {
                        copyto = current;
                    }
                    current++;
                    
                    if (copystart == current - 1) {
                        // consecutive indexes, so refocus the range
                        copystart++;
                    } else {
                        if (copystart >= 0) {
                            // not first iteration
                            int copylen = current - 1 - copystart;
                            System.arraycopy(elements, copystart, elements, copyto, copylen);
                            copyto += copylen;
                            elementcount += copystart - copyend;
                        }
                        copystart = current;
                        copyend = current - 1;
                    }
                }
            }
            // copyend stays -1 when nothing matched, so no copy is made and the size is kept.
            if (copyend >= 0) {
                // Finish up after copying
                final int copylen = size - copystart;
                if (copylen > 0) {
                    System.arraycopy(elements, copystart, elements, copyto, copylen);
                }
                elementcount += copystart - copyend;
            }
            size -= elementcount;
            if (elementcount > 0) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Matches are written to the front in order. This never overwrites an unread element, since a
     * match's index is never below the count kept so far. Example: [1,3,5,7] keeping [3,4,7]
     * becomes [3,7].
     */
    public boolean retainAll(IntSet is) {
        if (size == 0) {
            // no effect
            return false;
        }
        final int len = is.size;
        if (len == 0) {
            size = 0;
            // all removed, so its modified
            return true;
        }
        
        int current = 0;
        int length = 0;
        
        for (int i = 0; (i < len) && (current < size); i++) {
            current = binarySearch(is.elements[i], elements, current, size);
            if(current < 0) {
                // Not in set: dont add or keep
                current = - current - 1;
            } else {
                // In set: keep, but advance past in both
                elements[length++] = is.elements[i];
                current++;
            }
        }
        if (size == length) {
            return false;
        } else {
            size = length;
            return true;
        }
    }
    
    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public boolean contains(int elem) {
        final int where = binarySearch(elem, elements, 0, size);
        return (where >= 0);
    }

    public int first() {
        if (size >  0) {
            return elements[0];
        } else {
            throw new CryptoException(this, "any(): No integer available in the set");
        }
    }
    
    /**
     * A new copy of the live range is returned whatever the shared flag says.
     */
    public int[] toArray(boolean shared) {
        int[] ret = new int[size];
        System.arraycopy(elements, 0, ret, 0, size);
        return ret;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < size; i++) {
            // A length above the opening bracket means an element came before, so commas go only
            // between elements: [1,2,3].
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(elements[i]);
        }
        sb.append("]");
        return sb.toString();
    }
    
    public int hashCode() {
        // equal empty sets must hash alike, whatever is left in the array
        if (size == 0) {
            return 0;
        }
        // Equal sets share size and smallest element, so they hash alike: {3,8} gives 2*31+3 = 65.
        return size * 31 + elements[0];
    }
    
    public boolean equals(Object o) {
        boolean ret;
        if (!(o instanceof IntSet)) {
            ret = false;
        } else {
            IntSet is = (IntSet)o;
            ret = arraysEqual(is.elements, is.size, elements, size); 
        }
        return ret;
    }
    
    /**
     * Writes the count and then each element as a 4-byte big-endian int, the layout deserialize2
     * reads back; an IOException is rethrown as CryptoException.
     */
    public void serialize2(DataOutput out) {
        try {
            out.writeInt(size());
            serializeValues(out);
        } catch (IOException e) {
            throw new CryptoException(this, "serialization failed in serialize() ", e);
        }
    }

    public void serializeValues(DataOutput out) {
        try {
            for (int i = 0; i < size; ++i) {
                out.writeInt(elements[i]);
            }
        } catch (IOException e) {
            throw new CryptoException(this, "serialization failed in serializeVal() ", e);
        }
    }


    public void deserialize2(DataInput ain) {
        try {
            deserializeValues(ain, ain.readInt());
        } catch (IOException e) {
            throw new CryptoException(this, "deserialization failed in deserialize()", e);
        }
    }

    /**
     * The array grows only when it is too small. size counts the values read, so after a failed
     * read it holds how many arrived. On success the values are sorted so that binarySearch works
     * on them.
     */
    public void deserializeValues(DataInput ain, int n) {
        // ain should not be null
        if (n > elements.length) {
            elements = new int[n];
        }
        try {
            for (size = 0; size < n; size++) {
                elements[size] = ain.readInt();
            }
        } catch (IOException e) {
            throw new CryptoException(this, "insufficient data", e);
        }
        Arrays.sort(elements, 0, size);
    }
    
    public IntIterator iterator() {
        return new IntIterator();
    }
    
    /**
     * Combine the first two IntSet objects and remove the third, ignoring nulls and empty sets and creating as few as possible.
     */
    public static IntSet unionAll(IntSet is1, IntSet is2, IntSet is3) {
        // The result may be is1 or is2 itself rather than a copy, and may be null or empty when
        // both are absent or empty; is3 is subtracted only when it and the union are both
        // non-empty.
        IntSet is = null;
        if ((is1 != null) && !is1.isEmpty()) {
            if ((is2 != null) && !is2.isEmpty()) {
                is = is1.unionKeepingOld(is2);
            } else {
                is = is1;
            }
        } else {
            is = is2;
        }
        if ((is != null) && !is.isEmpty() && (is3 != null) && !is3.isEmpty()) {
            is = is.difference(is3);
        }
        return is;
    }
    
    public static int binarySearch(int key, int[] array, int from, int tolimit) {
        // Force search within the range of the set
        final int to = (tolimit >= array.length ? array.length : tolimit) - 1;
        int low = from;
        int high = to;
        while (low <= high) {
            int mid = (low + high) >> 1;
            int midval = array[mid];

            if (midval < key) {
                low = mid + 1;
            }
            else if (midval > key) {
                high = mid - 1;
            }
            else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }
    
    public static boolean arraysEqual(int[] listone, int listonesize, int[] listtwo, int listtwosize) {
        // The same array with the same size counts as equal at once; otherwise only the first size
        // entries of each array are compared.
        if ((listone == listtwo) && (listonesize == listtwosize)) {
            return true;
        }
        if ((listone == null) || (listtwo == null)) {
            return false;
        }
        if (listtwosize == listonesize) {
            for (int i = 0; i < listonesize; i++) {
                if (listone[i] != listtwo[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
