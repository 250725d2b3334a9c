package app.eldatro.teswear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.eldatro.tesla.TeslaFleetAPI;
import app.eldatro.tesla.Utils;
import app.eldatro.tesla.Vehicles;
import app.eldatro.teswear.Dialogs.AlertDialogFragment;
import app.eldatro.teswear.Dialogs.BuyDialogFragment;
import app.eldatro.teswear.Dialogs.VirtualKeyDialogFragment;
import app.eldatro.teswear.Views.VehicleView;
import app.eldatro.teswear.Views.WatchView;
import app.eldatro.teswear.Views.WebInteractionView;
import app.eldatro.teswear.Watch.WatchConnectionManager;
import app.eldatro.teswear.Watch.WatchManager;

import com.telberix.billing.GoogleBilling;
import com.telberix.billing.SimpleBilling;

import java.util.List;

/**
 * The start: the sign-in row, the vehicles and watches lists, the watch settings and the premium
 * row. Every list and switch is redrawn by refresh(), which runs on resume, on the watch state
 * broadcast and after each login or billing change.
 */
public class MainActivity extends Activity implements SimpleBilling.BillingListener {
    private GoogleBilling billing;
    private WebInteractionView webInteractionView;

    /**
     * Each watch state broadcast redraws the whole screen, watches list included. Registered in
     * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webInteractionView = findViewById(R.id.webInteractionView);
        billing = new GoogleBilling(this, Settings.Billing.GOOGLE_BILLING_LICENSE_KEY, this);
        // The listener is set through a static call, so the most recently created activity
        // receives it. A token refresh or expiry changes the sign-in row, so the screen is redrawn
        // and the watch gets the new state too.
        TeslaFleetAPI.setLoginChangedListener(new TeslaFleetAPI.LoginChangedListener() {
            @Override
            public void onTokensRefreshed() {
                refreshAndSync();
            }

            @Override
            public void onLoginExpired() {
                refreshAndSync();
            }
        });
        // RECEIVER_NOT_EXPORTED lets only broadcasts sent from inside this app reach the receiver.
        registerReceiver(stateReceiver, new IntentFilter(WatchConnectionManager.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);

        findViewById(R.id.layout_login).setOnClickListener(v -> {
            // Login and revoke both switch accounts, so the cached vehicles belong to the previous
            // one and are dropped before the redraw.
            TeslaFleetAPI.LoginListener listener = new TeslaFleetAPI.LoginListener() {
                @Override
                public void onLoginFinished() {
                    webInteractionView.hide(MainActivity.this);
                    Vehicles.clear(MainActivity.this);
                    refresh();
                }
            };
            if (TeslaFleetAPI.isUserLoggedIn(this)) webInteractionView.revoke(this, listener);
            else webInteractionView.login(this, listener);
        });
        findViewById(R.id.switch_demo).setOnClickListener(v -> {
            // Demo mode changes where the vehicles come from, so the list is reloaded and the
            // watch told to reload too.
            Utils.setDemoMode(this, ((Switch) v).isChecked());
            reloadVehicles();
        });
        findViewById(R.id.switch_refresh_on_launch).setOnClickListener(v -> {
            // A Switch has already flipped when its click arrives. The setting is stored and
            // synced only for premium users; otherwise premiumOrBuy flips it back.
            if (premiumOrBuy((Switch) v)) {
                Settings.setRefreshOnLaunch(this, ((Switch) v).isChecked());
                Settings.wcm.sync(this);
            }
        });
        findViewById(R.id.switch_command_confirmation).setOnClickListener(v -> {
            if (premiumOrBuy((Switch) v)) {
                Settings.setCommandConfirmation(this, ((Switch) v).isChecked());
                Settings.wcm.sync(this);
            }
        });
        findViewById(R.id.layout_reload_vehicles).setOnClickListener(v -> reloadVehicles());
        findViewById(R.id.layout_buy).setOnClickListener(v -> showBuyDialog());

        // The terms dialog cannot be cancelled, and declining it closes the app. It shows on every
        // start until agreed once.
        if (!Settings.getTermsAgreed(this)) {
            new AlertDialogFragment()
                    .setTitle(R.string.terms_agreement_title)
                    .setMessage(R.string.terms_agreement)
                    .setPositive(R.string.agree)
                    .setCancellable(false)
                    .setListener(new AlertDialogFragment.Listener() {
                        @Override
                        public void onPositiveButton() {
                            Settings.setTermsAgreed(MainActivity.this, true);
                        }

                        @Override
                        public void onNegativeButton() {
                            finish();
                        }
                    })
                    .show(getFragmentManager(), "terms");
        }
    }

    public SimpleBilling getBilling() {
        return billing;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // Every return to the screen also pushes the current settings to the watch.
        Settings.wcm.sync(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        Settings.wcm.unbindWatch(this);
        super.onDestroy();
    }

    /** Premium switches need premium: without it the switch goes back and the buy dialog shows. */
    private boolean premiumOrBuy(Switch premiumSwitch) {
        if (Settings.isPremium(this)) return true;
        // The click already toggled the switch; toggling again restores the stored value on
        // screen.
        premiumSwitch.setChecked(!premiumSwitch.isChecked());
        showBuyDialog();
        return false;
    }

    private void showBuyDialog() {
        new BuyDialogFragment().show(getFragmentManager(), "buy");
    }

    /** Drops the cached vehicles, redraws, and tells the watch to reload its vehicle list. */
    private void reloadVehicles() {
        Vehicles.clear(this);
        refresh();
        Settings.wcm.sync(this, true);
    }

