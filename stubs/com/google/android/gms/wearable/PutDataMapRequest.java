// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): builds a PutDataRequest from a DataMap. Only the members that this project calls.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String _path;
    private final DataMap _dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        _path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return _dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(_path, _dataMap.copy());
    }
}
