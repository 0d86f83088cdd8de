/*
 * Hosts the project details fragment and, on every resume, makes sure the general authorization
 * system is ready before permission-dependent menu items are shown. If the system is not
 * initialized, it starts initialization, shows a cancellable loading dialog and runs
 * StartupWaitTask. That task polls until the app is licensed and authorization is initialized, the
 * connection drops, or ten seconds pass. A successful wait calls handleAuthorization, cancelling
 * that loading dialog finishes the activity, and cancelling other dialogs is passed on to the
 * fragment.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.content.DialogInterface;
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

public class ProjectDetailsActivity extends ProjectActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.project_details);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.project_details);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.handleLicense(this, getMantisDroid());

        // Reset on every resume so that initAuthSystem and handleAuthorization check again and
        // refresh the menu again.
        setAuthHandled (false);

        try {
            initAuthSystem();
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(this, true);
        }



    }

    private void initAuthSystem() throws NoConnectionException {
        // Three cases: not initialized and not handled starts initialization and the wait;
        // initialized but not handled refreshes the menu at once; already handled does nothing.
        if (!getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            getMantisDroid().initGeneralUserAccessLevels();

            //show loading dialog
            ActivityUtils.showLoadingDialog(this, R.string.checking_authorization, new AuthSystemInitOnCancelListener());

            //wait until the license and the authorization system are ready
            new StartupWaitTask().execute();
        } else if (!isAuthHandled()) {
            handleAuthorization();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // The fragment is told first so it can cancel its own loading task; nothing is forwarded
        // if the fragment is not attached.
        ProjectDetailsFragment frag = (ProjectDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.project_details_fragment);
        if (frag != null) {
            frag.onCancel(dialog);
        }
        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }


    private class StartupWaitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int totalTime = 0;
            boolean timeout = false;
            while ((!getMantisDroid().isLicensed() || !getMantisDroid().isGeneralAuthSystemInitialized())) {
                // A lost connection leaves timeout false, so the task reports success and
                // handleAuthorization runs; that method does nothing while authorization is still
                // uninitialized.
                if (!getMantisDroid().isConnected()) {
                    //test after every 100 ms, if we lost connection
                    break;
                }
                try {
                    totalTime += MantisDroid.WAIT_FOR_INIT_TIMEOUT;
                    Thread.sleep(MantisDroid.WAIT_FOR_INIT_TIMEOUT);
                    // At 100 ms per pass the limit is reached on the 100th pass, about ten seconds
                    // in.
                    if (totalTime >= MantisDroid.MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT) {
                        //after 10 seconds -> timeout
                        timeout = true;
                        break;
                    }
                } catch (Exception e) {
                    // Any exception while sleeping, such as an interrupt, is treated the same as a
                    // timeout.
                    timeout = true;
                    break;
                }
            }
            return !timeout;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                handleAuthorization();
            }
            else {
                ActivityUtils.makeToast(ProjectDetailsActivity.this, R.string.error_timeout_communication_failed, Toast.LENGTH_LONG);
            }
            // The loading dialog is dismissed in both outcomes, after handleAuthorization or after
            // the timeout toast.
            ActivityUtils.dismissLoadingDialog(ProjectDetailsActivity.this);
        }

    }

    private class AuthSystemInitOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            ActivityUtils.makeToast(ProjectDetailsActivity.this, R.string.error_auth_system_must_be_initialized, Toast.LENGTH_LONG);
            // The screen is closed rather than left open without an initialized authorization
            // system.
            ProjectDetailsActivity.this.finish();
        }

    }

}
