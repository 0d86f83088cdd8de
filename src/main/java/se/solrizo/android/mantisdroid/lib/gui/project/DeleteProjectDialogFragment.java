/*
 * Asks the user to confirm deleting a project and, on yes, shows a loading dialog and starts a
 * DeleteProjectTask bound to the host activity with the project id from the fragment arguments.
 * Cancelling the dialog goes through onCancel, which stops the task if one was started.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class DeleteProjectDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {


    public static final String PROJECT_ID = "projectId";

    /**
     * Null until the user confirms, which is how onCancel tells whether anything is running.
     */
    private DeleteProjectTask deleteProjectTask;

    private int projectId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown; a missing PROJECT_ID key reads as
        // 0.
        projectId = getArguments().getInt(PROJECT_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_project).setCancelable(false)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityUtils.showLoadingDialog(getActivity(), R.string.deleting);
                deleteProjectTask = new DeleteProjectTask();
                deleteProjectTask.setActivity((AppCompatActivity)getActivity());
                deleteProjectTask.execute(projectId);
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel() rather than dismiss() so that this fragment's onCancel runs; the task
                // is still null at this point, so nothing is stopped.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (deleteProjectTask != null) {
            deleteProjectTask.cancel(true);
        }
    }

}
