package app.eldatro.teswear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.eldatro.tesla.Storage;
import app.eldatro.tesla.TeslaFleetAPI;
import app.eldatro.teswear.Watch.WatchConnectionManager;
import app.eldatro.teswear.Watch.WatchManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.FleetApiStub;

/**
 * Robolectric keeps static state between tests of one sandbox: the Storage singleton, the shared
 * Server and its queues, Settings.wcm and the shared watch list are reset here, so each test starts
 * as a freshly installed app.
 */
public abstract class AppHarness {
    protected Application app;
    protected FleetApiStub stub;

    @Before
    public void resetApp() throws Exception {
        // Storage keeps a static instance; nulling it makes the next use build a new one for this
        // test's application.
        app = RuntimeEnvironment.getApplication();
        Field storage = Storage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        Field serverField = TeslaFleetAPI.class.getDeclaredField("server");
        serverField.setAccessible(true);
        Object server = serverField.get(null);
        // The shared Server's consumer and request queues are dropped so this test builds them
        // anew.
        for (String name : new String[]{"consumer", "volleyQueue", "sslVolleyQueue"}) {
            Field field = server.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(server, null);
        }
        Field cache = server.getClass().getDeclaredField("cache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(server)).clear();
        // The listener would otherwise still point at the last test's activity.
        TeslaFleetAPI.setLoginChangedListener(null);
        Settings.wcm = new WatchConnectionManager();
        WatchManager.watches.clear();
    }

    @After
    public void stopAll() {
        Settings.wcm.unbindWatch(app);
        if (stub != null) stub.stop();
    }

    protected FleetApiStub startStub() throws Exception {
        stub = FleetApiStub.fromFile("stubs/vehicles.json");
        return stub;
    }

    /** Starts MainActivity past the terms, as on every start after the first. */
    protected MainActivity launch() {
        Settings.setTermsAgreed(app, true);
        // setup() runs create, start and resume; the idle then runs what they posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until both stand-in vehicles stand as cards with their names (or their error) filled in. */
    protected static ViewGroup waitForVehicleCards(MainActivity activity) throws InterruptedException {
        ViewGroup list = activity.findViewById(R.id.layout_vehicles);
        // Card names are filled in when each vehicle's data answers, so an empty name means not
        // done yet.
        waitFor(() -> list.getChildCount() == 2 && !text(list.getChildAt(0), R.id.vehicle_name).isEmpty()
                && !text(list.getChildAt(1), R.id.vehicle_name).isEmpty());
        return list;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void signIn() {
        // Valid for one hour, well past the five-minute refresh margin, so no refresh request is
        // made.
        TeslaFleetAPI.storeTokens(app, "access-token", "refresh-token", System.currentTimeMillis() + 3600_000L, false);
    }

    /** Waits until an answer has posted a delayed task (a retry or a refresh) on the main looper. */
    protected static void waitForDelayedTask() throws InterruptedException {
        // A next task time later than now means something was posted with a delay.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    }

    /** Runs the main looper until the condition holds; the network answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20_000_000_000 ns is a 20 second limit.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle and a check after the loop, so a timeout fails as "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
