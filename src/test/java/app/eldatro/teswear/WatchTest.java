package app.eldatro.teswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import app.eldatro.tesla.Storage;
import app.eldatro.teswear.Watch.WatchConnectionManager;
import app.eldatro.teswear.Watch.WatchManager;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchTest extends AppHarness {
    /**
     * The capability a watch must advertise to count as having the watch app.
     */
    private static final String CAPABILITY = "teswear_watch_app";

    /**
     * Gives the first data item whose URI path equals path, or null when there is none.
     */
    private DataItem item(String path) {
        for (DataItem item : Wearable.getDataClient(app).getDataItems().getResult())
            if (item.getUri().getPath().equals(path)) return item;
        return null;
    }

    private DataMap watchInfo() {
        return DataMapItem.fromDataItem(item("/watch_info")).getDataMap();
    }

    private static int icon(View row) {
        // Gives the resource id the icon's drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.watch_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * value must be a String or a String[]; any other type fails the cast. Each put carries
     * expiryTime. The main looper is idled so the app has handled the item before the caller
     * asserts.
     */
    private void put(Node watch, String path, String key, Object value, long expiry) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        if (value instanceof String) request.getDataMap().putString(key, (String) value);
        else request.getDataMap().putStringArrayList(key, new ArrayList<>(Arrays.asList((String[]) value)));
        request.getDataMap().putLong("expiryTime", expiry);
        watch.put(request.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nearbyWatchesAreListedByWhetherTheyHaveTheApp() {
        // Watch B lacks the capability. The far watch is not nearby and must not be listed. Watch
        // A connects after launch, so the list has to update live.
        Node without = Wearable.connectWatch(app, "Watch B", true);
        Wearable.connectWatch(app, "Far watch", false, CAPABILITY);
        MainActivity activity = launch();
        Node with = Wearable.connectWatch(app, "Watch A", true, CAPABILITY);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup rows = activity.findViewById(R.id.layout_watches);
        assertEquals(2, rows.getChildCount());
        // Row 0 is Watch B, connected before Watch A.
        View rowB = rows.getChildAt(0), rowA = rows.getChildAt(1);
        assertEquals("Watch A", text(rowA, R.id.watch_name));
        assertEquals(app.getString(R.string.connected), text(rowA, R.id.watch_state));
        assertEquals(R.drawable.ic_watch_green, icon(rowA));
        // A watch that already has the app shows no chevron.
        assertEquals(View.GONE, rowA.findViewById(R.id.watch_chevron).getVisibility());
        assertEquals("Watch B", text(rowB, R.id.watch_name));
        assertEquals(app.getString(R.string.install_watch_app_message), text(rowB, R.id.watch_state));
        assertEquals(R.drawable.ic_watch_red, icon(rowB));

        // The chevron sends the Play Store page of the app to that watch only.
        rowB.findViewById(R.id.watch_chevron).performClick();
        assertEquals(1, without.startedIntents.size());
        assertEquals("market://details?id=app.eldatro.teswear", without.startedIntents.get(0).getDataString());
        assertTrue(with.startedIntents.isEmpty());
    }

    @Test
    public void syncSendsWatchInfoAndTheDemoSwitchAndReloadRowReloadVehicles() {
        signIn();
        MainActivity activity = launch();
        DataMap info = watchInfo();
        assertEquals(Arrays.asList("access-token", "refresh-token"), info.getStringArrayList("tokens"));
        assertEquals(Storage.Account.getAccessTokenExpiry(app), info.getLong("expiryTime"));
        assertEquals(Storage.Account.DEFAULT_REGION, info.getString("region"));
        // Order is isPremium, refreshOnLaunch, commandConfirmation, demoMode, reloadVehicles. By
        // default only commandConfirmation is on.
        assertEquals(Arrays.asList(false, false, true, false, false), Arrays.asList(info.get("isPremium"),
                info.get("refreshOnLaunch"), info.get("commandConfirmation"), info.get("demoMode"), info.get("reloadVehicles")));

        // The reload row sets reloadVehicles for one sync only, and the next plain sync clears it.
        activity.findViewById(R.id.layout_reload_vehicles).performClick();
        assertEquals(true, watchInfo().get("reloadVehicles"));
        Settings.wcm.sync(app);
        assertEquals(false, watchInfo().get("reloadVehicles"));

        // Demo mode also turns on isPremium and reloadVehicles and sends "DEMO" as the first
        // token.
        activity.findViewById(R.id.switch_demo).performClick();
        info = watchInfo();
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(info.get("demoMode"), info.get("isPremium"), info.get("reloadVehicles")));
        assertEquals("DEMO", info.getStringArrayList("tokens").get(0));
    }

    @Test
    public void tokensFromTheWatchAreStoredWhenTheyExpireLater() {
        MainActivity activity = launch();
        // With no watch, the single row shows the not-found text in its name field.
        assertEquals(app.getString(R.string.compatible_watch_not_found),
                text(((ViewGroup) activity.findViewById(R.id.layout_watches)).getChildAt(0), R.id.watch_name));
        Node watch = Wearable.connectWatch(app, "Watch", true, CAPABILITY);
        // One hour ahead.
        long expiry = System.currentTimeMillis() + 3600_000L;
        put(watch, "/phone_info", "tokens", new String[]{"w-access", "w-refresh"}, expiry);
        assertEquals("w-access", Storage.Account.getAccessToken(app));
        assertEquals("w-refresh", Storage.Account.getRefreshToken(app));
        // The app deletes /phone_info once it has read it.
        assertNull(item("/phone_info"));
        // The login row offering revocation means the app now counts as signed in.
        assertEquals(app.getString(R.string.revoke_authorization), text(activity.getWindow().getDecorView(), R.id.layout_login));

        // An earlier expiry than the stored one is ignored.
        put(watch, "/phone_info", "tokens", new String[]{"older", "older"}, expiry - 1000);
        assertEquals("w-access", Storage.Account.getAccessToken(app));
        // A later expiry is accepted. The string "null" as access token stores no access token.
        put(watch, "/phone_info", "tokens", new String[]{"null", "w-refresh-2"}, expiry + 1000);
        assertNull(Storage.Account.getAccessToken(app));
        assertEquals("w-refresh-2", Storage.Account.getRefreshToken(app));
    }

    @Test
    public void missingKeyMarksTheVehicleAndAddClearsIt() throws Exception {
        startStub();
        signIn();
        MainActivity activity = launch();
        ViewGroup list = waitForVehicleCards(activity);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_missing_virtual_key).getVisibility());
        // Cleared so only broadcasts caused by the missing key are counted below.
        shadowOf(app).clearBroadcastIntents();

        Node watch = Wearable.connectWatch(app, "Watch", true, CAPABILITY);
        put(watch, "/missing_key", "carVin", "5YJ3E1EA0000000001", 0);
        // The same VIN sent twice is stored once, with no separator.
        put(watch, "/missing_key", "carVin", "5YJ3E1EA0000000001", 0);
        assertEquals("5YJ3E1EA0000000001", Settings.getMissingKeys(app));
        assertNull(item("/missing_key"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> WatchConnectionManager.ACTION_STATE.equals(i.getAction())));
        // Only card 0 is marked.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.image_missing_virtual_key).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.image_missing_virtual_key).getVisibility());

        // A missing key brings up the "virtual_key" dialog. Agreeing empties the list and hides
        // the mark.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("virtual_key");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Settings.getMissingKeys(app));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_missing_virtual_key).getVisibility());
    }

    @Test
    public void premiumSwitchesNeedPremium() {
        MainActivity activity = launch();
        Switch refresh = activity.findViewById(R.id.switch_refresh_on_launch);
        // Without premium the switch springs back, the setting stays off, and the "buy" dialog is
        // added.
        refresh.performClick();
        assertFalse(refresh.isChecked());
        assertFalse(Settings.getRefreshOnLaunch(app));
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("buy"));

        // Demo mode grants premium, so refresh now sticks. The confirmation click turns its
        // default true to false, and the watch data follows both.
        activity.findViewById(R.id.switch_demo).performClick();
        refresh.performClick();
        activity.findViewById(R.id.switch_command_confirmation).performClick();
        assertTrue(refresh.isChecked() && Settings.getRefreshOnLaunch(app));
        assertFalse(Settings.getCommandConfirmation(app));
        assertEquals(Arrays.asList(true, false), Arrays.asList(watchInfo().get("refreshOnLaunch"), watchInfo().get("commandConfirmation")));
    }

    @Test
    public void amazfitClientIsListedFollowsAliveAndStaysListedThroughEachSync() throws Exception {
        PackageInfo amazfitApp = new PackageInfo();
        amazfitApp.packageName = Settings.AMAZFIT_APP_PACKAGE;
        amazfitApp.applicationInfo = new ApplicationInfo();
        amazfitApp.applicationInfo.packageName = Settings.AMAZFIT_APP_PACKAGE;
        amazfitApp.applicationInfo.enabled = true;
        // Installing the Amazfit app adds a second watch manager.
        shadowOf(app.getPackageManager()).installPackage(amazfitApp);
        MainActivity activity = launch();
        assertEquals(2, Settings.wcm.getInstalledWatchManagers(app).size());

        List<String> received = Collections.synchronizedList(new ArrayList<>());
        WebSocketClient client = null;
        // Up to 100 tries 50 ms apart, about 5 seconds, because the app's socket server on port
        // 8886 may start after launch.
        for (int attempt = 0; attempt < 100 && client == null; attempt++) {
            WebSocketClient candidate = new WebSocketClient(new URI("ws://127.0.0.1:8886")) {
                public void onOpen(ServerHandshake handshake) { }
                public void onMessage(String message) { }
                // Only binary frames are recorded, decoded as UTF-8. Text frames are ignored.
                public void onMessage(ByteBuffer bytes) { received.add(StandardCharsets.UTF_8.decode(bytes).toString()); }
                public void onClose(int code, String reason, boolean remote) { }
                public void onError(Exception ex) { }
            };
            if (candidate.connectBlocking()) client = candidate;
            else Thread.sleep(50);
        }
        assertNotNull(client);
        ViewGroup rows = activity.findViewById(R.id.layout_watches);
        waitFor(() -> "Amazfit".equals(text(rows.getChildAt(0), R.id.watch_name)));
        assertEquals(R.drawable.ic_watch_green, icon(rows.getChildAt(0)));

        WatchManager.Watch watch = Settings.wcm.getConnectedWatches().get(0);
        // "dead" clears watchAppIsAlive. Any other message leaves it as is, which the 200 ms wait
        // gives time to show. "alive" sets it again.
        client.send("dead");
        waitFor(() -> !watch.watchAppIsAlive);
        client.send("something else");
        Thread.sleep(200);
        assertFalse(watch.watchAppIsAlive);
        client.send("alive");
        waitFor(() -> watch.watchAppIsAlive);

        Settings.wcm.sync(app, true);
        waitFor(() -> !received.isEmpty());
        // Sync data arrives as JSON. With no sign-in, the first token is the string "null".
        JSONObject json = new JSONObject(received.get(received.size() - 1));
        assertEquals("null", json.getJSONArray("tokens").getString(0));
        assertTrue(json.getBoolean("reloadVehicles") && json.getBoolean("commandConfirmation"));
        assertFalse(json.getBoolean("isPremium") || json.getBoolean("demoMode"));
        activity.findViewById(R.id.layout_reload_vehicles).performClick();
        // The reload row sends exactly one more message.
        waitFor(() -> received.size() == 2);
        // The Amazfit row and its single watch survive both syncs. Only closing the socket drops
        // the watch.
        assertEquals("Amazfit", text(rows.getChildAt(0), R.id.watch_name));
        assertEquals(1, Settings.wcm.getConnectedWatches().size());

        client.closeBlocking();
        waitFor(() -> Settings.wcm.getConnectedWatches().isEmpty());
    }
}
