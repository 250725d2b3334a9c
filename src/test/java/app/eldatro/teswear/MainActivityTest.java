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
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    /**
     * Runs pending fragment transactions and main-looper tasks first, because the terms dialog is
     * added after setup returns. Fails if no fragment tagged "terms" exists.
     */
    private AlertDialog termsDialog(MainActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("terms");
        assertNotNull(fragment);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void firstStartShowsTermsThatBackCannotCloseAndAgreeStoresIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = termsDialog(activity);
        assertEquals(app.getString(R.string.terms_agreement), ((TextView) dialog.findViewById(R.id.textview_alert_message)).getText().toString());
        assertEquals(app.getString(R.string.login_title), ((TextView) activity.findViewById(R.id.layout_login)).getText().toString());
        // Neither back nor a touch far outside the window at (-500, -500) may close the terms or
        // finish the activity.
        dialog.onBackPressed();
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.getTermsAgreed(app));
        assertFalse(activity.isFinishing());

        // Once the terms are agreed, a second launch must not add the terms fragment again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.getFragmentManager().executePendingTransactions();
        assertNull(again.getFragmentManager().findFragmentByTag("terms"));
    }

    @Test
    public void declineFinishesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Declining stores nothing and finishes the activity.
        termsDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.getTermsAgreed(app));
        assertTrue(activity.isFinishing());
    }
}
