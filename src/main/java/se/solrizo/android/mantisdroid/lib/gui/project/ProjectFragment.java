package se.solrizo.android.mantisdroid.lib.gui.project;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

/**
 * Abstract base class for a Fragment that shows information about a Project.
 */
public abstract class ProjectFragment extends Fragment {

	private Project project;
	
	private boolean isCancelled = false;


	/**
	 * Displays a dialog with confirmation if the user wants to delete the project.
	 */
	protected void deleteProject() {
		DeleteProjectDialogFragment dialogFragment = new DeleteProjectDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("projectId", getProject().getId());
		dialogFragment.setArguments(bundle);
		// The request code the dialog reports back with through its target fragment.
		dialogFragment.setTargetFragment(this, MantisDroid.PROJECT_DELETED);
		dialogFragment.show(getFragmentManager(), "deleteProjectDialog");
	}


	@Override
	public void onDestroy() {
		// Dismissed here so a loading dialog is not left on screen when the fragment goes away
		// during a load.
		ActivityUtils.dismissLoadingDialog(getActivity());
		super.onDestroy();
	}

	
	public Project getProject() {
		return project;
	}
	
	
	public void setProject(Project project) {
		this.project = project;
	}
		
	
	/**
	 * Displays error message
	 */
	protected void handleProjectNotFound() {
		ActivityUtils.makeToast(getActivity(), R.string.project_not_found, Toast.LENGTH_LONG);
		// Leaves the screen, since there is nothing to edit.
		getActivity().onBackPressed();
	}
	
	
	/**
	 * Handles an exception due to missing data
	 */
	protected void handleProjectException() {
		getActivity().onBackPressed();
	}

	
	protected ProjectActivity getProjectActivity() {
		// Works only if the hosting activity is a ProjectActivity.
		return (ProjectActivity) getActivity();
	}



	/**
	 * Set when the loading dialog is cancelled; it makes state saving and restoring skip the
	 * project data.
	 */
	public boolean isCancelled() {
		return isCancelled;
	}



	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

}
