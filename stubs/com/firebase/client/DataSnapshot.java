// Stand-in for the Firebase client library (in-memory replacement, see Repo): an immutable copy of the
// value at one path.
package com.firebase.client;

import java.util.Map;

public class DataSnapshot {

    private final Firebase _ref;
    private final Object _node;

    DataSnapshot(Firebase ref, Object node) {
        _ref = ref;
        _node = node;
    }

    public String getKey() {
        return _ref.getKey();
    }

    public Firebase getRef() {
        return _ref;
    }

    public DataSnapshot child(String path) {
        Firebase childRef = _ref.child(path);
        Object node = _node;
        for (String segment : Repo.parsePath(java.util.Collections.<String>emptyList(), path)) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(childRef, node);
    }

    public boolean hasChild(String path) {
        return child(path)._node != null;
    }

    /** Null where nothing is stored; objects come back as maps, whole numbers as Long. */
    public Object getValue() {
        return Repo.toPlain(_node);
    }

    /** Converts between the number types and to String; any other mismatch throws. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Object value = getValue();
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class) {
                return (T) Long.valueOf(number.longValue());
            } else if (type == Integer.class) {
                return (T) Integer.valueOf(number.intValue());
            } else if (type == Double.class) {
                return (T) Double.valueOf(number.doubleValue());
            }
        }
        if (type == String.class && !(value instanceof Map)) {
            return (T) String.valueOf(value);
        }
        throw new FirebaseException("Failed to bounce to type " + type.getName() + ": " + value);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
