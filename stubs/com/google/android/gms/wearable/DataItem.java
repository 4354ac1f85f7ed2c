// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a data item stored on the link under a path. Only the members that this project calls.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
