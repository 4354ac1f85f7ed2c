// Stand-in for Google Play services (com.google.android.gms.common.api): a call's result with its
// status. Only the members that this project calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
