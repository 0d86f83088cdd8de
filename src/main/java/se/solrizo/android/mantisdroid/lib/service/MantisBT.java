/*
 * Wraps the MantisBT web-service client for the rest of the app. It turns the client's checked
 * WebServiceException into MantisServiceException, or, in a few read helpers, into a null, -1 or
 * empty-string result. Every operation that reaches the server first goes through
 * getMantisBTService, which throws NoConnectionException while the application reports no
 * connection and otherwise builds a fresh MantisBTService from the stored context. Issues fetched
 * by project or id are cached on the application object. The nine lookup lists named by
 * ValueTypeEnum are fetched once and reused while the cache holds a non-empty list. A user's
 * access level is derived by testing membership in per-level user lists returned by the server.
 */
package se.solrizo.android.mantisdroid.lib.service;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.net.MalformedURLException;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.entity.AccessLevelEnum;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.entity.CustomFieldDefinition;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.UserData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.webservice.MantisBTService;
import se.solrizo.android.mantisdroid.lib.webservice.WebServiceException;

public class MantisBT {

    /**
     * Config key passed to MantisBTService.getConfig by getAnonymousUsername.
     */
    private static final String CONFIG_ANONYMOUS_USERNAME = "anonymous_account";
    private static final String ANONYMOUS = "anonymous";
    /**
     * Kept only so that each call can build a new MantisBTService from it.
     */
    private Context context = null;
    /**
     * Application object cast from the context. It supplies the connection state and the issue and
     * lookup-list caches that this class reads and fills.
     */
    private MantisDroid mantisDroid = null;

    /**
     * Selects which lookup list getCachedValues reads and getValuesFromWebServiceAndSaveToCache
     * fetches and stores. Each constant maps to its own getter and setter pair on mantisDroid.
     */
    public enum ValueTypeEnum {
        REPRODUCIBILITIES,
        SEVERITIES,
        PRIORITIES,
        PROJECT_VIEW_STATES,
        VIEW_STATES,
        STATUS,
        RESOLUTIONS,
        PROJECT_STATUS,
        CUSTOM_FIELD_TYPES
    }

    /**
     * The context's application context must be a MantisDroid for the cast to succeed. A null
     * context raises NullPointerException, which is caught and only logged, so construction
     * returns with mantisDroid still null.
     */
    public MantisBT(Context context) {
        try {
            this.context = context;
            this.mantisDroid = (MantisDroid) context.getApplicationContext();
        } catch (NullPointerException e) {
            Log.d("MantisBT.constructor", "NPE");
        }
    }

    /**
     * The connection is checked before any client is built, so callers get NoConnectionException
     * without network work. A new MantisBTService is created on every call, so operations share no
     * client state with each other.
     */
    private MantisBTService getMantisBTService() throws NoConnectionException {

        if (!mantisDroid.isConnected())
            throw new NoConnectionException();

        return new MantisBTService(context);
    }

