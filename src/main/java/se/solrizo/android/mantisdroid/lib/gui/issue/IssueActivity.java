/*
 * Shared base for the issue screens and the dashboard. It binds the application object as MantisDroid, registers
 * orientation tracking, holds the loading dialog reference and dismisses that dialog when the
 * activity is destroyed. On every resume it checks the license and makes sure the general
 * authorization system is ready, waiting for it behind a cancellable loading dialog, before
 * handleAuthorization refreshes the options menu once, so permission-dependent menu items get
 * re-evaluated. Subclasses must supply onCancel.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public abstract class IssueActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

    private boolean isAuthHandled = false;
    private ProgressDialog loadingDialog;

    private MantisDroid mantisDroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the subclass inflates its fragment, which asks for authorization at once.
        setMantisDroid((MantisDroid) getApplication());
        getMantisDroid().setPreviousDeviceOrientationFromActivity(this);
        ActivityUtils.initOrientationEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.handleLicense(this, getMantisDroid());
        setAuthHandled(false);
        try {
            if (!getMantisDroid().isGeneralAuthSystemInitialized()) {
                getMantisDroid().initGeneralUserAccessLevels();
                ActivityUtils.showLoadingDialog(this, R.string.checking_authorization, new AuthSystemInitOnCancelListener());
                new StartupWaitTask().execute();
            } else {
                handleAuthorization();
            }
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(this, true);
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
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(ProgressDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    @Override
    public abstract void onCancel(DialogInterface dialog);

    public void handleAuthorization() {
        if (getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            setAuthHandled(true);
            invalidateOptionsMenu();
        }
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

    /**
     * Polls every 100 ms until the app is licensed and authorization is initialized, the
     * connection drops or ten seconds pass; only the timeout counts as failure.
     */
    private class StartupWaitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int sleptTime = 0;
            while ((!getMantisDroid().isLicensed() || !getMantisDroid().isGeneralAuthSystemInitialized())
                    && getMantisDroid().isConnected()) {
                try {
                    Thread.sleep(MantisDroid.WAIT_FOR_INIT_TIMEOUT);
                    sleptTime += MantisDroid.WAIT_FOR_INIT_TIMEOUT;
                    if (sleptTime >= MantisDroid.MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                handleAuthorization();
            } else {
                ActivityUtils.makeToast(IssueActivity.this, R.string.error_timeout_communication_failed, Toast.LENGTH_LONG);
            }
            ActivityUtils.dismissLoadingDialog(IssueActivity.this);
        }
    }

    private class AuthSystemInitOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            ActivityUtils.makeToast(IssueActivity.this, R.string.error_auth_system_must_be_initialized, Toast.LENGTH_LONG);
            finish();
        }
    }
}
