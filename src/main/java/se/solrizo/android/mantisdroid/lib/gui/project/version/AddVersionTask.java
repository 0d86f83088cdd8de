/*
 * Sends one ProjectVersionData to the server through MantisBT on a background thread and reports
 * the outcome on the UI thread. The caller must set the activity and the target fragment before
 * execute, because both the background step and the result step use them. A non-negative result
 * counts as success and triggers onActivityResult on the target with an "update" action extra.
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

public class AddVersionTask extends AsyncTask<ProjectVersionData, Void, Integer> {
    private Fragment targetFragment;
    private int targetRequestCode;
    private AppCompatActivity activity;

    @Override
    protected Integer doInBackground(ProjectVersionData... projectVersion) {
        MantisBT mantisBt = new MantisBT(getActivity());
        try {
            return mantisBt.addProjectVersion(projectVersion[0]);
        }
        catch (MantisServiceException e) {
            // Prefers the server's own message and falls back to a generic service error string
            // when it is null or empty.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            }
            else {
                ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
            }
        }
        catch (NoConnectionException e) {
            // TODO: Should we push the query task onto the stack and
            // continue with it if the connection returns?
            ActivityUtils.handleNoConnection(getActivity(), false);
        }
        catch (MalformedURLException e) {
            // This is an impossible exception. We will never even try to do
            // networking when reaching this code...
            Log.d("MalformedURLException", "Impossible exception occured!");
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        ActivityUtils.dismissLoadingDialog(getActivity());
        // Any value from 0 up counts as success, so -1 is the only failure marker, whether it
        // comes from a caught exception or from the service itself.
        if (result > -1) {
            ActivityUtils.makeToast(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            intent.putExtra("action", "update");
            // targetFragment must have been set; the request code is passed through unchanged so
            // the receiver can tell this result from others.
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
        }
        else
            ActivityUtils.makeToast(getActivity(), R.string.error_save_failed, Toast.LENGTH_LONG);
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
