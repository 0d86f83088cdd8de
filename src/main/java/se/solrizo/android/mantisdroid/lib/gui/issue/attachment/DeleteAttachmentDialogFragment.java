/*
 * Confirms the deletion of one attachment, whose id arrives in the fragment arguments. On Yes it
 * shows a loading dialog and starts a DeleteAttachmentTask that carries this dialog's target
 * fragment and request code. Cancelling the dialog cancels that task if one was started.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueDetailsActivity;

public class DeleteAttachmentDialogFragment extends DialogFragment implements
	OnCancelListener {

	protected static final String ATTACHMENT_ID = "attachmentId";
	private int attachmentId;
	private DeleteAttachmentTask deleteAttachmentTask;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle data = getArguments();
		// Kept in a field because the Yes listener reads it later, when the task is started.
		attachmentId = data.getInt(ATTACHMENT_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_delete_attachment)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ActivityUtils.showLoadingDialog(getActivity(), R.string.deleting);
						deleteAttachmentTask = new DeleteAttachmentTask();
						deleteAttachmentTask.setActivity((IssueDetailsActivity)getActivity());
						// Passing on the target lets the task report a successful delete directly
						// to the fragment that asked for it.
						deleteAttachmentTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
						deleteAttachmentTask.execute(attachmentId);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The task is created only when Yes is pressed, so a cancel before that finds null here.
		if (deleteAttachmentTask != null) {
			deleteAttachmentTask.cancel(true);
		}
	}

}
