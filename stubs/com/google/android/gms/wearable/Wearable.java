// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): the entry point; all three APIs are served by the in-process link. Only the members that this project calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = WearableLink.INSTANCE;
    public static final NodeApi NodeApi = WearableLink.INSTANCE;
    public static final MessageApi MessageApi = WearableLink.INSTANCE;

    private Wearable() {
    }
}
