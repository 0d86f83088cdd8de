/*
 * Sends an edited issue to the MantisBT service off the main thread, first adding a note when one
 * was set. doInBackground turns each caught service, connection or URL failure into a false result
 * after its own message or handling. onPostExecute then dismisses the loading dialog, shows a
 * success or failure toast and, on success, calls the target fragment's onActivityResult. The
 * activity, note and target must be set through the setters before execute, since both phases read
 * them.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class UpdateIssueTask extends AsyncTask<Issue, Void, Boolean> {

    private IssueActivity activity;
    private Fragment targetFragment;
    private int targetRequestCode;
    private IssueNoteData issueNoteData = null;

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(Issue... params) {
        // The service is built from the stored activity, so setActivity must be called before
        // execute.
        MantisBT mantisBT = new MantisBT(getActivity());
        boolean result = false;
        try {
            if (getIssueNoteData() != null) {
                // The note is added before the update; if adding it throws, the update call is
                // skipped and the result stays false.
                mantisBT.addIssueNote(getIssueNoteData());
            }

            // Only the first issue passed to execute is sent.
            result = mantisBT.updateIssue(params[0]);
        } catch (MantisServiceException e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            } else {
                ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
            }
        } catch (NoConnectionException nce) {
            ActivityUtils.handleNoConnection(getActivity(), false);
        } catch (MalformedURLException e) {
            Log.d("MalformedURLException", "Impossible exception occured!");
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Boolean result) {
        ActivityUtils.dismissLoadingDialog(getActivity());

        // False covers both a service refusal and any caught exception, so a failure toast also
        // follows any error message already shown.
        if (result) {
            ActivityUtils.makeToast(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT);

            Intent i = new Intent();
            i.putExtra("action", "update");
            // Reports RESULT_OK with an action extra of update; targetFragment must be non-null on
            // this path.
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, i);
        } else {
            ActivityUtils.makeToast(getActivity(), R.string.error_save_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * @return the activity
     */
    public IssueActivity getActivity() {
        return activity;
    }

    /**
     * @param activity
     *            the activity to set
     */
    public void setActivity(IssueActivity activity) {
        this.activity = activity;
    }

    /**
     * @param targetFragment
     *            the targetFragment to set
     * @param targetRequestCode
     *            the targetRequestCode to set
     */
    public void setTargetFragment(Fragment targetFragment, int targetRequestCode) {
        this.targetFragment = targetFragment;
        this.targetRequestCode = targetRequestCode;
    }

    /**
     * @return the issueNoteData
     */
    public IssueNoteData getIssueNoteData() {
        return issueNoteData;
    }

    /**
     * @param issueNoteData
     *            the issueNoteData to set
     */
    public void setIssueNoteData(IssueNoteData issueNoteData) {
        this.issueNoteData = issueNoteData;
    }
}