    private void refreshAndSync() {
        refresh();
        Settings.wcm.sync(this);
    }

    void refresh() {
        boolean loggedIn = TeslaFleetAPI.isUserLoggedIn(this);
        ((TextView) findViewById(R.id.layout_login)).setText(loggedIn ? R.string.revoke_authorization : R.string.login_title);
        ((Switch) findViewById(R.id.switch_demo)).setChecked(Utils.isDemoMode(this));
        ((Switch) findViewById(R.id.switch_refresh_on_launch)).setChecked(Settings.getRefreshOnLaunch(this));
        ((Switch) findViewById(R.id.switch_command_confirmation)).setChecked(Settings.getCommandConfirmation(this));
        refreshWatches();

        ViewGroup vehiclesLayout = findViewById(R.id.layout_vehicles);
        // Cleared at once so no old cards stay up while loading, and again in the callback:
        // overlapping refresh() calls each add cards when their load answers, and without the
        // second clear the list would hold them twice.
        vehiclesLayout.removeAllViews();
        findViewById(R.id.layout_vehicle_message).setVisibility(View.GONE);
        // Signed out: the list stays empty and no message shows.
        if (!loggedIn) return;
        Vehicles.load(this, (response, vehicles) -> {
            vehiclesLayout.removeAllViews();
            // A null list means the load failed, and the response's error becomes the subtitle. An
            // empty list shows the no-vehicles title with an empty subtitle.
            if (vehicles == null) showVehicleMessage(getString(R.string.vehicle_load_failed), response.getError());
            else if (vehicles.isEmpty()) showVehicleMessage(getString(R.string.no_vehicles_title), "");
            else {
                findViewById(R.id.layout_vehicle_message).setVisibility(View.GONE);
                for (Vehicles.Vehicle vehicle : vehicles) {
                    VehicleView view = new VehicleView(this, null);
                    vehiclesLayout.addView(view);
                    view.setVehicle(this, vehicle, this::showVirtualKeyDialog);
                }
            }
        });
    }

    private void showVehicleMessage(String title, String subtitle) {
        findViewById(R.id.layout_vehicle_message).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.vehicle_message_title)).setText(title);
        ((TextView) findViewById(R.id.vehicle_message_subtitle)).setText(subtitle);
    }

    private void showVirtualKeyDialog(String vin, String vehicleName) {
        // Only one virtual key dialog at a time; a second tap while it is open does nothing.
        if (getFragmentManager().findFragmentByTag("virtual_key") != null) return;
        new VirtualKeyDialogFragment().setListener(new AlertDialogFragment.Listener() {
            @Override
            public void onPositiveButton() {
                // replace() removes every occurrence of this VIN from the stored missing-keys
                // string.
                Settings.setMissingKeys(MainActivity.this, Settings.getMissingKeys(MainActivity.this).replace(vin, ""));
                refresh();
            }
        }).show(getFragmentManager(), "virtual_key");
    }

    private void refreshWatches() {
        ViewGroup watchesLayout = findViewById(R.id.layout_watches);
        watchesLayout.removeAllViews();
        List<WatchManager.Watch> watches = Settings.wcm.getConnectedWatches();
        for (WatchManager.Watch watch : watches) {
            WatchView view = new WatchView(this, null);
            // A watch counts as ready when either its app was found or the watch app answered.
            // Only a watch that is not ready gets the chevron, which opens the store on every
            // installed watch manager.
            boolean ready = watch.appFound || watch.watchAppIsAlive;
            view.set(ready ? R.drawable.ic_watch_green : R.drawable.ic_watch_red, watch.name,
                    getString(ready ? R.string.connected : R.string.install_watch_app_message), !ready);
            if (!ready) view.findViewById(R.id.watch_chevron).setOnClickListener(v -> {
                for (WatchManager manager : Settings.wcm.getInstalledWatchManagers(this)) manager.openAppStore(this);
            });
            watchesLayout.addView(view);
        }
        // With no connected watch, one placeholder row stands in the list.
        if (watches.isEmpty()) {
            WatchView view = new WatchView(this, null);
            view.set(R.drawable.ic_watch, getString(R.string.compatible_watch_not_found), "", false);
            watchesLayout.addView(view);
        }
    }

    @Override
    public void onBillingInitialized() {
        // Redraws once the owned purchases are loaded. The switches then show the stored settings,
        // which are off without premium.
        billing.loadOwnedPurchases(this, Settings.Billing.getAllProductIds(), (owned, pending, buyable) -> refresh());
    }

    @Override
    public void onBillingError(String message) {
        // -1 leaves the error dialog with no negative button.
        new AlertDialogFragment().setMessage(message).setNegative(-1).show(getFragmentManager(), "billing_error");
    }

    @Override
    public void onProductPurchased(List<SimpleBilling.OwnedProduct> ownedProducts) {
        Settings.Billing.setPurchasesToSettings(this, ownedProducts);
        refreshAndSync();
    }

    /** Comes on the billing thread: the settings are stored here, the screen and watch follow on the UI thread. */
    @Override
    public void setInAppPurchasesToSettings(Activity activity, List<SimpleBilling.OwnedProduct> ownedProducts) {
        Settings.Billing.setPurchasesToSettings(activity, ownedProducts);
        runOnUiThread(this::refreshAndSync);
    }

    /** No subscription product exists, so there is nothing to store. */
    @Override
    public void setSubscriptionPurchasesToSettings(Activity activity, List<SimpleBilling.OwnedProduct> ownedProducts) {
    }
}
