package se.solrizo.android.mantisdroid.lib.gui.project;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

/**
 * Activity for displaying and editing the properties of a Project.
 * 
 * Expects an int 'id' in the extras.
 * If provided 'id' > -1, existing project with the given id will be displayed for editing, else 
 * it will be considered to be a new project.
 */
public class ProjectEditActivity extends ProjectActivity {

	private int projectId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.project_edit);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		// A missing 'id' extra reads as 0, which counts as an existing project; only -1 or lower
		// means a new one.
		projectId = bundle.getInt("id");

		if (projectId > -1) {
			actionBar.setTitle(R.string.edit_project);
		}
		else {
			actionBar.setTitle(R.string.new_project);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityUtils.handleLicense(this, getMantisDroid());

		// Must set this since the auth handling may be active in another activity
		// during this activity
		setAuthHandled(false);
		
		try {
			initAuthSystem();
		} 
		catch (NoConnectionException e) {
			ActivityUtils.handleNoConnection(this, true);
		}		
	}

	/**
	 * Initializes the authorization system if it isn't already initialized
	 * @throws NoConnectionException 
	 */
	private void initAuthSystem() throws NoConnectionException {
		// First visit starts the wait task; later resumes go straight to authorization unless it
		// was already handled.
		if (!getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
			getMantisDroid().initGeneralUserAccessLevels();
			ActivityUtils.showLoadingDialog(this, R.string.checking_authorization, new AuthSystemInitOnCancelListener());
			new StartupWaitTask().execute();
		}
		else if (!isAuthHandled()) {
			handleAuthorization();
		}
	}
	
	
	
	
	
	
	/**
	 * Listener to handle cancelling the authorization initialization dialog.
	 */
	private class AuthSystemInitOnCancelListener implements OnCancelListener {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Backing out of the dialog closes the activity, since editing is not allowed without
			// an initialized authorization system.
			ActivityUtils.makeToast(ProjectEditActivity.this, R.string.error_auth_system_must_be_initialized, Toast.LENGTH_LONG);
			ProjectEditActivity.this.finish();
		}
		
	}
	
	
	
	
	
	
	
	/**
	 * A task that waits for the MantisDroid application to finish important 
	 * startup operations so we don't get null values for things that are required.
	 * Finishes when either the application reports ready, or a timeout (10s) occurs.
	 */
	private class StartupWaitTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			int sleptTime = 0;
			
			// We're only waiting for license and ability to check authorization.
			while ((!getMantisDroid().isLicensed() || !getMantisDroid().isGeneralAuthSystemInitialized()) && getMantisDroid().isConnected()) {
				try {
					Thread.sleep(MantisDroid.WAIT_FOR_INIT_TIMEOUT);
					sleptTime += MantisDroid.WAIT_FOR_INIT_TIMEOUT;

					// 10 seconds
					if (sleptTime >= MantisDroid.MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT)
						return false;
				}
				catch (Exception e) {
					// An interrupted sleep, for instance from a cancelled task, counts as a
					// timeout.
					return false;
				}
			}

			return true;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				handleAuthorization();
			}
			else {
				ActivityUtils.makeToast(ProjectEditActivity.this, 
						R.string.error_timeout_communication_failed, Toast.LENGTH_LONG);
			}
			
			// The loading dialog is dismissed on both success and timeout.
			ActivityUtils.dismissLoadingDialog(ProjectEditActivity.this);
		}

	}
	
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case android.R.id.home:
			 // Up navigation acts like Back, so this activity is removed instead of its parent
			 // being recreated.
			 super.onBackPressed();
			 return true;
		 default:
			 return super.onOptionsItemSelected(item);
		 }
	}
	
	 @Override
	public void onCancel(DialogInterface dialog) {
		// Passes the cancellation on to the fragment first so it can stop its loading task before
		// the activity goes back.
		ProjectEditFragment fragment =  (ProjectEditFragment) getSupportFragmentManager().findFragmentById(R.id.project_edit_fragment);
		if (fragment != null) {
			fragment.onCancel(dialog);
		}
		ActivityUtils.dismissLoadingDialog(ProjectEditActivity.this);
		ActivityUtils.makeToast(ProjectEditActivity.this, R.string.cancelled, Toast.LENGTH_SHORT);
		onBackPressed();
	}
}
