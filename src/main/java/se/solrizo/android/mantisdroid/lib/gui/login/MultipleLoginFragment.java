/*
 * Lists the saved accounts and switches the app to the one the user taps. The accounts are a JSON
 * array in the default shared preferences. GetLoginsTask parses them with Gson and hands them to
 * the shown adapter on the main thread; after a recreation they come from the saved bundle
 * instead. Picking an account copies its fields into the preferences describing the current login,
 * resets the app's authorization state and starts LoginActivity. The options menu adds a login or
 * logs out of all of them, and both paths also start LoginActivity and close this screen.
 */
package se.solrizo.android.mantisdroid.lib.gui.login;

import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Login;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.common.SettingsFragment;

public class MultipleLoginFragment extends ListFragment implements DialogInterface.OnCancelListener {

    private static final String LOGINS = "logins";
    /**
     * Kept so that onCancel can stop a load that is still running.
     */
    private GetLoginsTask getLoginsTask;
    private MultipleLoginArrayAdapter listAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.multiple_logins_fragment, container, false);
        listAdapter = new MultipleLoginArrayAdapter(inflater.getContext(), R.layout.multiple_login_item);
        setListAdapter(listAdapter);

        // A fresh start loads from preferences behind a loading dialog; a recreated fragment
        // reuses the saved list and skips the background load.
        if (savedInstanceState == null) {
            populateLoginList();
        } else {
            ArrayList<Login> logins = savedInstanceState.getParcelableArrayList(LOGINS);
            listAdapter.addAll(logins);
            // This adapter's add and addAll do not trigger ArrayAdapter's own change notification,
            // so the view has to be told explicitly.
            listAdapter.notifyDataSetChanged();
            getMultipleLoginActivity().invalidateOptionsMenu();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The cast holds because logins is created as an ArrayList and never replaced.
        savedInstanceState.putParcelableArrayList(LOGINS, (ArrayList<Login>) listAdapter.logins);
    }

    public void populateLoginList() {
        ActivityUtils.showLoadingDialog(getMultipleLoginActivity(),
                R.string.loading_logins);
        getLoginsTask = new GetLoginsTask();
        getLoginsTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.multiple_logins, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();

        if (itemId == R.id.multiple_logins_menu_new_login) {
            Intent intent = new Intent(getMultipleLoginActivity(), LoginActivity.class);
            // The MULTIPLE_LOGIN extra is set only on this path; the logout path starts
            // LoginActivity without it.
            intent.putExtra("MULTIPLE_LOGIN", true);
            startActivity(intent);
            // Finishing removes this screen, so going back from LoginActivity does not return to
            // the list.
            getMultipleLoginActivity().finish();
            return true;
        } else if (itemId == R.id.multiple_logins_menu_logout_all) {
            SettingsFragment.logout(getMultipleLoginActivity(), true);
            startActivity(new Intent(getMultipleLoginActivity(), LoginActivity.class));
            getMultipleLoginActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        ListAdapter adapter = l.getAdapter();
        Login login = (Login) adapter.getItem(position);
        // The position is passed on because it is stored as the current account index. It matches
        // the account's index in the stored JSON array, since the list keeps that array's order.
        doLogin(login, position);
    }

    private void doLogin(Login login, int position) {
        // Running tasks are cancelled, and both auth-initialized flags and the cached access level
        // are cleared, before the new account's values are written. This way no state from the
        // previous account carries into the new session.
        getMultipleLoginActivity().getMantisDroid().cancelTasks();
        getMultipleLoginActivity().getMantisDroid().setGeneralAuthSystemInitialized(false);
        getMultipleLoginActivity().getMantisDroid().setProjectAuthSystemInitialized(false);
        getMultipleLoginActivity().getMantisDroid().clearUserAccessLevelInPreferences();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMultipleLoginActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_USER_ID", login.getUserId());
        editor.putString("PREF_USERNAME", login.getUsername());
        editor.putString("PREF_PASSWORD", login.getPassword());
        editor.putString("PREF_MANTIS_URL", login.getMantisUrl());
        editor.putString("PREF_BASIC_AUTH_USERNAME", login.getBasicAuthUsername());
        editor.putString("PREF_BASIC_AUTH_PASSWORD", login.getBasicAuthPassword());
        editor.putInt("PREF_CURRENT_ACCOUNT", position);
        editor.putBoolean("PREF_LOGIN_SUCCESSFUL", true);
        editor.putString("PREF_ACCESS_LEVEL", login.getAccessRole());
        editor.putBoolean("PREF_SHOW_CLOSED_ISSUES_PAGE", login.isShowClosedIssuesPage());
        editor.putString("PREF_DAY_LIMIT_RECENTLY_MODIFIED", login.getDayLimitRecentlyModifiedIssues());
        // commit writes synchronously, so the new values are stored before the backup is requested
        // and LoginActivity starts.
        editor.commit();
        getMultipleLoginActivity().getMantisDroid().requestBackup(getMultipleLoginActivity());
        startActivity(new Intent(getMultipleLoginActivity(), LoginActivity.class));
        getMultipleLoginActivity().finish();
    }

    private MultipleLoginActivity getMultipleLoginActivity() {
        return (MultipleLoginActivity) getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // cancel(true) may interrupt doInBackground, and a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the shown list is left as it was.
        if (getLoginsTask != null) {
            getLoginsTask.cancel(true);
        }
    }

    private class GetLoginsTask extends AsyncTask<Void, Void, MultipleLoginArrayAdapter> {

        @Override
        protected MultipleLoginArrayAdapter doInBackground(Void... params) {
            // Fills an adapter of its own off the main thread; the shown one takes the logins over
            // on the main thread, in onPostExecute.
            MultipleLoginArrayAdapter loadedAdapter =
                    new MultipleLoginArrayAdapter(listAdapter.getContext(), R.layout.multiple_login_item);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMultipleLoginActivity());
            // When no accounts are stored, the default "[]" parses to an empty list and the screen
            // shows no rows.
            String accounts = prefs.getString("PREF_MANTISBT_ACCOUNTS", "[]");
            Gson gson = new Gson();
            List<Login> logins = gson.fromJson(accounts, new TypeToken<List<Login>>() {
            }.getType());

            for (Login login : logins) {
                loadedAdapter.add(login);
            }

            return loadedAdapter;
        }

        @Override
        protected void onPostExecute(MultipleLoginArrayAdapter result) {
            // Clearing first makes a reload replace the list instead of appending to it.
            listAdapter.clear();
            listAdapter.addAll(result.logins);
            listAdapter.notifyDataSetChanged();
            // The fragment may have been detached while the task ran; getActivity then returns
            // null, and the menu and dialog steps are skipped.
            if (getMultipleLoginActivity() != null) {
                getMultipleLoginActivity().invalidateOptionsMenu();
                ActivityUtils.dismissLoadingDialog(getMultipleLoginActivity());
            }
        }
    }

    /**
     * Holds a row's two TextViews in the row's tag, so recycled rows are bound without repeating
     * findViewById.
     */
    static class ViewHolderItem {

        private TextView usernameView;
        private TextView mantisUrlView;

        public TextView getUsernameView() {
            return usernameView;
        }

        public void setUsernameView(TextView usernameView) {
            this.usernameView = usernameView;
        }

        public TextView getMantisUrlView() {
            return mantisUrlView;
        }

        public void setMantisUrlView(TextView mantisUrlView) {
            this.mantisUrlView = mantisUrlView;
        }
    }

    public class MultipleLoginArrayAdapter extends ArrayAdapter<Login> {

        /**
         * The adapter's real backing list. add, addAll, clear, getCount and getItem all use it
         * instead of ArrayAdapter's internal storage, and none of them notify the list view.
         */
        private List<Login> logins = new ArrayList<>();

        public MultipleLoginArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public void add(Login object) {
            logins.add(object);
        }

        @Override
        public void addAll(Collection<? extends Login> collection) {
            for (Login login : collection) {
                logins.add(login);
            }
        }

        @Override
        public void clear() {
            logins.clear();
        }

        public int getCount() {
            return logins.size();
        }

        public Login getItem(int index) {
            return logins.get(index);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // A new row is inflated and given its holder only when no recycled view is passed
                // in.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.multiple_login_item, null);
                ViewHolderItem viewHolderItem = new ViewHolderItem();
                viewHolderItem.setUsernameView(row.findViewById(R.id.multiple_login_item_username));
                viewHolderItem.setMantisUrlView(row.findViewById(R.id.multiple_login_item_mantis_url));
                row.setTag(viewHolderItem);
            }

            ViewHolderItem viewHolder = (ViewHolderItem) row.getTag();
            Login login = logins.get(position);
            // A null entry skips the text update, leaving whatever the row already shows.
            if (login != null) {
                viewHolder.getUsernameView().setText(login.getUsername());
                viewHolder.getMantisUrlView().setText(login.getMantisUrl());
            }
            return row;
        }
    }
}
