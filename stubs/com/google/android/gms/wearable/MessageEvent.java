// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a message that one node sent to another. Only the members that this project calls.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
