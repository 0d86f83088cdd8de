/*
 * The screen after login. It reaches the issue list, the project list (shown when the user may
 * read projects), the settings, and from the menu the multiple logins (full version), about,
 * feedback and logout. On every resume it checks the license and makes sure the authorization
 * system, general and per project, is ready, waiting for it behind a cancellable loading dialog
 * before the access-dependent parts are shown.
 */
package se.solrizo.android.mantisdroid.lib.gui.main;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.common.SettingsFragment;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueListActivity;
import se.solrizo.android.mantisdroid.lib.gui.login.LoginActivity;
import se.solrizo.android.mantisdroid.lib.gui.project.ProjectListActivity;

public class DashboardActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

    private MantisDroid mantisDroid;
    private ProgressDialog loadingDialog;
    private boolean isAuthHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        mantisDroid = (MantisDroid) getApplication();
        mantisDroid.setPreviousDeviceOrientationFromActivity(this);
        ActivityUtils.initOrientationEventListener(this);

        findViewById(R.id.dashboard_issues).setOnClickListener(this);
        findViewById(R.id.dashboard_projects).setOnClickListener(this);
        findViewById(R.id.dashboard_settings).setOnClickListener(this);
        // The settings cover the whole screen, so the buttons hide while they are shown.
        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(() -> findViewById(R.id.dashboard_layout)
                .setVisibility(fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.handleLicense(this, mantisDroid);
        isAuthHandled = false;
        try {
            if (!mantisDroid.isGeneralAuthSystemInitialized() || !mantisDroid.isProjectAuthSystemInitialized()) {
                mantisDroid.initGeneralUserAccessLevels();
                mantisDroid.initProjectUserAccessLevels();
                ActivityUtils.showLoadingDialog(this, R.string.checking_authorization, new AuthSystemInitOnCancelListener());
                new StartupWaitTask().execute();
            } else {
                handleAuthorization();
            }
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityUtils.dismissLoadingDialog(this);
        super.onDestroy();
    }

    private void handleAuthorization() {
        if (mantisDroid.isGeneralAuthSystemInitialized() && !isAuthHandled) {
            isAuthHandled = true;
            try {
                boolean projectsAuthorized = mantisDroid.isAuthorized(FunctionEnum.PROJECT_READ, MantisDroid.ALL_PROJECTS_ID);
                findViewById(R.id.dashboard_projects).setVisibility(projectsAuthorized ? View.VISIBLE : View.GONE);
            } catch (NoConnectionException e) {
                ActivityUtils.handleNoConnection(this, false);
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dashboard_issues) {
            startActivity(new Intent(this, IssueListActivity.class));
        } else if (id == R.id.dashboard_projects) {
            startActivity(new Intent(this, ProjectListActivity.class));
        } else if (id == R.id.dashboard_settings) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                    .addToBackStack(null).commit();
        } else if (id == R.id.about_dialog_file_manager) {
            ActivityUtils.openMarket(this, getString(R.string.file_manager_market_url));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the settings first when they are shown.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.main_menu_multiple_logins).setVisible(mantisDroid.isFullAppVersion());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.main_menu_multiple_logins) {
            ActivityUtils.showMultipleLoginsActivity(this);
        } else if (itemId == R.id.main_menu_about) {
            ActivityUtils.showAboutDialog(this);
        } else if (itemId == R.id.main_menu_feedback) {
            ActivityUtils.sendFeedback(this);
        } else if (itemId == R.id.main_menu_logout) {
            SettingsFragment.logout(this, false);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }

    public ProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(ProgressDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    /**
     * Polls every 100 ms until the app is licensed and both authorization systems are
     * initialized, the connection drops or ten seconds pass; only the timeout counts as failure.
     */
    private class StartupWaitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int sleptTime = 0;
            while ((!mantisDroid.isLicensed() || !mantisDroid.isGeneralAuthSystemInitialized()
                    || !mantisDroid.isProjectAuthSystemInitialized()) && mantisDroid.isConnected()) {
                try {
                    Thread.sleep(100);
                    sleptTime += 100;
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
                ActivityUtils.makeToast(DashboardActivity.this, R.string.error_timeout_communication_failed, Toast.LENGTH_LONG);
            }
            ActivityUtils.dismissLoadingDialog(DashboardActivity.this);
        }
    }

    private class AuthSystemInitOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            ActivityUtils.makeToast(DashboardActivity.this, R.string.error_auth_system_must_be_initialized, Toast.LENGTH_LONG);
            finish();
        }
    }
}
