// Stand-in for Google Play services (com.google.android.gms.common.api): the status of a call.
// Only the members that this project calls.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0);
    public static final Status FAILURE = new Status(13);

    private final int _statusCode;

    public Status(int statusCode) {
        _statusCode = statusCode;
    }

    public boolean isSuccess() {
        return _statusCode <= 0;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
