/*
 * Uploads one local file as an attachment of the issue set through setIssue, after checking its
 * size against the server's limit, and reports the result on the main thread. Call setActivity and
 * setIssue before execute. On success the target fragment given to setTargetFragment receives
 * RESULT_OK with an "action" extra of "update". Each handled failure returns -1.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.MalformedURLException;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueActivity;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class UploadAttachmentTask extends AsyncTask<File, Void, Integer> {

	private IssueActivity issueActivity;
	private Issue issue;
	private Fragment targetFragment;
	private int targetRequestCode;

	@Override
	protected Integer doInBackground(File... files) {
		MantisBT mantisBT = new MantisBT(getActivity());
		try {
			File file = files[0];
			long maxFileSize = mantisBT.getMaxFileSize();
			// A file exactly as long as the limit is rejected too: with a limit of 1048576, a file
			// of 1048576 bytes returns -1.
			if (maxFileSize <= file.length()) {
				String errorMessage = String.format(getActivity().getResources()
						.getString(R.string.error_file_is_too_large),
						maxFileSize);
				ActivityUtils.makeToast(getActivity(), errorMessage,
						Toast.LENGTH_LONG);

				// The size toast is shown here, and onPostExecute then adds the generic
				// upload-failed toast.
				return -1;
			}
			AttachmentData attachment = new AttachmentData(issue.getId(), file);
			// The service's return value becomes the result, and any value of 0 or more counts as
			// success in onPostExecute.
			return mantisBT.addIssueAttachment(attachment);
		} catch (MantisServiceException e) {
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				ActivityUtils.makeToast(getActivity(), e.getMessage(),
						Toast.LENGTH_LONG);
			} else {
				ActivityUtils.makeToast(getActivity(), R.string.error_ws_error,
						Toast.LENGTH_LONG);
			}
		} catch (NoConnectionException nce) {
			ActivityUtils.handleNoConnection(getActivity(), false);
		} catch (MalformedURLException e) {
			// This is an impossible exception
			Log.d(MalformedURLException.class.getSimpleName(),
					"Impossible exception occured!");
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs only if the task was not cancelled, and always closes the loading dialog first.
		ActivityUtils.dismissLoadingDialog(getActivity());
		if (result.intValue() > -1) {
			ActivityUtils.makeToast(getActivity(), R.string.upload_successful,
					Toast.LENGTH_LONG);
			Intent intent = new Intent();
			intent.putExtra("action", "update");
			targetFragment.onActivityResult(targetRequestCode,
					Activity.RESULT_OK, intent);
		} else {
			ActivityUtils.makeToast(getActivity(), R.string.error_upload_failed,
					Toast.LENGTH_LONG);
		}
	}

	public IssueActivity getActivity() {
		return issueActivity;
	}

	public void setActivity(IssueActivity issueActivity) {
		this.issueActivity = issueActivity;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public void setTargetFragment(Fragment fragment, int requestCode) {
		targetFragment = fragment;
		targetRequestCode = requestCode;
	}

}
