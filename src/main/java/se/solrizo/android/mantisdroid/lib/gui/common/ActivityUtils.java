/*
 * Gathers static helpers shared by the app's activities: a per-activity progress dialog, toasts,
 * the small dialog fragments, preferences, date formatting and parsing, feedback e-mail and
 * orientation tracking. The progress dialog is stored on the activity itself. getLoadingDialog and
 * setLoadingDialog pick the activity's accessor by instanceof across seven activity classes.
 * showLoadingDialog locks the screen orientation to the value recorded in the MantisDroid
 * application, and dismissLoadingDialog unlocks it, so the two are called as a pair. UI work is
 * posted through runOnUiThread so callers may run on worker threads.
 */
package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.Login;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueListActivity;
import se.solrizo.android.mantisdroid.lib.gui.login.LoginActivity;
import se.solrizo.android.mantisdroid.lib.gui.login.MultipleLoginActivity;
import se.solrizo.android.mantisdroid.lib.gui.main.DashboardActivity;
import se.solrizo.android.mantisdroid.lib.gui.project.ProjectActivity;
import se.solrizo.android.mantisdroid.lib.gui.project.ProjectListActivity;

public final class ActivityUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    /**
     * Formats as "yyyy-MM-dd HH:mm", always 16 characters, the same width as the blank placeholder
     * returned for a null date.
     */
    private static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

    // Prevent an instance
    private ActivityUtils() {
    }


    /**
     * Reuses the activity's stored dialog or creates and stores a new one, then shows it as an
     * indeterminate, cancelable spinner. When called from showLoadingDialog's runnable it is
     * already on the UI thread, so runOnUiThread runs the block at once.
     */
    private static void createPopupDialog(final FragmentActivity activity, final int messageId,
                                          final DialogInterface.OnCancelListener listener) {
        activity.runOnUiThread(() -> {
            ProgressDialog alertDialog = getLoadingDialog(activity);
            if (alertDialog == null) {
                alertDialog = new ProgressDialog(activity);
                // Stored before showing so a later dismissLoadingDialog or showLoadingDialog finds
                // this same instance.
                setLoadingDialog(activity, alertDialog);
            }
            alertDialog.setTitle("");
            alertDialog.setMessage(activity.getResources().getString(messageId));
            alertDialog.setIndeterminate(true);
            alertDialog.setCancelable(true);
            alertDialog.show();
            // Cancelling, for example with Back because the dialog is cancelable, calls this
            // listener.
            alertDialog.setOnCancelListener(listener);
        });
    }

    /**
     * Returns null for any activity type not listed, and setLoadingDialog stores nothing for such
     * types either.
     */
    private static ProgressDialog getLoadingDialog(final FragmentActivity activity) {
        ProgressDialog alertDialog = null;
        if (activity instanceof IssueActivity) {
            alertDialog = ((IssueActivity) activity).getLoadingDialog();
        } else if (activity instanceof IssueListActivity) {
            alertDialog = ((IssueListActivity) activity).getLoadingDialog();
        } else if (activity instanceof ProjectActivity) {
            alertDialog = ((ProjectActivity) activity).getLoadingDialog();
        } else if (activity instanceof ProjectListActivity) {
            alertDialog = ((ProjectListActivity) activity).getLoadingDialog();
        } else if (activity instanceof LoginActivity) {
            alertDialog = ((LoginActivity) activity).getLoadingDialog();
        } else if (activity instanceof DashboardActivity) {
            alertDialog = ((DashboardActivity) activity).getLoadingDialog();
        } else if (activity instanceof MultipleLoginActivity) {
            alertDialog = ((MultipleLoginActivity) activity).getLoadingDialog();
        }
        return alertDialog;
    }

    /**
     * Passing null clears the stored dialog; this is how dismissLoadingDialog resets it.
     */
    private static void setLoadingDialog(final FragmentActivity activity,
                                         final ProgressDialog alertDialog) {
        if (activity instanceof IssueActivity) {
            ((IssueActivity) activity).setLoadingDialog(alertDialog);
        } else if (activity instanceof IssueListActivity) {
            ((IssueListActivity) activity).setLoadingDialog(alertDialog);
        } else if (activity instanceof ProjectActivity) {
            ((ProjectActivity) activity).setLoadingDialog(alertDialog);
        } else if (activity instanceof ProjectListActivity) {
            ((ProjectListActivity) activity).setLoadingDialog(alertDialog);
        } else if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).setLoadingDialog(alertDialog);
        } else if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setLoadingDialog(alertDialog);
        } else if (activity instanceof MultipleLoginActivity) {
            ((MultipleLoginActivity) activity).setLoadingDialog(alertDialog);
        }

    }

    public static void showLoadingDialog(final FragmentActivity activity, final int messageId) {
        // The cast requires the activity to implement DialogInterface.OnCancelListener, otherwise
        // ClassCastException.
        showLoadingDialog(activity, messageId, (DialogInterface.OnCancelListener) activity);
    }

    public static void showLoadingDialog(final Activity activity, final int messageId) {
        // Casts, so the activity must be a FragmentActivity.
        showLoadingDialog((FragmentActivity) activity, messageId);
    }

    public static void showLoadingDialog(final FragmentActivity activity,
                                         final int messageId,
                                         final DialogInterface.OnCancelListener listener) {
        // Locks to the orientation last recorded by initOrientationEventListener, so rotating
        // while the dialog shows does not recreate the activity. If that value is
        // SCREEN_ORIENTATION_UNSPECIFIED, nothing is locked.
        activity.setRequestedOrientation(((MantisDroid) activity.getApplication())
                .getPreviousDeviceOrientation());   // Lock current orientation
        activity.runOnUiThread(() -> {
            ProgressDialog alertDialog = getLoadingDialog(activity);
            // The listener argument is applied only when a dialog is created; a reused dialog
            // keeps its earlier cancel listener and only gets the new message.
            if (alertDialog == null) {
                createPopupDialog(activity, messageId, listener);
            } else {
                alertDialog.setMessage(activity.getResources().getString(messageId));
                alertDialog.show();
            }
        });
    }

    /**
     * Dismisses the stored dialog, unlocks orientation and clears the stored reference, in that
     * order. If dismiss() throws, the exception is swallowed and the lock and reference stay as
     * they were.
     */
    public static void dismissLoadingDialog(final FragmentActivity activity) {
        try {
            activity.runOnUiThread(() -> {
                ProgressDialog loadingDialog = getLoadingDialog(activity);
                if (loadingDialog != null) {
                    try {
                        loadingDialog.dismiss();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        setLoadingDialog(activity, null);
                    } catch (final Exception e) {
                        // Ignored
                    }
                }
            });
        } catch (final NullPointerException e) {
            // Only covers a null activity here; exceptions inside the posted runnable are handled
            // by the inner catch.
            Log.d("dismissLoadingDialog", "NPE");
        }
    }

    public static void dismissLoadingDialog(final Activity activity) {
        dismissLoadingDialog((FragmentActivity) activity);
    }

    public static void makeToast(final FragmentActivity activity, final int resIdentifier,
                                 final int duration) {
        // Posted to the UI thread so worker threads can call it. resIdentifier is a string
        // resource id and duration is Toast.LENGTH_SHORT or LENGTH_LONG.
        activity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(activity, resIdentifier, duration);
            toast.show();
        });
    }

    public static void makeToast(final Activity activity, final int resIdentifier,
                                 final int duration) {
        makeToast((FragmentActivity) activity, resIdentifier, duration);
    }

    public static void makeToast(final FragmentActivity activity, final String text,
                                 final int duration) {
        activity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(activity, text, duration);
            toast.show();
        });
    }

    public static void makeToast(final Activity activity, final String text,
                                 final int duration) {
        makeToast((FragmentActivity) activity, text, duration);
    }

    public static void showLoginHelpDialog(final FragmentActivity activity) {
        LoginHelpDialogFragment fragment = new LoginHelpDialogFragment();
        // The tag names the fragment in the fragment manager; each call adds a new instance even
        // if one is already showing.
        fragment.show(activity.getSupportFragmentManager(), "loginHelpDialog");
    }

    public static void showAboutDialog(final FragmentActivity activity) {
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "aboutDialog");
    }

    public static void showNotLicensedDialog(final FragmentActivity activity) {
        // NotLicensedDialogFragment casts the activity to both DialogInterface.OnClickListener and
        // View.OnClickListener, so the host must implement both.
        NotLicensedDialogFragment fragment = new NotLicensedDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "notLicensedDialog");
    }

    public static void showGetFullVersionDialog(final FragmentActivity activity) {
        FullVersionDialogFragment fragment = new FullVersionDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "fullVersionDialog");
    }

    public static void openMarket(final AppCompatActivity activity,
                                  final String myAppPackage) {
        // The market: URI is handled by a store app; with no handler installed, startActivity
        // throws ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + myAppPackage));
        // NO_HISTORY keeps the store screen off the back stack once left; NEW_DOCUMENT opens it as
        // its own entry in recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivity(intent);
    }

    public static void saveChosenProjectToPreferences(final Context context,
                                                      final String projectName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor prefsEditor = prefs.edit();
        // Subproject markers become spaces and the ends are trimmed; for example a name of the
        // symbol followed by "Core" is stored as "Core".
        prefsEditor.putString("PREF_PROJECT_NAME", projectName.replace(MantisDroid.SUBPROJECT_SYMBOL, " ").trim());
        prefsEditor.apply();
    }

    public static String getPreviouslyChosenProjectNameFromPreferences(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the localized all_projects string when nothing is saved. The same marker
        // stripping is applied on read.
        return prefs.getString("PREF_PROJECT_NAME", context
                .getResources().getString(R.string.all_projects))
                .replace(MantisDroid.SUBPROJECT_SYMBOL, " ").trim();
    }

    public static void hideSoftKeyboard(final AppCompatActivity activity) {
        // Acts only when an EditText has focus; otherwise the keyboard is left alone.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    public static CharSequence getFormattedDateStringFromDate(final Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        // A null date yields 10 spaces, the width of a formatted yyyy-MM-dd value; Locale.ROOT
        // keeps digits and separators independent of the device locale.
        return date != null ? sdf.format(date) : "          ";
    }

    public static CharSequence getFormattedTimeStringFromDate(final Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.ROOT);
        // A null date yields 5 spaces, the width of HH:mm.
        return date != null ? sdf.format(date) : "     ";
    }

    public static CharSequence getFormattedDateTimeStringFromDate(final Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ROOT);
        return date != null ? sdf.format(date) : "                ";
    }

    /**
     * Parses text in the DATE_TIME_FORMAT layout. On a ParseException it returns the current time
     * when nullDateAsCurrentDate is true and null otherwise. SimpleDateFormat is lenient by
     * default, so out-of-range fields roll over rather than fail. Trailing text after a valid
     * prefix is ignored.
     */
    public static Date getDateFromFormattedDateTimeString(final String dateTimeString,
                                                          final boolean nullDateAsCurrentDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ROOT);
        try {
            return sdf.parse(dateTimeString);
        } catch (final ParseException e) {
            if (nullDateAsCurrentDate) {
                return new Date();
            } else {
                return null;
            }
        }
    }

    /**
     * Unlike the date-time variant, a failed parse always yields the current time.
     */
    public static Date getDateFromFormattedDateString(final String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        try {
            return sdf.parse(dateString);
        } catch (final ParseException e) {
            return new Date();
        }
    }

    /**
     * A successful parse gives that hour and minute on the epoch day in the default time zone; a
     * failure gives the current time.
     */
    public static Date getDateFromFormattedTimeString(final String timeString) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.ROOT);
        try {
            return sdf.parse(timeString);
        } catch (final ParseException e) {
            return new Date();
        }
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6. Returns an empty string when there is none or enumeration throws SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (final SocketException ex) {
            // Ignored, falls through to an empty address
        }

        return "";
    }

    public static void sendFeedback(final Activity activity) {
        // Casts, so the activity must be an AppCompatActivity.
        sendFeedback((AppCompatActivity) activity);
    }

    /**
     * Builds a plain-text body of "label: value" lines for app version, device model and Android
     * release, and the saved MantisBT version and URL ("?" when unset). A request to describe the
     * problem follows a blank line. The mail is sent through an app the user picks.
     */
    public static void sendFeedback(final AppCompatActivity activity) {
        StringBuilder emailBody = new StringBuilder();

        try {
            String appName = activity.getString(R.string.app_name);
            String versionNumber
                    = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // Skipped entirely if the package lookup fails, so the body then starts with the
            // device line.
            emailBody.append(appName).append(": ").append(versionNumber).append("\n");
        } catch (final PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        String deviceString = android.os.Build.MODEL
                + ", Android " + android.os.Build.VERSION.RELEASE;
        emailBody.append(activity.getResources().getString(R.string.device))
                .append(": ").append(deviceString).append("\n");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String mantisVersion = prefs.getString("PREF_MANTIS_VERSION", "?");
        emailBody.append(activity.getResources().getString(R.string.mantisbt))
                .append(": ").append(mantisVersion).append("\n");

        String mantisURL = prefs.getString("PREF_MANTIS_URL", "?");
        emailBody.append(activity.getResources().getString(R.string.mantis_url))
                .append(": ").append(mantisURL).append("\n");

        emailBody.append("\n").append(activity.getResources()
                .getString(R.string.describe_problem_please));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                {activity.getResources().getString(R.string.support_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getResources().getString(R.string.feedback_question_for_mantisdroid));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        // This MIME type narrows the chooser to apps that handle e-mail messages.
        emailIntent.setType("message/rfc822");

        activity.startActivity(Intent.createChooser(emailIntent,
                activity.getResources().getString(R.string.choose_email_client)));
    }

    /**
     * Shows the no-connection toast and, when finish is true, also closes the activity.
     */
    public static void handleNoConnection(final AppCompatActivity activity,
                                          final boolean finish) {
        ActivityUtils.makeToast(activity, R.string.error_no_connection,
                Toast.LENGTH_LONG);
        if (finish) {
            activity.finish();
        }
    }

    public static void handleNoConnection(final Activity activity, final boolean finish) {
        handleNoConnection((AppCompatActivity) activity, finish);
    }

    /**
     * If the app is not licensed, shows a toast and goes back as if Back were pressed; licensed
     * apps pass through untouched.
     */
    public static void handleLicense(final AppCompatActivity activity,
                                     final MantisDroid app) {
        if (!app.isLicensed()) {
            ActivityUtils.makeToast(activity, R.string.app_is_not_licensed,
                    Toast.LENGTH_LONG);
            activity.onBackPressed();
        }
    }

    /**
     * Helper method to find the "selected" index in the spinner for list of possible "users
     * assigned" when an Issue list item is clicked and we want to show in the dialog what "user"
     * the issue is currently assigned to by default.
     *
     * @param selectedIssue       the currently selected issue
     * @param possibleUsers the possible users that the issue can be assigned to (and the
     *                            current assignee of the issue)
     * @return the index of the current assignee in the list, or 0 if there is none or it is
     * not in the list.
     */
    public static int getAssignableUserIndexFromIssue(final Issue selectedIssue,
                                                      final List<Account> possibleUsers) {
        int userAlreadyAssigned = 0;
        if (selectedIssue.getHandler() != null) {
            for (int i = 0; i < possibleUsers.size(); i++) {
                // The first matching id wins; with no match or an empty list the index stays 0.
                if (possibleUsers.get(i).getId() == selectedIssue.getHandler().getId()) {
                    userAlreadyAssigned = i;
                    break;
                }
            }
        }
        return userAlreadyAssigned;
    }

    /**
     * Returns the index of the first Value whose id equals currentValue, or 0 if none matches. For
     * ids [10, 30, 50], 30 gives 1 and 40 gives 0.
     */
    public static int getValueIndex(final List<Value> possibleValues, final int currentValue) {
        int valueIndex = 0;
        for (int i = 0; i < possibleValues.size(); i++) {
            if (possibleValues.get(i).getId() == currentValue) {
                valueIndex = i;
                break;
            }
        }
        return valueIndex;

    }

    public static void initOrientationEventListener(final AppCompatActivity activity) {
        // The listener is enabled here and disabled when the activity is destroyed, so it neither
        // keeps running nor keeps the activity.
        final OrientationEventListener orientationEventListener = new OrientationEventListener(activity,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {

                if (getDeviceOrientationFromActivity(activity) != ((MantisDroid) activity.getApplication())
                        .getPreviousDeviceOrientation()) {
                    ((MantisDroid) activity.getApplication())
                            .setPreviousDeviceOrientationFromActivity(activity);
                    // Rebuilds the options menu so it can reflect the new orientation.
                    activity.invalidateOptionsMenu();
                }
            }
        };
        orientationEventListener.enable();
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                orientationEventListener.disable();
            }
        });
    }

    /**
     * Combines the configuration orientation with display rotation into a value usable by
     * setRequestedOrientation. For example, landscape at ROTATION_270 gives REVERSE_LANDSCAPE and
     * portrait at ROTATION_0 gives PORTRAIT. Any configuration other than portrait or landscape
     * falls through to UNSPECIFIED.
     */
    public static int getDeviceOrientationFromActivity(final AppCompatActivity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) &&
                (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) &&
                (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (((rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270)) &&
                (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        if (((rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270)) &&
                (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        // Default fallback for checking orientation
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static void showMultipleLoginsActivity(final AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, MultipleLoginActivity.class));
    }

    /**
     * Accounts are a JSON array stored under one key; the "[]" default yields an empty list when
     * nothing is saved. The TypeToken supplies the List<Login> element type that erasure would
     * lose. Malformed JSON makes Gson throw JsonSyntaxException.
     */
    public static List<Login> getMultipleLoginsFromPreferences(final SharedPreferences prefs) {
        String jsonSet = prefs.getString("PREF_MANTISBT_ACCOUNTS", "[]");
        Gson gson = new Gson();
        Type loginListType = new TypeToken<List<Login>>() { }.getType();
        return gson.fromJson(jsonSet, loginListType);
    }

}
