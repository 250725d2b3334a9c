// Stand-in for Play Services Wearable's NodeClient: the watches connected to the in-process data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    private final Wearable.Layer layer;

    NodeClient(Wearable.Layer layer) {
        this.layer = layer;
    }

    public Task<List<Node>> getConnectedNodes() {
        return new Task<>(new ArrayList<>(layer.nodes), true);
    }
}
