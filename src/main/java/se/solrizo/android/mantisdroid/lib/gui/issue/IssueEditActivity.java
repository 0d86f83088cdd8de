/*
 * Sets up the edit screen with an up button and a title chosen from the "id" extra. When the
 * loading dialog is cancelled, the fragment reacts first, then the dialog closes, a toast shows
 * and the screen is left.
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
 * Hosts IssueEditFragment. An int extra "id" above 0 edits that issue; -1, 0 or none, as in text
 * shared from another app, reports a new one.
 */
public class IssueEditActivity extends IssueActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is added, so this has to stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.issue_edit);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A missing extra falls back to -1, so it gets the report title, the same as 0; for
        // example, id 7 gets the edit title.
        actionBar.setTitle(getIntent().getIntExtra("id", -1) > 0 ? R.string.edit_issue : R.string.report_issue);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The fragment is looked up by its layout id and may be absent, so the null check lets the
        // activity still clean up and leave.
        IssueEditFragment fragment = (IssueEditFragment) getSupportFragmentManager().findFragmentById(R.id.issue_edit_fragment);
        if (fragment != null) {
            fragment.onCancel(dialog);
        }
        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
        // Cancelling a load leaves this screen entirely rather than showing a half-filled form.
        onBackPressed();
    }
}
