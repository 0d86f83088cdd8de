/*
 * Shows the server's projects as a flat list in which each subproject follows its parent with a
 * repeated marker prepended to its name. A background task fetches the project tree, flattens it
 * depth-first into a fresh adapter, and hands the items to the displayed adapter on the UI thread.
 * It then refreshes the menu and dismisses the loading dialog. After recreation the list is
 * restored from saved state instead of being fetched again. The menu offers refresh and, when
 * general access allows it, project creation. An OK result from the edit or details screen reloads
 * the list.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class ProjectListFragment extends ListFragment implements OnCancelListener
{

    /**
     * Only the most recent fetch is kept here, so onCancel can stop that one.
     */
    private GetProjectsTask getProjectsTask;

    private ProjectListArrayAdapter listAdapter;
    private static final String PROJECTS = "project";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.project_list_fragment, container, false);

        listAdapter = new ProjectListArrayAdapter(inflater.getContext(), R.layout.project_item);
        
        setListAdapter(listAdapter);
        
        // The first creation fetches from the server. A recreation reuses the list saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            populateProjectList();
        } else {
            ArrayList<Project> projects = savedInstanceState.getParcelableArrayList(PROJECTS);
            
            listAdapter.addAll(projects);
            listAdapter.notifyDataSetChanged();
            
            // Refresh the menu now that the projects are restored
            getActivity().invalidateOptionsMenu();
        }

        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The cast holds because the adapter's list is always created as an ArrayList.
        outState.putParcelableArrayList(PROJECTS, (ArrayList<Project>) listAdapter.projects);
    }

    public void populateProjectList()
    {
        // This dialog is dismissed in GetProjectsTask.onPostExecute once the fetch finishes.
        ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_projects);
        
        // Each call starts a new task and overwrites the field, so an earlier task still running
        // can no longer be cancelled through onCancel.
        getProjectsTask = new GetProjectsTask();
        getProjectsTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Code in this fragment only ever makes the new-project item visible; it never hides it.
        inflater.inflate(R.menu.project_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // If we don't have our general auth system, skip all of this as it will be done later
        if (!getProjectActivity().getMantisDroid().isGeneralAuthSystemInitialized()) {
            // Once initialization finishes, ProjectListActivity.handleAuthorization invalidates
            // the menu, and this method runs again with the check passing.
            return;
        }
        
        try {
            // ALL_PROJECTS_ID is passed for this general, not per-project, access level check.
            if (getProjectActivity().getMantisDroid().isAuthorized(FunctionEnum.PROJECT_CREATE, MantisDroid.ALL_PROJECTS_ID)) {
                MenuItem newProjectMenuItem = menu.findItem(R.id.project_list_menu_new_project);
                if (newProjectMenuItem != null) {
                    newProjectMenuItem.setVisible(true);
                }
            }
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(getActivity(), false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.project_list_menu_new_project) {
            Intent intent = new Intent(getActivity(), ProjectEditActivity.class);
            intent.putExtra("id", -1);
            // This request code is shared with the details screen, so a successful return from
            // either one reloads the list.
            startActivityForResult(intent, MantisDroid.PROJECT_LIST_UPDATE);
            return true;
        } else if (itemId == R.id.project_list_menu_refresh_list) {
            populateProjectList();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Both conditions must hold, so backing out of the edit or details screen without an OK
        // result leaves the list as it is.
        if(resultCode == Activity.RESULT_OK
           && requestCode == MantisDroid.PROJECT_LIST_UPDATE) {
            Log.d("onActivityResult", "PROJECT_LIST_UPDATE");
            populateProjectList();
        }
    }

    // Status id 10 is development, view state id 10 is public
    private int getProjectBackgroundDrawable (Value status, Value viewState)
    {
        int drawable;
        
        // Two checks pick one of four drawables. For example, a development project that is not
        // public gets the private development selector.
        if (status.getId() == ProjectEditFragment.DEFAULT_PROJECT_STATUS_DEVELOPMENT) {
            if (viewState.getId() == MantisDroid.VIEW_STATE_PUBLIC_ID) {
                drawable = R.drawable.project_selector_status_public_development;
            } else {
                drawable = R.drawable.project_selector_status_private_development;
            }
        } else {
            if (viewState.getId() == MantisDroid.VIEW_STATE_PUBLIC_ID) {
                drawable = R.drawable.project_selector_status_public_release;
            } else {
                drawable = R.drawable.project_selector_status_private_release;
            }
        }
        
        return drawable;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The item comes from the adapter's own list through its overridden getItem.
        Project project = (Project) l.getAdapter().getItem(position);
        showDetails(project);
    }

    private void showDetails(Project project)
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ProjectDetailsActivity.class);        
        intent.putExtra("projectId", project.getId());
        startActivityForResult(intent, MantisDroid.PROJECT_LIST_UPDATE);
    }
    
    private ProjectActivity getProjectActivity()
    {
        return (ProjectActivity) getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (getProjectsTask != null) {
            getProjectsTask.cancel(true);
        }
    }
    

    /**
     * The adapter keeps its own list and overrides add, addAll, clear, getCount and getItem, so
     * the ArrayAdapter storage is never used. Because these overrides do not notify, callers must
     * call notifyDataSetChanged after changing the list, as onCreateView and onPostExecute do.
     */
    public class ProjectListArrayAdapter extends ArrayAdapter<Project>
    {
        private List<Project> projects = new ArrayList<Project>();
        
        public ProjectListArrayAdapter(Context context, int resource)
        {
            super(context, resource);
        }
        
        @Override
        public void add(Project object) {
            projects.add(object);
        }

        @Override
        public void addAll(Collection<? extends Project> collection)
        {
            for (Project item : collection) {
                projects.add(item);
            }
        }

        @Override
        public void clear() {
            projects.clear();
        }

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Project getItem(int index) {
            return projects.get(index);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
    
            // Child views are looked up once per inflated row and cached in the tag. Recycled rows
            // reuse that cache.
            View row = convertView;
            ViewHolderItem viewHolder;
    
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.project_item, null);

                viewHolder = new ViewHolderItem();
                viewHolder.setName(row.findViewById(R.id.project_item_name));
                viewHolder.setStatus(row.findViewById(R.id.project_item_status));
                viewHolder.setViewStatus(row.findViewById(R.id.project_item_view_status));
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) row.getTag();
            }
    
            Project p = projects.get(position);
    
            // A null entry leaves a recycled row showing its previous contents.
            if (p != null) {
                viewHolder.getName().setText(p.getName());
                viewHolder.getStatus().setText(p.getStatus().getName());
                viewHolder.getViewStatus().setText(p.getViewState().getName());
                // The background is set on every bind because a recycled row may still carry
                // another project's selector.
                row.setBackgroundResource(getProjectBackgroundDrawable(p.getStatus(), p.getViewState()));
            }
    
            return row;
        }

    }
    
    static class ViewHolderItem
    {
        private TextView name;
        private TextView status;
        private TextView viewStatus;

        public TextView getName() {
            return name;
        }

        public void setName(TextView name) {
            this.name = name;
        }

        public TextView getStatus() {
            return status;
        }

        public void setStatus(TextView status) {
            this.status = status;
        }

        public TextView getViewStatus() {
            return viewStatus;
        }

        public void setViewStatus(TextView viewStatus) {
            this.viewStatus = viewStatus;
        }

    }

    private class GetProjectsTask extends AsyncTask<Void, Void, ProjectListArrayAdapter>
    {
        @Override
        protected ProjectListArrayAdapter doInBackground(Void... params) {
                
            MantisBT mantisBT = new MantisBT(getActivity());
            // The projects go into an adapter of their own; the shown one takes them over on the UI
            // thread, in onPostExecute.
            ProjectListArrayAdapter loadedAdapter =
                    new ProjectListArrayAdapter(listAdapter.getContext(), R.layout.project_item);
            
            // The list starts empty, so when a connection or URL exception is caught, the loop
            // adds nothing and an empty adapter is returned.
            List<Project> projectList = new ArrayList<Project>();
            try {
                projectList = mantisBT.getProjects();
            } catch (MantisServiceException e) {
                
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
                }
                
                // Returning the empty adapter makes onPostExecute clear the shown list.
                return loadedAdapter;
            } catch (NoConnectionException e) {
                ActivityUtils.handleNoConnection(getActivity(), false);
            } catch (MalformedURLException e) {
                // Impossible
                Log.d("MalformedURLException", "Impossible exception occured!");
            }
            
            for (Project p : projectList) {
                loadedAdapter.add(p);
                // Top-level projects get no prefix. With marker s, a child becomes " s Name", a
                // grandchild " ss Name" and the next level " ssss Name", because the marker
                // doubles at each depth.
                addSubProjectsToAdapter(p, loadedAdapter, MantisDroid.SUBPROJECT_SYMBOL);
            }
                
                return loadedAdapter;
        }
        
        private void addSubProjectsToAdapter(Project project, ProjectListArrayAdapter adapter, String deepIndicators)
        {
            if (!project.getSubProjects().isEmpty()) {
                for (Project p : project.getSubProjects()) {
                    
                    // This renames the Project object itself, so the prefix is also kept when the
                    // list is saved to the bundle.
                    p.setName(" " + deepIndicators + " " + p.getName());
                        
                        adapter.add(p);
                        
                        // Recursion
                    addSubProjectsToAdapter(p, adapter, deepIndicators + deepIndicators);
                }
            }
        }

        @Override
        protected void onPostExecute(ProjectListArrayAdapter result)
        {
            // Clearing first makes a refresh replace the list instead of appending to it.
            listAdapter.clear();
            listAdapter.addAll(result.projects);
            listAdapter.notifyDataSetChanged();
            // The fragment may have been detached by the time the task ends. getActivity() then
            // returns null, and the menu and dialog steps are skipped.
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                ActivityUtils.dismissLoadingDialog(getActivity());
            }
        }
    }
}
