/*
 * Shows the details of one attachment of an issue and offers to download it, to delete it when the
 * caller allowed deletion, or to cancel. The attachment is looked up by id in the Issue passed in
 * the arguments. Download starts a DownloadAttachmentTask, and delete opens a
 * DeleteAttachmentDialogFragment that inherits this dialog's target fragment and request code.
 * Cancelling stops a running download.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueDetailsActivity;

public class HandleAttachmentDialogFragment extends DialogFragment implements
		OnCancelListener {

	public static final String ATTACHMENT_ID = "attachmentId";
	public static final String ISSUE = "issue";
	public static final String DELETE_AUTH = "deleteAuthorized";
	private DownloadAttachmentTask downloadAttachmentTask;
	private AttachmentData currentAttachment;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle data = getArguments();
		// The arguments must hold the attachment id, the Issue as a Parcelable and the delete
		// flag; a missing boolean reads as false, which hides the delete button.
		int attachmentId = data.getInt(ATTACHMENT_ID);
		Issue currentIssue = data.getParcelable(ISSUE);
		boolean deleteAuthorized = data.getBoolean(DELETE_AUTH);
		// The looked-up attachment feeds both the detail view below and the button listeners.
		currentAttachment = currentIssue.getAttachment(attachmentId);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.download,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityUtils.showLoadingDialog(getActivity(),
								R.string.downloading_attachment);
						// The task gets the file name and content type up front so the open dialog
						// can show them. The host activity must be an IssueDetailsActivity or the
						// cast fails.
						downloadAttachmentTask = new DownloadAttachmentTask();
						downloadAttachmentTask
								.setActivity((IssueDetailsActivity) getActivity());
						downloadAttachmentTask.setFileName(currentAttachment
								.getFilename());
						downloadAttachmentTask
								.setFileContentType(currentAttachment
										.getContentType());
						downloadAttachmentTask.execute(currentAttachment);
						// The attachment object has already been handed to the task by execute, so
						// the field is released here.
						currentAttachment = null;
					}
				});

		if (deleteAuthorized) {
			builder.setNeutralButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeleteAttachmentDialogFragment fragment = new DeleteAttachmentDialogFragment();
							Bundle data = new Bundle();
							data.putInt(DeleteAttachmentDialogFragment.ATTACHMENT_ID,
									currentAttachment.getId());
							fragment.setArguments(data);
							// Forwarding the target lets a completed delete report back to the
							// fragment that opened this dialog rather than to this one.
							fragment.setTargetFragment(getTargetFragment(),
									getTargetRequestCode());
							fragment.show(getFragmentManager(),
									"deleteAttachmentDialog");
						}
					});
		}
		// Cancel goes through dialog.cancel so that onCancel below runs.
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.handle_attachment_dialog,
				getActivity().findViewById(R.id.layout_root));
		((TextView) layout.findViewById(R.id.handle_attachment_dialog_file_name))
				.setText(currentAttachment.getFilename());
		((TextView) layout.findViewById(R.id.handle_attachment_dialog_size))
				.setText(currentAttachment.getSize() + " bytes");
		((TextView) layout
				.findViewById(R.id.handle_attachment_dialog_content_type))
				.setText(currentAttachment.getContentType());
		((TextView) layout
				.findViewById(R.id.handle_attachment_dialog_date_submitted))
				.setText(ActivityUtils
						.getFormattedDateTimeStringFromDate(currentAttachment
								.getDateSubmitted()));
		// The view shows the file name, the size as a byte count such as "2048 bytes", the content
		// type and the formatted submission date.
		builder.setView(layout);
		builder.setTitle(R.string.attached_file);

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Null until Download is pressed.
		if (downloadAttachmentTask != null) {
			downloadAttachmentTask.cancel(true);
		}
	}
}
