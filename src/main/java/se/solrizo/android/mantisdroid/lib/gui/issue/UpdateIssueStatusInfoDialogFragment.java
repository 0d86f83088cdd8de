/*
 * Builds a dialog for moving an issue to a chosen status. The user picks a handler and an optional
 * note, and for the resolved and closed statuses also a resolution and a fixed-in version.
 * onCreateDialog loads the issue, the status and three option lists from the fragment arguments
 * into fields, fills one spinner per list in list order, and preselects entries from the issue.
 * When OK is pressed, the listener reads each spinner position back as an index into the same
 * list, writes the choices onto the issue and passes it, with any note, to an UpdateIssueTask that
 * reports to the target fragment.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class UpdateIssueStatusInfoDialogFragment extends DialogFragment
        implements DialogInterface.OnCancelListener {

    /**
     * Argument keys a caller must use when putting the lists, the issue and the target status into
     * this fragment's arguments; onCreateDialog reads each of them back under the same key.
     */
    protected static final String ASSIGNABLE_USERS = "assignableUsers";
    protected static final String RESOLUTIONS = "resolutions";
    protected static final String ISSUE = "issue";
    protected static final String STATUS_VALUE = "statusValue";
    protected static final String PROJECT_VERSIONS = "projectVersions";

    /**
     * Filled from the arguments in onCreateDialog and read again by the OK listener, so a spinner
     * position is a valid index only while each list keeps the order used to fill its adapter.
     */
    private List<Value> resolutions;
    private List<Account> assignableUsers;
    private List<ProjectVersionData> projectVersions;
    private Issue issue;
    private Value status;
    /**
     * Stays null until OK is pressed, then holds the started task so onCancel can reach it.
     */
    private UpdateIssueTask updateIssueTask;

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before the dialog is created, because every field the OK listener
        // later reads is loaded only here.
        Bundle extras = getArguments();
        assignableUsers = extras.getParcelableArrayList(ASSIGNABLE_USERS);
        resolutions = extras.getParcelableArrayList(RESOLUTIONS);
        projectVersions = extras.getParcelableArrayList(PROJECT_VERSIONS);
        status = extras.getParcelable(STATUS_VALUE);
        issue = extras.getParcelable(ISSUE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new PositiveButtonOnClickListener());
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.update_issue_status_set_values_dialog,
                getActivity().findViewById(R.id.layout_root));

        // Resolution and fixed in version are only shown for the resolved and closed statuses
        if (status.getId() != MantisDroid.STATUS_RESOLVED && status.getId() != MantisDroid.STATUS_CLOSED) {
            LinearLayout resolutionLayout = dialogView
                    .findViewById(R.id.update_issue_status_set_values_dialog_resolution_layout);
            resolutionLayout.setVisibility(View.GONE);
        }
        Spinner resolutionSpinner = dialogView
                .findViewById(R.id.update_issue_status_set_values_dialog_resolution_spinner);
        ArrayAdapter<String> resolutionSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item);
        resolutionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Names are added in list order, so adapter position i always corresponds to
        // resolutions.get(i); the OK listener depends on this when it indexes the list by the
        // selected position.
        for (Value resolutionValue : resolutions) {
            resolutionSpinnerAdapter.add(resolutionValue.getName());
        }
        resolutionSpinner.setAdapter(resolutionSpinnerAdapter);
        // For resolved or closed the preselected resolution is the fixed one, not the
        // issue's current one; other statuses keep the issue's resolution.
        if (status.getId() == MantisDroid.STATUS_RESOLVED || status.getId() == MantisDroid.STATUS_CLOSED) {
            resolutionSpinner.setSelection(ActivityUtils.getValueIndex(resolutions, MantisDroid.RESOLUTION_FIXED_ID));
        } else {
            resolutionSpinner.setSelection(getResolutionIndexFromIssue());
        }

        Spinner assignToSpinner = dialogView
                .findViewById(R.id.update_issue_status_set_values_dialog_assign_to_spinner);
        ArrayAdapter<String> assignToSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item);
        assignToSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Same ordering rule: spinner position i is assignableUsers.get(i), which the listener
        // uses to pick the handler.
        for (Account assignableUser : assignableUsers) {
            assignToSpinnerAdapter.add(assignableUser.getName());
        }
        assignToSpinner.setAdapter(assignToSpinnerAdapter);
        assignToSpinner.setSelection(ActivityUtils.getAssignableUserIndexFromIssue(issue, assignableUsers));

        if (status.getId() != MantisDroid.STATUS_RESOLVED && status.getId() != MantisDroid.STATUS_CLOSED) {
            LinearLayout projectVersionsLayout = dialogView
                    .findViewById(R.id.update_issue_status_set_values_dialog_fixed_in_version_layout);
            projectVersionsLayout.setVisibility(View.GONE);
        }
        Spinner fixedInVersionSpinner = dialogView
                .findViewById(R.id.update_issue_status_set_values_dialog_fixed_in_version_spinner);
        ArrayAdapter<String> fixedInVersionSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item);
        fixedInVersionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (ProjectVersionData projectVersion : projectVersions) {
            fixedInVersionSpinnerAdapter.add(projectVersion.getName());
        }
        fixedInVersionSpinner.setAdapter(fixedInVersionSpinnerAdapter);
        // The fixed-in version spinner is filled and preselected even when its layout is hidden,
        // but the listener only reads it for resolved or closed.
        fixedInVersionSpinner.setSelection(getFixedInVersionIndexFromIssue());

        RadioButton notePublicViewState = dialogView
                .findViewById(R.id.update_issue_status_set_values_dialog_note_radio_public_view_state);
        RadioButton notePrivateViewState = dialogView
                .findViewById(R.id.update_issue_status_set_values_dialog_note_radio_private_view_state);
        notePublicViewState.setText(getResources().getString(R.string.public_string));
        notePrivateViewState.setText(getResources().getString(R.string.private_string));

        builder.setView(dialogView);
        builder.setTitle(R.string.change_status_to);

        return builder.create();
    }

    /**
     * Get index for resolution based upon Issue
     *
     * @return int index
     */
    private int getResolutionIndexFromIssue() {
        // Matches by name, not id; when the issue has no resolution or no name matches, falls back
        // to position 0. Example: names open, fixed, reopened and an issue resolution named fixed
        // give index 1.
        if (issue.getResolution() != null) {
            for (int i = 0; i < resolutions.size(); i++) {
                if (resolutions.get(i).getName().contentEquals(issue.getResolution().getName())) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Get index for fixed in version based upon Issue
     *
     * @return int index
     */
    private int getFixedInVersionIndexFromIssue() {
        // Compares the issue's stored fixed-in version string with each version name; null or no
        // match selects position 0, so an unknown version shows the first entry.
        if (issue.getFixedInVersion() != null) {
            for (int i = 0; i < projectVersions.size(); i++) {
                if (projectVersions.get(i).getName().contentEquals(issue.getFixedInVersion())) {
                    return i;
                }
            }
        }

        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Null if OK was never pressed; otherwise the running task is cancelled with interruption
        // allowed.
        if (updateIssueTask != null) {
            updateIssueTask.cancel(true);
        }
    }

    /**
     * Listener for the positive button.
     */
    private final class PositiveButtonOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {

            // Shown before the task starts; UpdateIssueTask dismisses it in onPostExecute whatever
            // the outcome.
            ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);

            // The issue is the object read from the arguments, so this and every choice below
            // change it in place before it is sent.
            issue.setStatus(status);

            AlertDialog alertDialog = (AlertDialog) dialog;
            // Resolution and fixed in version are only shown, and only taken, for the resolved
            // and closed statuses; otherwise the issue keeps its own.
            boolean resolving = status.getId() == MantisDroid.STATUS_RESOLVED || status.getId() == MantisDroid.STATUS_CLOSED;

            Spinner resolutionSpinner = alertDialog
                    .findViewById(R.id.update_issue_status_set_values_dialog_resolution_spinner);
            if (resolving) {
                // The selected position indexes the resolutions list directly, which requires the
                // list to be non-empty.
                Value selectedResolution = resolutions.get(resolutionSpinner.getSelectedItemPosition());
                issue.setResolution(selectedResolution);
            }

            Spinner assignToSpinner = alertDialog
                    .findViewById(R.id.update_issue_status_set_values_dialog_assign_to_spinner);
            Account user = assignableUsers.get(assignToSpinner.getSelectedItemPosition());
            // An entry that is null or has id -1 clears the handler instead of assigning that
            // account; for example, choosing an entry whose id is -1 sends the issue with no
            // handler.
            if (user == null || user.getId() == -1) {
                issue.setHandler(null);
            } else {
                issue.setHandler(user);
            }

            Spinner fixedInVersionSpinner = alertDialog
                    .findViewById(R.id.update_issue_status_set_values_dialog_fixed_in_version_spinner);
            if (resolving) {
                ProjectVersionData version = projectVersions
                        .get(fixedInVersionSpinner.getSelectedItemPosition());
                issue.setFixedInVersion(version.getName());
            }

            IssueNoteData issueNoteData = null;
            EditText issueNote = alertDialog
                    .findViewById(R.id.update_issue_status_set_values_dialog_note_edit);
            // A note is built only when the text is non-empty; otherwise issueNoteData stays null
            // and the task skips adding a note.
            if (!issueNote.getText().toString().isEmpty()) {
                RadioButton privateViewStateRadio = alertDialog
                        .findViewById(R.id.update_issue_status_set_values_dialog_note_radio_private_view_state);
                // The private radio overrides the public default.
                Value viewState = new Value(MantisDroid.VIEW_STATE_PUBLIC_ID, getActivity()
                        .getResources().getString(R.string.public_string));
                if (privateViewStateRadio.isChecked()) {
                    viewState = new Value(MantisDroid.VIEW_STATE_PRIVATE_ID, getResources()
                            .getString(R.string.private_string));
                }
                // The note is tied to this issue's id. It carries the public view state unless the
                // private radio is checked.
                issueNoteData = new IssueNoteData(issue.getId(), issueNote.getText().toString(),
                        viewState);
            }

            // A new task is created on each press and stored so onCancel can cancel it. The host
            // activity is cast to IssueActivity, so the dialog must be shown from one, and this
            // fragment's target and request code are passed on so the task can report success to
            // them.
            updateIssueTask = new UpdateIssueTask();
            updateIssueTask.setActivity((IssueActivity) getActivity());
            updateIssueTask.setIssueNoteData(issueNoteData);
            updateIssueTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            updateIssueTask.execute(issue);
        }
    }
}
