package app.eldatro.teswear.Watch;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WatchConnectionManager
{
    /**
     * Public so WearOsManager.sync can reach isInstalled through Settings.wcm.
     */
    public final WearOsManager wearos = new WearOsManager();
    /**
     * Both managers fill the one shared watch list, so bind and sync go to Amazfit while its
     * companion app is installed and to WearOS otherwise; unbind and the installed list take both.
     */
    private final AmazfitManager amazfit = new AmazfitManager();

    public static final String ACTION_STATE = "app.eldatro.teswear.STATE";
    public static final String ACTION_STATE_NAME = "state";

    /***
     * Gets a list of installed watch managers.
     *
     * @param context The context to use.
     * @return A list of installed watch managers.
     */
    public List<WatchManager> getInstalledWatchManagers(Context context)
    {
        // WearOS always reports installed; Amazfit only when its companion app is installed.
        List<WatchManager> installedManagers = new ArrayList<>();

        if(wearos.isInstalled(context))
            installedManagers.add(wearos);
        if(amazfit.isInstalled(context))
            installedManagers.add(amazfit);

        return installedManagers;
    }

    /***
     * Gets a list of connected watches.
     *
     * @return A list of connected watches.
     */
    public List<WatchManager.Watch> getConnectedWatches()
    {
        List<WatchManager.Watch> connectedWatches = new ArrayList<>();

        // Copies the shared static list, so callers may change the result without touching the
        // watches held by the managers.
        connectedWatches.addAll(WearOsManager.watches);

        return connectedWatches;
    }

    /***
     * Informs listeners of the state update by sending a broadcast.
     *
     * @param context The application context.
     */
    public void onStateUpdated(Context context)
    {
        // Carries no details; receivers must re-read getConnectedWatches or other state after
        // getting it.
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(ACTION_STATE_NAME, "updated");
        context.sendBroadcast(intent);
    }

    /***
     * Binds a watch.
     *
     * @param context The application context.
     */
    public void bindWatch(final Context context, boolean activityResultNeeded)
    {
        if(amazfit.isInstalled(context))
            amazfit.bindWatch(context, activityResultNeeded);
        else
            wearos.bindWatch(context, activityResultNeeded);
    }

    /***
     * Unbinds the watch.
     *
     * @param context The application context.
     */
    public void unbindWatch(Context context)
    {
        wearos.unbindWatch(context);
        amazfit.unbindWatch(context);
    }

    /***
     * Syncs the watch data with the tesla api, without reloading vehicle list.
     *
     * @param context The application context.
     */
    public void sync(Context context)
    {
        // Passes false, so the watch keeps its current vehicle list.
        sync(context, false);
    }

    /***
     * Syncs the watch data with the tesla api.
     *
     * @param context The application context.
     * @param reloadVehicles True if the watch should reload the vehicle list.
     */
    public void sync(Context context, boolean reloadVehicles)
    {
        if(amazfit.isInstalled(context))
            amazfit.sync(context, reloadVehicles);
        else
            wearos.sync(context, reloadVehicles);
    }
}
