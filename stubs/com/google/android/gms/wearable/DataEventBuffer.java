// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): the data events delivered to a listener in one call. Only the members that this project calls.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> _events;

    DataEventBuffer(List<DataEvent> events) {
        _events = new ArrayList<DataEvent>(events);
    }

    public int getCount() {
        return _events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return _events.iterator();
    }
}
