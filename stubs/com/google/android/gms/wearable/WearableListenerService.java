// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a service that is a node of the link while it is created, and receives the messages, data changes and peer changes that reach that node. Only the members that this project calls.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        WearableLink.INSTANCE.attach(this);
    }

    @Override
    public void onDestroy() {
        WearableLink.INSTANCE.detach(this);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
