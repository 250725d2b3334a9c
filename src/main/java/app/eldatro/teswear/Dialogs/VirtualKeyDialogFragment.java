/*
 * Shows a dialog from the virtual key layout with an add button that reports onPositiveButton to
 * the listener given through setListener, reusing the AlertDialogFragment.Listener interface.
 * Cancel has an empty handler, so it only closes the dialog. Neither cancel nor any other
 * dismissal notifies the listener.
 */
package app.eldatro.teswear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.eldatro.teswear.R;

public class VirtualKeyDialogFragment extends DialogFragment {
    /**
     * The listener is kept after the positive callback rather than cleared.
     */
    private AlertDialogFragment.Listener listener;

    public VirtualKeyDialogFragment setListener(AlertDialogFragment.Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_virtual_key, null, false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(listener != null)listener.onPositiveButton();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        return alertDialog.create();
    }
}
