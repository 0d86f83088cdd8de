/*
 * Feeds a tabbed view pager with one issue list page per issue type. Each page is a ListFragment
 * whose IssueListArrayAdapter draws issue rows. The constructor builds every page and adapter up
 * front and keeps them in the fragments list, and instantiateItem hands those adapters to
 * fragments that the FragmentManager supplies on its own. Because the adapters' add and clear do
 * not notify, lists must be filled in order: clearAdapters, then add on each adapter, then
 * notifyAdaptersDataSetChanged. The current project id set on the pager decides, together with a
 * flag, whether rows show the issue's project name.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueTypeEnum;
import se.solrizo.android.mantisdroid.lib.entity.Value;

public class IssuesCollectionPagerAdapter extends FragmentPagerAdapter {

    /**
     * Pages in display order, where the pager position is the list index; after the closed page is
     * removed, every later page moves down one position.
     */
    private final List<IssuesFragment> fragments;
    private final Context context;
    /**
     * Project id that the inner adapters compare against each issue's project; it stays 0 until
     * setCurrentProjectId is called.
     */
    private int currentProjectId;

    public IssuesCollectionPagerAdapter(Context context, FragmentManager fm, boolean downloadClosedIssues) {
        super(fm);

        this.context = context;
        fragments = new ArrayList<>();
        // Each fragment is inserted at its type's index, so the indices in values() order must
        // each be at most the list's current size (for example 0, 1, 2 in turn), or add throws
        // IndexOutOfBoundsException.
        for (IssueTypeEnum issueTypeEnum : IssueTypeEnum.values()) {
            IssuesFragment fragment = new IssuesFragment();
            fragment.setTitle(context.getResources().getString(issueTypeEnum.getResourceId()));
            fragment.setListAdapter(new IssueListArrayAdapter(this.context, R.layout.issue_item));
            fragments.add(issueTypeEnum.getIndex(), fragment);
        }

        if (!downloadClosedIssues) {
            // Removal happens only after every page exists, so CLOSED.getIndex() still points at
            // the closed page.
            removeClosedIssuesFragment();
        }
    }

    @Override
    public IssuesFragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When the FragmentManager already holds a fragment for this position, such as one
        // restored after the activity was recreated, the base class returns it instead of calling
        // getItem; that instance is not the one in fragments and carries no adapter or title.
        IssuesFragment fragment = (IssuesFragment) super.instantiateItem(container, position);
        if (fragment.getAdapter() == null) {
            IssuesFragment item = getItem(position);
            // Sharing the constructor-built adapter means later calls to clearAdapters and
            // notifyAdaptersDataSetChanged, which only walk fragments, also reach the page on
            // screen.
            fragment.setListAdapter(item.getAdapter());
            fragment.setTitle(item.getTitle());
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    /**
     * Only empties each adapter's own list; nothing is redrawn until notifyAdaptersDataSetChanged
     * is called.
     */
    public void clearAdapters() {
        for (IssuesFragment fragment : fragments) {
            fragment.getAdapter().clear();
        }
    }

    public void notifyAdaptersDataSetChanged() {
        for (IssuesFragment fragment : fragments) {
            fragment.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Takes effect when rows are next drawn, so visible rows change only after
     * notifyAdaptersDataSetChanged.
     */
    public void setDisplayProjectNameInListItems(boolean displayProjectNameInListItems) {
        for (IssuesFragment fragment : fragments) {
            fragment.getAdapter().setDisplayProjectNameInListItems(displayProjectNameInListItems);
        }
    }

    /**
     * Read by isIssueInSubProject; rows already drawn keep the old result until they are redrawn.
     */
    public void setCurrentProjectId(int currentProjectId) {
        this.currentProjectId = currentProjectId;
    }

    /**
     * Removes by position, so it works as intended only once: a second call would drop whichever
     * page then sits at that index. Being final, a subclass cannot change what the constructor
     * runs here.
     */
    public final void removeClosedIssuesFragment() {
        fragments.remove(IssueTypeEnum.CLOSED.getIndex());
    }

    /**
     * One page of the pager; the title is a plain field and is not saved with the fragment state,
     * which is why instantiateItem copies it back.
     */
    public static class IssuesFragment extends ListFragment {

        private String title;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.issues_list_fragment, container, false);
        }


        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Launch details activity
            Issue issue = (Issue) l.getAdapter().getItem(position);
            showDetails(issue);
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public IssueListArrayAdapter getAdapter() {
            return (IssueListArrayAdapter) this.getListAdapter();
        }

        private void showDetails(Issue issue) {
            Intent intent = new Intent();
            intent.setClass(this.getActivity(), IssueDetailsActivity.class);
            // Only the issue id travels to the details screen, under the key issueId.
            intent.putExtra("issueId", issue.getId());
            // The request code is not compared: IssueListActivity.onActivityResult reloads the
            // list on any OK result.
            this.startActivityForResult(intent, IssueListActivity.DETAILS_ACTIVITY_RETURNED);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolderItem {
        private TextView id;
        private ImageView priority;
        private ImageView attachment;
        private TextView summary;
        private TextView details;

        public TextView getId() {
            return id;
        }

        public void setId(TextView id) {
            this.id = id;
        }

        public ImageView getPriority() {
            return priority;
        }

        public void setPriority(ImageView priority) {
            this.priority = priority;
        }

        public ImageView getAttachment() {
            return attachment;
        }

        public void setAttachment(ImageView attachment) {
            this.attachment = attachment;
        }

        public TextView getSummary() {
            return summary;
        }

        public void setSummary(TextView summary) {
            this.summary = summary;
        }

        public TextView getDetails() {
            return details;
        }

        public void setDetails(TextView details) {
            this.details = details;
        }
    }

    /**
     * An inner class, so it can read the pager's context and currentProjectId. Issues live in its
     * own list: only add, clear, getCount and getItem use that list, none of them notify
     * observers, and the superclass storage stays empty.
     */
    public class IssueListArrayAdapter extends ArrayAdapter<Issue> {

        private static final String DELIMITER_SIGN = " - ";
        private final List<Issue> issues;
        private boolean displayProjectNameInListItems = false;

        public IssueListArrayAdapter(Context context, int textViewResourceId) {
            // The layout id given here is not used to draw rows, because getView inflates
            // issue_item itself.
            super(context, textViewResourceId);
            this.issues = new ArrayList<>();
        }

        @Override
        public void add(Issue object) {
            issues.add(object);
        }

        @Override
        public void clear() {
            issues.clear();
        }

        @Override
        public int getCount() {
            return this.issues.size();
        }

        @Override
        public Issue getItem(int index) {
            return this.issues.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolderItem viewHolder;
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // given a holder; otherwise the holder attached at that earlier inflation is reused.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.issue_item, null);
                viewHolder = new ViewHolderItem();
                viewHolder.setId(row.findViewById(R.id.issue_item_id));
                viewHolder.setPriority(row.findViewById(R.id.issue_item_priority));
                viewHolder.setAttachment(row.findViewById(R.id.issue_item_attachment));
                viewHolder.setSummary(row.findViewById(R.id.issue_item_summary));
                viewHolder.setDetails(row.findViewById(R.id.issue_item_details));
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) row.getTag();
            }
            Issue issue = issues.get(position);
            if (issue != null) {
                // Zero-pads the id to six digits, so 42 becomes 000042.
                viewHolder.getId().setText(String.format("%06d", issue.getId()));
                viewHolder.getPriority().setImageResource(getPriorityDrawableFromPriorityValue(issue.getPriority()));
                // Both branches are needed because a recycled row may still show the previous
                // issue's icon; INVISIBLE keeps the icon's space, so the rest of the row does not
                // shift.
                if (issue.hasAttachment()) {
                    viewHolder.getAttachment().setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getAttachment().setVisibility(View.INVISIBLE);
                }
                viewHolder.getSummary().setText(issue.getSummary());
                // Builds "category - last updated - target version" and leaves out the last part
                // and its delimiter when the target version is empty; getTargetVersion must not
                // return null.
                StringBuilder details = new StringBuilder();
                details.append(issue.getCategory());
                details.append(DELIMITER_SIGN);
                details.append(getFormattedDateStringFromDate(issue.getLastUpdated()));

                if (!issue.getTargetVersion().isEmpty()) {
                    details.append(DELIMITER_SIGN);
                    details.append(issue.getTargetVersion());
                }

                viewHolder.getDetails().setText(details.toString());
                // Adds, updates or removes the project name view, since a recycled row may carry
                // one left from another issue.
                displayProjectNameInListItems(row, issue);
                row.setBackgroundResource(getIssueBackgroundDrawable(issue.getStatus()));
            }
            return row;
        }

        private boolean isIssueInSubProject(Issue issue) {
            // Any issue whose project id differs from the pager's current id counts as from a
            // sub-project; for example, current id 5 and issue project 7 gives true.
            return issue.getProject().getId() != currentProjectId;
        }

        private void displayProjectNameInListItems(View row, Issue issue) {
            // The project view is created at runtime and given the issue_item_project id, so a
            // recycled row finds it again here.
            TextView projectName = row.findViewById(R.id.issue_item_project);
            LinearLayout infoLayout = row.findViewById(R.id.issue_item_info_layout);
            // When the name is not wanted and no view exists, none of the branches runs and the
            // row is left unchanged.
            if (isDisplayProjectNameInListItems(issue) && projectName == null) {
                // Add a project name text view
                projectName = new TextView(this.getContext());
                projectName.setId(R.id.issue_item_project);
                projectName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                projectName.setGravity(Gravity.CENTER_VERTICAL);
                // Index 2 puts the name after the first two children of the info layout, so that
                // layout must already hold at least two children.
                infoLayout.addView(projectName, 2);
                projectName.setText(issue.getProject().getName());
            } else if (isDisplayProjectNameInListItems(issue) && projectName != null) {
                // Change project name text
                projectName.setText(issue.getProject().getName());
            } else if (!isDisplayProjectNameInListItems(issue) && projectName != null) {
                // Remove project name text view
                infoLayout.removeView(projectName);
            }
        }

        private CharSequence getFormattedDateStringFromDate(Date date) {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared.
            // Locale.ROOT keeps the output digits the same whatever the device locale, and the
            // device time zone is used. date must not be null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            return dateFormat.format(date);
        }

        private int getPriorityDrawableFromPriorityValue(Value priority) {
            // PRIORITY_NONE and any priority id not listed show a blank icon.
            switch (priority.getId()) {
                case MantisDroid.PRIORITY_3:
                    return R.drawable.priority_3;
                case MantisDroid.PRIORITY_2:
                    return R.drawable.priority_2;
                case MantisDroid.PRIORITY_1:
                    return R.drawable.priority_1;
                case MantisDroid.PRIORITY_NORMAL:
                    return R.drawable.priority_normal;
                case MantisDroid.PRIORITY_LOW:
                    return R.drawable.priority_low_1;
                case MantisDroid.PRIORITY_NONE:
                    return R.drawable.blank;
                default:
                    //no priority set
                    return R.drawable.blank;
            }
        }

        private int getIssueBackgroundDrawable(Value status) {
            // Any status id not listed here gets the "other" selector.
            switch (status.getId()) {
                case MantisDroid.STATUS_ASSIGNED:
                    return R.drawable.issue_selector_status_assigned;
                case MantisDroid.STATUS_CONFIRMED:
                    return R.drawable.issue_selector_status_confirmed;
                case MantisDroid.STATUS_ACKNOWLEDGED:
                    return R.drawable.issue_selector_status_acknowledged;
                case MantisDroid.STATUS_FEEDBACK:
                    return R.drawable.issue_selector_status_feedback;
                case MantisDroid.STATUS_NEW:
                    return R.drawable.issue_selector_status_new;
                case MantisDroid.STATUS_RESOLVED:
                    return R.drawable.issue_selector_status_resolved;
                case MantisDroid.STATUS_CLOSED:
                    return R.drawable.issue_selector_status_closed;
                default:
                    return R.drawable.issue_selector_status_other;
            }
        }

        public boolean isDisplayProjectNameInListItems(Issue issue) {
            // Issues from another project show their project name even when the flag is off.
            return this.displayProjectNameInListItems || isIssueInSubProject(issue);
        }

        public void setDisplayProjectNameInListItems(boolean displayProjectNameInListItems) {
            this.displayProjectNameInListItems = displayProjectNameInListItems;
        }
    }
}
