// Stand-in for Google Play services (com.google.android.gms.common.api): receives a pending
// call's result. Only the members that this project calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
