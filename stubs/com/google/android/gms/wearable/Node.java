// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a device on the in-process wearable link (each WearableListenerService is one). Only the members that this project calls.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
