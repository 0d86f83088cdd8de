/*
 * Deletes one project version on the server through MantisBT on a background thread and reports
 * the result on the UI thread. It follows the same flow as AddVersionTask. The activity and target
 * must be set before execute. Errors are shown to the user inside doInBackground and turn into
 * false. Success sends an "update" action to the target fragment via onActivityResult.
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
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class DeleteVersionTask extends AsyncTask<Integer, Void, Boolean> {
    private Fragment targetFragment;
    private int targetRequestCode;
    private AppCompatActivity activity;

    @Override
    protected Boolean doInBackground(Integer... version) {
        MantisBT mantisBt = new MantisBT(getActivity());
        try {
            return mantisBt.deleteProjectVersion(version[0]);
        }
        catch (MantisServiceException e) {
            // Shows the server's message when there is one, otherwise a generic service error
            // string.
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
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ActivityUtils.dismissLoadingDialog(getActivity());
        // Only true leads to the refresh callback; false, whether from the server or from a caught
        // exception, shows the delete-failed toast instead.
        if (result)
        {
            ActivityUtils.makeToast(getActivity(), R.string.delete_successful, Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            intent.putExtra("action", "update");
            // targetFragment must have been set; the unchanged request code lets the receiver
            // match this result to its request.
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
        }
        else
            ActivityUtils.makeToast(getActivity(), R.string.error_delete_failed, Toast.LENGTH_LONG);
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
