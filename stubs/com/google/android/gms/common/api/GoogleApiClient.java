// Stand-in for Google Play services (com.google.android.gms.common.api): a client of the
// in-process wearable link. Its context tells the link which node it speaks for (a
// WearableListenerService is a node). Only the members that this project calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final Context _context;
    private final List<Api> _apis;
    private boolean _connected;

    GoogleApiClient(Context context, List<Api> apis) {
        _context = context;
        _apis = apis;
    }

    public Context getContext() {
        return _context;
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Connects when the client was built with at least one API; the link itself is in this
     * process, so there is nothing to wait for.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        _connected = !_apis.isEmpty();
        return new ConnectionResult(_connected ? ConnectionResult.SUCCESS : ConnectionResult.API_UNAVAILABLE);
    }

    public void disconnect() {
        _connected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context _context;
        private final List<Api> _apis = new ArrayList<Api>();

        public Builder(Context context) {
            _context = context;
        }

        public Builder addApi(Api api) {
            _apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, new ArrayList<Api>(_apis));
        }
    }
}
