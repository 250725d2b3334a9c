/*
 * Static helpers for the app's display and settings code. The demo flag is a boolean stored under
 * one key in a private preferences file named after the package; the two demo-mode methods read
 * and write that same entry. The formatting helpers parse numeric strings, convert imperial input
 * to metric when asked, and render the result with the default locale's ICU measure formatter.
 * Temperature conversion goes through the rounding helper. A fixed Base64 text constant is decoded
 * on request.
 */
package app.eldatro.tesla;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

public class Utils {
    private static final String DEMO_MODE = "demo_mode";

    /**
     * Returns false until setDemoMode has stored a value.
     */
    public static boolean isDemoMode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(DEMO_MODE, false);
    }

    public static void setDemoMode(Context context, boolean demo) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DEMO_MODE, demo);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isDemoMode call already sees the new value.
        editor.apply();
    }

    public static String format(String value, MeasureUnit type) {
        MeasureFormat fmt = MeasureFormat.getInstance(Locale.getDefault(),
                MeasureFormat.FormatWidth.NARROW);
        // A non-numeric value makes Float.parseFloat throw NumberFormatException; NARROW width
        // gives the shortest unit label.
        return fmt.formatMeasures(new Measure(Float.parseFloat(value), type));
    }

    /**
     * Treats the input as miles. The int cast truncates toward zero, so "10" gives 16.0934, shown
     * as 16 km, and "10.9" in imperial mode shows 10 mi.
     */
    public static String distance(String value, boolean metric) {
        MeasureFormat fmt = MeasureFormat.getInstance(Locale.getDefault(),
                MeasureFormat.FormatWidth.NARROW);
        if (metric) {
            return fmt.formatMeasures(new Measure((int) (Float.parseFloat(value) * 1.60934), MeasureUnit.KILOMETER));
        } else {
            return fmt.formatMeasures(new Measure((int) Float.parseFloat(value), MeasureUnit.MILE));
        }
    }

    /**
     * Same mile-based conversion and truncation as distance, for per-hour speeds.
     */
    public static String speed(String value, boolean metric) {
        MeasureFormat fmt = MeasureFormat.getInstance(Locale.getDefault(),
                MeasureFormat.FormatWidth.NARROW);
        if (metric) {
            return fmt.formatMeasures(new Measure((int) (Float.parseFloat(value) * 1.60934), MeasureUnit.KILOMETER_PER_HOUR));
        } else {
            return fmt.formatMeasures(new Measure((int) Float.parseFloat(value), MeasureUnit.MILE_PER_HOUR));
        }
    }

    public static float toDecimalPlaces(float num, int places) {
        // Going through Float.toString lets BigDecimal round the short decimal text rather than
        // the exact binary value, so 2.675f with 2 places becomes 2.68 with HALF_UP.
        return new BigDecimal(Float.toString(num)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    public static float convertCelciusToFahrenheit(float celsius, int places) {
        // For example, 37 gives 98.6 before rounding.
        float fahrenheit = ((celsius * 9) / 5) + 32;
        fahrenheit = toDecimalPlaces(fahrenheit, places);
        return fahrenheit;
    }

    public static String temperature(String celsius, boolean metric, boolean unit) {
        // A null, empty or literal "null" reading yields an empty label instead of a parse error.
        if (celsius == null || celsius.equals("null") || celsius.isEmpty()) {
            return "";
        }
        if (unit) {
            MeasureFormat fmt = MeasureFormat.getInstance(Locale.getDefault(),
                    MeasureFormat.FormatWidth.NARROW);
            if (metric) {
                return fmt.formatMeasures(new Measure(Float.parseFloat(celsius), MeasureUnit.CELSIUS));
            } else {
                return fmt.formatMeasures(new Measure(convertCelciusToFahrenheit(Float.parseFloat(celsius), 0), MeasureUnit.FAHRENHEIT));
            }
        } else {
            // Without a unit label, metric returns the input text unchanged and imperial returns
            // one decimal place, as in "98.6".
            if (metric) {
                return celsius;
            } else {
                return String.valueOf(convertCelciusToFahrenheit(Float.parseFloat(celsius), 1));
            }
        }
    }

    public static String duration(Long milliSeconds) {
        MeasureFormat fmt = MeasureFormat.getInstance(Locale.getDefault(),
                MeasureFormat.FormatWidth.SHORT);
        // Adding half a unit before integer division rounds to the nearest unit: 5,400,000 ms plus
        // 1,800,000 gives 2 hours, and 89,999 ms plus 30,000 gives 1 minute. A null argument
        // throws on unboxing.
        if (milliSeconds >= (1000 * 60 * 60)) {
            return "" + fmt.format(new Measure((int) (((milliSeconds + 1000 * 60 * 30)) / (1000 * 60 * 60)), MeasureUnit.HOUR));
        } else {
            return "" + fmt.format(new Measure((int) (((milliSeconds + 1000 * 30)) / (1000 * 60)), MeasureUnit.MINUTE));
        }
    }

    public static String getCaCertificateString() {
        final String encodedCaCert = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUJvRENDQVVXZ0F3SUJBZ0lVRWVDWnJnYU9UaVJjNW1Kb1hSSnZuQm1hYzNBd0NnWUlLb1pJemowRUF3SXdGREVTTUJBR0ExVUVBd3dKYkc5allXeG9iM04wTUI0WERUSTBNRFF6TURBNU5ETXpPRm9YRFRNME1EUXlPREE1TkRNek9Gb3dGREVTTUJBR0ExVUVBd3dKYkc5allXeG9iM04wTUZrd0V3WUhLb1pJemowQ0FRWUlLb1pJemowREFRY0RRZ0FFQjFCUmRUdjhtcng2QVhhQnhyM1BqeUFJUFZZK2tlby9zNXQ0REdIcHFZbUZ5UEp2bG9hQm9jK1lJZGd5eHFEdDN6dG5yKzVHc2xXaTRKREplY3JQSWFOMU1ITXdIUVlEVlIwT0JCWUVGSU91dGE4OEVJWEdsSTNZNWMvaHZ1a2NvZmpFTUI4R0ExVWRJd1FZTUJhQUZJT3V0YTg4RUlYR2xJM1k1Yy9odnVrY29makVNQThHQTFVZEV3RUIvd1FGTUFNQkFmOHdFd1lEVlIwbEJBd3dDZ1lJS3dZQkJRVUhBd0V3Q3dZRFZSMFBCQVFEQWdLTU1Bb0dDQ3FHU000OUJBTUNBMGtBTUVZQ0lRQ3BteDdUYXJwZUc1bGprOWVRSDFHeHJKZEwxOGJ6dDBKQ0JVWXErL3UzSWdJaEFPNzJkN1J6K0RmMnI2NUtROXdZVVg4WEtoSnAwV0V6dnVwMzZBRUlUZTF6Ci0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0=";
        // Decodes the constant afresh on each call and reads the bytes as UTF-8.
        return new String(Base64.getDecoder().decode(encodedCaCert), StandardCharsets.UTF_8);
    }
}
