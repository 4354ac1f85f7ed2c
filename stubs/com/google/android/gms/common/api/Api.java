// Stand-in for Google Play services (com.google.android.gms.common.api): names an API that a
// GoogleApiClient is built with. Only the members that this project calls.
package com.google.android.gms.common.api;

public final class Api {
    private final String _name;

    public Api(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
