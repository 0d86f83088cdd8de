/*
 * Abstract base fragment for the issue screens that holds the issue, its list of view states and a
 * cancel flag, and shares failure and delete handling. It assumes its host is an IssueActivity,
 * because getIssueActivity casts getActivity() to that type. deleteIssue first drops the issue
 * from the application cache and then shows a DeleteIssueDialogFragment, which gets the issue id
 * under the key "issueId". Both the not-found and the exception handlers leave the screen through
 * the activity's back action.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

/**
 * Code that multiple Fragments need exist here in order to write the code only
 * once.
 * 
 */
public abstract class IssueFragment extends Fragment
{
    private List<Value> viewStates;
    private Issue issue;
    private boolean isCancelled = false;

    public IssueFragment()
    {
        super();
    }

    @Override
    public void onDestroy()
    {
        // Dismissed before super.onDestroy() so a loading dialog shown for this fragment does not
        // outlive it.
        ActivityUtils.dismissLoadingDialog(getActivity());
        super.onDestroy();
    }

    protected void deleteIssue()
    {
        // getIssue() must be non-null here; the same issue's id is read again below for the dialog
        // arguments.
        getIssueActivity().getMantisDroid().removeIssueFromCache(getIssue());

        DeleteIssueDialogFragment deleteIssueDialogFragment =
                new DeleteIssueDialogFragment();
        Bundle args = new Bundle();
        args.putInt("issueId", getIssue().getId());
        deleteIssueDialogFragment.setArguments(args);
        deleteIssueDialogFragment.show(getFragmentManager(),
                "deleteIssueDialog");
    }

    public Issue getIssue()
    {
        return issue;
    }

    public void setIssue(Issue issue)
    {
        this.issue = issue;
    }

    protected void handleIssueNotFound()
    {
        ActivityUtils.makeToast(getActivity(), R.string.issue_not_found,
                Toast.LENGTH_LONG);
        // The toast is queued first, so it stays visible after the back action closes this screen.
        getActivity().onBackPressed();
    }

    protected void handleIssueException()
    {
        getActivity().onBackPressed();
    }

    protected IssueActivity getIssueActivity()
    {
        return (IssueActivity) getActivity();
    }

    public List<Value> getViewStates()
    {
        return viewStates;
    }

    public void setViewStates(List<Value> viewStates)
    {
        this.viewStates = viewStates;
    }

    public boolean isCancelled()
    {
        return isCancelled;
    }

    public void setCancelled(boolean isCancelled)
    {
        this.isCancelled = isCancelled;
    }

}
