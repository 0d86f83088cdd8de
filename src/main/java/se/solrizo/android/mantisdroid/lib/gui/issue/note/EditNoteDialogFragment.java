/*
 * Edits the text and view state of a saved note and can offer to delete it. onCreateDialog reads a
 * note id, a parcelable Issue and a delete flag from the arguments, looks up the note in the issue
 * and prefills the shared add_note_dialog layout. It adds a Delete button only when the flag is
 * true. OK checks the text, writes the new text and view state into currentNote and passes that
 * note to UpdateNoteTask. Delete opens DeleteNoteDialogFragment with this dialog's own target, so
 * either path reports to the fragment that opened this dialog.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;

/**
 * Class displays a dialog where the user edits the text and the view state
 * (private or public) of a note that has already been saved, and optionally
 * deletes it.
 * 
 */
public class EditNoteDialogFragment extends DialogFragment implements OnCancelListener {

    /**
     * These are the argument keys under which callers must put the note id, the issue and the
     * delete flag before showing the dialog.
     */
    public final static String NOTE_ID = "noteId";
    public final static String ISSUE = "issue";
    public final static String DELETE_AUTH = "deleteAuthorized";

    private UpdateNoteTask updateNoteTask;
    /**
     * The note being edited, shared by onCreateDialog, the Delete button and the OK handler. It is
     * cleared once OK hands it to the update task.
     */
    private IssueNoteData currentNote;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        final int noteId = bundle.getInt(NOTE_ID);
        final Issue currentIssue = bundle.getParcelable(ISSUE);
        // getBoolean gives false when the key is absent, so without it the dialog shows no Delete
        // button.
        final boolean deleteAuthorized = bundle.getBoolean(DELETE_AUTH);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        
        builder.setPositiveButton(android.R.string.ok, new PositiveButtonOnClickHandler());
        if (deleteAuthorized) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DeleteNoteDialogFragment fragment = new DeleteNoteDialogFragment();
                    Bundle args = new Bundle();
                    // Reads currentNote at click time. onCreateDialog sets it before the dialog
                    // can be shown or clicked.
                    args.putInt(DeleteNoteDialogFragment.NOTE_ID, getCurrentNote().getId());
                    fragment.setArguments(args);
                    // Forwards this dialog's target and request code, so DeleteNoteTask reports to
                    // the original fragment and not to this dialog.
                    fragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                    fragment.show(getFragmentManager(), "deleteNoteDialog");
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_note_dialog, getActivity().findViewById(R.id.layout_root));

        EditText editText = layout.findViewById(R.id.add_note_dialog_text_edit);
        RadioButton viewStatePublic = layout.findViewById(R.id.add_note_dialog_radio_public_view_state);
        RadioButton viewStatePrivate = layout.findViewById(R.id.add_note_dialog_radio_private_view_state);

        viewStatePublic.setText(getResources().getString(R.string.public_string));
        viewStatePrivate.setText(getResources().getString(R.string.private_string));

        // The result of getNote is dereferenced on the next line, so the issue must contain a note
        // with noteId.
        setCurrentNote(currentIssue.getNote(noteId));
        editText.setText(getCurrentNote().getText());
        // Only the public id checks the public button. Any other id, the private one included,
        // checks the private button.
        if (getCurrentNote().getViewState().getId() == MantisDroid.VIEW_STATE_PUBLIC_ID) {
            viewStatePublic.setChecked(true);
        } 
        else {
            viewStatePrivate.setChecked(true);
        }

        builder.setView(layout);
        builder.setTitle(R.string.edit_note);

        return builder.create();
    }

    public IssueNoteData getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(IssueNoteData currentNote) {
        this.currentNote = currentNote;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (this.updateNoteTask != null) {
            this.updateNoteTask.cancel(true);
        }
    }

    private final class PositiveButtonOnClickHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            AlertDialog alertDialog = (AlertDialog) dialog;
            // Uses the same text field id as the add dialog, because both inflate add_note_dialog.
            EditText text = alertDialog.findViewById(R.id.add_note_dialog_text_edit);

            // Only a zero-length string is rejected, as in AddNoteDialogFragment, so
            // whitespace-only text is saved.
            if (text.getText().toString().isEmpty()) {
                String toastErrorMessage = String.format(getResources().getString(R.string.error_necessary_field_was_empty), getResources().getString(R.string.note));
                ActivityUtils.makeToast(getActivity(), toastErrorMessage, Toast.LENGTH_SHORT);
            } 
            else {
                // The loading dialog is dismissed by UpdateNoteTask.onPostExecute.
                ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);
                
                // Public is the default, replaced only when the private button is checked.
                Value viewState = new Value(MantisDroid.VIEW_STATE_PUBLIC_ID, getResources().getString(R.string.public_string));
                if (((RadioButton) alertDialog.findViewById(R.id.add_note_dialog_radio_private_view_state)).isChecked()) {
                    viewState = new Value(MantisDroid.VIEW_STATE_PRIVATE_ID, getResources().getString(R.string.private_string));
                }

                // Writes the new values into the note object itself and then hands that same
                // object to the task.
                getCurrentNote().setText(text.getText().toString());
                getCurrentNote().setViewState(viewState);
                
                updateNoteTask = new UpdateNoteTask();
                updateNoteTask.setActivity((IssueActivity) getActivity());
                updateNoteTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                // The task receives the note as its execute argument, so clearing the field on the
                // next line does not affect the running update.
                updateNoteTask.execute(getCurrentNote());
                
                // From here on, getCurrentNote returns null for this dialog instance.
                setCurrentNote(null);
            }
        }
    }
}
