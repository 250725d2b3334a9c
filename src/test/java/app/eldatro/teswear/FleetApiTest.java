package app.eldatro.teswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import app.eldatro.tesla.OAuthPayload;
import app.eldatro.tesla.Storage;
import app.eldatro.tesla.TeslaFleetAPI;
import app.eldatro.tesla.Utils;
import app.eldatro.tesla.Vehicles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.FleetApiStub;

@RunWith(RobolectricTestRunner.class)
public class FleetApiTest extends AppHarness {

    private FleetApiStub startStubWithFirstAsleep() throws Exception {
        JSONArray vehicles = FleetApiStub.vehiclesFromFile("stubs/vehicles.json");
        // Only the first vehicle sleeps; the second stays online, so the two cases show side by
        // side.
        vehicles.getJSONObject(0).put("state", "asleep");
        stub = new FleetApiStub(vehicles);
        return stub;
    }

    private List<Vehicles.Vehicle> loadVehicles() throws Exception {
        AtomicReference<List<Vehicles.Vehicle>> vehicles = new AtomicReference<>();
        Vehicles.load(app, (response, list) -> vehicles.set(list));
        waitFor(() -> vehicles.get() != null);
        return vehicles.get();
    }

    private TeslaFleetAPI.Response await(java.util.function.Consumer<Vehicles.CommandListener> call) throws Exception {
        AtomicReference<TeslaFleetAPI.Response> response = new AtomicReference<>();
        call.accept(response::set);
        waitFor(() -> response.get() != null);
        return response.get();
    }

