// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): the values of a data item, by key. Only the members that this project calls.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> _values = new HashMap<String, Object>();

    public void putByte(String key, byte value) {
        _values.put(key, value);
    }

    /** Returns 0 when the key holds no byte. */
    public byte getByte(String key) {
        Object value = _values.get(key);
        return (value instanceof Byte) ? (Byte) value : 0;
    }

    DataMap copy() {
        DataMap copy = new DataMap();
        copy._values.putAll(_values);
        return copy;
    }
}
