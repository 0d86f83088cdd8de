/*
 * The screen after login. It reaches the issue list, the project list (shown when the user may
 * read projects), the settings, and from the menu the multiple logins (full version), about,
 * feedback and logout. Like the issue screens it checks the license and waits for the general
 * authorization system on every resume; it also starts loading the per-project access levels
 * that the later screens ask for.
 */
package se.solrizo.android.mantisdroid.lib.gui.main;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.common.SettingsFragment;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueListActivity;
import se.solrizo.android.mantisdroid.lib.gui.login.LoginActivity;
import se.solrizo.android.mantisdroid.lib.gui.project.ProjectListActivity;

/**
 * All three dashboard buttons send their clicks to this activity's onClick. The settings run as a
 * platform fragment placed over the whole content view.
 */
public class DashboardActivity extends IssueActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        findViewById(R.id.dashboard_issues).setOnClickListener(this);
        findViewById(R.id.dashboard_projects).setOnClickListener(this);
        findViewById(R.id.dashboard_settings).setOnClickListener(this);
        // The settings cover the whole screen, so the buttons hide while they are shown.
        final FragmentManager fragmentManager = getFragmentManager();
        // The back stack count is 1 after the settings transaction is added and 0 after it is
        // popped, so the buttons come back exactly when the settings close.
        fragmentManager.addOnBackStackChangedListener(() -> findViewById(R.id.dashboard_layout)
                .setVisibility(fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on each resume. A lost connection is handed to ActivityUtils instead of
            // escaping, so the screen still resumes.
            getMantisDroid().initProjectUserAccessLevels();
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(this, false);
        }
    }

    @Override
    public void handleAuthorization() {
        // The project button's visibility is set only once the general levels are known and the
        // authorization is not yet marked handled; super.handleAuthorization runs in every case
        // afterwards.
        if (getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            try {
                // Asks about project reading across all projects, not one project.
                boolean projectsAuthorized = getMantisDroid().isAuthorized(FunctionEnum.PROJECT_READ, MantisDroid.ALL_PROJECTS_ID);
                findViewById(R.id.dashboard_projects).setVisibility(projectsAuthorized ? View.VISIBLE : View.GONE);
            } catch (NoConnectionException e) {
                ActivityUtils.handleNoConnection(this, false);
            }
        }
        super.handleAuthorization();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dashboard_issues) {
            startActivity(new Intent(this, IssueListActivity.class));
        } else if (id == R.id.dashboard_projects) {
            startActivity(new Intent(this, ProjectListActivity.class));
        } else if (id == R.id.dashboard_settings) {
            // addToBackStack(null) is what lets back, and the listener in onCreate, undo this
            // replace.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                    .addToBackStack(null).commit();
        } else if (id == R.id.about_dialog_file_manager) {
            // Opens the market at the URL held in the string resource.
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
        // Runs each time before the menu is shown, so the multiple-logins entry appears only in
        // the full version.
        menu.findItem(R.id.main_menu_multiple_logins).setVisible(getMantisDroid().isFullAppVersion());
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
            // After logout the login screen starts, and finish drops the dashboard so back cannot
            // return to it.
            SettingsFragment.logout(this, false);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // Items not handled here go to the base class, whose result is returned as is.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Unlike the edit screen, a cancel here only closes the dialog and shows the toast; the
        // dashboard stays.
        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }
}
