// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a change of one data item. Only the members that this project calls.
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
