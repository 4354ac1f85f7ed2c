// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): stores data items and hands their changes to every node. Only the members that this project calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DataApi {
    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }
}
