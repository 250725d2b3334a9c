/*
 * Keeps the app's preferences in the private SharedPreferences file named after the package, and
 * each getter supplies its own default when its key is absent: usage count, terms agreement,
 * premium state, refresh-on-launch, command confirmation and a missing-keys string. Premium state
 * is tied to billing: setPurchasesToSettings scans the owned products for the premium product id
 * and writes the result through setPremium, which clears the two premium-only toggles when premium
 * is false. isPremium reports true in demo mode whatever is stored. The class also holds a shared
 * WatchConnectionManager instance, an installed-app check and a teaser string chosen by month.
 */
package app.eldatro.teswear;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.eldatro.tesla.Utils;
import app.eldatro.teswear.Watch.WatchConnectionManager;

import com.telberix.billing.SimpleBilling;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Settings {
    public static final String NAVIGATION_HUD_PACKAGE = "com.headupnav.demo";
    public static final String NAVIGATION_WEAR_PACKAGE = "com.headupnav.eldatro";
    public static final String CHARGING_STATIONS_PACKAGE = "com.headupnav.chargingstations";
    public static final String SPEEDLIMITS_HUD_PACKAGE = "com.headupnav.speedlimits";
    public static final String AMAZFIT_APP_PACKAGE = "com.huami.watch.hmwatchmanager";
    /**
     * A single static instance, created when the class loads and shared by every caller through
     * Settings.wcm.
     */
    public static WatchConnectionManager wcm = new WatchConnectionManager();
    private static final String USAGE_COUNTER = "usage_counter";
    private static final String TERMS_AGREED = "terms_agreed";
    private static final String MISSING_KEYS = "missing_keys";
    private static final String PREMIUM = "premium";
    private static final String REFRESH_ON_LAUNCH = "refresh_on_launch";
    private static final String COMMAND_CONFIRMATION = "command_confirmation";
    /**
     * Reads the current count (0 when unset) and stores it plus one, so a stored 4 becomes 5;
     * apply() writes to disk asynchronously but updates the in-memory value at once, so a
     * following getUsage already sees the new count.
     */
    public static void addUsage(Context context) {
        int current = getUsage(context);
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(USAGE_COUNTER, current + 1);
        editor.apply();
    }

    static int getUsage(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getInt(USAGE_COUNTER, 0);
    }

    /**
     * True from the fourth recorded usage on: a count of 3 gives false and 4 gives true.
     */
    static boolean askForRating(Context context) {
        return getUsage(context) > 3;
    }

    /**
     * Clearing runs before the flag is written, so a downgrade removes both premium-only toggles
     * and their getters fall back to their defaults (refresh off, confirmation on); setting true
     * leaves any stored toggles untouched.
     */
    public static void setPremium(Context context, boolean premium) {
        if (!premium) {
            resetPremiumSettings(context);
        }
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREMIUM, premium);
        editor.apply();
    }

    /**
     * Demo mode returns before storage is read, so the stored flag is neither consulted nor
     * changed while demo is on.
     */
    public static boolean isPremium(Context context) {
        if (Utils.isDemoMode(context)) {
            return true;
        }
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(PREMIUM, false);
    }

    /**
     * The keys are removed rather than set to false, so getCommandConfirmation goes back to its
     * default of true.
     */
    static void resetPremiumSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(COMMAND_CONFIRMATION);
        editor.remove(REFRESH_ON_LAUNCH);
        editor.apply();
    }

    public static void setRefreshOnLaunch(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(REFRESH_ON_LAUNCH, value);
        editor.apply();
    }

    public static boolean getRefreshOnLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(REFRESH_ON_LAUNCH, false);
    }

    public static void setCommandConfirmation(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(COMMAND_CONFIRMATION, value);
        editor.apply();
    }

    /**
     * Defaults to true, so confirmation stays on until the user turns it off.
     */
    public static boolean getCommandConfirmation(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(COMMAND_CONFIRMATION, true);
    }

    public static boolean getTermsAgreed(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(TERMS_AGREED, false);
    }

    public static void setTermsAgreed(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TERMS_AGREED, value);
        editor.apply();
    }

    /**
     * Returns an empty string when the key was never set; callers decide the format of the stored
     * value.
     */
    public static String getMissingKeys(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(MISSING_KEYS, "");
    }

    public static void setMissingKeys(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MISSING_KEYS, value);
        editor.apply();
    }

    /**
     * Any lookup failure, such as the package not being installed, yields false; an installed but
     * disabled app also yields false because the enabled flag is what gets returned.
     */
    public static boolean isAppInstalled(Context context, String packageString) {
        try {
            return context.getPackageManager().getApplicationInfo(packageString, 0).enabled;
        } catch (Exception ignored) {
        }
        return false;
    }

    // Calendar months are zero-based: 2..4 is March to May
    public static String getCurrentTeaserText(Context context) {
        // Uses the device's default time zone; for example month 6 falls in the summer branch,
        // while months 11, 0 and 1 all reach the final winter branch.
        int currentMonth = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH);
        if (currentMonth >= 2 && currentMonth <= 4) {
            return context.getString(R.string.teaser_buy_spring);
        } else if (currentMonth >= 5 && currentMonth <= 7) {
            return context.getString(R.string.teaser_buy_summer);
        } else if (currentMonth >= 8 && currentMonth <= 10) {
            return context.getString(R.string.teaser_buy_autumn);
        } else {
            return context.getString(R.string.teaser_buy_winter);
        }
    }

    public static class Billing {
        public static final String GOOGLE_BILLING_LICENSE_KEY = "YOUR_GOOGLE_BILLING_LICENSE_KEY";
        public static final String PRODUCT_PREMIUM_SETTINGS = "premium_settings";

        /**
         * Builds a new mutable list on each call, holding only the premium product id.
         */
        public static List<String> getAllProductIds() {
            List<String> productIds = new ArrayList<>();
            productIds.add(PRODUCT_PREMIUM_SETTINGS);
            return productIds;
        }

        /**
         * An exact, case-sensitive match on productId, returning at the first hit; an empty list
         * gives false, and a product whose productId is null throws a NullPointerException.
         */
        static boolean hasPurchased(List<SimpleBilling.OwnedProduct> products, String productID) {
            for (SimpleBilling.OwnedProduct product : products) {
                if (product.productId.equals(productID)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Treats the list as the complete set of owned products: if the premium id is absent,
         * premium is set to false and its toggles are reset, so passing an incomplete list
         * downgrades the user.
         */
        static void setPurchasesToSettings(Activity activity, List<SimpleBilling.OwnedProduct> products) {
            setPremium(activity, hasPurchased(products, PRODUCT_PREMIUM_SETTINGS));
        }
    }
}
