/*
 * Shows one issue: its fields, its custom fields (date-typed ones as dates), its notes and its
 * attachments, loaded from the server behind a loading dialog together with the lists the action
 * dialogs need. The options menu offers edit, delete, add note, change status, change versions and
 * add attachment by the user's access level for the issue's project, and refresh. A tap on a note
 * opens EditNoteDialogFragment, on an attachment HandleAttachmentDialogFragment. This fragment is
 * the target of those dialogs and of the edit screen under request code ISSUE_DETAILS_UPDATE; an
 * "update" result reloads the issue, any other action closes the screen. A file chosen under
 * FILE_SELECTED_CODE is uploaded as a new attachment.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.entity.CustomField;
import se.solrizo.android.mantisdroid.lib.entity.CustomFieldDefinition;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.attachment.HandleAttachmentDialogFragment;
import se.solrizo.android.mantisdroid.lib.gui.issue.attachment.UploadAttachmentTask;
import se.solrizo.android.mantisdroid.lib.gui.issue.note.AddNoteDialogFragment;
import se.solrizo.android.mantisdroid.lib.gui.issue.note.EditNoteDialogFragment;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

/**
 * getIssue, setIssue, setViewStates, setCancelled, deleteIssue, getIssueActivity and the handle
 * methods used here are inherited, not declared in this class.
 */
public class IssueDetailsFragment extends IssueFragment implements DialogInterface.OnCancelListener {

    /**
     * Matched against the "action" extra of an ISSUE_DETAILS_UPDATE result. Only this value
     * reloads; any other value, or none, closes the screen.
     */
    private static final String UPDATE = "update";

    /**
     * Comes from the activity's intent extra "issueId" and is -1 when absent. It feeds the load,
     * the edit screen and the add-note dialog.
     */
    private int issueId;
    /**
     * These lists are filled by GetIssueTask and stay null until a load gets past the issue fetch.
     * They are ArrayLists because Bundle.putParcelableArrayList needs that type.
     */
    private ArrayList<Value> statusList;
    private ArrayList<Value> resolutions;
    private ArrayList<Account> assignableUsers;
    private ArrayList<ProjectVersionData> projectVersions;
    /**
     * Both are passed to CustomField.isDateType when the custom field rows are built.
     */
    private List<CustomFieldDefinition> customFieldDefinitions;
    private List<Value> customFieldTypes;
    /**
     * Holds only the latest load, so onCancel can stop it.
     */
    private GetIssueTask getIssueTask;

