/*
 * Shows a not-licensed dialog that points the user to the store and lets the host activity handle
 * buying. The host must implement DialogInterface.OnClickListener for the Buy button and
 * View.OnClickListener for the store image; both are cast from getActivity() when the dialog is
 * built. The Close button also finishes the host activity.
 */
package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;

public class NotLicensedDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Only the Close button finishes the activity; cancelling with Back,
                        // allowed by setCancelable(true), just closes the dialog.
                        getActivity().finish();
                    }
                });
        // The host receives the click with which set to DialogInterface.BUTTON_POSITIVE.
        builder.setPositiveButton(R.string.buy_button,
                (DialogInterface.OnClickListener) getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.not_licensed_dialog,
                getActivity().findViewById(R.id.layout_root));
        TextView text = layout.findViewById(R.id.not_licensed_dialog_info);
        text.setText(getActivity().getString(R.string.download_from_play_store));

        ImageView getOnPlayButton = layout.findViewById(R.id.get_it_on_play_image);
        // Taps on the store badge go to the same host activity as View clicks.
        getOnPlayButton.setOnClickListener((View.OnClickListener) getActivity());

        builder.setView(layout);
        builder.setTitle(R.string.not_licensed);
        return builder.create();
    }
}
