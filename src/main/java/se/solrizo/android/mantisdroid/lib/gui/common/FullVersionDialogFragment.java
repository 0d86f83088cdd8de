package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import se.solrizo.android.mantisdroid.lib.R;

/**
 * Offers the full version from the store, as NotLicensedDialogFragment offers a license: the
 * hosting activity's click listeners take the buy button and the store image. Closing it leaves
 * the activity open.
 */
public class FullVersionDialogFragment extends NotLicensedDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.get_full_version);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close),
                (d, which) -> d.cancel());
        return dialog;
    }
}
