/*
 * Deletes one issue on the server in the background and reports the outcome on the activity it
 * was given, which must be set with setActivity before execute. On success it returns RESULT_OK
 * with action "delete" and leaves the screen; otherwise it shows a failure toast.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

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

/**
 * Only the first id passed to execute is deleted. The Boolean result is true only when the server
 * call itself returned true.
 */
public class DeleteIssueTask extends AsyncTask<Integer, Void, Boolean> {

    private AppCompatActivity activity;

    @Override
    protected Boolean doInBackground(Integer... ids) {
        boolean status = false;
        // This reads the activity field, so setActivity must run before execute. The service
        // object is built from that activity.
        MantisBT mantisBt = new MantisBT(getActivity());
        try {
            // Any caught exception leaves status false, so onPostExecute also shows the
            // delete-failed toast after the specific error.
            status = mantisBt.deleteIssue(ids[0]);
        } catch (MantisServiceException e) {
            // The server's message is shown when it has text. A null or empty message falls back
            // to the generic service error.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            } else {
                ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
            }
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(getActivity(), false);
        } catch (MalformedURLException e) {
            Log.d("MalformedURLException", "Impossible exception occured!");
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismisses the loading dialog that DeleteIssueDialogFragment shows before execute, on
        // success and failure alike.
        ActivityUtils.dismissLoadingDialog(getActivity());
        if (result) {
            ActivityUtils.makeToast(getActivity(), R.string.delete_successful, Toast.LENGTH_LONG);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("action", "delete");
            // RESULT_OK with action "delete" goes to whatever started this activity. Back
            // navigation then leaves the deleted issue's screen.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().onBackPressed();
        } else {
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
