/*
 * Shows a status picker for one issue. When the user confirms a different status, it opens
 * UpdateIssueStatusInfoDialogFragment for the next step of the change. All data arrives in the
 * fragment arguments under the key constants below. The assignable users, resolutions and project
 * versions are passed on unchanged, together with the chosen status and the issue. The target
 * fragment and request code are handed on as well, so the next dialog carries the same target.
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

import java.util.ArrayList;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class UpdateIssueStatusDialogFragment extends DialogFragment {

    /**
     * Argument keys; each list must be stored as a parcelable ArrayList, since it is read back
     * with getParcelableArrayList and cast to ArrayList when forwarded.
     */
    protected static final String ASSIGNABLE_USERS = "assignableUsers";
    protected static final String RESOLUTIONS = "resolutions";
    protected static final String PROJECT_VERSIONS = "projectVersions";
    protected static final String STATUS_LIST = "statusList";
    protected static final String ISSUE = "issue";
    private List<Account> assignableUsers;
    private List<Value> resolutions;
    private List<ProjectVersionData> projectVersions;
    private List<Value> statusList;
    private Issue issue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown. Every field is read from them each
        // time the dialog is created, so a recreated dialog rebuilds the same state.
        final Bundle arguments = getArguments();
        assignableUsers = arguments.getParcelableArrayList(ASSIGNABLE_USERS);
        resolutions = arguments.getParcelableArrayList(RESOLUTIONS);
        projectVersions = arguments.getParcelableArrayList(PROJECT_VERSIONS);
        statusList = arguments.getParcelableArrayList(STATUS_LIST);
        issue = arguments.getParcelable(ISSUE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Spinner spinner = ((AlertDialog) dialog).findViewById(R.id.update_issue_status_dialog_spinner);
                int spinnerPosition = spinner.getSelectedItemPosition();
                // Spinner entries were added in statusList order, so the selected position indexes
                // statusList directly.
                Value statusValue = statusList.get(spinnerPosition);
                int oldStatusId = issue.getStatus().getId();
                int newStatusId = statusValue.getId();
                // Choosing the issue's current status just closes the dialog without opening the
                // next step.
                if (oldStatusId != newStatusId) {
                    UpdateIssueStatusInfoDialogFragment dialogFragment = new UpdateIssueStatusInfoDialogFragment();
                    Bundle args = new Bundle();
                    args.putParcelableArrayList(ASSIGNABLE_USERS, (ArrayList<Account>) assignableUsers);
                    args.putParcelableArrayList(RESOLUTIONS, (ArrayList<Value>) resolutions);
                    args.putParcelableArrayList(PROJECT_VERSIONS, (ArrayList<ProjectVersionData>) projectVersions);
                    // The chosen status goes under its own key, statusValue, which is not one of
                    // the shared constants.
                    args.putParcelable("statusValue", statusValue);
                    args.putParcelable(ISSUE, issue);
                    dialogFragment.setArguments(args);
                    dialogFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                    dialogFragment.show(getFragmentManager(), "updateIssueStatusInfoDialog");
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.update_issue_status_dialog, getActivity().findViewById(R.id.layout_root));

        Spinner spinner = layout.findViewById(R.id.update_issue_status_dialog_spinner);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Only names are shown; the Value objects stay in statusList and are matched back by
        // position when OK is pressed.
        for (Value status : statusList) {
            spinnerAdapter.add(status.getName());
        }
        spinner.setAdapter(spinnerAdapter);
        // Opens the spinner on the index that ActivityUtils.getValueIndex returns for the issue's
        // current status id in statusList.
        spinner.setSelection(ActivityUtils.getValueIndex(statusList, issue.getStatus().getId()));

        builder.setView(layout);
        builder.setTitle(R.string.change_status_to);
        return builder.create();
    }
}