    /**
     * These three containers are emptied and refilled on every successful load.
     */
    private LinearLayout fieldsLayout;
    private LinearLayout notesLayout;
    private LinearLayout attachmentsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu and onPrepareOptionsMenu are never called for
        // this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.issue_details_fragment, container, false);
        fieldsLayout = view.findViewById(R.id.issue_details_fields_layout);
        notesLayout = view.findViewById(R.id.issue_details_notes_layout);
        attachmentsLayout = view.findViewById(R.id.issue_details_attachments_layout);
        issueId = getActivity().getIntent().getIntExtra("issueId", -1);
        // Starting the load here means each new view, for example after recreation, fetches the
        // issue again.
        populateData();
        return view;
    }

    public void populateData() {
        // GetIssueTask.onPostExecute dismisses this dialog whatever the outcome.
        ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_data);
        // Each call makes a new task and overwrites the field, so a refresh during a load leaves
        // the older task running uncancellable.
        getIssueTask = new GetIssueTask();
        getIssueTask.execute(issueId);
    }

    private void setValuesToViews() {
        Issue issue = getIssue();
        // Clearing first keeps a refresh from stacking a second copy of every row.
        fieldsLayout.removeAllViews();
        // Zero-pads to six digits, so id 42 shows as "000042".
        addRow(fieldsLayout, R.string.id, String.format("%06d", issue.getId()));
        addRow(fieldsLayout, R.string.project, issue.getProject().getName());
        addRow(fieldsLayout, R.string.category, issue.getCategory());
        addRow(fieldsLayout, R.string.summary, issue.getSummary());
        addRow(fieldsLayout, R.string.description, issue.getDescription());
        addRow(fieldsLayout, R.string.status, issue.getStatus().getName());
        addRow(fieldsLayout, R.string.priority, issue.getPriority().getName());
        addRow(fieldsLayout, R.string.severity, issue.getSeverity().getName());
        addRow(fieldsLayout, R.string.reproducibility, issue.getReproducibility().getName());
        addRow(fieldsLayout, R.string.resolution, issue.getResolution().getName());
        addRow(fieldsLayout, R.string.reporter, issue.getReporter().getName());
        // An unassigned issue has no handler, so a null handler shows as an empty value instead of
        // dereferencing null.
        addRow(fieldsLayout, R.string.assigned_to, issue.getHandler() != null ? issue.getHandler().getName() : "");
        addRow(fieldsLayout, R.string.view_state, issue.getViewState().getName());
        addRow(fieldsLayout, R.string.date_submitted, ActivityUtils.getFormattedDateTimeStringFromDate(issue.getDateSubmitted()));
        addRow(fieldsLayout, R.string.last_updated, ActivityUtils.getFormattedDateTimeStringFromDate(issue.getLastUpdated()));
        addRow(fieldsLayout, R.string.due_date, ActivityUtils.getFormattedDateTimeStringFromDate(issue.getDueDate()));
        addRow(fieldsLayout, R.string.product_version, issue.getVersion());
        addRow(fieldsLayout, R.string.target_version, issue.getTargetVersion());
        addRow(fieldsLayout, R.string.fixed_in_version, issue.getFixedInVersion());
        addRow(fieldsLayout, R.string.platform, issue.getPlatform());
        addRow(fieldsLayout, R.string.os, issue.getOs());
        addRow(fieldsLayout, R.string.os_version, issue.getOsBuild());
        addRow(fieldsLayout, R.string.steps_to_reproduce, issue.getStepsToReproduce());
        addRow(fieldsLayout, R.string.additional_information, issue.getAdditionalInformation());
        // Custom fields follow the fixed fields, in the order the issue lists them.
        for (CustomField customField : issue.getCustomFields()) {
            String value = customField.getValue();
            // MantisBT keeps a date field as seconds since the epoch.
            if (!value.isEmpty() && customField.isDateType(customFieldDefinitions, customFieldTypes)) {
                // Seconds times 1000 gives the milliseconds Date expects: "86400" becomes
                // 86400000, one day after the epoch. The empty check above keeps parseLong off
                // unset fields.
                value = ActivityUtils.getFormattedDateStringFromDate(new Date(Long.parseLong(value) * 1000)).toString();
            }
            addRow(fieldsLayout, customField.getField().getName(), value);
        }

        notesLayout.removeAllViews();
        for (final IssueNoteData note : issue.getNotes()) {
            // The label joins the reporter, the last-modified time and the note's view state in
            // parentheses, with the note text as value.
            TextView row = addRow(notesLayout, note.getReporter().getName() + " "
                    + ActivityUtils.getFormattedDateTimeStringFromDate(note.getLastModified())
                    + " (" + note.getViewState().getName() + ")", note.getText());
            // A tap does nothing unless the user may update notes; see editNote.
            row.setOnClickListener(v -> editNote(note.getId()));
        }

        attachmentsLayout.removeAllViews();
        for (final AttachmentData attachment : issue.getAttachments()) {
            // The size is shown raw, as a count of bytes.
            TextView row = addRow(attachmentsLayout, attachment.getFilename(), attachment.getSize() + " bytes");
            // Unlike notes, the attachment dialog always opens; only the delete permission is
            // checked.
            row.setOnClickListener(v -> handleAttachment(attachment.getId()));
        }
    }

    private TextView addRow(LinearLayout layout, int labelId, CharSequence value) {
        return addRow(layout, getString(labelId), value);
    }

    private TextView addRow(LinearLayout layout, String label, CharSequence value) {
        TextView row = new TextView(getActivity());
        // String concatenation turns a null value into the text "null".
        row.setText(label + ": " + value);
        layout.addView(row);
        return row;
    }

    /**
     * Checks against the issue's project, so getIssue must not be null. A lost connection is
     * handled and read as not authorized.
     */
    private boolean isAuthorized(FunctionEnum function) {
        try {
            return getIssueActivity().getMantisDroid().isAuthorized(function, getIssue().getProject().getId());
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(getActivity(), false);
            return false;
        }
    }

    private void editNote(int noteId) {
        if (!isAuthorized(FunctionEnum.ISSUE_NOTE_UPDATE)) {
            return;
        }
        EditNoteDialogFragment dialog = new EditNoteDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EditNoteDialogFragment.NOTE_ID, noteId);
        args.putParcelable(EditNoteDialogFragment.ISSUE, getIssue());
        // The delete permission is worked out here and passed in, so the dialog only reads a flag.
        args.putBoolean(EditNoteDialogFragment.DELETE_AUTH, isAuthorized(FunctionEnum.ISSUE_NOTE_DELETE));
        showDialog(dialog, args, "editNoteDialog");
    }

    private void handleAttachment(int attachmentId) {
        HandleAttachmentDialogFragment dialog = new HandleAttachmentDialogFragment();
        Bundle args = new Bundle();
        args.putInt(HandleAttachmentDialogFragment.ATTACHMENT_ID, attachmentId);
        args.putParcelable(HandleAttachmentDialogFragment.ISSUE, getIssue());
        args.putBoolean(HandleAttachmentDialogFragment.DELETE_AUTH, isAuthorized(FunctionEnum.ISSUE_ATTACHMENT_DELETE));
        showDialog(dialog, args, "handleAttachmentDialog");
    }

    private void showDialog(androidx.fragment.app.DialogFragment dialog, Bundle args, String tag) {
        dialog.setArguments(args);
        // The target and ISSUE_DETAILS_UPDATE let a dialog report back to onActivityResult under
        // the same code as the edit screen.
        dialog.setTargetFragment(this, MantisDroid.ISSUE_DETAILS_UPDATE);
        dialog.show(getFragmentManager(), tag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.issue_details, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Before an issue is loaded, or before authorization is ready, items keep their visibility
        // from the menu resource. IssueActivity.handleAuthorization and GetIssueTask.onPostExecute
        // each invalidate the menu, so whichever finishes last lands here with both ready.
        super.onPrepareOptionsMenu(menu);
        if (getIssue() == null || !getIssueActivity().getMantisDroid().isGeneralAuthSystemInitialized()) {
            return;
        }
        // One ISSUE_UPDATE check drives edit, change status and change versions.
        boolean updateAuthorized = isAuthorized(FunctionEnum.ISSUE_UPDATE);
        menu.findItem(R.id.issue_details_menu_edit_issue).setVisible(updateAuthorized);
        menu.findItem(R.id.issue_details_menu_change_status).setVisible(updateAuthorized);
        menu.findItem(R.id.issue_details_menu_change_versions).setVisible(updateAuthorized);
        menu.findItem(R.id.issue_details_menu_delete_issue).setVisible(isAuthorized(FunctionEnum.ISSUE_DELETE));
        menu.findItem(R.id.issue_details_menu_add_note).setVisible(isAuthorized(FunctionEnum.ISSUE_NOTE_CREATE));
        menu.findItem(R.id.issue_details_menu_add_attachment).setVisible(isAuthorized(FunctionEnum.ISSUE_ATTACHMENT_CREATE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.issue_details_menu_edit_issue) {
            Intent intent = new Intent(getActivity(), IssueEditActivity.class);
            // The edit screen takes the id under the extra "id", not "issueId".
            intent.putExtra("id", issueId);
            startActivityForResult(intent, MantisDroid.ISSUE_DETAILS_UPDATE);
        } else if (itemId == R.id.issue_details_menu_delete_issue) {
            deleteIssue();
        } else if (itemId == R.id.issue_details_menu_add_note) {
            Bundle args = new Bundle();
            args.putInt(AddNoteDialogFragment.ISSUE_ID, issueId);
            showDialog(new AddNoteDialogFragment(), args, "addNoteDialog");
        } else if (itemId == R.id.issue_details_menu_change_status) {
            // The status dialog gets the lists from the last load, including their empty first
            // entries.
            Bundle args = new Bundle();
            args.putParcelableArrayList(UpdateIssueStatusDialogFragment.ASSIGNABLE_USERS, assignableUsers);
            args.putParcelableArrayList(UpdateIssueStatusDialogFragment.RESOLUTIONS, resolutions);
            args.putParcelableArrayList(UpdateIssueStatusDialogFragment.PROJECT_VERSIONS, projectVersions);
            args.putParcelableArrayList(UpdateIssueStatusDialogFragment.STATUS_LIST, statusList);
            args.putParcelable(UpdateIssueStatusDialogFragment.ISSUE, getIssue());
            showDialog(new UpdateIssueStatusDialogFragment(), args, "updateIssueStatusDialog");
        } else if (itemId == R.id.issue_details_menu_change_versions) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(UpdateIssueVersionsDialogFragment.PROJECT_VERSIONS, projectVersions);
            args.putParcelable(UpdateIssueVersionsDialogFragment.ISSUE, getIssue());
            showDialog(new UpdateIssueVersionsDialogFragment(), args, "updateIssueVersionsDialog");
        } else if (itemId == R.id.issue_details_menu_add_attachment) {
            // Any MIME type is allowed. CATEGORY_OPENABLE asks for content that uploadAttachment
            // can open as a stream.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), MantisDroid.FILE_SELECTED_CODE);
        } else if (itemId == R.id.issue_details_menu_refresh) {
            // Refresh repeats the whole load, lists included.
            populateData();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a cancelled chooser or dialog, is ignored before data is
        // read.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == MantisDroid.FILE_SELECTED_CODE) {
            uploadAttachment(data.getData());
        } else if (requestCode == MantisDroid.ISSUE_DETAILS_UPDATE) {
            // The issue list that opened this screen reloads on an OK result.
            getActivity().setResult(Activity.RESULT_OK);
            // Calling equals on the constant makes a missing action extra fall to the else branch
            // instead of throwing.
            if (UPDATE.equals(data.getStringExtra("action"))) {
                populateData();
            } else {
                // Leaves the screen, carrying the RESULT_OK set just above.
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Copies the chosen content to a file of the same name in the cache folder and uploads that.
     */
    private void uploadAttachment(Uri uri) {
        // Names the cache file after the last segment of the URI path; "/files/report.pdf" gives
        // "report.pdf". REPLACE_EXISTING overwrites an earlier file of that name.
        File file = new File(getActivity().getCacheDir(), new File(uri.getPath()).getName());
        // try-with-resources closes the input stream whether or not the copy succeeds.
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy shows the upload error and starts no upload.
            ActivityUtils.makeToast(getActivity(), R.string.error_upload_failed, Toast.LENGTH_LONG);
            return;
        }
        ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);
        UploadAttachmentTask task = new UploadAttachmentTask();
        task.setActivity(getIssueActivity());
        task.setIssue(getIssue());
        // The upload reports to this fragment under ISSUE_DETAILS_UPDATE, as the dialogs do.
        task.setTargetFragment(this, MantisDroid.ISSUE_DETAILS_UPDATE);
        task.execute(file);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Records the cancel in the inherited flag before stopping the running load.
        setCancelled(true);
        if (getIssueTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute. That is why
            // IssueDetailsActivity.onCancel dismisses the loading dialog itself.
            getIssueTask.cancel(true);
        }
    }

    /**
     * Loads the issue afresh, past the issue cache, with the lists of its project that the views
     * and the action dialogs use.
     */
    private class GetIssueTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            MantisDroid mantisDroid = getIssueActivity().getMantisDroid();
            MantisBT mantisBT = new MantisBT(getActivity());
            try {
                // Drops whatever the cache holds for this id before the fresh fetch.
                mantisDroid.removeIssueFromCache(mantisDroid.getIssue(params[0]));
                setIssue(mantisBT.getIssue(params[0]));
                // Not found counts as success here, so onPostExecute takes the not-found branch;
                // the lists keep their values from any earlier load.
                if (getIssue() == null) {
                    return true;
                }
                // The assignable users, versions and custom fields below are all scoped to this
                // project.
                int projectId = getIssue().getProject().getId();
                statusList = new ArrayList<Value>(mantisBT.getStatus());
                resolutions = new ArrayList<Value>(mantisBT.getResolutions());
                setViewStates(mantisBT.getViewStates());
                // The empty first entries stand for "no one" and "no version".
                assignableUsers = new ArrayList<Account>(mantisBT.getAssignableUsersForProject(projectId));
                // Index 0 makes the empty entries first in the dialogs' lists.
                assignableUsers.add(0, new Account());
                projectVersions = new ArrayList<ProjectVersionData>(mantisBT.getProjectVersions(projectId));
                projectVersions.add(0, new ProjectVersionData());
                customFieldDefinitions = mantisBT.getProjectCustomFields(projectId);
                customFieldTypes = mantisBT.getCustomFieldTypes();
            } catch (MantisServiceException e) {
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
                }
                return false;
            } catch (NoConnectionException e) {
                ActivityUtils.handleNoConnection(getActivity(), false);
                return false;
            } catch (MalformedURLException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ActivityUtils.dismissLoadingDialog(getActivity());
            // Branch order matters: a failed load, then a missing issue, then rendering, since
            // getIssue is null on not-found.
            if (!result) {
                handleIssueException();
            } else if (getIssue() == null) {
                handleIssueNotFound();
            } else {
                setValuesToViews();
                // Re-runs onPrepareOptionsMenu now that getIssue is set, so the items follow the
                // user's access to this project.
                getActivity().invalidateOptionsMenu();
            }
        }
    }
}
