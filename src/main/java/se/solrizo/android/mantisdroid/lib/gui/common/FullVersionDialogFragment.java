package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;

/**
 * Offers the full version from the store. The hosting activity must implement both
 * DialogInterface.OnClickListener (the buy button) and View.OnClickListener (the store image).
 */
public class FullVersionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(R.string.buy_button,
                (DialogInterface.OnClickListener) getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.not_licensed_dialog,
                (ViewGroup) getActivity().findViewById(R.id.layout_root));
        TextView text = layout.findViewById(R.id.not_licensed_dialog_info);
        text.setText(getActivity().getString(R.string.download_from_play_store));

        ImageView getOnPlayButton = layout.findViewById(R.id.get_it_on_play_image);
        getOnPlayButton.setOnClickListener((View.OnClickListener) getActivity());

        builder.setView(layout);
        builder.setTitle(R.string.get_full_version);
        return builder.create();
    }
}
