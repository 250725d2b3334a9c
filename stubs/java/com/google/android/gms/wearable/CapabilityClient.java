// Stand-in for Play Services Wearable's CapabilityClient: answers from the watches connected to the in-process data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final Wearable.Layer layer;

    CapabilityClient(Wearable.Layer layer) {
        this.layer = layer;
    }

    static CapabilityInfo info(Wearable.Layer layer, String capability) {
        Set<Node> nodes = new HashSet<>();
        for (Node node : layer.nodes)
            if (node.capabilities.contains(capability)) nodes.add(node);
        return new CapabilityInfo(capability, nodes);
    }

    /**
     * Filter ignored: every connected watch counts, nearby or not.
     */
    public Task<CapabilityInfo> getCapability(String capability, int filter) {
        return new Task<>(info(layer, capability), true);
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        layer.capabilityListeners.put(listener, capability);
        return new Task<>(null, true);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return new Task<>(layer.capabilityListeners.remove(listener) != null, true);
    }
}
