package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.R;

/**
 * The user settings: whether the issue list shows a page of closed issues, and how many days back
 * the recently modified page reaches. Both are kept in the default shared preferences, where
 * IssueListActivity reads them.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Forgets the login, so that the next start shows the login screen, and the state loaded for
     * it. With all, the saved accounts of the multiple logins screen are forgotten too.
     */
    public static void logout(Activity activity, boolean all) {
        MantisDroid mantisDroid = (MantisDroid) activity.getApplication();
        mantisDroid.cancelTasks();
        mantisDroid.setGeneralAuthSystemInitialized(false);
        mantisDroid.setProjectAuthSystemInitialized(false);
        mantisDroid.clearCaches();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("PREF_LOGIN_SUCCESSFUL", false);
        editor.remove("PREF_PASSWORD");
        editor.remove("PREF_ACCESS_LEVEL");
        if (all) {
            editor.remove("PREF_MANTISBT_ACCOUNTS");
            editor.remove("PREF_CURRENT_ACCOUNT");
        }
        editor.commit();
        mantisDroid.requestBackup(activity);
    }
}
