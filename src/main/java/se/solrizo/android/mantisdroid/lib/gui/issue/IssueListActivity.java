/*
 * Loads the project list and then the selected project's issues from the MantisBT service on
 * background tasks, and sorts every issue into the tab lists of an IssuesCollectionPagerAdapter.
 * Projects fill an action bar drop-down, and picking one calls onNavigationItemSelected, which
 * downloads issues again only when the index differs from previousProjectIndex. The fields
 * projects, allIssues, isInitialized, isAuthHandled and isCancelled are shared between the UI
 * thread and the AsyncTask subclasses. The report menu item is enabled only once both this screen
 * and the application's general auth system are ready; StartupWaitTask polls for the latter. After
 * a configuration change, projects and issues are restored from the saved bundle instead of being
 * fetched again.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.AccessLevelEnum;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueTypeEnum;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

/**
 * Activity that shows projects and issues.
 * 
 */
public class IssueListActivity extends AppCompatActivity
        implements ActionBar.OnNavigationListener,
        DialogInterface.OnCancelListener
{

    /**
     * Kept as a string because the day-limit preference is read with getString; it is also the
     * parse fallback when the stored value is not a number.
     */
    public static final String TWO_WEEKS_IN_DAYS = "14";
    /**
     * PROJECTS, ISSUES and PREVIOUS_PROJECT_INDEX are the bundle keys written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String PROJECTS = "projects";
    private static final String ISSUES = "issues";
    private static final String PREVIOUS_PROJECT_INDEX =
            "previousProjectIndex";

    public static final int REPORT_ISSUE_ACTIVITY_RETURNED = 2;
    public static final int DETAILS_ACTIVITY_RETURNED = 1;

    /**
     * Page size passed to getIssuesByProject; GetIssuesTask keeps asking for pages until one comes
     * back empty.
     */
    private static final int NUMBER_OF_ISSUES_PER_PAGE = 100;

    /**
     * Last page fetched, written on the background thread by GetIssuesTask; onProgressUpdate reads
     * the published page instead of this field.
     */
    private List<Issue> issues;
    /**
     * Every issue loaded for the current project, gathered across pages on the UI thread; it is
     * what gets saved to the bundle and is cleared by populateIssuesList.
     */
    private List<Issue> allIssues = new ArrayList<Issue>();
    private List<Project> projects;
    private ArrayAdapter<String> projectAdapter;

    /**
     * Set by onCancel and reset at the start of each task; tasks check it after a service error so
     * a cancelled load stays silent.
     */
    private boolean isCancelled = false;
    private MantisDroid mantisDroid;
    private GetIssuesTask getIssuesTask;
    private GetProjectsTask getProjectsTask;
    private IssuesCollectionPagerAdapter issuesCollectionPagerAdapter;
    private ActionBar actionBar;

    /**
     * Age limit in days for the recently modified tab, read from preferences in onCreate.
     */
    private int dayLimitRecentlyModifiedIssues;
    /**
     * User id from preferences, -1 when none is stored; matched against handler and reporter ids
     * when sorting issues.
     */
    private int currentUserId;

    private ProgressDialog loadingDialog;
    private boolean showClosedIssuesPage;
    /**
     * Makes handleAuthorization refresh the menu at most once per resume; onResume resets it.
     */
    private boolean isAuthHandled = false;

    /**
     * True once projects are restored or loaded, or an issue load has finished; gates both
     * handleAuthorization and the report menu item.
     */
    private boolean isInitialized = false;

    private boolean displayProjectNameInListItems;

    /**
     * Index of the previously selected project. The issues are only reloaded
     * when a different project gets selected; -1 forces a reload.
     */
    private int previousProjectIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.issue_list);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Preferences are read before the pager adapter is built, because the adapter takes
        // showClosedIssuesPage and issue sorting uses the user id and the day limit.
        getUserIdFromPreferences();
        getDayLimitRecentlyModifiedIssuesFromPreferences();
        getShowClosedIssuesPageFromPreferences();

        // ViewPager and its adapters use support library fragments, so
        // we must use getSupportFragmentManager.
        issuesCollectionPagerAdapter =
                new IssuesCollectionPagerAdapter(this,
                        getSupportFragmentManager(), showClosedIssuesPage);
        final ViewPager viewPager =
                findViewById(R.id.issue_list_pager);
        viewPager.setAdapter(issuesCollectionPagerAdapter);

        // The bundle carries PROJECTS only when projects were loaded before the configuration
        // change; otherwise everything is fetched from the service.
        if (savedInstanceState == null
                || !savedInstanceState.containsKey(PROJECTS))
        {
            populateProjectSpinner();
        }
        else
        {
            // Restored data counts as initialized, so authorization handling does not wait for a
            // fresh load.
            isInitialized = true;
            projects = savedInstanceState.getParcelableArrayList(PROJECTS);
            projectAdapter =
                    new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_dropdown_item);
            for (Project project : projects)
            {
                projectAdapter.add(project.getName());
            }

            actionBar.setListNavigationCallbacks(projectAdapter, this);
            // Reselects the project whose name is stored in preferences;
            // getPreviouslyChosenProjectIndexFromPreferences needs projects, which was assigned
            // just above.
            actionBar.setSelectedNavigationItem(getPreviouslyChosenProjectIndexFromPreferences());

            allIssues = savedInstanceState.getParcelableArrayList(ISSUES);
            // The new pager adapter starts with empty tabs, so the restored issues are sorted into
            // them again.
            addIssuesToCorrectIssueList(allIssues);
            // Restoring the index lets a reselection of the same project reuse the restored issues
            // instead of downloading them.
            previousProjectIndex =
                    savedInstanceState.getInt(PREVIOUS_PROJECT_INDEX);
        }

        // The application object must be a MantisDroid, otherwise this cast throws.
        setMantisDroid((MantisDroid) getApplication());

        mantisDroid.setPreviousDeviceOrientationFromActivity(this);
        ActivityUtils.initOrientationEventListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The index is always saved, but projects and issues only once projects exist; they are
        // copied into ArrayLists because putParcelableArrayList accepts only that type.
        outState.putInt(PREVIOUS_PROJECT_INDEX, previousProjectIndex);
        if (projects != null)
        {
            outState.putParcelableArrayList(PROJECTS,
                    new ArrayList<Project>(projects));
            outState.putParcelableArrayList(ISSUES,
                    new ArrayList<Issue>(allIssues));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityUtils.handleLicense(this, getMantisDroid());
        // Reset on every resume so authorization is checked again and the menu is rebuilt.
        isAuthHandled = false;
        try
        {
            initAuthSystem();
        }
        catch (NoConnectionException e)
        {
            ActivityUtils.handleNoConnection(this, true);
        }
    }

    private void initAuthSystem() throws NoConnectionException
    {
        // While the general auth system is not ready, access levels are initialized and a blocking
        // dialog is shown while StartupWaitTask waits; if it is ready, authorization is handled
        // right away.
        if (!getMantisDroid().isGeneralAuthSystemInitialized()
                && !isAuthHandled)
        {
            getMantisDroid().initGeneralUserAccessLevels();
            ActivityUtils.showLoadingDialog(this,
                    R.string.checking_authorization,
                    new AuthSystemInitOnCancelListener());
            new StartupWaitTask().execute();
        }
        else if (!isAuthHandled)
        {
            handleAuthorization();
        }
    }

    /**
     * Call this if the general auth system has been initialized, and the
     * current activity has been initialized.
     */
    private void handleAuthorization()
    {
        // Called from both tasks' onPostExecute and from StartupWaitTask, so whichever finishes
        // last finds all three conditions true; invalidateOptionsMenu then leads to
        // onPrepareOptionsMenu.
        if (isInitialized && getMantisDroid().isGeneralAuthSystemInitialized()
                && !isAuthHandled)
        {
            isAuthHandled = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onDestroy()
    {
        ActivityUtils.dismissLoadingDialog(this);
        super.onDestroy();
    }

    private void getUserIdFromPreferences()
    {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        currentUserId = sharedPreferences.getInt("PREF_USER_ID", -1);
    }

    private void getDayLimitRecentlyModifiedIssuesFromPreferences()
    {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as text; a value such as "abc" throws NumberFormatException and
        // the limit falls back to 14.
        String dayLimitRecentlyModifiedIssuesString =
                sharedPreferences.getString("PREF_DAY_LIMIT_RECENTLY_MODIFIED",
                        TWO_WEEKS_IN_DAYS);

        try
        {
            dayLimitRecentlyModifiedIssues =
                    Integer.parseInt(dayLimitRecentlyModifiedIssuesString);
        }
        catch (NumberFormatException e)
        {
            dayLimitRecentlyModifiedIssues =
                    Integer.parseInt(TWO_WEEKS_IN_DAYS);
        }
    }

    private void getShowClosedIssuesPageFromPreferences()
    {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        showClosedIssuesPage =
                sharedPreferences.getBoolean("PREF_SHOW_CLOSED_ISSUES_PAGE",
                        false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.issue_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Only made visible when both are ready and the user may create issues for all projects; a
        // lost connection shows the no-connection handling and leaves the item as inflated.
        if (isInitialized && getMantisDroid().isGeneralAuthSystemInitialized())
        {
            try
            {
                if (getMantisDroid().isAuthorized(FunctionEnum.ISSUE_CREATE,
                        MantisDroid.ALL_PROJECTS_ID))
                {
                    MenuItem reportIssueMenuItem =
                            menu.findItem(R.id.issue_list_menu_report_issue);

                    if (reportIssueMenuItem != null)
                    {
                        reportIssueMenuItem.setVisible(true);
                    }
                }
            }
            catch (NoConnectionException e)
            {
                ActivityUtils.handleNoConnection(this, false);
            }
        }

        return true;
    }

    private void populateProjectSpinner()
    {
        // Shown before the task starts; its cancel callback is onCancel in this activity, which
        // stops the running tasks.
        ActivityUtils.showLoadingDialog(this, R.string.loading_projects);
        getProjectsTask = new GetProjectsTask();
        getProjectsTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            super.onBackPressed();
            return true;
        }
        else if (itemId == R.id.issue_list_menu_report_issue)
        {
            Intent tempIntent =
                    new Intent(IssueListActivity.this, IssueEditActivity.class);
            // Passes -1 as the "id" extra rather than the id of an existing issue.
            tempIntent.putExtra("id", -1);
            this.startActivityForResult(tempIntent, MantisDroid.ISSUE_LIST_UPDATE);
            return true;
        }
        else if (itemId == R.id.issue_list_menu_refresh_list)
        {
            refreshProjectsAndIssues();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the list and cache untouched.
        if (resultCode == RESULT_OK)
        {
            // The activity that finished added something to the cache. Clear
            // the list.
            mantisDroid.clearIssuesCache();

            int previouslyChosenProjectIndex =
                    getPreviouslyChosenProjectIndexFromPreferences();

            // A changed selection reloads through onNavigationItemSelected; when the stored
            // project is already selected, setting it again would not trigger a reload, so the
            // list is filled directly.
            if (actionBar.getSelectedNavigationIndex() != previouslyChosenProjectIndex)
            {
                // Setting this causes onNavigationItemSelected to be called
                // which populates the list.
                actionBar.setSelectedNavigationItem(previouslyChosenProjectIndex);
            }
            else
            {
                populateIssuesListWithProjectFromPreferences();
            }
        }
    }

    private void refreshProjectsAndIssues()
    {
        clearIssuesList();
        // With -1, any project selected after the project list reloads counts as a change, so its
        // issues are downloaded again.
        previousProjectIndex = -1;
        populateProjectSpinner();
    }

    private void populateIssuesList(int id)
    {
        ActivityUtils.showLoadingDialog(this, R.string.loading_issues);
        // The cache, the tab adapters and allIssues are emptied first so new pages are not
        // appended to another project's issues.
        clearIssuesList();
        allIssues.clear();
        getIssuesTask = new GetIssuesTask();
        getIssuesTask.execute(id);
    }

    public void populateIssuesListWithProjectFromPreferences()
    {
        // Needs projects to be loaded; an unmatched name falls back to index 0.
        populateIssuesList(projects.get(getPreviouslyChosenProjectIndexFromPreferences()).getId());
    }

    private class GetIssuesTask extends AsyncTask<Integer, List<Issue>, Void>
    {
        @Override
        protected Void doInBackground(Integer... projectId)
        {
            isCancelled = false;
            MantisBT mantisBt = new MantisBT(IssueListActivity.this);
            // Pages start at 1. With 250 issues and 100 per page, pages 1 to 3 return 100, 100 and
            // 50, page 4 returns none and the loop stops after four requests.
            int pageNumber = 1;
            boolean morePages = true;

            while (morePages)
            {
                try
                {
                    issues = mantisBt.getIssuesByProject(projectId[0],
                            pageNumber, NUMBER_OF_ISSUES_PER_PAGE, true);
                }
                catch (MantisServiceException e)
                {
                    // A cancelled load fails here and ends without a toast.
                    if (isCancelled)
                    {
                        return null;
                    }

                    // The access level is fetched to tell an account with only viewer rights on
                    // this project apart from other service errors.
                    AccessLevelEnum accessLevel;
                    try
                    {
                        accessLevel =
                                mantisBt.getUserAccessLevelForProject(mantisBt.getUserName(),
                                        projectId[0]);
                    }
                    catch (NoConnectionException e1)
                    {
                        ActivityUtils.handleNoConnection(IssueListActivity.this,
                                false);
                        return null;
                    }
                    catch (MalformedURLException e1)
                    {
                        Log.d("MalformedURLException",
                                "Impossible exception occured!");
                        return null;
                    }

                    // Viewers get a toast and are moved to index 0 (All projects); the action bar
                    // is changed through runOnUiThread because this code runs on the background
                    // thread.
                    if (accessLevel == AccessLevelEnum.VIEWER)
                    {
                        ActivityUtils.makeToast(IssueListActivity.this,
                                R.string.access_level_viewer_for_selected_project,
                                Toast.LENGTH_LONG);

                        // Don't let them access this project.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                actionBar.setSelectedNavigationItem(0);
                            }
                        });
                        return null;
                    }
                    else if (e.getMessage() != null && !e.getMessage().isEmpty())
                    {
                        ActivityUtils.makeToast(IssueListActivity.this,
                                e.getMessage(), Toast.LENGTH_LONG);
                        return null;
                    }
                    else
                    {
                        ActivityUtils.makeToast(IssueListActivity.this,
                                R.string.error_ws_error, Toast.LENGTH_LONG);
                        return null;
                    }
                }
                catch (NoConnectionException e)
                {
                    ActivityUtils.handleNoConnection(IssueListActivity.this,
                            false);
                    return null;
                }
                catch (MalformedURLException e1)
                {
                    Log.d("MalformedURLException",
                            "Impossible exception occured!");
                    return null;
                }

                // Hands this page to onProgressUpdate on the UI thread, so tabs fill page by page;
                // the final empty page is published too and adds nothing.
                publishProgress(issues);

                if (issues.size() == 0)
                {
                    morePages = false;
                }
                else
                {
                    ++pageNumber;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(List<Issue>... tempIssues)
        {
            // Reads the published page, not the field issues, which a later page may already
            // have overwritten.
            allIssues.addAll(tempIssues[0]);
            addIssuesToCorrectIssueList(tempIssues[0]);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread after the loop and after each early return, so the loading
            // dialog is dismissed after errors as well.
            isInitialized = true;
            handleAuthorization();
            // Both the pager and each tab's list adapter are notified so new pages and items show
            // up.
            issuesCollectionPagerAdapter.notifyDataSetChanged();
            issuesCollectionPagerAdapter.notifyAdaptersDataSetChanged();
            ActivityUtils.dismissLoadingDialog(IssueListActivity.this);
        }
    }

    private class GetProjectsTask
            extends AsyncTask<Void, Void, ArrayAdapter<String>>
    {
        /** Filled off the UI thread; onPostExecute makes it the projects the UI thread reads. */
        private final List<Project> loadedProjects = new ArrayList<Project>();

        @Override
        protected ArrayAdapter<String> doInBackground(Void... params)
        {
            isCancelled = false;
            MantisBT mantisBt = new MantisBT(IssueListActivity.this);
            // Built off the UI thread; its positions match loadedProjects, which is why
            // projects.get(itemPosition) in onNavigationItemSelected returns the chosen project.
            projectAdapter =
                    new ArrayAdapter<String>(IssueListActivity.this,
                            android.R.layout.simple_spinner_dropdown_item);

            // A project with ALL_PROJECTS_ID is always added first, so index 0 means all projects
            // throughout this activity.
            Project allProjects = new Project();
            allProjects.setId(MantisDroid.ALL_PROJECTS_ID);
            allProjects.setName(getResources().getString(R.string.all_projects));
            loadedProjects.add(allProjects);

            try
            {
                for (Project project : mantisBt.getProjects())
                {
                    loadedProjects.add(project);
                    // Sub-projects are added depth-first right after their parent, matching the
                    // order of the drop-down.
                    addSubProjectsToList(project, loadedProjects, MantisDroid.SUBPROJECT_SYMBOL);
                }
            }
            catch (MantisServiceException e)
            {
                // The loading dialog is dismissed here since this error path leads to no issue
                // load.
                ActivityUtils.dismissLoadingDialog(IssueListActivity.this);

                if (!isCancelled)
                {
                    if (e.getMessage() != null && !e.getMessage().isEmpty())
                    {
                        ActivityUtils.makeToast(IssueListActivity.this,
                                e.getMessage(), Toast.LENGTH_LONG);
                    }
                    else
                    {
                        ActivityUtils.makeToast(IssueListActivity.this,
                                R.string.error_ws_error, Toast.LENGTH_LONG);
                    }
                    // Falls through to the loop, so the spinner still shows "All projects".
                }
                else
                {
                    // onCancel also called cancel(true) on this task, so onPostExecute is skipped
                    // and projects are not replaced.
                    return null;
                }
            }
            catch (NoConnectionException e)
            {
                // On no connection the method still returns an adapter holding whatever projects
                // were gathered, at least "All projects".
                ActivityUtils.handleNoConnection(IssueListActivity.this, false);
            }
            catch (MalformedURLException e)
            {
                Log.d("MalformedURLException", "Impossible exception occured!");
            }

            // Names are added in the order of loadedProjects, so adapter positions and project
            // indices match.
            for (Project project : loadedProjects)
            {
                projectAdapter.add(project.getName());
            }

            return projectAdapter;
        }

        /**
         * Renames sub-projects in place by prefixing the indent, and each deeper level doubles it:
         * with symbol S, a child becomes " S Name", a grandchild " SS Name" and the next level "
         * SSSS Name".
         */
        private void addSubProjectsToList(Project project,
                List<Project> projectList, String indentString)
        {
            if (!project.getSubProjects().isEmpty())
            {
                for (Project subProject : project.getSubProjects())
                {
                    subProject.setName(" " + indentString + " "
                            + subProject.getName());
                    projectList.add(subProject);
                    addSubProjectsToList(subProject, projectList,
                            indentString + indentString);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayAdapter<String> result)
        {
            // projects is assigned only here on the UI thread, after the background work has
            // finished.
            projects = loadedProjects;
            isInitialized = true;
            handleAuthorization();
            actionBar.setListNavigationCallbacks(result, IssueListActivity.this);
            // Selecting the stored project fires onNavigationItemSelected, which starts the issue
            // download.
            actionBar.setSelectedNavigationItem(getPreviouslyChosenProjectIndexFromPreferences());
        }
    }

    /**
     * Returns the index of the project in the projects list that matches the
     * project name from the preferences. Returns 0 if no match was found. Need
     * to replace '»' with ' ' which isn't a perfect solution but works. The
     * reason is that some of the subprojects are indented with '»'.
     * 
     * @return the index of the project in the projects list that matches the
     *         project name from the preferences.
     */
    private int getPreviouslyChosenProjectIndexFromPreferences()
    {
        // Compares each project name with the subproject symbol replaced by spaces and trimmed,
        // ignoring case; the first match wins and projects must be non-null.
        String previouslyChosenProjectName =
                ActivityUtils.getPreviouslyChosenProjectNameFromPreferences(this);

        for (int i = 0; i < projects.size(); ++i)
        {
            if (projects.get(i).getName().replace(MantisDroid.SUBPROJECT_SYMBOL, " ").trim()
                    .equalsIgnoreCase(previouslyChosenProjectName.trim()))
            {
                return i;
            }
        }

        return 0;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        // Only show the project name in the list items for "All projects".
        if (itemPosition == 0)
        {
            displayProjectNameInListItems = true;
        }
        else
        {
            displayProjectNameInListItems = false;
        }

        final Project project = projects.get(itemPosition);
        issuesCollectionPagerAdapter.setCurrentProjectId(project.getId());
        issuesCollectionPagerAdapter.setDisplayProjectNameInListItems(displayProjectNameInListItems);
        // Saves the displayed name, indentation included; the index lookup strips that indentation
        // when comparing.
        ActivityUtils.saveChosenProjectToPreferences(this, project.getName());

        // Reselecting the same index only refreshes the views with the issues already loaded.
        if (itemPosition != previousProjectIndex)
        {
            populateIssuesList(projects.get(itemPosition).getId());
            previousProjectIndex = itemPosition;
        }
        else
        {
            issuesCollectionPagerAdapter.notifyAdaptersDataSetChanged();
            issuesCollectionPagerAdapter.notifyDataSetChanged();
        }

        return true;
    }

    private void clearIssuesList()
    {
        // The issue cache and every tab adapter are emptied together; allIssues is cleared
        // separately in populateIssuesList.
        mantisDroid.clearIssuesCache();
        issuesCollectionPagerAdapter.clearAdapters();
        issuesCollectionPagerAdapter.notifyAdaptersDataSetChanged();
    }

    public void onCancel(DialogInterface dialog)
    {
        // Set before the tasks are cancelled, so an exception raised by the interrupted request is
        // treated as cancellation.
        isCancelled = true;

        // The tasks are null until their first start, for example when the screen was restored
        // from the bundle.
        if (getProjectsTask != null)
            getProjectsTask.cancel(true);

        if (getIssuesTask != null)
            getIssuesTask.cancel(true);

        ActivityUtils.dismissLoadingDialog(this);
        ActivityUtils.makeToast(this, R.string.cancelled, Toast.LENGTH_SHORT);
    }

    public ProgressDialog getLoadingDialog()
    {
        return loadingDialog;
    }

    public void setLoadingDialog(ProgressDialog loadingDialog)
    {
        this.loadingDialog = loadingDialog;
    }

    public MantisDroid getMantisDroid()
    {
        return mantisDroid;
    }

    public void setMantisDroid(MantisDroid mantisDroid)
    {
        this.mantisDroid = mantisDroid;
    }

    /**
     * Goes through each issue and adds them to the correct adapter.
     * 
     * @param tempIssues the issues to distribute over the adapters
     */
    private void addIssuesToCorrectIssueList(List<Issue> tempIssues)
    {
        // An issue can land in several tabs. An issue handled and reported by the current user,
        // resolved and updated yesterday, with a 14-day limit, goes to MY_RESOLVED, ALL,
        // RECENTLY_MODIFIED, REPORTED_BY_ME and RESOLVED.
        for (Issue issue : tempIssues)
        {
            if (issue.getHandler() != null
                    && issue.getHandler().getId() == currentUserId)
            {
                // For the user's own issues: resolved ones go to MY_RESOLVED, any other non-closed
                // status to ASSIGNED_TO_ME, and closed ones to CLOSED only when that page is
                // enabled.
                if (issue.getStatus().getId() == MantisDroid.STATUS_RESOLVED)
                {
                    issuesCollectionPagerAdapter.getItem(IssueTypeEnum.MY_RESOLVED.getIndex()).getAdapter().add(issue);
                }
                else if (issue.getStatus().getId() != MantisDroid.STATUS_CLOSED)
                {
                    issuesCollectionPagerAdapter.getItem(IssueTypeEnum.ASSIGNED_TO_ME.getIndex()).getAdapter().add(issue);
                }
                else
                {
                    if (showClosedIssuesPage && issue.getStatus()
                            .getId() == MantisDroid.STATUS_CLOSED)
                    {
                        issuesCollectionPagerAdapter.getItem(IssueTypeEnum.CLOSED.getIndex()).getAdapter().add(issue);
                    }
                }
            }
            else
            {
                // An issue handled by someone else gets no handler-specific tab; only unassigned
                // issues go to UNASSIGNED, and closed ones go to CLOSED if that page is enabled.
                if (issue.getHandler() == null)
                {
                    issuesCollectionPagerAdapter.getItem(IssueTypeEnum.UNASSIGNED.getIndex()).getAdapter().add(issue);
                }
                if (showClosedIssuesPage && issue.getStatus()
                        .getId() == MantisDroid.STATUS_CLOSED)
                {
                    issuesCollectionPagerAdapter.getItem(IssueTypeEnum.CLOSED.getIndex()).getAdapter().add(issue);
                }
            }

            /*
             * All.
             */
            issuesCollectionPagerAdapter.getItem(IssueTypeEnum.ALL.getIndex()).getAdapter().add(issue);

            /*
             * Recently modified: issues updated within the last
             * dayLimitRecentlyModifiedIssues days.
             */
            Calendar today = Calendar.getInstance();
            // The cutoff is now minus the day limit at the same time of day; with 14, an issue
            // updated 13 days ago is counted, and the comparison is strictly after.
            today.add(Calendar.DAY_OF_YEAR, -dayLimitRecentlyModifiedIssues);

            Date dateLimit = today.getTime();

            if (issue.getLastUpdated().after(dateLimit))
            {
                issuesCollectionPagerAdapter.getItem(IssueTypeEnum.RECENTLY_MODIFIED.getIndex()).getAdapter().add(issue);
            }

            /*
             * Reported by me.
             */
            if (issue.getReporter() != null
                    && issue.getReporter().getId() == currentUserId)
            {
                issuesCollectionPagerAdapter.getItem(IssueTypeEnum.REPORTED_BY_ME.getIndex()).getAdapter().add(issue);
            }

            /*
             * Unresolved.
             */
            if (issue.getStatus() != null
                    && issue.getStatus().getId() != MantisDroid.STATUS_RESOLVED
                    && issue.getStatus().getId() != MantisDroid.STATUS_CLOSED)
            {
                issuesCollectionPagerAdapter.getItem(IssueTypeEnum.UNRESOLVED.getIndex()).getAdapter().add(issue);
            }

            /*
             * Resolved.
             */
            if (issue.getStatus() != null
                    && issue.getStatus().getId() == MantisDroid.STATUS_RESOLVED)
            {
                issuesCollectionPagerAdapter.getItem(IssueTypeEnum.RESOLVED.getIndex()).getAdapter().add(issue);
            }
        }

        // One notification after the whole batch instead of one per added issue.
        issuesCollectionPagerAdapter.notifyAdaptersDataSetChanged();
    }

    private class StartupWaitTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            int sleepTimeInMs = 0;

            // Waits while the licence check or the auth system is not done, but only while
            // connected; losing the connection ends the loop and returns true.
            while ((!getMantisDroid().isLicensed()
                    || !getMantisDroid().isGeneralAuthSystemInitialized())
                    && getMantisDroid().isConnected())
            {
                try
                {
                    // Sleep 100ms.
                    Thread.sleep(MantisDroid.WAIT_FOR_INIT_TIMEOUT);
                    sleepTimeInMs += MantisDroid.WAIT_FOR_INIT_TIMEOUT;

                    // Keeps polling until the summed sleep time reaches
                    // MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT, then falls through to return false; any
                    // exception from the sleep also returns false.
                    if (sleepTimeInMs < MantisDroid.MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT) // 10 seconds...
                    {
                        continue;
                    }
                }
                catch (Exception e)
                {
                }
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // true lets handleAuthorization enable the menu; false shows a timeout toast. The
            // dialog is dismissed in both cases.
            if (result)
            {
                handleAuthorization();
            }
            else
            {
                ActivityUtils.makeToast(IssueListActivity.this,
                        R.string.error_timeout_communication_failed,
                        Toast.LENGTH_LONG);
            }

            ActivityUtils.dismissLoadingDialog(IssueListActivity.this);
        }
    }

    private class AuthSystemInitOnCancelListener
            implements DialogInterface.OnCancelListener
    {

        @Override
        public void onCancel(DialogInterface dialog)
        {
            ActivityUtils.makeToast(IssueListActivity.this,
                    R.string.error_auth_system_must_be_initialized,
                    Toast.LENGTH_LONG);
            // Cancelling the authorization dialog closes the screen, since it cannot work until
            // the auth system is initialized.
            finish();
        }
    }
}
