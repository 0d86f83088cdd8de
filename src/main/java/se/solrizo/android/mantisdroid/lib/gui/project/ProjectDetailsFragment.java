/*
 * Shows one project's fields and its versions, loaded from the server, and offers edit, delete,
 * add-version, refresh and issue-list actions from the options menu. Loading runs in
 * GetProjectTask behind a loading dialog. On success the project is written into the views and the
 * menu is rebuilt, so onPrepareOptionsMenu can reveal edit and delete for authorized users. The
 * loaded project and a cancelled flag survive recreation through saved state, so a rotation
 * redraws without a new request. The edit screen and the version dialogs report back under request
 * code PROJECT_DETAILS_UPDATE, and onActivityResult either reloads or closes depending on the returned action.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueListActivity;
import se.solrizo.android.mantisdroid.lib.gui.project.version.AddVersionDialogFragment;
import se.solrizo.android.mantisdroid.lib.gui.project.version.EditVersionDialogFragment;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class ProjectDetailsFragment extends ProjectFragment implements DialogInterface.OnCancelListener {

    /**
     * UPDATE is the default action both in the launching intent and in returned results; any other
     * value closes the screen.
     */
    private static final String UPDATE = "update";
    private static final String ACTION = "action";

    /**
     * Saved-state keys: IS_CANCELLED is always written, and PROJECT only when the load was not
     * cancelled.
     */
    private static final String IS_CANCELLED = "isCancelled";
    private static final String PROJECT = "project";


    private Project project;
    /**
     * Set from the intent on first creation and from each loaded project, and reset to -1 when a
     * load returns no project.
     */
    private int projectId;
    /**
     * Kept so that onCancel can cancel a load still in progress; null before the first load.
     */
    private GetProjectTask getProjectTask;

    //these are the target views
    private TextView name;
    private TextView description;
    private TextView status;
    private TextView enabled;
    private TextView viewStatus;
    private TextView uploadFilePath;

    /**
     * Its first child is a header and its last child is kept across redraws; version rows are
     * inserted between them.
     */
    private LinearLayout versionsLayout;

    /**
     * The root view is kept so that version rows can be built with its context.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.project_details_fragment, container,false);
        initViews(view);

        // First creation reads the id and action from the activity's intent, and a missing
        // "projectId" reads as 0. Recreation restores from saved state instead of fetching again.
        if (savedInstanceState == null) {
            Bundle b = getActivity().getIntent().getExtras();
            projectId = b.getInt("projectId");

            // Without an action extra the default "update" applies and the project is loaded; any
            // other action closes the screen at once.
            String action = b.getString(ACTION, UPDATE);
            if (action.contentEquals(UPDATE)) {
                populateData();
            } else {
                getActivity().onBackPressed();
            }
        }
        else {
            setCancelled (savedInstanceState.getBoolean (IS_CANCELLED));
            
            Project p = savedInstanceState.getParcelable (PROJECT);
            
            // A cancelled load or a missing project leaves the views empty, and nothing is
            // refetched here.
            if (!isCancelled() && p != null) {
                setProjectAndSaveProjectId (p);

                setValuesToViews();
                getActivity().invalidateOptionsMenu();
            }
        }
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Leaving the project out after a cancel keeps a project stored by an interrupted load
        // from being restored.
        if (!isCancelled()) {
            outState.putParcelable (PROJECT, getProject());
        }
        outState.putBoolean (IS_CANCELLED, isCancelled());
    }

    /**
     * Each call starts a new task and overwrites getProjectTask, so onCancel can cancel only the
     * latest one. A new load is no longer cancelled, whatever an earlier one was.
     */
    public void populateData() {
        setCancelled(false);
        ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_project);
        getProjectTask = new GetProjectTask();
        getProjectTask.execute(projectId);
    }

    private void initViews(View v) {
        this.name = v.findViewById(R.id.project_details_name);
        this.status = v.findViewById(R.id.project_details_status);
        this.enabled = v.findViewById(R.id.project_details_enabled);
        this.viewStatus = v.findViewById(R.id.project_details_view_status);
        this.uploadFilePath = v.findViewById(R.id.project_details_upload_file_path);
        this.description = v.findViewById(R.id.project_details_description);
        this.versionsLayout = v.findViewById(R.id.project_details_versions_layout);
    }

    /**
     * Requires a project with non-null status and view state, because their getName calls are made
     * directly.
     */
    private void setValuesToViews() {
        project = getProject();
        this.name.setText(project.getName());
        this.status.setText(project.getStatus().getName());
        String enabledText = project.isEnabled() ? "true" : "false";
        this.enabled.setText(enabledText);
        this.viewStatus.setText(project.getViewState().getName());
        this.uploadFilePath.setText(project.getUploadFilePath());
        this.description.setText(project.getDescription());
        setValuesToVersionsViews();
    }

    private void setValuesToVersionsViews () {
        // With no versions the whole layout is hidden, header included; rows from an earlier draw
        // are not removed in this case, only hidden.
        if (getProject().getVersions().size() > 0) {
            //remove all views except the first (header) and the last child
            versionsLayout.removeViews(1, versionsLayout.getChildCount()-2);

            //make it visible
            displayVersionsViews(true);

            // Each version adds two children, a 1-pixel divider and its row, at i and i+1. For 3
            // versions they land at indexes 1 to 6, and the kept last child moves to index 7.
            int i=1; //start to add views after the first element = the header - so with index 1
            for (ProjectVersionData d : getProject().getVersions()) {
                View lineView = new View(view.getContext());
                lineView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        1)
                );
                lineView.setBackgroundColor(getResources().getColor(R.color.light_layout_line));
                versionsLayout.addView(lineView, i++);

                // The row and each of its text views carry the version id as their view id and
                // share this listener, so a tap anywhere on the row passes that id to editVersion.
                VersionClickListener listener = new VersionClickListener();

                LinearLayout line = new LinearLayout(view.getContext());
                line.setBackgroundResource(getVersionBackgroundDrawable(d.getReleased()));
                line.setId(d.getId());
                line.setOnClickListener(listener);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                line.setOrientation(LinearLayout.VERTICAL);
                // Lets the row show a pressed or focused state when one of its child text views is
                // touched.
                line.setAddStatesFromChildren(true);
                versionsLayout.addView(line, i++);

                TextView view = new TextView(this.view.getContext());
                view.setId(d.getId());
                view.setOnClickListener(listener);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setText(d.getName());
                line.addView(view);

                // The "released" label appears only for released versions, between the name and
                // the date.
                if (d.getReleased()) {
                    view = new TextView(this.view.getContext());
                    view.setId(d.getId());
                    view.setOnClickListener(listener);
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    view.setText(R.string.released);
                    line.addView(view);
                }

                view = new TextView(this.view.getContext());
                view.setId(d.getId());
                view.setOnClickListener(listener);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setText(ActivityUtils.getFormattedDateTimeStringFromDate(d.getDateOrder()));
                line.addView(view);
            }
        }
        else {
            //not visible
            displayVersionsViews(false);
        }
    }

    private int getVersionBackgroundDrawable(Boolean released) {
        if (released) {
            return R.drawable.version_selector_released;
        }
        else {
            return R.drawable.version_selector_status_in_development;
        }
    }

    private void displayVersionsViews (boolean display) {
        if (display) {
            versionsLayout.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE so that the empty section takes no space.
            versionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.project_details, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        //if there is project set
        if (getProject() != null && getProjectActivity().getMantisDroid().isGeneralAuthSystemInitialized()) {
            try {
                if (getProjectActivity().getMantisDroid().isAuthorized(FunctionEnum.PROJECT_UPDATE, getProject().getId())) {
                    MenuItem menuItem = menu.findItem(R.id.project_details_menu_edit_project);
                    if (menuItem != null)
                        menuItem.setVisible(true);
                }
                if (getProjectActivity().getMantisDroid().isAuthorized(FunctionEnum.PROJECT_DELETE, getProject().getId())) {
                    MenuItem menuItem = menu.findItem(R.id.project_details_menu_delete_project);
                    if (menuItem != null)
                        menuItem.setVisible(true);
                }
            } catch (NoConnectionException e) {
                // An exception from the first check also skips the delete check.
                ActivityUtils.handleNoConnection(getActivity(), false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.project_details_menu_edit_project) {
            Intent i = new Intent(getActivity(), ProjectEditActivity.class);
            i.putExtra("id", getProject().getId());
            // This request code is shared with the version dialogs, and onActivityResult handles
            // all of them the same way.
            startActivityForResult(i, MantisDroid.PROJECT_DETAILS_UPDATE);
            return true;
        } else if (itemId == R.id.project_details_menu_delete_project) {
            deleteProject();
            return true;
        } else if (itemId == R.id.project_details_menu_add_version) {
            addVersionToProject();
            return true;
        } else if (itemId == R.id.project_details_menu_refresh_project) {
            populateData();
            return true;
        } else if (itemId == R.id.project_details_menu_view_issues) {
            viewIssuesForProject();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void viewIssuesForProject() {
        // The issue list receives the project by name through preferences, not through the intent.
        ActivityUtils.saveChosenProjectToPreferences(getActivity(), this.project.getName());
        Intent i = new Intent(getActivity(), IssueListActivity.class);
        startActivity(i);
    }

    private void addVersionToProject() {
        AddVersionDialogFragment newFragment = new AddVersionDialogFragment();
        Bundle b = new Bundle();
        b.putInt("projectId", getProject().getId());
        newFragment.setArguments(b);
        newFragment.setTargetFragment (this, MantisDroid.PROJECT_DETAILS_UPDATE);
        newFragment.show (getFragmentManager(), "addVersionDialog");
    }


    private void setProjectAndSaveProjectId(Project p) {
        setProject(p);

        if (p != null) {
            projectId = p.getId();
        }
        else {
            projectId = -1;
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is set first so that a project the task has already stored is kept out of saved
        // state.
        setCancelled (true);
        if (getProjectTask != null) {
            // cancel(true) may interrupt the background request, and a cancelled AsyncTask skips
            // onPostExecute, so the views stay as they were.
            getProjectTask.cancel(true);
        }
        ActivityUtils.dismissLoadingDialog(getActivity());
        ActivityUtils.makeToast(getActivity(), R.string.cancelled, Toast.LENGTH_SHORT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MantisDroid.PROJECT_DETAILS_UPDATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes RESULT_OK on to whatever started this activity, so a change made here
                    // also reaches it.
                    getActivity().setResult (Activity.RESULT_OK);
                    // A result without an action extra counts as an update and reloads. "delete",
                    // as sent by DeleteProjectTask, or any other value closes this screen too.
                    String action = data.getExtras().getString("action", UPDATE);
                    if (action.contentEquals(UPDATE)) {
                        populateData();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the project and then its versions. The project is stored in the fragment's fields from
     * the worker thread, so those fields change before onPostExecute runs.
     */
    private class GetProjectTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            MantisBT mantisBt = new MantisBT(getActivity());
            boolean status = true;
            try {
                // A null project from the server also resets projectId to -1 and makes the result
                // false.
                setProjectAndSaveProjectId(mantisBt.getProject(params[0]));

                if (getProject() != null) {
                    //set also versions
                    getProject().setVersions(mantisBt.getProjectVersions(getProject().getId()));
                }
                else {
                    status = false;
                }
            } catch (MantisServiceException e) {
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
                }
                // Every handled failure returns false, which onPostExecute turns into
                // handleProjectException.
                status = false;
            } catch (NoConnectionException e) {
                ActivityUtils.handleNoConnection(getActivity(), false);
                status = false;
            } catch (MalformedURLException e) {
                //will never occur, just for safety..
                Log.d("MalformedURLException", "Impossible exception occured!");
                status = false;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result.booleanValue()) {
                if (getProject() != null) {
                    // Storing the same project again refreshes projectId before the views and the
                    // menu are updated.
                    setProjectAndSaveProjectId(getProject());
                    setValuesToViews();
                    // Rebuilds the menu so that onPrepareOptionsMenu can show edit and delete now
                    // that a project is set.
                    getActivity().invalidateOptionsMenu();
                    ActivityUtils.dismissLoadingDialog(getActivity());
                }
                else {
                    //project does not exist anymore
                    ActivityUtils.dismissLoadingDialog(getActivity());
                    // A project missing on the server already yields false in doInBackground and
                    // ends in handleProjectException. This branch covers a null project when the
                    // result is true.
                    handleProjectNotFound();
                }
            }
            else {
                ActivityUtils.dismissLoadingDialog(getActivity());
                handleProjectException();
            }
        }
    }

    public class VersionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked view's id is the version id set on each row and label.
            editVersion(v.getId());
        }

    }

    /**
     * The dialog receives both the version id and the whole project, and reports back under
     * request code PROJECT_DETAILS_UPDATE like the others.
     */
    public void editVersion (int versionId) {
        EditVersionDialogFragment newFragment = new EditVersionDialogFragment();
        Bundle b = new Bundle();
        b.putInt("versionId", versionId);
        b.putParcelable(PROJECT, getProject());
        newFragment.setArguments(b);
        newFragment.setTargetFragment (this, MantisDroid.PROJECT_DETAILS_UPDATE);
        newFragment.show (getFragmentManager(), "editVersionDialog");
    }



}
