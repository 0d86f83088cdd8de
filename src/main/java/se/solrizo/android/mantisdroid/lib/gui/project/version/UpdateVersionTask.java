/*
 * Saves one edited project version through MantisBT on a background thread, then reports the
 * result on the UI thread. On success it dismisses the loading dialog, shows a toast and calls the
 * target fragment's onActivityResult with RESULT_OK and an Intent whose "action" extra is
 * "update". Callers must call setActivity and setTargetFragment before execute, because both
 * values are used without null checks.
 */
package se.solrizo.android.mantisdroid.lib.gui.project.version;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class UpdateVersionTask extends AsyncTask<ProjectVersionData, Void, Boolean> {
    private AppCompatActivity activity;
    private Fragment targetFragment;
    private int targetRequestCode;

    @Override
    protected Boolean doInBackground(ProjectVersionData... params) {
        MantisBT mantisBT = new MantisBT(getActivity());

        try {
            return mantisBT.updateProjectVersion(params[0]);
        } catch (MantisServiceException e) {
            // Uses the server's message when there is one, and otherwise a generic web-service
            // error string.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            } else {
                ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
            }
            return false;
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(getActivity(), false);
            return false;
        } catch (MalformedURLException e) {
            Log.d("MalformedURLException", "Impossible exception occured!");
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ActivityUtils.dismissLoadingDialog(getActivity());

        // A failure shows the generic save-failed toast, as well as any message already shown in
        // doInBackground.
        if (result) {
            ActivityUtils.makeToast(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT);

            Intent intent = new Intent();
            intent.putExtra("action", "update");

            // Calls onActivityResult directly with the stored request code, so the target can tell
            // this update apart from other results.
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
        } else {
            ActivityUtils.makeToast(getActivity(), R.string.error_save_failed, Toast.LENGTH_LONG);
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setTargetFragment(Fragment targetFragment, int targetRequestCode) {
        this.targetFragment = targetFragment;
        this.targetRequestCode = targetRequestCode;
    }
}