    @Test
    public void signInStoresTokensAsksRegionAndListsVehicles() throws Exception {
        startStub();
        MainActivity activity = launch();
        activity.findViewById(R.id.layout_login).performClick();
        View web = activity.findViewById(R.id.webInteractionView);
        assertEquals(View.VISIBLE, web.getVisibility());
        WebView webView = activity.findViewById(R.id.webView);
        // Sign-in ends when the web view is sent to the success address carrying the tokens.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, StartExample.redirect(
                "https://oauth-host.example/oauth/success?access_token=a1&refresh_token=r1&expires_in=3600"));
        ViewGroup list = waitForVehicleCards(activity);

        assertEquals("a1", Storage.Account.getAccessToken(app));
        assertEquals("r1", Storage.Account.getRefreshToken(app));
        // After sign-in the user's region is asked before the vehicles are listed.
        assertTrue(stub.requests.contains("/api/1/users/region"));
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(app.getString(R.string.revoke_authorization), text(activity.getWindow().getDecorView(), R.id.layout_login));
        View first = list.getChildAt(0);
        assertEquals("Daily", text(first, R.id.vehicle_name));
        assertEquals("Model 3", text(first, R.id.vehicle_model));
        assertEquals(R.drawable.side_model_3, shadowOf(((ImageView) first.findViewById(R.id.vehicle_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Model Y", text(list.getChildAt(1), R.id.vehicle_model));
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.layout_login).performClick();
        WebView webView = activity.findViewById(R.id.webView);
        // Cancel hides the panel and stores no tokens.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, StartExample.redirect("https://oauth-host.example/oauth/cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.webInteractionView).getVisibility());
        assertNull(Storage.Account.getAccessToken(app));
    }

    @Test
    public void revokeClearsTheAccountAndTheNextAccountListsItsOwnVehicles() throws Exception {
        startStub();
        signIn();
        MainActivity activity = launch();
        waitForVehicleCards(activity);
        activity.findViewById(R.id.layout_login).performClick();
        WebView webView = activity.findViewById(R.id.webView);
        // The revoke confirmation clears the tokens at once, before the panel is closed.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, StartExample.redirect("https://oauth-host.example/oauth/revoke/confirm"));
        assertNull(Storage.Account.getAccessToken(app));
        // Closing the panel is what hides it and redraws the screen signed out.
        activity.findViewById(R.id.layout_login_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.webInteractionView).getVisibility());
        assertEquals(app.getString(R.string.login_title), text(activity.getWindow().getDecorView(), R.id.layout_login));
        ViewGroup list = activity.findViewById(R.id.layout_vehicles);
        assertEquals(0, list.getChildCount());

        // The other account holds only the second vehicle; the wait lets Server's half-second cache lapse.
        stub.stop();
        stub = new FleetApiStub(new JSONArray().put(FleetApiStub.vehiclesFromFile("stubs/vehicles.json").get(1)));
        Thread.sleep(600);
        activity.findViewById(R.id.layout_login).performClick();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, StartExample.redirect(
                "https://oauth-host.example/oauth/success?access_token=a2&refresh_token=r2&expires_in=3600"));
        // One card only: the old account's cached vehicles were dropped when the new login
        // finished.
        waitFor(() -> list.getChildCount() > 0 && !text(list.getChildAt(0), R.id.vehicle_name).isEmpty());
        assertEquals(1, list.getChildCount());
        assertEquals("Family", text(list.getChildAt(0), R.id.vehicle_name));
    }

    @Test
    public void asleepVehicleOutsideDemoWakesThroughTheProxyAndItsCardShowsTheError() throws Exception {
        startStubWithFirstAsleep();
        signIn();
        MainActivity activity = launch();
        ViewGroup list = waitForVehicleCards(activity);
        View card = list.getChildAt(0);
        // Outside demo mode the wake-up for the asleep vehicle fails, so its card shows the data
        // error and the error image. The second card still loads normally.
        assertEquals(app.getString(R.string.vehicle_data_failed), text(card, R.id.vehicle_name));
        assertFalse(text(card, R.id.vehicle_model).trim().isEmpty());
        assertEquals(R.drawable.ic_error, shadowOf(((ImageView) card.findViewById(R.id.vehicle_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Family", text(list.getChildAt(1), R.id.vehicle_name));
    }

    @Test
    public void tokenThatExpiresWithinFiveMinutesIsRefreshedFirst() throws Exception {
        startStub();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // Expiry two minutes ahead lies inside the five-minute margin, so the token is
            // refreshed before the vehicles are listed.
            TeslaFleetAPI.storeTokens(app, "old-access", "old-refresh", System.currentTimeMillis() + 120_000L, false);
            assertEquals(2, loadVehicles().size());
        } finally {
            System.setOut(out);
        }
        // Neither the old nor the new refresh token may reach the standard output.
        assertFalse(log.toString().contains("old-refresh") || log.toString().contains(Storage.Account.getRefreshToken(app)));
        // The refresh is the first request and the vehicle list the second.
        assertTrue(stub.requests.get(0).startsWith("/oauth/refresh?access_token=old-access&refresh_token=old-refresh"));
        assertEquals("/api/1/vehicles/", stub.requests.get(1));
        assertFalse(Storage.Account.getAccessToken(app).equals("old-access"));
        // The refreshed token lasts over an hour from now.
        assertTrue(Storage.Account.getAccessTokenExpiry(app) > System.currentTimeMillis() + 3600_000L);
    }

    @Test
    public void unauthorizedClearsTheAccountAndShowsSignIn() throws Exception {
        // The revoked stub answers unauthorized. That clears the tokens, and the expiry listener
        // redraws the screen signed out, with the load error shown.
        startStub().revoke();
        signIn();
        MainActivity activity = launch();
        waitFor(() -> Storage.Account.getAccessToken(app) == null);
        assertEquals(app.getString(R.string.login_title), text(activity.getWindow().getDecorView(), R.id.layout_login));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_vehicle_message).getVisibility());
        assertEquals(app.getString(R.string.vehicle_load_failed), text(activity.getWindow().getDecorView(), R.id.vehicle_message_title));
    }

    @Test
    public void asleepVehicleInDemoModeWakesAndRetriesAfterFiveSeconds() throws Exception {
        startStubWithFirstAsleep();
        Utils.setDemoMode(app, true);
        // In demo mode the wake-up goes out as an encoded command_url, hence the match on
        // %2Fwake_up.
        Vehicles.Vehicle vehicle = loadVehicles().get(0);
        AtomicReference<TeslaFleetAPI.Response> response = new AtomicReference<>();
        vehicle.data().load(app, false, (r, data) -> response.set(r));
        waitForDelayedTask();
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("%2Fwake_up")));
        // No answer yet: the retry waits five seconds on the looper.
        assertNull(response.get());
        Thread.sleep(600); // the Server's 0.5 s cache runs on the wall clock, the retry on the looper's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> response.get() != null);
        assertTrue(response.get().isSuccess());
        assertEquals("Daily", vehicle.data().getVehicleName());
    }

    @Test
    public void demoSwitchListsDemoVehiclesAndLockRefreshesTheState() throws Exception {
        startStub();
        MainActivity activity = launch();
        activity.findViewById(R.id.switch_demo).performClick();
        // Turning demo mode on also counts as premium.
        assertTrue(Utils.isDemoMode(app) && Settings.isPremium(app));
        ViewGroup list = waitForVehicleCards(activity);
        // Demo requests carry the real vehicles address, URL-encoded, as command_url, with DEMO as
        // the token.
        assertTrue(stub.requests.contains("/oauth/demo?command_url=" + URLEncoder.encode("https://fleet-api.prd.eu.vn.cloud.tesla.com/api/1/vehicles/", "UTF-8") + "&access_token=DEMO"));

        Vehicles.Vehicle family = loadVehicles().get(1);
        AtomicReference<TeslaFleetAPI.Response> response = new AtomicReference<>();
        family.lock(app, response::set);
        // The lock is answered only after a delayed state refresh, which the two looper seconds
        // below release.
        waitForDelayedTask();
        assertNull(response.get());
        Thread.sleep(600); // the cards read the same vehicle_data url, and the Server's 0.5 s cache runs on the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> response.get() != null);
        assertTrue(response.get().isSuccess());
        assertTrue(family.data().isLocked());

        response.set(null);
        // 21.5 °C is 70.7 °F, which the car stores as 71.
        family.setTemperature(app, 21.5f, 21.5f, response::set);
        waitForDelayedTask();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> response.get() != null);
        assertEquals(71f, family.data().getDriverTemperatureSetting(), 0f); // 21.5 °C on a car that shows °F
        assertEquals(71f, family.data().getPassengerTemperatureSetting(), 0f);
    }

    @Test
    public void demoCommandAnsweredWithABare500ReachesTheCaller() throws Exception {
        startStub();
        Utils.setDemoMode(app, true);
        Vehicles.Vehicle vehicle = loadVehicles().get(0);
        stub.failDemo();
        // A 500 with no body still reaches the listener, as INTERNAL_SERVER_ERROR.
        assertEquals(TeslaFleetAPI.Response.INTERNAL_SERVER_ERROR, await(listener -> vehicle.flashLights(app, listener)).getResponseCode());
    }

    @Test
    public void vehicleLocationLoadsTheLocationData() throws Exception {
        startStub();
        signIn();
        Vehicles.Vehicle vehicle = loadVehicles().get(0);
        AtomicReference<Vehicles.Vehicle.VehicleLocation> location = new AtomicReference<>();
        vehicle.location().load(app, (response, loaded) -> location.set(loaded));
        waitFor(() -> location.get() != null);
        assertTrue(stub.requests.contains("/api/1/vehicles/100021/vehicle_data?endpoints=location_data"));
        assertEquals(52.52, location.get().getLocation().getLatitude(), 1e-9);
        assertEquals(13.405, location.get().getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void commandOutsideDemoEndsInTheProxyError() throws Exception {
        startStub();
        signIn();
        Vehicles.Vehicle vehicle = loadVehicles().get(0);
        TeslaFleetAPI.Response response = await(listener -> vehicle.lock(app, listener));
        // Outside demo mode commands go through the proxy. Its failure arrives as
        // NO_INTERNET_CONNECTION, and no door_lock request ever reaches the vehicle API.
        assertEquals(TeslaFleetAPI.Response.NO_INTERNET_CONNECTION, response.getResponseCode());
        assertFalse(stub.requests.stream().anyMatch(r -> r.contains("door_lock")));
    }

    @Test
    public void serverAnswersTheSameUrlFromItsCacheForHalfASecond() throws Exception {
        startStub();
        signIn();
        List<TeslaFleetAPI.Response> responses = new ArrayList<>();
        TeslaFleetAPI.UserEndpoints.region(app, responses::add);
        // Two identical calls within half a second make one request; after 600 ms the same call
        // makes a second.
        TeslaFleetAPI.UserEndpoints.region(app, responses::add);
        waitFor(() -> responses.size() == 2);
        assertEquals(1, stub.requests.size());
        Thread.sleep(600);
        TeslaFleetAPI.UserEndpoints.region(app, responses::add);
        waitFor(() -> responses.size() == 3);
        assertEquals(2, stub.requests.size());
    }

    private Vehicles.Vehicle.VehicleData cached(String id, String json) throws Exception {
        Vehicles.Vehicle vehicle = new Vehicles.Vehicle(new JSONObject().put("id", id));
        Storage.JSONCache.set(app, "vehicle_data" + id, new JSONObject().put("status", 200)
                .put("response", new JSONObject().put("response", new JSONObject(json))));
        // No stub runs in vehicleDataRules, so the data comes only from the entry stored just
        // above.
        vehicle.data().load(app, true, (r, d) -> { });
        return vehicle.data();
    }

    @Test
    public void vehicleDataRules() throws Exception {
        // org.json accepts the unquoted keys and single quotes. Here defrost_mode 2 is enabled,
        // fd_window 1 open, rt 0 closed and ft 1 open.
        Vehicles.Vehicle.VehicleData metric = cached("1", "{gui_settings:{gui_distance_units:'km/hr',gui_temperature_units:'C'},"
                + "climate_state:{inside_temp:'21.5',driver_temp_setting:'22',defrost_mode:'2'},vehicle_state:{rt:'0',ft:'1',fd_window:'1'}}");
        assertTrue(metric.isMetric() && metric.isCelsius());
        assertEquals("21.5", metric.getInsideTemperature(false));
        assertEquals(22f, metric.getDriverTemperatureSetting(), 0f);
        assertTrue(metric.isDefrostModeEnabled());
        assertTrue(metric.areAnyWindowsOpen());
        assertFalse(metric.isTrunkOpen());
        assertTrue(metric.isFrunkOpen());

        Vehicles.Vehicle.VehicleData imperial = cached("2", "{gui_settings:{gui_distance_units:'mi/hr',gui_temperature_units:'F'},"
                + "climate_state:{inside_temp:'21.5',driver_temp_setting:'22',defrost_mode:'1'},vehicle_state:{fd_window:'2',rt:''}}");
        assertFalse(imperial.isMetric() || imperial.isCelsius());
        // 21.5 °C × 1.8 + 32 = 70.7 °F; the setting 22 °C becomes 71.6, shown as 72.
        assertEquals("70.7", imperial.getInsideTemperature(false));
        assertEquals(72f, imperial.getDriverTemperatureSetting(), 0f);
        assertFalse(imperial.isDefrostModeEnabled());
        assertFalse(imperial.areAnyWindowsOpen());
        // An empty rt counts as an open trunk, and data with no fields at all counts as locked.
        assertTrue(imperial.isTrunkOpen());
        assertTrue(cached("3", "{}").isLocked());
    }

    @Test
    public void utilsDurationRoundsToTheNearestUnit() {
        // 5,400,000 ms is 1.5 h and rounds up to 2 h; 89,999 ms rounds to 1 min, while 90,000 ms
        // rounds to 2 min.
        assertEquals(Utils.duration(7_200_000L), Utils.duration(5_400_000L));
        assertEquals(Utils.duration(60_000L), Utils.duration(89_999L));
        assertFalse(Utils.duration(60_000L).equals(Utils.duration(90_000L)));
        // 10 mi is 16.09 km when metric is asked for.
        assertTrue(Utils.distance("10", true).startsWith("16"));
    }

    @Test
    public void oauthPayloadDomainNeedsTheOuCodeAndAMakerSuffix() throws Exception {
        String aud = "\"aud\":[\"https://auth.example\",\"https://fleet-api.prd.eu.vn.cloud.tesla.com\"]";
        // The domain comes from the aud list only with ou_code EU.
        assertEquals("fleet-api.prd.eu.vn.cloud.tesla.com", OAuthPayload.fromJson("{" + aud + ",\"ou_code\":\"EU\"}").getDomain());
        assertNull(OAuthPayload.fromJson("{" + aud + ",\"ou_code\":\"NA\"}").getDomain());
        // A host that merely starts with the fleet API name is rejected.
        assertNull(OAuthPayload.fromJson("{\"aud\":\"https://fleet-api.prd.eu.vn.cloud.tesla.com.example\",\"ou_code\":\"EU\"}").getDomain());
    }

    @Test
    public void jsonCacheEntryExpiresAndClearKeepsTheAccount() throws Exception {
        Storage.JSONCache.set(app, "fresh", new JSONObject().put("a", 1), 60_000L);
        // A lifetime of -1 ms is already expired when read.
        Storage.JSONCache.set(app, "stale", new JSONObject().put("a", 1), -1L);
        assertEquals(1, Storage.JSONCache.get(app, "fresh").getInt("a"));
        assertNull(Storage.JSONCache.get(app, "stale"));
        assertNull(Storage.JSONCache.get(app, "missing"));
        signIn();
        // clear() drops the cached entries but keeps the account tokens.
        Storage.JSONCache.clear(app);
        assertNull(Storage.JSONCache.get(app, "fresh"));
        assertTrue(TeslaFleetAPI.isUserLoggedIn(app));
    }
}
