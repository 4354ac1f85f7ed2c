// Stand-in for Google Play services (com.google.android.gms.common): the result of connecting a
// GoogleApiClient to the in-process wearable link. Only the members that this project calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int API_UNAVAILABLE = 16;

    private final int _errorCode;

    public ConnectionResult(int errorCode) {
        _errorCode = errorCode;
    }

    public boolean isSuccess() {
        return _errorCode == SUCCESS;
    }
}
