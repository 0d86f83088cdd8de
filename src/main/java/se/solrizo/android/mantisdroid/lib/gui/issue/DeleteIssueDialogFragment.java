/*
 * Asks the user to confirm deleting an issue and, on yes, shows a loading dialog and starts a
 * DeleteIssueTask bound to the host activity with the issue id from the fragment arguments.
 * Cancelling the dialog goes through onCancel, which stops the task if one was started.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class DeleteIssueDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String ISSUE_ID = "issueId";

    private DeleteIssueTask deleteIssueTask;

    private int issueId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        issueId = getArguments().getInt(ISSUE_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_issue).setCancelable(false)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityUtils.showLoadingDialog(getActivity(), R.string.deleting);
                deleteIssueTask = new DeleteIssueTask();
                deleteIssueTask.setActivity((AppCompatActivity) getActivity());
                deleteIssueTask.execute(issueId);
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (deleteIssueTask != null) {
            deleteIssueTask.cancel(true);
        }
    }

}
