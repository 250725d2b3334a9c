/*
 * Talks to Wear OS watches over the Google Play services Wearable Data Layer. bindWatch stores the
 * context, registers this object for data and capability changes, and reads any data items already
 * present. It then runs a chain of asynchronous queries: capability nodes, then connected nodes,
 * then verifyNodes, which rebuilds the shared watch list and broadcasts a state update when it
 * differs. Incoming /phone_info items store tokens and /missing_key items record a VIN, and each
 * is deleted afterwards; sendToWatch writes settings and tokens as a /watch_info item. unbindWatch
 * clears the node state and removes both listeners.
 */
package app.eldatro.teswear.Watch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import app.eldatro.tesla.Storage;
import app.eldatro.tesla.TeslaFleetAPI;
import app.eldatro.tesla.Utils;
import app.eldatro.teswear.Settings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WearOsManager implements WatchManager, DataClient.OnDataChangedListener, CapabilityClient.OnCapabilityChangedListener
{
    /**
     * Assigned only in bindWatch. parseDataItem, the node queries and verifyNodes all use it, so
     * none of them may run before a bind.
     */
    Context mContext;

    /**
     * Nodes advertising the watch app. It is null until a capability query succeeds or a change
     * arrives, and unbindWatch resets it; isBound and appFound read it.
     */
    private Set<Node> mWearNodesWithApp;
    /**
     * Last successful result of getConnectedNodes. A failed query leaves the previous value, and
     * null means no query has succeeded since creation or unbind.
     */
    private List<Node> mAllConnectedNodes;

    // One thread for the store requests of all nodes and calls.
    private final Executor mRemoteActivityExecutor = Executors.newSingleThreadExecutor();

    /**
     * The capability name that both the query and the listener filter on; a node counts as having
     * the app only when it advertises this.
     */
    private static final String CAPABILITY_WEAR_APP = "teswear_watch_app";

    // Play Store URI of the app.
    private static final String PLAY_STORE_APP_URI = "market://details?id=app.eldatro.teswear";

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer)
    {
        // Only TYPE_CHANGED events are handled; deleted items, including those this class deletes
        // itself, are ignored.
        for (DataEvent event : dataEventBuffer)
            if(event.getType() == DataEvent.TYPE_CHANGED)
                parseDataItem(event.getDataItem());
    }

    /***
     * Parses a data item and saves the data.
     *
     * @param dataItem The data item to parse.
     */
    private void parseDataItem(DataItem dataItem)
    {
        // Tokens are accepted only as a list of exactly two. Either slot holding null or the
        // string "null" is stored as null, mirroring how sendToWatch encodes a missing token.
        // expiryTime reads as 0 when absent.
        if("/phone_info".equals(dataItem.getUri().getPath()))
        {
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            ArrayList<String> tokens = dataMapItem.getDataMap().getStringArrayList("tokens");
            long expiry = dataMapItem.getDataMap().getLong("expiryTime");

            if(tokens != null && tokens.size() == 2)
            {
                String accessToken = tokens.get(0) != null && !tokens.get(0).equals("null") ? tokens.get(0) : null;
                String refreshToken = tokens.get(1) != null && !tokens.get(1).equals("null") ? tokens.get(1) : null;

                TeslaFleetAPI.storeTokens(mContext, accessToken, refreshToken, expiry);
                Settings.wcm.onStateUpdated(mContext);
            }

            // Delete the data item from the network.
            Wearable.getDataClient(mContext).deleteDataItems(dataItem.getUri());
        }
        else if("/missing_key".equals(dataItem.getUri().getPath()))
        {
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            String carVin = dataMapItem.getDataMap().getString("carVin");

            // Missing keys are kept as one string with VINs appended back to back, so "ABC" plus a
            // new VIN "DEF" becomes "ABCDEF". A VIN already contained in it is not added again.
            if(!Settings.getMissingKeys(mContext).contains(carVin))
                Settings.setMissingKeys(mContext, Settings.getMissingKeys(mContext) + carVin);

            // The update is broadcast even when the VIN was already present.
            Settings.wcm.onStateUpdated(mContext);

            // Delete the data item from the network.
            Wearable.getDataClient(mContext).deleteDataItems(dataItem.getUri());
        }
    }

    /**
     * Replaces the whole node set from the change, then reruns only the connected-node step of the
     * chain, without a capability query.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo)
    {
        // Update the nodes that have the app.
        mWearNodesWithApp = capabilityInfo.getNodes();

        // Refresh the list of connected devices.
        findAllWearDevices(false);
    }

    /***
     * Searches for a wear device containing the capability and updates the UI.
     */
    private void findWearDevicesWithApp(final boolean activityResultNeeded)
    {
        // FILTER_ALL returns nodes with the capability whether or not they are currently
        // reachable; reachability is judged later from the connected-node list.
        Task<CapabilityInfo> capabilityInfoTask = Wearable.getCapabilityClient(mContext).getCapability(
            CAPABILITY_WEAR_APP, CapabilityClient.FILTER_ALL);

        capabilityInfoTask.addOnCompleteListener(
            new OnCompleteListener<CapabilityInfo>()
            {
                @Override
                public void onComplete(Task<CapabilityInfo> task)
                {
                    if (task.isSuccessful())
                    {
                        CapabilityInfo capabilityInfo = task.getResult();
                        mWearNodesWithApp = capabilityInfo.getNodes();
                    }
                    else
                        Log.e("eldatro_wearos", "Capability request failed to return any results.");
                    // Runs on success and failure alike. After a failure the previous capability
                    // set is kept, and the chain still continues.
                    findAllWearDevices(activityResultNeeded);
                }
            });
    }

    /***
     * Searches for all wear devices and updates the UI.
     */
    private void findAllWearDevices(final boolean activityResultNeeded)
    {
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();
        nodeListTask.addOnCompleteListener(new OnCompleteListener<List<Node>>()
            {
                @Override
                public void onComplete(Task<List<Node>> task)
                {
                    if (task.isSuccessful())
                        mAllConnectedNodes = task.getResult();
                    else
                        Log.e("eldatro_wearos", "Node request failed to return any results.");
                    // Also called after a failed query, so verifyNodes works on the last good node
                    // list or on null.
                    verifyNodes(activityResultNeeded);
                }
            });
    }

    /***
     * Verifies connected Wear devices and updates the UI.
     */
    private void verifyNodes(boolean activityResultNeeded)
    {
        // Builds a fresh list from nearby connected nodes only, marking appFound when the node is
        // also in the capability set. With no node list yet, the result is empty.
        List<Watch> connectedWatches = new ArrayList<>();

        if(mAllConnectedNodes != null)
        {
            for (Node node : mAllConnectedNodes)
            {
                if (!node.isNearby())
                    continue;

                Watch watch = new Watch();
                watch.name = node.getDisplayName();
                watch.appFound = mWearNodesWithApp != null && mWearNodesWithApp.contains(node);
                connectedWatches.add(watch);
            }
        }

        // The shared list is replaced and a broadcast sent only when something differs, so
        // repeated queries with no change stay silent. The comparison is positional: [A, B]
        // against [B, A] counts as a change.
        if(!areWatchesEqual(connectedWatches))
        {
            watches.clear();
            watches.addAll(connectedWatches);
            Settings.wcm.onStateUpdated(mContext);
        }

    }

    /**
     * The parameter hides the static watches field, which is why the shared list is named through
     * the class here.
     */
    private boolean areWatchesEqual(List<Watch> watches)
    {
        if(WearOsManager.watches.size() != watches.size())
            return false;

        for(int i = 0; i < WearOsManager.watches.size(); i++)
            if(!WearOsManager.watches.get(i).isEqualTo(watches.get(i)))
                return false;

        return true;
    }

    @Override
    public boolean isInstalled(Context context)
    {
        // Always true, so the install checks in bindWatch and sync never stop a WearOS call.
        return true;
    }

    /***
     * Opens the app store on connected wear devices that
     * don't have the app installed.
     */
    @Override
    public void openAppStore(Context context)
    {
        // Nothing can be done until a node query has succeeded.
        if (mAllConnectedNodes == null)
            return;

        ArrayList<Node> nodesForMissingCapability = new ArrayList<>();

        // With no capability set yet, every connected node counts as missing the app, nearby or
        // not.
        for (Node node : mAllConnectedNodes)
            if (mWearNodesWithApp == null || !mWearNodesWithApp.contains(node))
                nodesForMissingCapability.add(node);

        if (!nodesForMissingCapability.isEmpty())
        {
            Log.d("eldatro_wearos", "Number of nodes without app: " + nodesForMissingCapability.size());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(PLAY_STORE_APP_URI));

            // One remote Play Store request per node, all run on the single shared executor.
            for (Node node : nodesForMissingCapability)
                new RemoteActivityHelper(context, mRemoteActivityExecutor).startRemoteActivity(intent, node.getId());
        }
    }

    @Override
    public WatchType getWatchType()
    {
        return WatchType.WearOS;
    }

    /***
     * Checks if a watch is bound.
     *
     * @return true if a watch is bound, false otherwise.
     */
    boolean isBound()
    {
        // Bound means at least one node has reported the app. Until then, each bindWatch call runs
        // its whole registration and query chain again.
        return mWearNodesWithApp != null && !mWearNodesWithApp.isEmpty();
    }

    /***
     * Binds a watch.
     *
     * @param context The application context.
     */
    void bindWatch(Context context, boolean activityResultNeeded)
    {
        if(!isInstalled(context) || isBound())
            return;

        // Set before the listeners are added, since their callbacks read it.
        mContext = context;
        Wearable.getDataClient(context).addListener(this);
        Wearable.getCapabilityClient(context).addListener(this, CAPABILITY_WEAR_APP);
        // Picks up items the watch posted while this was not listening; release frees the buffer
        // once the items are parsed.
        Wearable.getDataClient(context).getDataItems().addOnSuccessListener(dataItems ->
        {
            for (DataItem item : dataItems)
                parseDataItem(item);
            dataItems.release();
        });
        findWearDevicesWithApp(activityResultNeeded);
    }

    /***
     * Unbinds the watch.
     *
     * @param context The application context.
     */
    void unbindWatch(Context context)
    {
        // Clearing both node fields makes isBound false; the shared watch list is left as it was.
        mWearNodesWithApp = null;
        mAllConnectedNodes = null;
        Wearable.getDataClient(context).removeListener(this);
        Wearable.getCapabilityClient(context).removeListener(this);
    }

    /***
     * Sends data to the watch.
     *
     * @param context The application context.
     * @param request The data to send.
     */
    void sendData(final Context context, PutDataRequest request)
    {
        // Urgent requests are delivered right away instead of being batched by the Data Layer.
        request.setUrgent();
        Task<DataItem> dataItemTask = Wearable.getDataClient(context).putDataItem(request);
        dataItemTask.addOnSuccessListener(
            new OnSuccessListener<DataItem>()
            {
                @Override
                public void onSuccess(DataItem dataItem)
                {
                    // Usage is counted only when the put succeeds; a failed put is neither logged
                    // nor retried.
                    Settings.addUsage(context);
                    Log.d("teswear_wearos", "Sending data to watch was successful: " + dataItem);
                }
            });
    }

    /***
     * Sends data to the watch.
     *
     * @param context The application context.
     * @param reloadVehicles True if the watch should reload the vehicle list.
     */
    void sendToWatch(Context context, boolean reloadVehicles)
    {
        try
        {
            // Carries the same fields AmazfitManager sends as JSON, here as a /watch_info data
            // map, with a missing token sent as the string "null".
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/watch_info");
            String accessToken = Storage.Account.getAccessToken(context) == null ? "null" : Storage.Account.getAccessToken(context);
            String refreshToken = Storage.Account.getRefreshToken(context) == null ? "null" : Storage.Account.getRefreshToken(context);
            dataMapRequest.getDataMap().putStringArrayList("tokens", new ArrayList<>(Arrays.asList(accessToken, refreshToken)));
            dataMapRequest.getDataMap().putLong("expiryTime", Storage.Account.getAccessTokenExpiry(context));
            dataMapRequest.getDataMap().putString("region", Storage.Account.getRegion(context));
            dataMapRequest.getDataMap().putBoolean("isPremium", Settings.isPremium(context));
            dataMapRequest.getDataMap().putBoolean("refreshOnLaunch", Settings.getRefreshOnLaunch(context));
            dataMapRequest.getDataMap().putBoolean("commandConfirmation", Settings.getCommandConfirmation(context));
            dataMapRequest.getDataMap().putBoolean("demoMode", Utils.isDemoMode(context));
            dataMapRequest.getDataMap().putBoolean("reloadVehicles", reloadVehicles);

            sendData(context, dataMapRequest.asPutDataRequest());
        }
        catch (Exception ex)
        {
            Log.e("teswear_wearos", "Failed to send data to watch: " + ex.getMessage());
        }
    }

    /***
     * Syncs the watch data with the tesla api.
     *
     * @param context The application context.
     * @param reloadVehicles True if the watch should reload the vehicle list.
     */
    void sync(Context context, boolean reloadVehicles)
    {
        // isInstalled is always true for WearOS, so this check never returns early.
        if (!Settings.wcm.wearos.isInstalled(context)) return;

        // sendToWatch does not wait for the asynchronous bind; the item is put through the
        // DataClient whatever the node queries later find.
        if (!isBound()) bindWatch(context, true);
        sendToWatch(context, reloadVehicles);
    }
}
