// Stand-in for Play Services Wearable: a plain in-process data layer between this phone and the watches connected to it.
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Wearable {
    /** One data layer per application: its data items by URI, its watches and the phone's listeners. */
    static final class Layer {
        final Map<String, DataItem> items = new LinkedHashMap<>();
        final List<Node> nodes = new ArrayList<>();
        final List<DataClient.OnDataChangedListener> dataListeners = new ArrayList<>();
        final Map<CapabilityClient.OnCapabilityChangedListener, String> capabilityListeners = new LinkedHashMap<>();
    }

    private static final Map<Context, Layer> layers = new WeakHashMap<>();

    private Wearable() {}

    static synchronized Layer layer(Context context) {
        return layers.computeIfAbsent(context.getApplicationContext(), c -> new Layer());
    }

    public static DataClient getDataClient(Context context) {
        // Items get authority "phone" here; Play Services uses the local node id.
        return new DataClient(layer(context), "phone");
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(layer(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(layer(context));
    }

    /**
     * Connects a watch to this phone's data layer (the one member beyond those the app calls): it is listed by
     * NodeClient, advertises the given capabilities, and its put() stores items as that watch.
     */
    public static Node connectWatch(Context context, String displayName, boolean nearby, String... capabilities) {
        Layer layer = layer(context);
        Node node = new Node(layer, "node-" + (layer.nodes.size() + 1), displayName, nearby, capabilities);
        layer.nodes.add(node);
        for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, String> entry : new ArrayList<>(layer.capabilityListeners.entrySet()))
            if (node.capabilities.contains(entry.getValue()))
                entry.getKey().onCapabilityChanged(CapabilityClient.info(layer, entry.getValue()));
        return node;
    }
}
