package app.eldatro.teswear;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Wearable;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not a test: surefire does not pick it up by name). Starts the stand-in servers, connects a
 * stand-in watch, launches MainActivity, agrees to the terms, signs in by playing the OAuth page's redirect, waits
 * for the vehicles, writes target/main-screen.png, prints the screen's texts and what the watch received, and signs
 * out. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppHarness {

    @Test
    public void start() throws Exception {
        startStub();
        // Nearby (true) and advertising the watch-app capability. In WatchTest a watch that is not
        // nearby is not listed, and one without the capability is listed as needing the app.
        Wearable.connectWatch(app, "Pixel Watch", true, "teswear_watch_app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The terms are shown on a first start and must be agreed before the login row can be
        // used.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment terms = (DialogFragment) activity.getFragmentManager().findFragmentByTag("terms");
        ((android.app.AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A click on the login row opens the OAuth page in the WebView. Handing its client the
        // success redirect plays the page's last step without loading anything.
        activity.findViewById(R.id.layout_login).performClick();
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect(
                "https://oauth-host.example/oauth/success?access_token=example-access&refresh_token=example-refresh&expires_in=3600"));
        ViewGroup vehicles = waitForVehicleCards(activity);

        View root = activity.getWindow().getDecorView();
        // Measures and lays out at exactly 480x800, the bitmap's size, so the drawing fills the
        // whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Real pixels need the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under mvn.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Main screen (screenshot in target/main-screen.png):");
        printTexts(root);
        System.out.println("== The watch received:");
        for (DataItem item : Wearable.getDataClient(app).getDataItems().getResult()) System.out.println(item);

        // Signing out takes three steps: the login row opens the revoke page, the revoke redirect
        // ends it, and the close button returns to the main screen.
        activity.findViewById(R.id.layout_login).performClick();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect("https://oauth-host.example/oauth/revoke/done"));
        activity.findViewById(R.id.layout_login_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== After signing out: " + ((TextView) activity.findViewById(R.id.layout_login)).getText());
    }

    /**
     * Depth first. A view that is not VISIBLE is skipped together with its whole subtree, and
     * empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    /**
     * A main-frame GET marked as a redirect. Only getUrl carries data, and the headers are null.
     */
    static WebResourceRequest redirect(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
