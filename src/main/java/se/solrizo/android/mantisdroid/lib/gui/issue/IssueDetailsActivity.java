/*
 * Gives the details screen its layout and an up-enabled action bar. A cancelled loading dialog
 * becomes a stopped load, a dismissed dialog and a short toast.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

/**
 * Hosts IssueDetailsFragment for the issue in the int extra "issueId".
 */
public class IssueDetailsActivity extends IssueActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // before it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.issue_details);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.issue_details);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Without the fragment the load isn't stopped, but the dialog is still dismissed and the
        // toast still shown.
        IssueDetailsFragment fragment = (IssueDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.issue_details_fragment);
        if (fragment != null) {
            fragment.onCancel(dialog);
        }
        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }
}
