/*
 * Hosts the project list screen and makes sure the general authorization data is ready before the
 * list's options menu is refreshed. On each resume it clears the handled flag. It then either
 * starts loading access levels, showing a cancellable loading dialog while a background task polls
 * for licensing and authorization, or marks authorization handled and rebuilds the menu right
 * away. Cancelling that startup dialog closes the screen. The activity's own cancel handler
 * forwards cancellation to the embedded list fragment and dismisses the dialog.
 */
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

public class ProjectListActivity extends ProjectActivity implements OnCancelListener
{


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.project_list);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.projects);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityUtils.handleLicense(this, getMantisDroid());
        
        // Clearing the flag on every resume makes authorization handling run again each time the
        // screen comes back, so the menu is re-evaluated.
        setAuthHandled(false);

        try {
            initAuthSystem();
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(this, true);
        }
    }
    

    
    private void initAuthSystem() throws NoConnectionException
    {
        // There are three outcomes: not initialized and not handled starts initialization and
        // waiting; initialized but not handled handles it now; already handled does nothing.
        if (!getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            // Need to initialize
            getMantisDroid().initGeneralUserAccessLevels();
            
            ActivityUtils.showLoadingDialog(this, R.string.checking_authorization, new AuthSystemInitOnCancelListener());
            // The dialog is shown before the task starts, so the dismiss in onPostExecute always
            // has a dialog to close.
            new StartupWaitTask().execute();
        } else if (!isAuthHandled()) {
            // Authorization are initialized and we haven't done stuff
            handleAuthorization();
        }
    }
    
    @Override
    public void handleAuthorization()
    {
        // This guard lets only the first call after setAuthHandled(false) invalidate the menu,
        // which makes the fragment's onPrepareOptionsMenu check permissions again.
        if (getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            setAuthHandled(true);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog that may still be showing if the activity goes away while the
        // startup task runs.
        ActivityUtils.dismissLoadingDialog(this);
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves exactly like pressing back.
            super.onBackPressed();
            
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    private class StartupWaitTask extends AsyncTask<Void, Void, Boolean> 
    {        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Counts milliseconds: 100 ms steps up to 10000 ms, so about 100
            // polls before giving up.
            int millisecondsPassed = 0;
            
            // Wait for license check and auth system initiation while connected, with a 10 seconds timeout
            while ((!getMantisDroid().isLicensed() || !getMantisDroid().isGeneralAuthSystemInitialized())
                    && getMantisDroid().isConnected()) {
                try {
                    // Each pass sleeps one step and continues only while the total is below the
                    // maximum. Reaching the maximum, or any exception from the sleep, falls
                    // through to return false. The loop also ends with true once isConnected() is
                    // false, even if initialization has not finished.
                    Thread.sleep(MantisDroid.WAIT_FOR_INIT_TIMEOUT);
                    millisecondsPassed += MantisDroid.WAIT_FOR_INIT_TIMEOUT;
                    if (millisecondsPassed < MantisDroid.MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT) {
                        continue;
                    }
                } catch (Exception e) {}
                return false;
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {            
            // Runs on the UI thread. handleAuthorization re-checks initialization itself, so a
            // true result after a lost connection changes nothing.
            if (success) {
                // Success, let's finish the initialization
                handleAuthorization();
            } else {
                ActivityUtils.makeToast(ProjectListActivity.this, R.string.error_timeout_communication_failed, Toast.LENGTH_LONG);
            }
            
            ActivityUtils.dismissLoadingDialog(ProjectListActivity.this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Uses the framework fragment manager, matching the android.app ListFragment that the
        // project list extends.
        ProjectListFragment plf = (ProjectListFragment) getFragmentManager().findFragmentById(R.id.project_list_fragment);
        if (plf != null) {
            plf.onCancel(dialog);
        }
        
        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }
    
    private class AuthSystemInitOnCancelListener implements OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            ActivityUtils.makeToast(ProjectListActivity.this, R.string.error_auth_system_must_be_initialized, Toast.LENGTH_LONG);
            // Closing the screen is the only outcome here, because the list cannot continue
            // without the authorization data.
            finish();
        }
    }
}
