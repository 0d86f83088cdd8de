/*
 * Deletes one attachment on the server off the main thread and reports the outcome on the main
 * thread. Call setActivity before execute, because the service and every message use that
 * activity. Call setTargetFragment before a delete can succeed, because success is passed on to
 * that fragment's onActivityResult.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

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

public class DeleteAttachmentTask extends AsyncTask<Integer, Void, Boolean> {

	private IssueActivity issueActivity;
	private Fragment targetFragment;
	private int targetRequestCode;

	@Override
	protected Boolean doInBackground(Integer... params) {
		MantisBT mantisBT = new MantisBT(getActivity());
		try {
			// params[0] is the attachment id, and any further ids are ignored. A service or
			// connection failure shows its own message, while a MalformedURLException is only
			// logged; all three fall through to return false.
			return mantisBT.deleteIssueAttachment(params[0]);
		} catch (MantisServiceException e) {
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
			} else {
				ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
			}
		} catch (NoConnectionException nce) {
			ActivityUtils.handleNoConnection(getActivity(), false);
		} catch (MalformedURLException e) {
			// This is an impossible exception
			Log.d(MalformedURLException.class.getSimpleName(), "Impossible exception occured!");
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs only if the task was not cancelled, and closes the caller's loading dialog first in
		// both outcomes.
		ActivityUtils.dismissLoadingDialog(getActivity());
		if (result.booleanValue()) {
			ActivityUtils.makeToast(getActivity(), R.string.delete_successful, Toast.LENGTH_SHORT);
			Intent intent = new Intent();
			intent.putExtra("action", "update");
			// The target is called directly with RESULT_OK and an "action" extra of "update",
			// using the request code handed over by setTargetFragment.
			targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
		} else {
			ActivityUtils.makeToast(getActivity(), R.string.error_delete_failed, Toast.LENGTH_LONG);
		}
	}

	public IssueActivity getActivity() {
		return issueActivity;
	}

	public void setActivity(IssueActivity issueActivity) {
		this.issueActivity = issueActivity;
	}

	public void setTargetFragment(Fragment fragment, int requestCode) {
		targetFragment = fragment;
		targetRequestCode = requestCode;
	}

}
