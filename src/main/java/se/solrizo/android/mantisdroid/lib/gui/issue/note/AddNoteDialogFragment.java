/*
 * Builds the dialog where the user writes a new note for an issue and picks public or private view
 * state, then saves it through AddNoteTask. onCreateDialog reads the issue id from the fragment
 * arguments, inflates the add_note_dialog layout and wires the buttons.
 * PositiveButtonOnClickHandler checks the text, builds an IssueNoteData and starts the task with
 * the hosting IssueActivity and this fragment's target fragment and request code, so the task can
 * report back to that target. The running task is kept in addNoteTask so that cancelling the
 * dialog also cancels the save.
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
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;

/**
 * Class displays a dialog where the user enters the text and view state of a
 * new note to add to an issue.
 * 
 */
public class AddNoteDialogFragment extends DialogFragment implements OnCancelListener {

    public final static String ISSUE_ID = null;

    /**
     * The issue the note is added to. It stays 0 when the arguments lack the key, and the OK
     * handler reads it when building the note.
     */
    private int issueId;
    
    /**
     * Null until the OK handler starts a save, which is why onCancel checks it before cancelling.
     */
    private AddNoteTask addNoteTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The caller must set arguments before showing the dialog, because the bundle is used
        // without a null check.
        Bundle bundle = getArguments();
        if(bundle.containsKey(ISSUE_ID)) {
            this.issueId = bundle.getInt(ISSUE_ID);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        // The handler does the validation and the saving. AlertDialog dismisses the dialog after
        // the button's click either way, so an empty note shows a toast and the dialog still
        // closes.
        builder.setPositiveButton(android.R.string.ok, new PositiveButtonOnClickHandler());

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel() is used rather than dismiss() so that onCancel below runs and stops any
                // running task.
                dialog.cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // This is the same layout that EditNoteDialogFragment uses. The OK handler later finds the
        // text field and the private radio button by id on the created dialog.
        View layout = inflater.inflate(R.layout.add_note_dialog, getActivity().findViewById(R.id.layout_root));
        
        RadioButton viewStatePublic = layout.findViewById(R.id.add_note_dialog_radio_public_view_state);
        RadioButton viewStatePrivate = layout.findViewById(R.id.add_note_dialog_radio_private_view_state);
        
        // The radio labels come from the same string resources that the OK handler pairs with the
        // view-state ids.
        viewStatePublic.setText(getResources().getString(R.string.public_string));
        viewStatePrivate.setText(getResources().getString(R.string.private_string));
        

        builder.setView(layout);
        builder.setTitle(R.string.add_note);
        
        
        
        return builder.create();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        
        super.onCancel(dialog);
        
        if(this.addNoteTask != null) {
            this.addNoteTask.cancel(true);
        }
    }
    
    /**
     * Looks up the views from the dialog at click time instead of keeping references from
     * onCreateDialog.
     */
    private final class PositiveButtonOnClickHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText text = alertDialog.findViewById(R.id.add_note_dialog_text_edit);

            // Only a zero-length string is rejected, so whitespace-only text passes. For example,
            // "  " has length 2, isEmpty is false, and the note is saved.
            if(text.getText().toString().isEmpty()) {
                // The error resource is a format pattern, filled in with the localized name of the
                // note field.
                String toastErrorMessage = String.format(getResources().getString(R.string.error_necessary_field_was_empty), getResources().getString(R.string.note));
                ActivityUtils.makeToast(getActivity(), toastErrorMessage, Toast.LENGTH_SHORT);
            } 
            else {
                
                // The loading dialog shown here is dismissed by AddNoteTask.onPostExecute, on both
                // success and failure.
                ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);
                
                // Public is the default. It is replaced only when the private radio button is
                // checked, so having no selection counts as public.
                Value viewState = new Value(MantisDroid.VIEW_STATE_PUBLIC_ID, getActivity().getResources().getString(R.string.public_string));
                if(((RadioButton) alertDialog.findViewById(R.id.add_note_dialog_radio_private_view_state)).isChecked()) {
                    viewState = new Value(MantisDroid.VIEW_STATE_PRIVATE_ID, getResources().getString(R.string.private_string));
                }
                

                IssueNoteData issueNoteData = new IssueNoteData(issueId, text.getText().toString(), viewState);
                
                addNoteTask = new AddNoteTask();
                addNoteTask.setActivity((IssueActivity) getActivity());
                // Passing the target fragment and request code on lets the task call
                // onActivityResult on that fragment after a successful save.
                addNoteTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                addNoteTask.execute(issueNoteData);
            }
        }
    }
}
