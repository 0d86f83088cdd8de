/*
 * Fetches one attachment through the service in the background. When the service returns a
 * non-empty string, it treats that string as the local file name and opens an
 * OpenAttachmentDialogFragment for it. The caller sets the activity and content type before
 * execute, and on success the returned value replaces the file name set beforehand.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueDetailsActivity;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class DownloadAttachmentTask extends AsyncTask<AttachmentData, Void, String> {

	private IssueDetailsActivity issueDetailsActivity;
	private String fileName;
	private String fileContentType;

	@Override
	protected String doInBackground(AttachmentData... attachments) {
		MantisBT mantisBT = new MantisBT(getActivity());
		try {
			// Only the first attachment is used. A service or connection failure shows its message
			// here and yields null, which onPostExecute reports as a failed download.
			return mantisBT.getIssueAttachment(attachments[0]);
		} catch (MantisServiceException e) {
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
			} else {
				ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
			}
		} catch (NoConnectionException nce) {
			ActivityUtils.handleNoConnection(getActivity(), false);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ActivityUtils.dismissLoadingDialog(getActivity());
		// Null and an empty string both count as failure.
		if (result != null && !result.isEmpty()) {
			fileName = result;
			showOpenAttachmentDialog();
		} else {
			ActivityUtils.makeToast(getActivity(), R.string.error_download_failed, Toast.LENGTH_LONG);
		}
	}

	private void showOpenAttachmentDialog() {
		OpenAttachmentDialogFragment dialog = new OpenAttachmentDialogFragment();

		Bundle data = new Bundle();
		data.putString(OpenAttachmentDialogFragment.FILE_NAME, fileName);
		// The content type is the one set by the caller, not one taken from the download.
		data.putString(OpenAttachmentDialogFragment.FILE_CONTENT_TYPE, fileContentType);
		dialog.setArguments(data);
		// Shown on the activity's support fragment manager under the tag "attachmentDialog".
		dialog.show(getActivity().getSupportFragmentManager(), "attachmentDialog");
	}

	public IssueDetailsActivity getActivity() {
		return issueDetailsActivity;
	}

	public void setActivity(IssueDetailsActivity issueDetailsActivity) {
		this.issueDetailsActivity = issueDetailsActivity;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileContentType() {
		return fileContentType;
	}

	public void setFileContentType(String fileContentType) {
		this.fileContentType = fileContentType;
	}

}
