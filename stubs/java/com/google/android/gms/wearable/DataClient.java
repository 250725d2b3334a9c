// Stand-in for Play Services Wearable's DataClient: items stored by wear://<node>/<path>; the phone's listeners hear every change.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final Wearable.Layer layer;
    private final String nodeId;

    DataClient(Wearable.Layer layer, String nodeId) {
        this.layer = layer;
        this.nodeId = nodeId;
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        if (!layer.dataListeners.contains(listener)) layer.dataListeners.add(listener);
        return new Task<>(null, true);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return new Task<>(layer.dataListeners.remove(listener), true);
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(new Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build(), request.dataMap);
        layer.items.put(item.getUri().toString(), item);
        tell(DataEvent.TYPE_CHANGED, item);
        return new Task<>(item, true);
    }

    public Task<DataItemBuffer> getDataItems() {
        DataItemBuffer buffer = new DataItemBuffer();
        buffer.addAll(layer.items.values());
        return new Task<>(buffer, true);
    }

    public Task<Integer> deleteDataItems(Uri uri) {
        // Exact URI only; Play Services also deletes across nodes for a URI without host.
        DataItem item = layer.items.remove(uri.toString());
        if (item != null) tell(DataEvent.TYPE_DELETED, item);
        return new Task<>(item == null ? 0 : 1, true);
    }

    private void tell(int type, DataItem item) {
        DataEventBuffer events = new DataEventBuffer();
        events.add(new DataEvent(type, item));
        for (OnDataChangedListener listener : new ArrayList<>(layer.dataListeners))
            listener.onDataChanged(events);
    }
}
