/*
 * Builds a configurable alert dialog from an inflated layout, using chained setters that store the
 * title, message, icon, button labels, cancelability and a listener in fields. onCreateDialog
 * reads those fields, so the setters must be called before the fragment creates its dialog. Each
 * button click reports to the listener and then clears it. onDismiss reports a negative result
 * only to a listener still set, which means a dismissal that did not come from a button, such as a
 * cancel.
 */
package app.eldatro.teswear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.eldatro.teswear.R;

public class AlertDialogFragment extends DialogFragment {

    private boolean cancellable = true;
    /**
     * A value of -1 in titleId, messageId, iconDrawable or negativeId marks it as unset; for
     * negativeId it also leaves out the negative button entirely.
     */
    private int titleId = -1;
    private String message = null;
    private int messageId = -1;
    private int positiveId = android.R.string.ok;
    private int negativeId = android.R.string.cancel;

    private Listener listener;

    private int iconDrawable = -1;

    /**
     * Both callbacks default to no-ops, so a caller overrides only the one it needs.
     */
    public interface Listener {
        default void onPositiveButton() {}
        default void onNegativeButton() {}
    }

    public AlertDialogFragment setIcon(int res) {
        iconDrawable = res;
        return this;
    }

    public AlertDialogFragment setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public AlertDialogFragment setTitle(int title) {
        this.titleId = title;
        return this;
    }

    public AlertDialogFragment setMessage(int message) {
        this.messageId = message;
        return this;
    }

    /**
     * onCreateDialog applies a string message after a resource message, so the string wins when
     * both are set.
     */
    public AlertDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogFragment setPositive(int positive) {
        this.positiveId = positive;
        return this;
    }

    public AlertDialogFragment setNegative(int negative) {
        this.negativeId = negative;
        return this;
    }

    public AlertDialogFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null, false);
        TextView messageView = dialogView.findViewById(R.id.textview_alert_message);
        if(messageId != -1)messageView.setText(messageId);
        if(message != null)messageView.setText(message);
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        // With no title set, the layout's own title text stays.
        if(titleId != -1)titleView.setText(titleId);
        if(iconDrawable != -1) {
            ImageView icon = dialogView.findViewById(R.id.dialog_icon);
            icon.setImageDrawable(getContext().getDrawable(iconDrawable));
        }
        // DialogFragment sets the dialog's own cancelable over the builder's, so both are set.
        setCancelable(cancellable);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setView(dialogView)
                .setCancelable(cancellable)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null)listener.onPositiveButton();
                // Clearing the listener stops onDismiss, which runs when the click closes the
                // dialog, from also reporting a negative result.
                listener = null;
            }
        });
        if(negativeId != -1)alertDialog.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null)listener.onNegativeButton();
                listener = null;
            }
        });
        return alertDialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A listener is still present here only when no button cleared it, for example after a
        // cancel, so that dismissal counts as a negative answer.
        if(listener != null)listener.onNegativeButton();
        super.onDismiss(dialogInterface);
    }
}
