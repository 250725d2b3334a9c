// Stand-in for Play Services Wearable's Node: a watch connected to the in-process data layer.
package com.google.android.gms.wearable;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Node {
    private final Wearable.Layer layer;
    private final String id;
    private final String displayName;
    private final boolean nearby;
    final Set<String> capabilities;
    /** Activities started on this watch through RemoteActivityHelper. */
    public final List<Intent> startedIntents = new ArrayList<>();

    Node(Wearable.Layer layer, String id, String displayName, boolean nearby, String... capabilities) {
        this.layer = layer;
        this.id = id;
        this.displayName = displayName;
        this.nearby = nearby;
        this.capabilities = new HashSet<>(Arrays.asList(capabilities));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isNearby() {
        return nearby;
    }

    /** Puts a data item as this watch, at wear://<this node>/<path>. */
    public Task<DataItem> put(PutDataRequest request) {
        return new DataClient(layer, id).putDataItem(request);
    }
}
