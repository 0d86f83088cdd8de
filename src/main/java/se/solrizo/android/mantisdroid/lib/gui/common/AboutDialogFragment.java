/*
 * Builds the About dialog from an inflated layout, filling it with the installed version name and
 * fixed informational texts. onCreateDialog reads the version from the package manager and
 * prefixes it with a label. It then sets each text view and hands the view to the builder. The
 * host activity must implement View.OnClickListener, because clicks on the file manager text are
 * forwarded to it by a cast; any other host throws ClassCastException while the dialog is built.
 */
package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;

public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an attached fragment, since getActivity() supplies the context here and below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() also fires any cancel listener, just as
                        // Back or an outside tap would.
                        dialog.cancel();
                    }
                });

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // If the activity has no view with id layout_root, the parent passed here is null and the
        // layout is inflated on its own.
        View layout = inflater.inflate(R.layout.about_dialog,
                getActivity().findViewById(R.id.layout_root));

        TextView appVersion = layout.findViewById(R.id.about_dialog_app_version);
        // Starts empty, so a failed package lookup leaves the version line blank instead of
        // showing a label with no number.
        String appVersionString = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            // Result is the localized label, one space, then versionName from the package info.
            appVersionString += getActivity().getString(R.string.app_version_label)
                    + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen, do nothing.
        }
        appVersion.setText(appVersionString);

        TextView textVersionInfo = layout.findViewById(R.id.about_dialog_version_info);
        textVersionInfo.setText(R.string.about_version_info);

        TextView textMarket = layout.findViewById(R.id.about_dialog_file_manager);
        textMarket.setText(R.string.about_file_manager);
        // Clicks are handled by the hosting activity.
        textMarket.setOnClickListener((View.OnClickListener) getActivity());

        TextView textProduct = layout.findViewById(R.id.about_dialog_product_links);
        textProduct.setText(R.string.about_product_links);

        TextView textDisclaimer = layout.findViewById(R.id.about_dialog_disclaimer);
        textDisclaimer.setText(R.string.about_disclaimer);

        builder.setView(layout);
        builder.setTitle(R.string.app_name);
        return builder.create();
    }
}
