/*
 * Builds a login help dialog whose text includes the saved MantisBT URL and which offers to send a
 * feedback e-mail. The Send button calls ActivityUtils.sendFeedback. Since getActivity() is typed
 * as FragmentActivity, that resolves to the Activity overload, which casts to AppCompatActivity,
 * so the host must be one.
 */
package se.solrizo.android.mantisdroid.lib.gui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.solrizo.android.mantisdroid.lib.R;

public class LoginHelpDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        // Close only cancels; Send e-mail is the positive action.
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(R.string.send_email,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the activity the fragment is attached to at click time.
                        ActivityUtils.sendFeedback(getActivity());
                    }
                });

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.login_help_dialog,
                getActivity().findViewById(R.id.layout_root));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Shows "?" in the help text when no URL has been saved.
        String mantisURL = prefs.getString("PREF_MANTIS_URL", "?");
        // The login_help_text resource must hold a format specifier for the single URL argument; a
        // second specifier would throw MissingFormatArgumentException.
        final String helpText = String.format(getResources().getString(R.string.login_help_text),
                mantisURL);
        TextView text = layout.findViewById(R.id.login_help_text);
        text.setText(helpText);
        builder.setView(layout);
        builder.setTitle(R.string.app_name);
        return builder.create();
    }

}
