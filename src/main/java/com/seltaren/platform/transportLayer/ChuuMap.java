package com.seltaren.platform.transportLayer;

import java.util.Enumeration;
import java.util.Hashtable;

public class ChuuMap {
    // Stands in for null values, which a Hashtable cannot hold
    private static final Object NULL_VALUE = new Object();
    /**
     * Keys rely on ChannelUUId equals and hashCode. Changing a key's fields after put makes its
     * entry unreachable.
     */
    private Hashtable h = new Hashtable();

    public ChuuMap() {
    }

    public void put(ChannelUUId channel, Object value) {
        // A null value stores the marker, so exists returns true while getItem returns null.
        h.put(channel, value == null ? NULL_VALUE : value);
    }

    public void remove(ChannelUUId channel) {
        h.remove(channel);
    }

    public int getSize() {
        return h.size();
    }

    public boolean exists(ChannelUUId channel) {
        return h.containsKey(channel);
    }

    public Object getItem(ChannelUUId channel) {
        Object value = h.get(channel);
        return value == NULL_VALUE ? null : value;
    }

    public Enumeration elements() {
        // The raw marker, not null, appears here for keys that were put with null.
        return h.elements();
    }

    public Enumeration keys() {
        return h.keys();
    }
}
