/*
 * Loads the project status and view state lists, plus the project itself when editing, in a
 * background task, then fills the spinners and form; on save it copies the widgets back into the
 * Project held by ProjectFragment and sends it to the server in a second task. Spinner positions
 * line up with the indexes of the two loaded lists, so the lists must be loaded before
 * setValuesToViews and before updateProjectWithValues. The cancelled flag, also kept in the base
 * class, stops a cancelled load from being saved or restored. The save task asks the server for
 * the project id that goes with the name, then adds or updates the project, and returns either the
 * project id or an error code.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

/**
 * Implements OnCancelListener so that ProjectEditActivity can pass a cancelled loading dialog on
 * to it. onCancel marks the fragment as cancelled and stops the load task.
 */
public class ProjectEditFragment extends ProjectFragment implements OnCancelListener {

	/**
	 * New projects look up these ids, and if they are absent the first entry is selected.
	 */
	public static final int DEFAULT_PROJECT_STATUS_DEVELOPMENT = 10;
	public static final int DEFAULT_PROJECT_VIEW_STATE_PUBLIC = 10;
	/**
	 * Set from the intent's "id" extra on a fresh start, or from the restored project's id. It is
	 * the argument GetProjectTask receives; values above -1 mean an existing project is being
	 * edited.
	 */
	private int projectId;
	/**
	 * Bundle keys for onSaveInstanceState. Whether PROJECT is present decides if onCreateView
	 * restores the form or loads it again.
	 */
	private static final String PROJECT = "project";
	private static final String STATUS_LIST = "statusList";
	private static final String VIEW_STATES_LIST = "viewStatesList";
	private static final String IS_EDITING_PROJECT = "isEditingProject";
	private static final String IS_CANCELLED = "isCancelled";

	// Views
	private TextView nameTextView;
	private EditText nameEdit;
	private Spinner statusSpinner;
	private CheckBox enabledCheckBox;
	private Spinner viewStatusSpinner;
	private LinearLayout inheritGlobalCategoriesLayout;
	private CheckBox inheritGlobalCategoriesCheckBox;
	private EditText uploadFilePathEdit;
	private EditText descriptionEdit;
	
	// Data
	private List<Value> projectStatus;
	/**
	 * Both lists match their spinners position by position: spinner item i shows
	 * list.get(i).getName(), so a selected position maps straight back to its Value.
	 */
	private List<Value> projectViewStates;
	
	// Tasks
	private GetProjectTask getProjectTask;

	// State
	private boolean isEditingProject;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not be
		// called, and the save and delete items would not appear.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.project_edit_fragment, container, false);
		// Must come before populateData and setValuesToViews, which both use the view fields set
		// here.
		initViews(view);
		
		// A fresh start loads everything from the server; a recreation restores from the saved
		// bundle and does not load again, unless the data was still loading when it was saved.
		if (savedInstanceState == null || !savedInstanceState.containsKey(PROJECT)) {
			Bundle bundle = getActivity().getIntent().getExtras();
			// Reads the same extra that ProjectEditActivity reads. For example, id 5 edits project
			// 5, while -1 starts a new project.
			projectId = bundle.getInt("id");
	
			if (projectId > -1) {
				isEditingProject = true;
			}
			else {
				isEditingProject = false;
			}
			populateData();
		}
		else {
			// When the load was cancelled, the form is left empty and nothing is loaded again.
			setCancelled(savedInstanceState.getBoolean(IS_CANCELLED));
			Project project = savedInstanceState.getParcelable(PROJECT);
			if (!isCancelled() && project != null) {
				setProject(project);
				projectId = project.getId();
				projectStatus = savedInstanceState.getParcelableArrayList(STATUS_LIST);
				projectViewStates = savedInstanceState.getParcelableArrayList(VIEW_STATES_LIST);
				isEditingProject = savedInstanceState.getBoolean(IS_EDITING_PROJECT);
				setValuesToViews();
				// Makes onPrepareOptionsMenu check the delete permission again, now that the
				// restored project is available.
				getActivity().invalidateOptionsMenu();
			}
		}
		setMandatorySymbol();
		setEventHandlers();
		
