// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): lists the nodes connected to the client's node. Only the members that this project calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

public interface NodeApi {
    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
