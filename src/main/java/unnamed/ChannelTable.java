package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class ChannelTable {
    // Stands in for null values, which a Hashtable cannot hold
    private static final Object NULL_VALUE = new Object();
    /**
     * Keys rely on ChannelId equals and hashCode. Changing a key's fields after put makes its
     * entry unreachable.
     */
    private Hashtable h = new Hashtable();

    public ChannelTable() {
    }

    public void put(ChannelId channel, Object value) {
        // A null value stores the marker, so contains returns true while get returns null.
        h.put(channel, value == null ? NULL_VALUE : value);
    }

    public void remove(ChannelId channel) {
        h.remove(channel);
    }

    public int size() {
        return h.size();
    }

    public boolean contains(ChannelId channel) {
        return h.containsKey(channel);
    }

    public Object get(ChannelId channel) {
        Object value = h.get(channel);
        return value == NULL_VALUE ? null : value;
    }

    public Enumeration values() {
        // The raw marker, not null, appears here for keys that were put with null.
        return h.elements();
    }

    public ChannelId[] keys() {
        ChannelId[] array = new ChannelId[h.size()];

        Enumeration e = h.keys();
        int pos = 0;
        while (e.hasMoreElements()) {
            array[pos] = (ChannelId) e.nextElement();
            pos+=1;
        }
        return array;
    }
}
