/*
 * Asks the user to confirm deleting a saved note. On yes, it runs DeleteNoteTask with the note id
 * taken from the arguments. The task receives the hosting IssueActivity and this fragment's target
 * fragment and request code, so that the target is told when the deletion succeeds. The task is
 * kept in deleteNoteTask so that cancelling the dialog can also cancel the request.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.note;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;

/**
 * Class displays a confirm dialog where the user confirms the deletion of an 
 * already saved note.
 * 
 */
public class DeleteNoteDialogFragment extends DialogFragment implements OnCancelListener {

    protected final static String NOTE_ID = null;

    /**
     * Read from the arguments in onCreateDialog. getInt yields 0 when the key is absent.
     */
    private int noteId;
    
    /**
     * Null until yes is pressed. onCancel checks it before cancelling.
     */
    private DeleteNoteTask deleteNoteTask;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        this.noteId = args.getInt(NOTE_ID);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_note).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                
                // The loading dialog is dismissed by DeleteNoteTask.onPostExecute.
                ActivityUtils.showLoadingDialog(getActivity(), R.string.deleting);
                
                deleteNoteTask = new DeleteNoteTask();
                deleteNoteTask.setActivity((IssueActivity) getActivity());
                // Forwards this dialog's target, which EditNoteDialogFragment sets to its own
                // target, so the original fragment gets the result.
                deleteNoteTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                deleteNoteTask.execute(noteId);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel() triggers onCancel below, unlike a plain dismiss.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        if (this.deleteNoteTask != null) {
            this.deleteNoteTask.cancel(true);
        }
    }
}
