/*
 * Deletes one project on the server in the background and reports the outcome on the activity it
 * was given, which must be set with setActivity before execute. doInBackground calls
 * MantisBT.deleteProject with the first id and turns every handled failure into false.
 * onPostExecute dismisses the loading dialog, then either returns RESULT_OK with action "delete"
 * and leaves the screen, or shows a failure toast.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.MalformedURLException;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class DeleteProjectTask extends AsyncTask<Integer, Void, Boolean> {

    private AppCompatActivity activity;



    @Override
    protected Boolean doInBackground(Integer... ids) {
        // Starts false so every catch branch, including the service-error one that never assigns
        // it, yields false.
        boolean status = false;
        MantisBT mantisBt = new MantisBT(getActivity());
        try {
            // Only ids[0] is used; any further ids are ignored.
            status = mantisBt.deleteProject(ids[0]);
        } catch (MantisServiceException e1) {
            if (e1.getMessage() != null && !e1.getMessage().isEmpty()) {
                ActivityUtils.makeToast(getActivity(), e1.getMessage(), Toast.LENGTH_LONG);
            } else {
                ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
            }
        } catch (NoConnectionException e1) {
            ActivityUtils.handleNoConnection(getActivity(), false);
            status = false;
        } catch (MalformedURLException e) {
            //will never occur, just for safety..
            Log.d("MalformedURLException", "Impossible exception occured!");
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ActivityUtils.dismissLoadingDialog(getActivity());
        if (result.booleanValue()) {
            ActivityUtils.makeToast(getActivity(), R.string.delete_successful, Toast.LENGTH_LONG);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("action", "delete");
            // A caller that reads the action extra, as ProjectDetailsFragment.onActivityResult
            // does, treats any value other than "update" as a reason to close instead of
            // reloading.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().onBackPressed();
        }
        else {
            ActivityUtils.makeToast(getActivity(), R.string.error_delete_failed, Toast.LENGTH_LONG);
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

}
