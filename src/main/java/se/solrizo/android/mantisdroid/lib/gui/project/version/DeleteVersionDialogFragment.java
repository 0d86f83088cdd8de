/*
 * Asks the user to confirm deleting one project version and, on yes, starts a DeleteVersionTask
 * for the id given in the arguments. The task receives this dialog's target fragment and request
 * code, so the refresh request reaches the fragment that opened the confirmation rather than this
 * dialog.
 */
package se.solrizo.android.mantisdroid.lib.gui.project.version;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class DeleteVersionDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    /**
     * Read from the VERSION_ID argument in onCreateDialog; Bundle.getInt yields 0 when the key is
     * missing.
     */
    private int versionId;
    private DeleteVersionTask deleteVersionTask;
    public final static String VERSION_ID = "versionId";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        versionId = getArguments().getInt(VERSION_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_version)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This loading dialog is dismissed in DeleteVersionTask.onPostExecute.
                        ActivityUtils.showLoadingDialog(getActivity(), R.string.deleting);
                        deleteVersionTask = new DeleteVersionTask();
                        deleteVersionTask.setActivity((AppCompatActivity) getActivity());
                        deleteVersionTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                        deleteVersionTask.execute(versionId);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses cancel, not dismiss, so that onCancel below runs.
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Null when the user never confirmed, hence the check before cancelling.
        if (deleteVersionTask != null) {
            deleteVersionTask.cancel(true);
        }
    }
}
