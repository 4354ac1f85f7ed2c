// Stand-in for Google Play services (com.google.android.gms.common.api): the result of a call on
// the in-process wearable link. The link completes each call before returning it, so await()
// returns at once and a callback is called when it is set. Only the members that this project
// calls.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R _result;

    public PendingResult(R result) {
        _result = result;
    }

    public R await() {
        return _result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(_result);
    }
}
