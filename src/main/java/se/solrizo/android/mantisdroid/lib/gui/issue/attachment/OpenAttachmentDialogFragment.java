/*
 * Shows where a downloaded attachment was stored and, on Open, asks another app to view it. The
 * file path comes from the arguments and is turned into a content URI through FileProvider. That
 * URI is sent in an ACTION_VIEW intent with a read grant and a MIME type guessed from the file
 * extension.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class OpenAttachmentDialogFragment extends DialogFragment {

	public static final String FILE_NAME = "fileName";
	public static final String FILE_CONTENT_TYPE = "fileContentType";
	private String fileName;
	private String fileContentType;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle data = getArguments();
		// Both keys are optional, and a missing one leaves its field null.
		if (data.containsKey(FILE_NAME)) {
			this.fileName = data.getString(FILE_NAME);
		}
		if (data.containsKey(FILE_CONTENT_TYPE)) {
			this.fileContentType = data.getString(FILE_CONTENT_TYPE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.open,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(fileName);
						String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
						String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						if (mime == null) {
							mime = "*/*";
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// FileProvider throws IllegalArgumentException unless a provider with the
						// authority "<package>.fileprovider" is declared and its configured paths
						// cover this file.
						Uri data = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", file);
						intent.setDataAndType(data, mime);
						// Without the read grant the receiving app could not open the content URI.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							ActivityUtils.makeToast(getActivity(), R.string.error_no_file_handler_found, Toast.LENGTH_LONG);
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.open_attachment_dialog,
				getActivity().findViewById(R.id.layout_root));
		((TextView) layout
				.findViewById(R.id.open_attachment_dialog_download_path))
				.setText(fileName);
		builder.setView(layout);
		builder.setTitle(R.string.open_attachment);

		return builder.create();
	}
}
