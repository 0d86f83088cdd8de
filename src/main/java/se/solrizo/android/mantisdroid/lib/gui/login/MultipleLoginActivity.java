/*
 * Shows the saved-logins screen and makes sure the general auth system is ready before the screen
 * counts as authorized. Each resume clears the handled flag and calls initAuthSystem. That call
 * either authorizes at once or starts loading access levels, shows a blocking dialog and runs
 * StartupWaitTask until the system is ready or the wait times out. The isAuthHandled flag keeps
 * handleAuthorization from acting twice per resume. Cancels arriving through this activity's own
 * listener are passed on to the list fragment so its loading task stops too.
 */
package se.solrizo.android.mantisdroid.lib.gui.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class MultipleLoginActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

    private ProgressDialog loadingDialog;
    private MantisDroid mantisDroid;
    /**
     * Cleared on every onResume and set by handleAuthorization; it marks that authorization has
     * been applied for the current resume.
     */
    private boolean isAuthHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.multiple_logins);

        // Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.multiple_logins);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setMantisDroid((MantisDroid) getApplication());
        getMantisDroid().setPreviousDeviceOrientationFromActivity(this);
        ActivityUtils.initOrientationEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.handleLicense(this, getMantisDroid());
        // Clearing the flag first makes initAuthSystem run authorization again each time the
        // screen comes back.
        setAuthHandled(false);
        try {
            initAuthSystem();
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(this, true);
        }
    }

    private void initAuthSystem() throws NoConnectionException {
        // Since onResume has just cleared the flag, this branch is taken when the system is
        // already initialized, and authorization then happens at once with no dialog.
        if (getMantisDroid().isGeneralAuthSystemInitialized() || isAuthHandled()) {
            if (!isAuthHandled()) {
                handleAuthorization();
            }
        } else {
            // Start user access levels loading
            getMantisDroid().initGeneralUserAccessLevels();

            // Wait for load or timeout
            ActivityUtils.showLoadingDialog(this, R.string.checking_authorization,
                    new AuthSystemInitOnCancelListener());
            // The wait runs off the main thread; its onPostExecute either authorizes or shows the
            // timeout toast, and in both cases dismisses the dialog.
            new StartupWaitTask().execute();
        }
    }

    public void handleAuthorization() {
        // The guard means that calls from onResume and from the wait task act only once per
        // resume, and only after initialization; invalidateOptionsMenu has the menu rebuilt
        // afterwards.
        if (getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            setAuthHandled(true);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityUtils.dismissLoadingDialog(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves as a plain back press.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The fragment is looked up by its layout id; if it is present, its onCancel stops its
        // logins task.
        MultipleLoginFragment multipleLoginFragment = (MultipleLoginFragment) getFragmentManager().findFragmentById(R.id.multiple_logins_fragment);

        if (multipleLoginFragment != null) {
            multipleLoginFragment.onCancel(dialogInterface);
        }

        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }

    private class AuthSystemInitOnCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Without an initialized auth system the screen cannot be used, so cancelling this wait
         * tells the user and closes the activity.
         */
        public void onCancel(DialogInterface dialog) {
            ActivityUtils.makeToast(MultipleLoginActivity.this, R.string.error_auth_system_must_be_initialized, Toast.LENGTH_LONG);
            MultipleLoginActivity.this.finish();
        }
    }

    /**
     * Waits for the general auth system to initialize. Times out after 10000 ms.
     */
    private class StartupWaitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Sleeps in steps of WAIT_FOR_INIT_TIMEOUT while the license or the auth system is not
         * ready and the device is connected. For example, with a step of 500 and a cap of 10000,
         * the 20th sleep brings sleepTime to 10000 and returns false. If isConnected turns false
         * the loop ends with true, and handleAuthorization then acts only if initialization
         * finished.
         */
        protected Boolean doInBackground(Void... params) {
            int sleepTime = 0;

            while ((!getMantisDroid().isLicensed() ||
                    !getMantisDroid().isGeneralAuthSystemInitialized()) && getMantisDroid().isConnected()) {
                try {
                    Thread.sleep(MantisDroid.WAIT_FOR_INIT_TIMEOUT);
                    sleepTime += MantisDroid.WAIT_FOR_INIT_TIMEOUT;
                    if (sleepTime >= MantisDroid.MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT) {
                        return false;
                    }
                } catch (Exception e) {
                    // Interrupted, treat as failure
                    return false;
                }
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                handleAuthorization();
            } else {
                ActivityUtils.makeToast(MultipleLoginActivity.this, R.string.error_timeout_communication_failed, Toast.LENGTH_LONG);
            }
            ActivityUtils.dismissLoadingDialog(MultipleLoginActivity.this);
        }
    }

    /* Getters and setters */

    public ProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(ProgressDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public MantisDroid getMantisDroid() {
        return mantisDroid;
    }

    public void setMantisDroid(MantisDroid mantisDroid) {
        this.mantisDroid = mantisDroid;
    }

    public boolean isAuthHandled() {
        return isAuthHandled;
    }

    public void setAuthHandled(boolean isAuthHandled) {
        this.isAuthHandled = isAuthHandled;
    }
}
