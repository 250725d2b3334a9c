package app.eldatro.teswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.eldatro.teswear.Dialogs.AlertDialogFragment;
import app.eldatro.teswear.Views.BatteryView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends AppHarness {
    private final List<String> reports = new ArrayList<>();

    private AlertDialog show(AlertDialogFragment fragment) {
        // A plain Activity hosts the dialog, so no MainActivity start, billing or terms dialog
        // gets involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment.setListener(new AlertDialogFragment.Listener() {
            @Override
            public void onPositiveButton() {
                reports.add("positive");
            }

            @Override
            public void onNegativeButton() {
                reports.add("negative");
            }
        }).show(activity.getFragmentManager(), "alert");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void stringMessageWinsOverResourceAndNoNegativeButtonWithMinusOne() {
        // The string set first still wins over the resource set after it, and -1 means no negative
        // button.
        AlertDialog dialog = show(new AlertDialogFragment().setMessage("Plain text").setMessage(R.string.agree).setNegative(-1));
        assertEquals("Plain text", ((TextView) dialog.findViewById(R.id.textview_alert_message)).getText().toString());
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Passes whether the button is missing or only hidden.
        assertTrue(negative == null || negative.getVisibility() != View.VISIBLE);
    }

    @Test
    public void positiveReportsOnceAndTheDismissAfterItNothing() {
        // The click both reports positive and dismisses. The dismiss must not add a negative
        // report after it.
        show(new AlertDialogFragment()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("positive"), reports);
    }

    @Test
    public void dismissWithoutAButtonReportsNegative() {
        // Closing without a button counts as negative; MainActivity's terms dialog finishes the
        // activity on that.
        show(new AlertDialogFragment()).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("negative"), reports);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryFillsItsPercentageInGreen() {
        BatteryView view = new BatteryView(app, null);
        view.setBatteryPercentage(40);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 20);
        Bitmap bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // At 40 % of a 200 px view, the fill edge lies between x=75 (green) and x=85 (transparent,
        // 0).
        assertEquals(app.getColor(R.color.green), bitmap.getPixel(75, 10));
        assertEquals(0, bitmap.getPixel(85, 10));
    }
}
