// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a data item to store under a path. Only the members that this project calls.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String _path;
    private final DataMap _dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        _path = path;
        _dataMap = dataMap;
    }

    public String getPath() {
        return _path;
    }

    DataMap getDataMap() {
        return _dataMap;
    }
}
