/*
 * Builds a dialog for changing an issue's product version, target version and fixed-in version,
 * all chosen from one list of project versions. onCreateDialog loads the issue and that list from
 * the fragment arguments, fills three spinners from it through separate adapters, and preselects
 * each by matching the issue's stored version name. On OK the handler reads each spinner position
 * back as an index into the same list, writes the three names onto the issue and starts an
 * UpdateIssueTask that reports to the target fragment. Cancelling the dialog cancels that task if
 * one was started.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;

public class UpdateIssueVersionsDialogFragment extends DialogFragment implements
        DialogInterface.OnCancelListener {

    /**
     * Argument keys a caller must use for the version list and the issue; onCreateDialog reads
     * both back under the same keys.
     */
    protected static final String PROJECT_VERSIONS = "projectVersions";
    protected static final String ISSUE = "issue";

    /**
     * Shared by all three spinners, so its order must stay the same between filling the adapters
     * and reading the selections on OK.
     */
    private List<ProjectVersionData> projectVersions;
    private Issue issue;
    /**
     * Null until OK is pressed; kept so onCancel can cancel the started task.
     */
    private UpdateIssueTask updateIssueTask;

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before the dialog is created, because the OK handler uses only the
        // fields loaded here.
        Bundle extras = getArguments();
        projectVersions = extras.getParcelableArrayList(PROJECT_VERSIONS);
        issue = extras.getParcelable(ISSUE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new PositiveButtonOnClickHandler());
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.update_issue_versions_dialog, getActivity().findViewById(R.id.layout_root));

        Spinner productVersionSpinner = dialogView.findViewById(R.id.update_issue_version_dialog_product_version_spinner);
        ArrayAdapter<String> projectVersionProductStringAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        projectVersionProductStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each spinner gets its own adapter, but all are filled from the same list in the same
        // order, so position i in any of the three means projectVersions.get(i).
        for (ProjectVersionData projectVersion : projectVersions) {
            projectVersionProductStringAdapter.add(projectVersion.getName());
        }
        productVersionSpinner.setAdapter(projectVersionProductStringAdapter);
        productVersionSpinner.setSelection(getProductVersionIndexFromIssue());

        Spinner targetVersionSpinner = dialogView.findViewById(R.id.update_issue_version_dialog_target_version_spinner);
        ArrayAdapter<String> projectVersionTargetStringAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        projectVersionTargetStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (ProjectVersionData projectVersion : projectVersions) {
            projectVersionTargetStringAdapter.add(projectVersion.getName());
        }
        targetVersionSpinner.setAdapter(projectVersionTargetStringAdapter);
        targetVersionSpinner.setSelection(getTargetVersionIndexFromIssue());

        Spinner fixedInVersionSpinner = dialogView.findViewById(R.id.update_issue_version_dialog_fixed_in_version_spinner);
        ArrayAdapter<String> projectVersionFixedInVersionStringAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        projectVersionFixedInVersionStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (ProjectVersionData projectVersion : projectVersions) {
            projectVersionFixedInVersionStringAdapter.add(projectVersion.getName());
        }
        fixedInVersionSpinner.setAdapter(projectVersionFixedInVersionStringAdapter);
        fixedInVersionSpinner.setSelection(getFixedInVersionIndexFromIssue());
        
        builder.setView(dialogView);
        builder.setTitle(R.string.change_versions);

        return builder.create();
    }
    
    /**
     * Get index for Product Version based upon Issue
     * 
     * @return int index
     */
    private int getProductVersionIndexFromIssue() {
        // Example: versions 1.0, 1.1 and 2.0 with an issue version of 1.1 give index 1; a null
        // version or one not in the list, such as 0.9, gives 0.
        if (issue.getVersion() != null) {
            for (int i = 0; i < projectVersions.size(); i++) {
                if (projectVersions.get(i).getName().contentEquals(issue.getVersion())) {
                    return i;
                }
            }
        }

        return 0;
    }
    
    /**
     * Get index for Target Version based upon Issue
     * 
     * @return int index
     */
    private int getTargetVersionIndexFromIssue() {
        // Same name match for the target version, falling back to position 0 when it is null or
        // absent from the list.
        if (issue.getTargetVersion() != null) {
            for (int i = 0; i < projectVersions.size(); i++) {
                if (projectVersions.get(i).getName().contentEquals(issue.getTargetVersion())) {
                    return i;
                }
            }
        }

        return 0;
    }
    
    /**
     * Get index for Fixed in Version based upon Issue
     * 
     * @return int index
     */
    private int getFixedInVersionIndexFromIssue() {
        // Same name match for the fixed-in version, with the same fallback to position 0.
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

        // Only has an effect after OK has started a task; cancellation allows the running task to
        // be interrupted.
        if (updateIssueTask != null) {
            updateIssueTask.cancel(true);
        }
    }

    private final class PositiveButtonOnClickHandler implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            AlertDialog alertDialog = (AlertDialog) dialog;

            Spinner productVersionSpinner = alertDialog.findViewById(R.id.update_issue_version_dialog_product_version_spinner);
            // All three names are written back even if the user changed nothing. Because an
            // unmatched version opens on position 0, pressing OK straight away stores the first
            // version's name in place of that value.
            ProjectVersionData version = projectVersions.get(productVersionSpinner.getSelectedItemPosition());
            issue.setVersion(version.getName());
            
            Spinner targetVersionSpinner = alertDialog.findViewById(R.id.update_issue_version_dialog_target_version_spinner);
            version = projectVersions.get(targetVersionSpinner.getSelectedItemPosition());
            issue.setTargetVersion(version.getName());
            
            Spinner fixedInVersionSpinner = alertDialog.findViewById(R.id.update_issue_version_dialog_fixed_in_version_spinner);
            // The selected position indexes the list directly, which requires the version list to
            // be non-empty.
            version = projectVersions.get(fixedInVersionSpinner.getSelectedItemPosition());
            issue.setFixedInVersion(version.getName());
            
            // No note is set, so issueNoteData stays null and the task only updates the issue; the
            // target fragment and request code are forwarded so a successful save is reported
            // back.
            updateIssueTask = new UpdateIssueTask();
            updateIssueTask.setActivity((IssueActivity) getActivity());
            updateIssueTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            updateIssueTask.execute(issue);
        }
    }
}
