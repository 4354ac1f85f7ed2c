// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a data item read as a DataMap. Only the members that this project calls.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataMapItem {
    private final Uri _uri;
    private final DataMap _dataMap;

    private DataMapItem(Uri uri, DataMap dataMap) {
        _uri = uri;
        _dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.getUri(), ((WearableLink.LinkDataItem) item).getDataMap().copy());
    }

    public Uri getUri() {
        return _uri;
    }

    public DataMap getDataMap() {
        return _dataMap;
    }
}
