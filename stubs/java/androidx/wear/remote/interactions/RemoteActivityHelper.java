// Stand-in for androidx.wear RemoteActivityHelper: hands the intent to the stand-in data layer's watch with that node id.
package androidx.wear.remote.interactions;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.Executor;

public class RemoteActivityHelper {
    private final Context context;

    public RemoteActivityHelper(Context context, Executor executor) {
        this.context = context;
    }

    /**
     * Returns nothing, unlike the library, which returns a ListenableFuture.
     */
    public void startRemoteActivity(Intent intent, String nodeId) {
        for (Node node : Wearable.getNodeClient(context).getConnectedNodes().getResult())
            if (node.getId().equals(nodeId))
                node.startedIntents.add(intent);
    }
}
