/*
 * Deletes a note through the MantisBT service off the UI thread. doInBackground passes the first
 * Integer to deleteIssueNote and returns its Boolean result, or false after handling a service,
 * connection or URL exception. onPostExecute dismisses the loading dialog, shows a toast for the
 * outcome and, on true, sends RESULT_OK with an "action" extra of "update" to the target
 * fragment's onActivityResult. The activity and the target must be set before execute.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.note;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class DeleteNoteTask  extends AsyncTask<Integer, Void, Boolean> {

    private IssueActivity activity;
    private Fragment targetFragment;
    private int targetRequestCode;

    
    public DeleteNoteTask() {
        super();
    }
    
    @Override
    protected Boolean doInBackground(Integer... id) {
        // The service client is built from the activity set by the dialog, so setActivity must
        // come before execute.
        MantisBT mantisbt = new MantisBT(getActivity());
        try {
            // Only id[0] is used, as the id of the note to delete. The service's Boolean is
            // returned as is.
            return mantisbt.deleteIssueNote(id[0]);
        }
        catch (MantisServiceException e) {
            // When the exception has no message, the toast falls back to the generic web service
            // error text.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            } 
            else {
                ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
            }
        }
        catch (NoConnectionException e) {
            // A connection failure goes to the shared no-connection handler, and execution still
            // falls through to return false.
            ActivityUtils.handleNoConnection(getActivity(), false);
        }
        catch (MalformedURLException e) {
            Log.d("MalformedURLException", "Impossible exception occured!");
        }
        // Every caught failure reaches this line, so false means the note was not deleted.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        
        ActivityUtils.dismissLoadingDialog(getActivity());

        // Only true notifies the target. False shows the delete-failed toast.
        if (result) {
            ActivityUtils.makeToast(getActivity(), R.string.delete_successful, Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            intent.putExtra("action", "update");
            // The target reloads on the "update" action. The extra matches the one sent by
            // AddNoteTask and UpdateNoteTask.
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
        } 
        else {
            ActivityUtils.makeToast(getActivity(), R.string.error_delete_failed, Toast.LENGTH_LONG);
        }
    }

    public IssueActivity getActivity() {
        return activity;
    }

    public void setActivity(IssueActivity activity) {
        this.activity = activity;
    }
    
    public void setTargetFragment(Fragment targetFragment, int targetRequestCode) {
        this.targetFragment = targetFragment;
        // Both values must be set before execute, because onPostExecute uses them on success.
        this.targetRequestCode = targetRequestCode;
    }
    
}