    /**
     * Reads the server's anonymous-account setting. A server error yields an empty string instead
     * of an exception, while a missing connection still throws NoConnectionException.
     */
    public String getAnonymousUsername() throws NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getConfig(CONFIG_ANONYMOUS_USERNAME);
        } catch (WebServiceException e) {
            return "";
        }
    }

    /**
     * Logs in to obtain the account record and returns its id. A null login result and a
     * WebServiceException both give -1, so callers cannot tell the two cases apart.
     */
    public int getCurrentUserId() throws NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();

        try {
            UserData data = mantisBTService.login();
            if (data == null)
                return -1;
            else
                return data.getAccount().getId();
        } catch (WebServiceException e) {
            return -1;
        }
    }

    /**
     * The general level is the level for ALL_PROJECTS_ID.
     */
    public AccessLevelEnum getGeneralUserAccessLevel()
            throws NoConnectionException, MalformedURLException {
        // Uses the username held by the service client. The result is null if any membership query
        // fails, because getUserAccessLevelForProject swallows WebServiceException.
        MantisBTService mantisBTService = getMantisBTService();
        return getUserAccessLevelForProject(mantisBTService.getUsername(),
                MantisDroid.ALL_PROJECTS_ID);
    }

    /**
     * Maps each project id in the user's accessible-project list to that user's level. Only the
     * top-level list is walked, so subprojects get entries only if the server lists them there. A
     * failure fetching the list returns null. A failure inside one project's lookup instead stores
     * null for that id and carries on. Each project costs up to three more server queries, each
     * with its own connection check.
     */
    public SparseArray<AccessLevelEnum> getProjectUserAccessLevels()
            throws NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        // SparseArray is keyed by the int project id, so a project listed twice keeps only the
        // level stored last.
        SparseArray<AccessLevelEnum> sa = new SparseArray<AccessLevelEnum>();
        try {
            List<Project> projects = mantisBTService
                    .getProjectsUserAccessible();
            for (Project p : projects) {
                sa.put(p.getId(), getUserAccessLevelForProject(
                        mantisBTService.getUsername(), p.getId()));
            }
            return sa;
        } catch (WebServiceException e) {
            return null;
        }
    }

    /**
     * Starts at VIEWER and raises the level by membership in the server's per-level user lists,
     * using at most three queries. DEVELOPER is checked first, followed by ADMINISTRATOR or
     * MANAGER. A user who is not a developer is checked for REPORTER, then UPDATER. Example: a
     * user in the DEVELOPER and MANAGER lists but not ADMINISTRATOR gets MANAGER; one found only
     * among reporters gets REPORTER; one in no list stays VIEWER. Any WebServiceException returns
     * null.
     */
    public AccessLevelEnum getUserAccessLevelForProject(String username,
            int projectId) throws NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();

        AccessLevelEnum accessLevel = AccessLevelEnum.VIEWER;
        try {

            // A user missing from the DEVELOPER list never reaches the ADMINISTRATOR or MANAGER
            // checks, whatever those lists contain.
            if (isUserInList(mantisBTService.getUsersForProjectWithAccessLevel(
                    projectId, AccessLevelEnum.DEVELOPER.getLevel()), username)) {
                accessLevel = AccessLevelEnum.DEVELOPER;

                // ADMINISTRATOR is tested before MANAGER, so a user in both lists is reported as
                // ADMINISTRATOR and the MANAGER query is never sent.
                if (isUserInList(mantisBTService
                        .getUsersForProjectWithAccessLevel(projectId,
                                AccessLevelEnum.ADMINISTRATOR.getLevel()),
                        username))
                    accessLevel = AccessLevelEnum.ADMINISTRATOR;
                else if (isUserInList(mantisBTService
                        .getUsersForProjectWithAccessLevel(projectId,
                                AccessLevelEnum.MANAGER.getLevel()), username))
                    accessLevel = AccessLevelEnum.MANAGER;

            } else if (isUserInList(mantisBTService
                    .getUsersForProjectWithAccessLevel(projectId,
                            AccessLevelEnum.REPORTER.getLevel()), username)) {
                accessLevel = AccessLevelEnum.REPORTER;
                // UPDATER is checked only for users already found among reporters, so a user in
                // the UPDATER list alone stays VIEWER.
                if (isUserInList(mantisBTService
                        .getUsersForProjectWithAccessLevel(projectId,
                                AccessLevelEnum.UPDATER.getLevel()), username))
                    accessLevel = AccessLevelEnum.UPDATER;
            }

            return accessLevel;
        } catch (WebServiceException e) {
            return null;
        }
    }

    /**
     * Matches the whole name, so "bob" does not match an account named "bobby". A null list or
     * null account name throws NullPointerException.
     */
    private boolean isUserInList(List<Account> list, String userName) {

        for (Account a : list) {
            // String.equals makes the match case-sensitive: "Bob" does not match "bob".
            if (a.getName().equals(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the access-level helpers above, a server error here is rethrown as
     * MantisServiceException instead of becoming null.
     */
    public List<Account> getUsersForProjectWithAccessLevel(int projectId,
            int accessLevel) throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getUsersForProjectWithAccessLevel(
                    projectId, accessLevel);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Returns the server's version string unchanged. A failure is wrapped as
     * MantisServiceException, the same pattern used by every pass-through call below.
     */
    public String getVersion() throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();

        try {
            return mantisBTService.getVersion();
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Not cached; each call queries the server again.
     */
    public long getMaxFileSize() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getMaxFileSize();
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Not cached; each call goes to the server, and a failure surfaces as MantisServiceException.
     */
    public int getDueDateUpdateThreshold() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getDueDateUpdateThreshold();
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Fetched fresh on every call because there is no project cache. getProject relies on this, so
     * it always sees the server's current tree.
     */
    public List<Project> getProjects() throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();

        try {
            return mantisBTService.getProjectsUserAccessible();
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Each page of results goes into the application's issue cache before it is returned. A later
     * getIssue for one of these ids is then served locally without a connection check. If the
     * fetch fails, nothing is cached.
     */
    public List<Issue> getIssuesByProject(Integer projectId, Integer filterId,
            Integer page, boolean onlyFromBaseProject)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            List<Issue> issues = mantisBTService.getIssuesByProject(projectId,
                    filterId, page, onlyFromBaseProject);
            mantisDroid.addIssuesToIssuesCache(issues);
            return issues;
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    public Issue getIssue(Integer issueId) throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        return getIssueFromCacheOrWS(issueId);
    }

    /**
     * Checks the application's issue cache first and returns a hit without touching the network,
     * so cached issues stay readable while disconnected. On a miss it connects and caches the
     * result only if it is non-null. A null from the server is returned as is and is looked up
     * again on the next call.
     */
    public Issue getIssueFromCacheOrWS(Integer issueId)
            throws NoConnectionException, MalformedURLException,
            MantisServiceException {

        MantisBTService mantisBTService = null;

        Issue issue = mantisDroid.getIssue(issueId);

        if (issue != null)
            return issue;
        else {
            mantisBTService = getMantisBTService();
            try {
                issue = mantisBTService.getIssue(issueId);
                if (issue != null) {
                    mantisDroid.addIssueToCache(issue);

                }
                return issue;

            } catch (WebServiceException e) {
                throw new MantisServiceException(e);
            }
        }
    }

    /**
     * Asks the server directly without consulting the issue cache, so the answer can differ from
     * what getIssue returns for a cached id.
     */
    public boolean existsIssue(Integer issueId) throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.existsIssue(issueId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * The name is resolved by the server; the value returned for an unknown name is whatever
     * MantisBTService gives.
     */
    public int getProjectIdFromName(String name)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getProjectIdFromName(name);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Downloads the whole accessible project tree through getProjects, then searches it, so
     * subprojects can be found too. Returns null when no project in the tree has the id.
     */
    public Project getProject(Integer projectId) throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        return getProjectFromProjectList(getProjects(), projectId);

    }

    /**
     * Depth-first search in which each project is compared before its subprojects are searched,
     * and the first match in list order wins. Example: for the list [A(1) containing B(5), C(5)],
     * id 5 returns B, because A's subtree is searched before C.
     */
    private Project getProjectFromProjectList(List<Project> projects,
            Integer projectId) {

        for (Project p : projects) {
            if (p.getId() == projectId) {
                return p;
            } else {
                Project res = getProjectFromProjectList(p.getSubProjects(),
                        projectId);
                if (res != null)
                    return res;
            }
        }
        return null;
    }

    /**
     * Categories are not cached; each call goes to the server.
     */
    public List<String> getCategoriesForProject(Integer projectId)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getCategoriesForProject(projectId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * A null or empty cached list counts as a miss. An empty list from the server is therefore
     * requested again on every call and never served from the cache. Only a miss needs a
     * connection; a hit returns even while disconnected.
     */
    public List<Value> getValuesFromCacheOrWS(ValueTypeEnum type)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        List<Value> values = getCachedValues(type);
        if (values == null || values.isEmpty()) {
            try {
                values = getValuesFromWebServiceAndSaveToCache(type);
            } catch (WebServiceException e) {
                throw new MantisServiceException(e);

            }

        }
        return values;
    }

    /**
     * Fetches the list for the given type and stores it through the matching mantisDroid setter
     * before returning it, so later calls are cache hits. WebServiceException passes through to
     * getValuesFromCacheOrWS, which wraps it. The default branch leaves the result null.
     */
    private List<Value> getValuesFromWebServiceAndSaveToCache(ValueTypeEnum type)
            throws WebServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        List<Value> values = null;
        switch (type) {
            case REPRODUCIBILITIES:
                values = mantisBTService.getReproducibilities();
                mantisDroid.setReproducibilities(values);
                break;
            case SEVERITIES:
                values = mantisBTService.getSeverities();
                mantisDroid.setSeverities(values);
                break;
            case PRIORITIES:
                values = mantisBTService.getPriorities();
                mantisDroid.setPriorities(values);
                break;
            case PROJECT_STATUS:
                values = mantisBTService.getProjectStatus();
                mantisDroid.setProjectStatus(values);
                break;
            case PROJECT_VIEW_STATES:
                values = mantisBTService.getProjectViewStates();
                mantisDroid.setProjectViewStates(values);
                break;
            case RESOLUTIONS:
                values = mantisBTService.getResolutions();
                mantisDroid.setResolutions(values);
                break;
            case STATUS:
                values = mantisBTService.getStatus();
                mantisDroid.setStatus(values);
                break;
            case VIEW_STATES:
                values = mantisBTService.getViewStates();
                mantisDroid.setViewStates(values);
                break;
            case CUSTOM_FIELD_TYPES:
                values = mantisBTService.getCustomFieldTypes();
                mantisDroid.setCustomFieldTypes(values);
                break;
            default:
                break;
        }
        return values;
    }

    /**
     * Uses the same cases as the fetch switch, but with no network access. A new ValueTypeEnum
     * constant needs a case in both switches; otherwise it reads null here and fetches null there
     * on every call.
     */
    private List<Value> getCachedValues(ValueTypeEnum type) {

        List<Value> values = null;
        switch (type) {
            case REPRODUCIBILITIES:
                values = mantisDroid.getReproducibilities();
                break;
            case SEVERITIES:
                values = mantisDroid.getSeverities();
                break;
            case PRIORITIES:
                values = mantisDroid.getPriorities();
                break;
            case PROJECT_STATUS:
                values = mantisDroid.getProjectStatus();
                break;
            case PROJECT_VIEW_STATES:
                values = mantisDroid.getProjectViewStates();
                break;
            case RESOLUTIONS:
                values = mantisDroid.getResolutions();
                break;
            case STATUS:
                values = mantisDroid.getStatus();
                break;
            case VIEW_STATES:
                values = mantisDroid.getViewStates();
                break;
            case CUSTOM_FIELD_TYPES:
                values = mantisDroid.getCustomFieldTypes();
                break;
            default:
                break;
        }
        return values;
    }

    /**
     * These typed getters all route through getValuesFromCacheOrWS, so each list is fetched once
     * and then served from the application cache.
     */
    public List<Value> getReproducibilities() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.REPRODUCIBILITIES);
    }

    public List<Value> getSeverities() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.SEVERITIES);
    }

    public List<Value> getPriorities() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.PRIORITIES);
    }

    /**
     * Not cached, unlike the lookup lists; each call queries the server for the project.
     */
    public List<Account> getAssignableUsersForProject(Integer projectId)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();

        try {
            return mantisBTService.getAssignableUsersForProject(projectId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Sends the issue to the server only. The copy held in the application's issue cache is left
     * as is, so getIssue keeps returning that cached copy.
     */
    public boolean updateIssue(Issue issue) throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.updateIssue(issue);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Returns the id the server assigns. The new issue is not added to the issue cache; getIssue
     * fetches and caches it on first request.
     */
    public Integer addIssue(Issue issue) throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.addIssue(issue);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * getProject always refetches the project tree, so it reflects this update without any cache
     * handling here.
     */
    public boolean updateProject(Project project)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.updateProject(project);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Returns the server-assigned project id; as with the other project calls, nothing is cached.
     */
    public Integer addProject(Project project)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.addProject(project);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Custom field types share the cache-then-server path of the other lookup lists.
     */
    public List<Value> getCustomFieldTypes() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.CUSTOM_FIELD_TYPES);
    }

    public List<Value> getViewStates() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.VIEW_STATES);
    }

    public List<Value> getStatus() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.STATUS);
    }

    public List<Value> getResolutions() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.RESOLUTIONS);
    }

    public List<Value> getProjectStatus() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.PROJECT_STATUS);
    }

    public List<Value> getProjectViewStates() throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        return getValuesFromCacheOrWS(ValueTypeEnum.PROJECT_VIEW_STATES);
    }

    /**
     * Removes the issue on the server only; any entry for it in the application's issue cache
     * stays in place.
     */
    public Boolean deleteIssue(Integer issueId) throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.deleteIssue(issueId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Project lookups always refetch the tree, so a deleted project stops appearing through
     * getProject once the server drops it.
     */
    public Boolean deleteProject(Integer projectId) throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.deleteProject(projectId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Returns the int result of the client's addIssueNote call. Notes are not cached, and neither
     * is any issue that contains them.
     */
    public int addIssueNote(IssueNoteData note) throws MantisServiceException,
            NoConnectionException, MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.addIssueNote(note);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }

    }

    /**
     * Passes the note straight to the server and returns the client's Boolean result.
     */
    public Boolean updateIssueNote(IssueNoteData note)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.updateIssueNote(note);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }

    }

    public Boolean deleteIssueNote(int noteId) throws MantisServiceException,
            NoConnectionException, MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.deleteIssueNote(noteId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Custom field definitions are fetched per project on every call and never cached.
     */
    public List<CustomFieldDefinition> getProjectCustomFields(int projectId)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getProjectCustomFields(projectId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Versions are fetched per project on every call and never cached.
     */
    public List<ProjectVersionData> getProjectVersions(int projectId)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getProjectVersions(projectId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Returns the client's int result for the new version; version lists are never cached, so
     * getProjectVersions sees it immediately.
     */
    public int addProjectVersion(ProjectVersionData data)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.addProjectVersion(data);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    public Boolean updateProjectVersion(ProjectVersionData data)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.updateProjectVersion(data);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    public Boolean deleteProjectVersion(int versionId)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {

        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.deleteProjectVersion(versionId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Unlike the other operations, this one declares no MalformedURLException. The returned String
     * is whatever MantisBTService.getIssueAttachment yields for the attachment data.
     */
    public String getIssueAttachment(AttachmentData data)
            throws MantisServiceException, NoConnectionException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.getIssueAttachment(data);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    public Boolean deleteIssueAttachment(int attachmentId)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.deleteIssueAttachment(attachmentId);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Returns the client's Integer result for the uploaded attachment; the issue cache is not
     * updated.
     */
    public Integer addIssueAttachment(AttachmentData data)
            throws MantisServiceException, NoConnectionException,
            MalformedURLException {
        MantisBTService mantisBTService = getMantisBTService();
        try {
            return mantisBTService.addIssueAttachment(data);
        } catch (WebServiceException e) {
            throw new MantisServiceException(e);
        }
    }

    /**
     * Takes the username from a newly built client after the connection check. Nothing is caught
     * here, so only NoConnectionException is declared.
     */
    public String getUserName() throws NoConnectionException {
        MantisBTService mantisBTService = getMantisBTService();
        return mantisBTService.getUsername();
    }

}
