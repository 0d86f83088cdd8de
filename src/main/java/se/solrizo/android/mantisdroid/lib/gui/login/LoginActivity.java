/*
 * Presents a login form for a MantisBT server, with a collapsible section for HTTP basic-auth
 * credentials, and moves on to the dashboard once a login succeeds. On each resume it reloads
 * saved credentials from the default shared preferences. It skips straight ahead when an earlier
 * login succeeded, unless the intent asks to add another login, and it can click the login button
 * by itself. A click validates the fields, then a background task saves the entered values, checks
 * the server version, asks for the current user id and writes success or failure back to
 * preferences. Failures are counted in preferences, and enough of them bring up a help dialog.
 */
package se.solrizo.android.mantisdroid.lib.gui.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Login;
import se.solrizo.android.mantisdroid.lib.entity.MantisBTVersionNumber;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.main.DashboardActivity;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /**
     * Once numberOfFailedLogins reaches this value, onPostExecute shows the login help dialog
     * after every further failure. The dialog keeps appearing until a successful login writes the
     * stored count back to zero.
     */
    private static final int FAILED_LOGIN_ATTEMPTS_BEFORE_LOGIN_ASSISTANT = 3;

    private MantisDroid mantisDroid;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText mantisUrlEdit;
    private Button loginButton;
    private ImageView collapseIcon;
    private TextView collapseText;

    /**
     * Working copies of the form values. onResume fills them from preferences,
     * readControlsToVariables overwrites them from the fields on each login click, and the save
     * methods persist them.
     */
    private String mantisUrl;
    private String username;
    private String password;

    /**
     * Basic-auth fields live in a layout that displayBasicAuthInfo shows or hides;
     * isBasicAuthDisplayed tracks which state it is in.
     */
    private LinearLayout basicAuthLayout;
    private String basicAuthUsername;
    private String basicAuthPassword;
    private EditText basicAuthUsernameEdit;
    private EditText basicAuthPasswordEdit;

    /**
     * Read from preferences in onResume; when true and no extra login is being added, the activity
     * forwards straight to the dashboard.
     */
    private boolean loginSuccessful;
    private ProgressDialog loadingDialog;
    private LoginTask loginTask;

    /**
     * Set by LoginTask and written to preferences by the save methods; mantisVersion stays
     * "unknown" when the version query throws.
     */
    private int userId;
    private String mantisVersion;

    /**
     * Persisted count, reloaded on every resume and incremented on each failed step of LoginTask.
     */
    private int numberOfFailedLogins;

    /**
     * Saved accounts loaded from preferences; a successful login appends one entry and stores the
     * whole list as JSON.
     */
    private List<Login> logins = new ArrayList<>();

    private boolean isBasicAuthDisplayed;

    /**
     * True when the launching intent carries MULTIPLE_LOGIN. It stops the automatic forward to the
     * dashboard and makes saveValuesToPreferences reset some per-account settings.
     */
    private boolean addLogin = false;

    /**
     * Compared ignoring case; such a username is saved as empty.
     */
    private static final String ANONYMOUS = "anonymous";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature request has to come before setContentView, which is why this call sits
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.login);

        initViews();
        initEventHandlers();

        // Application-wide object used for connectivity checks, task cancelling, access-level
        // setup and backup requests.
        mantisDroid = ((MantisDroid) getApplication());
        mantisDroid.setPreviousDeviceOrientationFromActivity(this);
        ActivityUtils.initOrientationEventListener(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog still shown so it does not outlive the activity window.
        ActivityUtils.dismissLoadingDialog(this);
        super.onDestroy();
    }

    private void continueToMainActivity() {
        startActivity(new Intent(this, DashboardActivity.class));
        // finish removes the login screen from the back stack, so Back from the dashboard does not
        // return here.
        finish();
    }

    private boolean successfulLoginHasBeenMade() {
        return loginSuccessful;
    }

    /**
     * Bundle key under which the current intent is kept across recreation.
     */
    private final static String INTENT = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current intent so its autologin and MULTIPLE_LOGIN extras survive recreation.
        // After a manual click the intent is null, so null is saved and the extras are not acted
        // on again.
        outState.putParcelable(INTENT, getIntent());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            setIntent(savedInstanceState.getParcelable(INTENT));
        }
    }

    final public static String MULTIPLE_LOGIN = "MULTIPLE_LOGIN";

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads preferences on every resume, replacing the working values with what was last
        // saved.
        readValuesFromPreferences();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // addLogin changes only when extras exist; with no extras it keeps its earlier
                // value.
                addLogin = bundle.getBoolean(MULTIPLE_LOGIN, false);
            }
        }

        if (!addLogin) {
            if (successfulLoginHasBeenMade()) {
                continueToMainActivity();
            }
        }
        enableLoginButton();

        // Fields are refilled from preferences only when the URL field is blank or still holds the
        // default URL, so text typed before a pause is kept.
        if (isControlsEmpty()) {
            initControls();
        }
        if (intent != null) {
            // An autologin extra runs the same path as a user click. onClick clears the intent, so
            // the next resume does not click again.
            boolean autoLogin = intent.getBooleanExtra("autologin", false);
            if (autoLogin) {
                loginButton.performClick();
            }
        }
    }

    /**
     * Counts as empty when the URL text contains the default URL string anywhere, not only when it
     * equals it.
     */
    private boolean isControlsEmpty() {
        String mantisURL = mantisUrlEdit.getText().toString();
        String defaultMantisUrl = getResources().getString(R.string.default_mantis_url);

        return mantisURL.isEmpty() || mantisURL.contains(defaultMantisUrl);
    }

    private void initViews() {
        usernameEdit = findViewById(R.id.login_username);
        passwordEdit = findViewById(R.id.login_password);
        mantisUrlEdit = findViewById(R.id.login_mantis_url);
        loginButton = findViewById(R.id.login_login_button);
        collapseIcon = findViewById(R.id.login_collapse_expand_icon);
        collapseText = findViewById(R.id.login_collapse_expand_text);

        basicAuthLayout = findViewById(R.id.login_basic_auth_layout);
        basicAuthUsernameEdit = findViewById(R.id.login_basic_auth_username);
        basicAuthPasswordEdit = findViewById(R.id.login_basic_auth_password);
    }

    /**
     * Switches the icon, label and visibility of the basic-auth section and records the state for
     * the next toggle.
     */
    private void displayBasicAuthInfo(boolean show) {
        isBasicAuthDisplayed = show;
        if (show) {
            collapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
            collapseText.setText(getResources().getString(R.string.collapse_basic_auth));
            basicAuthLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            collapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.expand));
            collapseText.setText(getResources().getString(R.string.expand_basic_auth));
            basicAuthLayout.setVisibility(LinearLayout.GONE);
        }
    }

    private void initEventHandlers() {
        loginButton.setOnClickListener(this);
        collapseIcon.setOnClickListener(this);
        collapseText.setOnClickListener(this);
    }

    /**
     * Relies on readValuesFromPreferences having run first; its "" defaults keep these strings
     * non-null. The section is expanded only when at least one saved basic-auth value is
     * non-empty.
     */
    private void initControls() {
        usernameEdit.setText(username);
        passwordEdit.setText(password);
        mantisUrlEdit.setText(mantisUrl);
        basicAuthUsernameEdit.setText(basicAuthUsername);
        basicAuthPasswordEdit.setText(basicAuthPassword);

        isBasicAuthDisplayed = false;

        if (!basicAuthUsername.isEmpty() || !basicAuthPassword.isEmpty()) {
            displayBasicAuthInfo(true);
        }
    }

    /**
     * Usernames and the URL are trimmed but passwords are not, so leading or trailing spaces in a
     * password are kept.
     */
    private void readControlsToVariables() {
        username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString();
        mantisUrl = mantisUrlEdit.getText().toString().trim();
        basicAuthUsername = basicAuthUsernameEdit.getText().toString().trim();
        basicAuthPassword = basicAuthPasswordEdit.getText().toString();
    }

    public void onClick(View view) {
        // One listener serves the basic-auth toggle, the login button and two views that open a
        // market page by id.
        if (view.getId() == R.id.login_collapse_expand_icon || view.getId() == R.id.login_collapse_expand_text) {
            displayBasicAuthInfo(!isBasicAuthDisplayed);
        } else if (view.getId() == R.id.login_login_button) {
            // Without a connection the method returns before disabling the button, so the user can
            // try again at once.
            if (!mantisDroid.isConnected()) {
                ActivityUtils.makeToast(LoginActivity.this, R.string.error_no_connection, Toast.LENGTH_LONG);
                return;
            }
            // The button is disabled to prevent a second task. Each early return below re-enables
            // it, and after the task runs, onPostExecute or onCancel does.
            loginButton.setEnabled(false);
            readControlsToVariables();
            // Clearing the intent keeps onResume from seeing the autologin extra again and
            // repeating the login.
            setIntent(null);
            if (isAllValuesPresent()) {
                if (!isURLValid()) {
                    loginButton.setEnabled(true);
                    ActivityUtils.makeToast(this, R.string.error_wrong_url, Toast.LENGTH_LONG);
                    return;
                }
                loginTask = new LoginTask();
                loginTask.execute();
            } else {
                loginButton.setEnabled(true);
                ActivityUtils.makeToast(this, R.string.error_enter_login_credentials, Toast.LENGTH_LONG);
            }
        } else if (view.getId() == R.id.about_dialog_file_manager) {
            ActivityUtils.openMarket(this, getString(R.string.file_manager_market_url));
        } else if (view.getId() == R.id.get_it_on_play_image) {
            ActivityUtils.openMarket(this, getString(R.string.full_version_market_url));
        }
    }

    /**
     * Has a side effect: it may fill in mantisUrl. Only username, password and URL are required,
     * because basic auth is optional.
     */
    private boolean isAllValuesPresent() {
        // The store review account logs in against a fixed demo server when no URL is given
        if (mantisUrl.isEmpty() && username.equals("googleplay-test-account")) {
            mantisUrl = "https://demo-host.example/test/mantisbt";
        }
        return !username.isEmpty() && !password.isEmpty() && !mantisUrl.isEmpty();
    }

    private boolean isURLValid() {
        String url = mantisUrl;
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        try {
            new URL(url);
        } catch (MalformedURLException exception) {
            return false;
        }
        return true;
    }

    /**
     * Missing keys fall back to empty strings, false and zero, so a first run shows empty fields
     * and a zero failure count.
     */
    private void readValuesFromPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        username = preferences.getString("PREF_USERNAME", "");
        password = preferences.getString("PREF_PASSWORD", "");
        mantisUrl = preferences.getString("PREF_MANTIS_URL", "");
        basicAuthUsername = preferences.getString("PREF_BASIC_AUTH_USERNAME", "");
        basicAuthPassword = preferences.getString("PREF_BASIC_AUTH_PASSWORD", "");
        loginSuccessful = preferences.getBoolean("PREF_LOGIN_SUCCESSFUL", false);
        numberOfFailedLogins = preferences.getInt("PREF_NUMBER_OF_FAILED_LOGINS", 0);
        logins = ActivityUtils.getMultipleLoginsFromPreferences(preferences);
    }

    /**
     * The single-argument overloads use the subject "error"; every overload ends in the (String,
     * String) version.
     */
    public void reportHome(int logMessage) {
        reportHome("error", getResources().getString(logMessage));
    }

    public void reportHome(String logMessage) {
        reportHome("error", logMessage);
    }

    public void reportHome(String subject, int body) {
        reportHome(subject, getResources().getString(body));
    }

    /**
     * Builds a plain-text report with the app version, device model, Android release, MantisBT
     * version, server URL and local IP address, followed by the message. The app name is
     * lowercased with spaces turned into underscores, for example "Mantis Droid" becomes
     * "mantis_droid".
     */
    public void reportHome(String subject, String logMessage) {
        String appName = getResources().getString(R.string.app_name).toLowerCase(Locale.ROOT).replace(' ', '_');
        StringBuffer log = new StringBuffer();
        try {
            // If the package lookup fails, the version line is left out and the rest of the report
            // is still built.
            log.append(appName + ": " + getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName + "\n");
        } catch (PackageManager.NameNotFoundException ex) {

        }
        String deviceInfo = android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE;
        log.append(getResources().getString(R.string.device) + ": " + deviceInfo + "\n");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // These values come from preferences rather than the fields, so they describe the last
        // saved state; "?" marks a missing key.
        String mantisVersion = preferences.getString("PREF_MANTIS_VERSION", "?");
        log.append(getResources().getString(R.string.mantisbt) + ": " + mantisVersion + "\n");

        String mantisUrl = preferences.getString("PREF_MANTIS_URL", "?");
        log.append(getResources().getString(R.string.mantis_url) + ": " + mantisUrl + "\n");

        String ipAddress = ActivityUtils.getLocalIpAddress();
        log.append("IP address: " + ipAddress + "\n");

        log.append("\n");
        log.append(logMessage);
        log.append("\n\n-------------------------\n");

        // The request would carry the report as form fields subject, category and log; both
        // listeners are empty, so any response or error is ignored.
        StringRequest request = new StringRequest(Request.Method.POST, "http://api.someservice.example/post/comment", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> header = new HashMap<String, String>();
                header.put("subject", appName);
                header.put("category", subject);
                header.put("log", log.toString());
                return header;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
    }

    /**
     * Runs the version check and then the login off the UI thread, reporting success as its
     * Boolean result to onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ActivityUtils.showLoadingDialog(LoginActivity.this, R.string.checking_mantis_version);

            // The entered values are committed before any network call, so they stay saved even
            // when the login then fails.
            mantisDroid.clearUserAccessLevelInPreferences();
            saveValuesToPreferences();
            MantisBT mantisBT = new MantisBT(LoginActivity.this);

            // The version check comes first; when it fails, it has already shown a message and
            // counted the failure, so this just stops.
            if (!isMantisBTVersionSupported(mantisBT)) {
                return false;
            }
            // Checked between the two server calls, because onCancel may cancel the task while the
            // version check runs.
            if (isCancelled()) {
                return false;
            }
            ActivityUtils.showLoadingDialog(LoginActivity.this, R.string.logging_in);

            try {
                userId = mantisBT.getCurrentUserId();
                // Any id of zero or more counts as a login; a negative id means the server
                // rejected the credentials.
                if (userId > -1) {
                    saveSuccessfulLoginToPreferences();
                    // Stops running application tasks and marks both auth systems uninitialized,
                    // so access levels are rebuilt for the account now logged in.
                    mantisDroid.cancelTasks();
                    mantisDroid.setGeneralAuthSystemInitialized(false);
                    mantisDroid.setProjectAuthSystemInitialized(false);
                    mantisDroid.initGeneralUserAccessLevels();
                    return true;
                } else {
                    ActivityUtils.makeToast(LoginActivity.this, R.string.error_failed_login, Toast.LENGTH_LONG);
                    // Every failure path increments the counter and persists it, together with the
                    // version found, so the count survives restarts.
                    numberOfFailedLogins++;
                    saveFailedLoginToPreferences();
                    return false;
                }
            } catch (NoConnectionException exception) {
                ActivityUtils.makeToast(LoginActivity.this, R.string.error_no_connection, Toast.LENGTH_LONG);
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                reportHome("getCurrentUserId: NoConnectionException:" + "\n" +
                        getString(R.string.error_no_connection));
                return false;
            } catch (MalformedURLException exception) {
                ActivityUtils.makeToast(LoginActivity.this,
                        getString(R.string.error_failed_login) + "\n" +
                                exception.getMessage(),
                        Toast.LENGTH_LONG);
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                return false;
            } catch (Exception exception) {
                Log.d("LoginActivity.LoginTask", String.valueOf(exception.getMessage()));

                ActivityUtils.makeToast(LoginActivity.this,
                        getResources().getString(R.string.error_general_error) + "\n" +
                                exception.getMessage(),
                        Toast.LENGTH_LONG);
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                reportHome("getCurrentUserId: NoConnectionException:" + "\n" +
                        exception.getMessage());
                return false;
            }
        }

        /**
         * Returns false after showing its own message and recording the failure. Presetting
         * "unknown" ensures the failure record has a version string even when getVersion throws.
         */
        private Boolean isMantisBTVersionSupported(MantisBT mantisBT) {

            mantisVersion = "unknown";
            try {
                mantisVersion = mantisBT.getVersion();

                if (!isMantisBTVersionHigherThanLowestSupported(mantisVersion)) {
                    String text = String.format(
                            getResources().getString(R.string.error_unsupported_mantis_version),
                            getResources().getString(R.string.lowest_supported_mantisbt_version));


                    ActivityUtils.makeToast(LoginActivity.this, text, Toast.LENGTH_LONG);
                    return false;
                } else {
                    return true;
                }
            } catch (MantisServiceException exception) {
                // A non-empty service message is shown after the general error text; otherwise a
                // generic web-service error string is used.
                if (exception.getMessage() != null
                        && !exception.getMessage().isEmpty()) {
                    ActivityUtils.makeToast(LoginActivity.this,
                            getString(R.string.error_general_error)
                                    + "\n" + exception.getMessage(), Toast.LENGTH_LONG);
                    reportHome("getVersion: MantisServiceException:" + "\n" +
                            getString(R.string.error_general_error)
                                    + "\n" + exception.getMessage());
                } else {
                    ActivityUtils.makeToast(LoginActivity.this, R.string.error_ws_error,
                            Toast.LENGTH_LONG);
                    reportHome("getVersion: MantisServiceException:" + "\n" +
                            getString(R.string.error_ws_error));
                }
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                return false;
            } catch (NoConnectionException exception) {
                ActivityUtils.makeToast(LoginActivity.this, R.string.error_no_connection, Toast.LENGTH_LONG);
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                reportHome("getVersion: NoConnectionException:" + "\n" +
                        getString(R.string.error_no_connection));
                return false;
            } catch (MalformedURLException exception) {
                ActivityUtils.makeToast(LoginActivity.this, R.string.error_wrong_url, Toast.LENGTH_LONG);
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                reportHome("getVersion: MalformedURLException:" + "\n" +
                        getString(R.string.error_wrong_url));
                return false;
            } catch (Exception exception) {
                Log.d("LoginActivity.LoginTask", String.valueOf(exception.getMessage()));

                ActivityUtils.makeToast(LoginActivity.this,
                        getString(R.string.error_general_error)
                                + "\n" + exception.getMessage(), Toast.LENGTH_LONG);
                numberOfFailedLogins++;
                saveFailedLoginToPreferences();
                reportHome("getVersion: Exception:" + "\n" +
                        getString(R.string.error_general_error)
                                + "\n" + exception.getMessage());
                return false;
            }
        }

        /**
         * Runs on the UI thread. Success leaves for the dashboard; failure re-enables the button
         * and, from the threshold on, shows the help dialog.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ActivityUtils.dismissLoadingDialog(LoginActivity.this);
            if (result) {
                continueToMainActivity();
            } else {
                enableLoginButton();
                if (numberOfFailedLogins >= FAILED_LOGIN_ATTEMPTS_BEFORE_LOGIN_ASSISTANT) {
                    ActivityUtils.showLoginHelpDialog(LoginActivity.this);
                }
            }
        }
    }

    /**
     * Needs both basic-auth values, while initControls expands the section when only one of them
     * is present.
     */
    public boolean useBasicAuthentication() {
        return !basicAuthUsername.isEmpty() && !basicAuthPassword.isEmpty();
    }

    private void saveValuesToPreferences() {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Changes the working field as well, so an anonymous login is also stored with an empty
        // username in the accounts list.
        if (username.equalsIgnoreCase(ANONYMOUS)) {
            username = "";
        }
        editor.putString("PREF_USERNAME", username);
        editor.putString("PREF_PASSWORD", password);
        editor.putString("PREF_MANTIS_URL", mantisUrl);
        editor.putString("PREF_BASIC_AUTH_USERNAME", basicAuthUsername);
        editor.putString("PREF_BASIC_AUTH_PASSWORD", basicAuthPassword);
        // When adding another account, the saved access level is dropped and two view settings are
        // reset (closed-issues page off, recent-change window of "14" days).
        if (addLogin) {
            editor.remove("PREF_ACCESS_LEVEL");
            editor.putBoolean("PREF_SHOW_CLOSED_ISSUES_PAGE", false);
            editor.putString("PREF_DAY_LIMIT_RECENTLY_MODIFIED", "14");
        }
        // commit writes synchronously, which fits this background-thread caller; a backup is then
        // requested.
        editor.commit();
        mantisDroid.requestBackup(this);
    }

    /**
     * Resets the failure count and appends the new account to the list loaded on resume, marking
     * it current by its index. For example, with two saved accounts the new one is stored at index
     * 2.
     */
    private void saveSuccessfulLoginToPreferences() {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("PREF_MANTIS_VERSION", mantisVersion);
        editor.putInt("PREF_USER_ID", userId);
        editor.putBoolean("PREF_LOGIN_SUCCESSFUL", true);
        editor.putInt("PREF_NUMBER_OF_FAILED_LOGINS", 0);

        Login login = new Login();
        login.setUserId(userId);
        login.setUsername(username);
        login.setPassword(password);
        login.setBasicAuthUsername(basicAuthUsername);
        login.setBasicAuthPassword(basicAuthPassword);
        login.setMantisUrl(mantisUrl);
        logins.add(login);

        editor.putString("PREF_MANTISBT_ACCOUNTS", new Gson().toJson(logins));
        editor.putInt("PREF_CURRENT_ACCOUNT", logins.size() - 1);

        editor.commit();
        mantisDroid.requestBackup(this);
    }

    /**
     * Saves the version with the count so the last version seen is kept even on failure.
     */
    private void saveFailedLoginToPreferences() {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("PREF_MANTIS_VERSION", mantisVersion);
        editor.putInt("PREF_NUMBER_OF_FAILED_LOGINS", numberOfFailedLogins);
        editor.commit();
        mantisDroid.requestBackup(this);
    }

    /**
     * compareTo <= 0 holds when the actual version is at or above the lowest supported one, so an
     * equal version is accepted.
     */
    private boolean isMantisBTVersionHigherThanLowestSupported(String actualVersion) {
        String lowestSupported = getResources().getString(R.string.lowest_supported_mantisbt_version);
        MantisBTVersionNumber lowestVersion = new MantisBTVersionNumber(lowestSupported);
        MantisBTVersionNumber actualVersionNumber = new MantisBTVersionNumber(actualVersion);
        return (lowestVersion.compareTo(actualVersionNumber) <= 0);
    }

    /**
     * Posted to the UI thread because callers include onResume, onPostExecute and the dialog
     * cancel listener.
     */
    private void enableLoginButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                loginButton.setEnabled(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_activity, menu);
        return true;
    }

    /**
     * Only the full version hides the upgrade item and shows multiple logins; otherwise both keep
     * the visibility set in the menu resource.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mantisDroid.isFullAppVersion()) {
            MenuItem getFullVersionItem = menu.findItem(R.id.login_menu_get_full_version);
            if (getFullVersionItem != null) {
                getFullVersionItem.setVisible(false);
            }
            MenuItem multipleLoginsItem = menu.findItem(R.id.main_menu_multiple_logins);
            if (multipleLoginsItem != null) {
                multipleLoginsItem.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Each handled item returns true; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.login_menu_about) {
            ActivityUtils.showAboutDialog(this);
            return true;
        }
        if (itemId == R.id.login_menu_feedback) {
            ActivityUtils.sendFeedback(this);
            return true;
        }
        if (itemId == R.id.login_menu_get_full_version) {
            ActivityUtils.showGetFullVersionDialog(this);
            return true;
        }
        if (itemId == R.id.main_menu_multiple_logins) {
            ActivityUtils.showMultipleLoginsActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs when the progress dialog is cancelled. It cancels the login task with interruption,
     * stops the application's tasks and gives the button back.
     */
    public void onCancel(DialogInterface dialog) {
        if (loginTask != null) {
            loginTask.cancel(true);
        }
        mantisDroid.cancelTasks();
        enableLoginButton();
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }

    /**
     * Holder for the progress dialog; in this class it is set only through the setter below.
     */
    public ProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(ProgressDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    /**
     * Every button of a dialog using this listener opens the full-version market page, since which
     * is not examined.
     */
    public void onClick(DialogInterface dialog, int which) {
        ActivityUtils.openMarket(this, getString(R.string.full_version_market_url));
    }
}