		return view;
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// After a cancel, or before the loaded lists fill the spinners, updateProjectWithValues
		// would fail on them, so only the flag is saved.
		if (!isCancelled() && statusSpinner.getAdapter() != null) {
			// Copies the user's unsaved edits into the project, so they survive recreation.
			updateProjectWithValues();
			outState.putParcelable(PROJECT, getProject());
			// The lists are cast to ArrayList because the bundle only accepts that type for
			// parcelable lists.
			outState.putParcelableArrayList(STATUS_LIST, (ArrayList<? extends Parcelable>) projectStatus);
			outState.putParcelableArrayList(VIEW_STATES_LIST, (ArrayList<? extends Parcelable>) projectViewStates);
			outState.putBoolean(IS_EDITING_PROJECT, isEditingProject);
		}
		outState.putBoolean(IS_CANCELLED, isCancelled());
	}




	/**
	 * Adds the mandatory field symbol to views that need it.
	 */
	private void setMandatorySymbol() {
		String mandatory = getResources().getString(R.string.mandatory_field_symbol);
		nameTextView.append(mandatory);
	}




	private void populateData() {
		// The projectId handed to the task is only read when isEditingProject is true.
		ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_data);
		getProjectTask =  new GetProjectTask();
		getProjectTask.execute(projectId);
	}




	/**
	 * Sets up the UI views
	 * @param view The View of this Fragment
	 */
	private void initViews(View view) {
		this.nameTextView = view.findViewById(R.id.project_edit_project_name_text);
		this.nameEdit = view.findViewById(R.id.project_edit_project_name_edit);
		this.statusSpinner = view.findViewById(R.id.project_edit_status_spinner);
		this.enabledCheckBox = view.findViewById(R.id.project_edit_enabled_checkbox);
		this.viewStatusSpinner = view.findViewById(R.id.project_edit_view_status_spinner);
		this.inheritGlobalCategoriesLayout = view.findViewById(R.id.project_edit_inherit_global_categories_layout);
		this.inheritGlobalCategoriesCheckBox = view.findViewById(R.id.project_edit_inherit_global_categories_checkbox);
		this.uploadFilePathEdit = view.findViewById(R.id.project_edit_upload_file_path_edit);
		this.descriptionEdit = view.findViewById(R.id.project_edit_description_edit);
	}
	
	

	/**
	 * Adapters are filled in list order, which keeps spinner position equal to list index. Both
	 * lists must be non-null here.
	 */
	private void setValuesToViews() {
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value value : projectStatus) {
			statusAdapter.add(value.getName());
		}
		statusSpinner.setAdapter(statusAdapter);
		
		ArrayAdapter<String> viewStateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		viewStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value value : projectViewStates) {
			viewStateAdapter.add(value.getName());
		}
		viewStatusSpinner.setAdapter(viewStateAdapter);
		
		setValuesFromProject();
	}




	private void setValuesFromProject() {
		Project project = getProject();
		// The check box that says inherit already created global categories is 
		// only valid for new projects.
		if (isEditingProject) {
			inheritGlobalCategoriesLayout.setVisibility(View.GONE);
		}
		else {
			inheritGlobalCategoriesCheckBox.setChecked(true);
		}
		
		if (isEditingProject) {
			nameEdit.setText(project.getName());
			// When the project's status id is not in the list, getValueIndex falls back to
			// position 0.
			statusSpinner.setSelection(getProjectStatusIndex(project.getStatus().getId()));
			enabledCheckBox.setChecked(project.isEnabled());
			viewStatusSpinner.setSelection(getProjectViewStateIndex(project.getViewState().getId()));
			uploadFilePathEdit.setText(project.getUploadFilePath());
			descriptionEdit.setText(project.getDescription());
		}
		else {
			// For example, with status ids [30, 10, 50] this selects position 1. If there is no 10
			// in the list, position 0 is selected.
			statusSpinner.setSelection(getProjectStatusIndex(DEFAULT_PROJECT_STATUS_DEVELOPMENT));
			enabledCheckBox.setChecked(true);
			viewStatusSpinner.setSelection(getProjectViewStateIndex(DEFAULT_PROJECT_VIEW_STATE_PUBLIC));
		}
	}




	/**
	 * Sets up the onclick handlers for the views
	 */
	private void setEventHandlers() {
		
	}
	
	
		

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.project_edit, menu);
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		
		// Leaves without saving and discards the edits.
		if (menuItemId == R.id.project_edit_menu_cancel_save_project) {
			getActivity().onBackPressed();
			return true;
		}
		else if (menuItemId == R.id.project_edit_menu_save_project) {
			ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
			// The form is copied into the project before validation. validateValues reads the name
			// field itself, not the project.
			updateProjectWithValues();
			if (validateValues()) {
				ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);
				new UpdateOrCreateProjectTask().execute(getProject());
			}
			return true;
		}
		else if (menuItemId == R.id.project_edit_menu_delete_project) {
			ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
			deleteProject();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		try {
			// This is the only place that sets the delete item visible. It needs an existing
			// project that has loaded and PROJECT_DELETE permission for that project's id.
			if (isEditingProject && 
					(getProject() != null) &&
					getProjectActivity().getMantisDroid().isAuthorized(FunctionEnum.PROJECT_DELETE, getProject().getId())) {
				MenuItem item = menu.findItem(R.id.project_edit_menu_delete_project);
				if (item != null) {
					item.setVisible(true);
				}
			}
		} catch (NoConnectionException e) {
			ActivityUtils.handleNoConnection(getActivity(), false);
		}
	}
	

	
	/**
	 * Creates a Project when none has been loaded, which is the new-project case. The spinner
	 * positions index projectStatus and projectViewStates, so their adapters must already be set.
	 */
	private void updateProjectWithValues() {
		if (getProject() == null) {
			setProject(new Project());
		}
		
		getProject().setName(nameEdit.getText().toString());
		getProject().setStatus(projectStatus.get(statusSpinner.getSelectedItemPosition()));
		getProject().setEnabled(enabledCheckBox.isChecked());
		getProject().setViewState(projectViewStates.get(viewStatusSpinner.getSelectedItemPosition()));
		if (!isEditingProject) {
			// Inheriting global categories is only sent for new projects, matching the check box
			// that is hidden while editing.
			getProject().setInheritGlobalCategories(inheritGlobalCategoriesCheckBox.isChecked());
		}
		getProject().setUploadFilePath(uploadFilePathEdit.getText().toString());
		getProject().setDescription(descriptionEdit.getText().toString());
	}
	
		
	/**
	 * Validates the values entered by user.
	 * @return True if valid, false otherwise.
	 */
	private boolean validateValues() {
		// Only an empty name is rejected. A name made only of spaces passes.
		if (nameEdit.getText().toString().isEmpty()) {
			String message = String.format(getResources().getString(R.string.error_necessary_field_was_empty), getResources().getString(R.string.name));
			ActivityUtils.makeToast(getActivity(), message, Toast.LENGTH_SHORT);
			return false;
		}
		
		return true;
	}
	
	
	
	
	private int getProjectStatusIndex(int value) {
		return getValueIndex(projectStatus, value);
	}



	private int getProjectViewStateIndex(int value) {
		return getValueIndex(projectViewStates, value);
	}



	/**
	 * A linear search that returns the first index whose Value id matches. For example, ids [50,
	 * 10, 30] with value 10 give 1. It returns 0 when there is no match or the list is empty.
	 */
	private int getValueIndex(List<Value> values, int value) {
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).getId() == value) {
				return i;
			}
		}
		
		return 0;
	}

	
	
	

	@Override
	public void onCancel(DialogInterface dialog) {
		// The flag makes onSaveInstanceState save only itself, and stops a recreated fragment from
		// filling the form.
		setCancelled(true);
			
		if (getProjectTask != null) {
			// Passing true may interrupt the background thread while it is waiting on the server.
			getProjectTask.cancel(true);
		}
	}




	/**
	 * Retrieves the values needed for the UI, i.e. the project status and view states,
	 * and optionally a specific project.
	 */
	private class GetProjectTask extends AsyncTask<Integer, Void, Boolean> {

		
		@Override
		protected Boolean doInBackground(Integer... args) {
			ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_data);
			MantisBT mantisBT = new MantisBT(getActivity());
			
			try {
				// The two lists are fetched before the project. Any exception leaves the earlier
				// assignments in place and returns false.
				projectStatus = mantisBT.getProjectStatus();
				projectViewStates = mantisBT.getProjectViewStates();
				if (isEditingProject) {
					// A null project here means the server has no project with this id, which
					// onPostExecute treats as not found.
					setProject(mantisBT.getProject(args[0]));
				}
			}
			catch (MantisServiceException e) {
				if (e.getMessage() != null && !e.getMessage().isEmpty()) {
					ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
				}
				else {
					ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
				}				
				return false;
			}
			catch (NoConnectionException e) {
				ActivityUtils.handleNoConnection(getActivity(), false);
				return false;
			}
			catch (MalformedURLException e) {
				Log.d("MalformedURLException", "Impossible exception occured!");
				return false;
			}
			
			return true;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Only an edit can end up without a project. A new project stays null until
				// updateProjectWithValues creates one.
				if (getProject() == null && isEditingProject) {
					ActivityUtils.dismissLoadingDialog(getActivity());
					handleProjectNotFound();
				}
				else {
					setValuesToViews();
					getActivity().invalidateOptionsMenu();
					ActivityUtils.dismissLoadingDialog(getActivity());
				}
			}
			else {
				ActivityUtils.dismissLoadingDialog(getActivity());
				handleProjectException();
			}
		}
		
	}
	
	
	
	
	/**
	 * The result is an Integer code: 0 means the name is already used, -1 means any other failure,
	 * and a positive value is the id of the saved project.
	 */
	private class UpdateOrCreateProjectTask extends AsyncTask<Project, Void, Integer> {

		private static final int ERROR_CODE_PROJECT_ALREADY_EXISTS = 0;
		private static final int ERROR_CODE_GENERAL = -1;
		
		
		@Override
		protected Integer doInBackground(Project... params) {
			MantisBT mantisBT = new MantisBT(getActivity());
			
			try {
				if (!isEditingProject) {
					try {
						int existingProjectId = mantisBT.getProjectIdFromName(params[0].getName());
						// For example, creating "Web" while project 7 is named "Web" returns 0
						// without creating anything.
						if (existingProjectId > 0) {
							return ERROR_CODE_PROJECT_ALREADY_EXISTS;
						}
					} 
					catch (MalformedURLException e) {
						// Ignored.
					}
					
					// Create new.
					return mantisBT.addProject(params[0]);
				}
				else {
					// Stays 0 if the name lookup throws MalformedURLException, which skips the
					// duplicate check.
					int existingProjectId = 0;
					try {
						existingProjectId = mantisBT.getProjectIdFromName(params[0].getName());
					} 
					catch (MalformedURLException e) {
						// Ignored.
					}
					
					// If the name was changed, we must check that it doesn't already exist.
					if (existingProjectId > 0 && (existingProjectId != params[0].getId())) {
						// For example, editing project 4 without renaming it finds id 4 and goes
						// on. Renaming it to a name held by project 7 returns 0.
						return ERROR_CODE_PROJECT_ALREADY_EXISTS;
					}

					// Update existing.
					if (mantisBT.updateProject(params[0])) {
						// If updateProject returns false, the code falls through to
						// ERROR_CODE_GENERAL.
						return params[0].getId();
					}
				}
			} 
			catch (MantisServiceException e) {
				if (e.getMessage() != null && !e.getMessage().isEmpty()) {
					ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
				}
				else {
					ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
				}
			}
			catch (NoConnectionException e) {
				ActivityUtils.handleNoConnection(getActivity(), false);
			}
			catch (MalformedURLException e) {
				Log.d("MalformedURLException", "Impossible exception occured!");
			}
			
			return ERROR_CODE_GENERAL;
		}

		
		
		
		@Override
		protected void onPostExecute(Integer result) {
			// The user may have left the screen while it saved; there is nothing left to show.
			if (getActivity() == null) {
				return;
			}
			ActivityUtils.dismissLoadingDialog(getActivity());
			// The Integer is unboxed, so this compares values and not references.
			if (result == ERROR_CODE_PROJECT_ALREADY_EXISTS) {
				ActivityUtils.makeToast(getActivity(), R.string.error_project_already_exists, Toast.LENGTH_LONG);
			}
			else if (result > 0){
				ActivityUtils.makeToast(getActivity(), R.string.save_successful, Toast.LENGTH_LONG);
				
				if (isEditingProject) {
					// Let the calling activity handle any further logic.
					Intent projectEditedResultIntent = new Intent();
					// Only the "action" extra goes back to the calling activity, not the project
					// id.
					projectEditedResultIntent.putExtra("action", "update");
					getActivity().setResult(Activity.RESULT_OK, projectEditedResultIntent);
					getActivity().onBackPressed();
				}
				else {
					// Show the details of the created project.
					Intent projectCreatedResultIntent = new Intent(getActivity(), ProjectDetailsActivity.class);
					// The new project's id becomes the "projectId" extra for
					// ProjectDetailsActivity. finish() then takes the edit screen off the back
					// stack.
					projectCreatedResultIntent.putExtra("projectId", result);
					getActivity().setResult(Activity.RESULT_OK, projectCreatedResultIntent);
					startActivity(projectCreatedResultIntent);
					
					getActivity().finish();
				}
			}
			else {
				ActivityUtils.makeToast(getActivity(), R.string.error_save_failed, Toast.LENGTH_LONG);
			}
		}
		
	}

}
