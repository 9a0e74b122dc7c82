// Stand-in for the Wearable API's NodeApi (Play services), which cannot be had on these machines
// (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

/** Finds the nodes a client is connected to. */
public interface NodeApi {

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    /** The nodes connected to the asking client. */
    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
