/*
 * Holds application-wide state for a MantisBT client: the per-level function lists used for
 * authorization, the cached issues and value lists, and helpers for preferences, connectivity and
 * the server URL. onCreate builds the function lists, so the static application type must already
 * be set, because FULL adds functions that LITE lacks. The two init methods fill the shared
 * projectUserAccessLevels array from preferences or from AsyncTasks that query MantisBT in the
 * background. The array is keyed by project id, with ALL_PROJECTS_ID holding the general level.
 * isAuthorized reads that array, falls back to the general entry and checks the matching function
 * list.
 */
package se.solrizo.android.mantisdroid.lib;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.entity.AccessLevelEnum;
import se.solrizo.android.mantisdroid.lib.entity.ApplicationTypeEnum;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

public class MantisDroid extends Application {
	public static final int VIEW_STATE_PUBLIC_ID = 10;
	public static final int VIEW_STATE_PRIVATE_ID = 50;

	public static final String DEFAULT_REPRODUCIBILITY = "have not tried";
	public static final int DEFAULT_REPRODUCIBILITY_ID = 70;

	public static final String DEFAULT_SEVERITY = "minor";
	public static final int DEFAULT_SEVERITY_ID = 50;

	public static final String DEFAULT_PRIORITY = "normal";
	public static final int DEFAULT_PRIORITY_ID = 30;

	public static final String DEFAULT_STATUS = "new";
	public static final int DEFAULT_STATUS_ID = 10;

	public static final String DEFAULT_RESOLUTION = "open";
	public static final int DEFAULT_RESOLUTION_ID = 10;

	public static final String DEFAULT_ASSIGNED_TO = "";
	public static final int DEFAULT_ASSIGNED_TO_INDEX = 0;

	public static final int PRIORITY_NONE = 10;
	public static final int PRIORITY_LOW = 20;
	public static final int PRIORITY_NORMAL = 30;
	public static final int PRIORITY_1 = 40;
	public static final int PRIORITY_2 = 50;
	public static final int PRIORITY_3 = 60;

	public static final int RESOLUTION_FIXED_ID = 20;

	public static final int STATUS_FEEDBACK = 20;
	public static final int STATUS_NEW = 10;
	public static final int STATUS_ACKNOWLEDGED = 30;
	public static final int STATUS_CONFIRMED = 40;
	public static final int STATUS_ASSIGNED = 50;
	public static final int STATUS_RESOLVED = 80;
	public static final int STATUS_CLOSED = 90;

	/**
	 * It is static, so every instance shares it and it can be set before this Application's
	 * onCreate runs; isFullAppVersion reads it while the access lists are built.
	 */
	private static ApplicationTypeEnum applicationType = ApplicationTypeEnum.LITE; // Default, set by the application subclasses

	public static final String SUBPROJECT_SYMBOL = "»";

	public static final String MANTISBT_TEST_URL = "https://mantis.example/test/mantisdroid/mantisbt";
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	private static final String MANTISCONNECT_PHP_ENDING = "mantisconnect.php";
	private static final String DOT_PHP_ENDING = ".php";
	private static final String MANTIS_URL_FULL_ENDING = "api/soap/mantisconnect.php";
	public static final String AUTOLOGIN = "autologin";

	/**
	 * Project id under which the general (not project specific) access level is kept.
	 */
	public static final int ALL_PROJECTS_ID = 0;

	public static final int ISSUE_LIST_UPDATE = 21;
	public static final int ISSUE_DETAILS_UPDATE = 22;
	public static final int ISSUE_DELETED = 23;

	public static final int PROJECT_LIST_UPDATE = 11;
	public static final int PROJECT_DETAILS_UPDATE = 12;
	public static final int PROJECT_DELETED = 13;

	/*
	 * File chooser
	 */
	public static final int FILE_SELECTED_CODE = 99;

	/*
	 * Wait for init
	 */
	public static final int WAIT_FOR_INIT_TIMEOUT = 100;
	public static final int MAX_TOTAL_WAIT_FOR_INIT_TIMEOUT = 10000;

	/**
	 * Starts as an empty list and is only cleared in place, never set to null in this class;
	 * getIssues hands out this same list, so changes made by callers alter the cache.
	 */
	private List<Issue> issuesCache = new ArrayList<Issue>();
	private List<Value> reproducibilities = null;
	private List<Value> severities = null;
	private List<Value> priorities = null;
	private List<Value> viewStates = null;
	private List<Value> customFieldTypes = null;
	private List<Value> status = null;
	private List<Value> resolutions = null;
	private List<Value> projectStatus = null;
	private List<Value> projectViewStates = null;

	/**
	 * Cached AccessLevels
	 */
	private SparseArray<AccessLevelEnum> projectUserAccessLevels = new SparseArray<AccessLevelEnum>();
	/**
	 * Set true once a level is known: general when key ALL_PROJECTS_ID holds a stored or fetched
	 * level, project when the per-project fetch has finished. Nothing in this class sets them back
	 * to false, so the init methods stop reloading after success.
	 */
	private boolean isGeneralAuthSystemInitialized = false;
	private boolean isProjectAuthSystemInitialized = false;
	/**
	 * getGeneralAccessLevelsTask and getAllProjectsAccessLevelsTask gate the init methods, which
	 * start a task only while its handle is null. Only cancelTasks sets the handles back to null,
	 * so a finished or failed task blocks a new one until cancelTasks is called.
	 */
	private SpecificAccessLevelsTask getSpecificAccessLevelsTask;
	private AccessLevelsTask getGeneralAccessLevelsTask;
	private AccessLevelsTask getAllProjectsAccessLevelsTask;

	/**
	 * Holds an ActivityInfo SCREEN_ORIENTATION_* value once
	 * setPreviousDeviceOrientationFromActivity has run; before that it keeps the int default of 0.
	 */
	private int previousDeviceOrientation;

	private boolean doReloadGUI = false;

	/**
	 * AccessLists for all levels with all accessible functions are declared and created here to later be picked out by AccessLevel to answer if a functions is accessible
	 * for a user with that AccessLevel in isAuthorized. Access lists must be "cumulative" for accurate results, so in this case for example ISSUE_ATTACHMENT_CREATE
	 * must be added to updaterAccessList even if it is also added to developerAccessList.
	 */
	private List<FunctionEnum> viewerAccessList;
	private List<FunctionEnum> reporterAccessList;
	private List<FunctionEnum> updaterAccessList;
	private List<FunctionEnum> developerAccessList;
	private List<FunctionEnum> managerAccessList;
	private List<FunctionEnum> administratorAccessList;

	/**
	 * Subclasses call setApplicationType before super.onCreate() because setupUserAccessLevels
	 * checks isFullAppVersion only here; changing the type later does not rebuild the lists.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		setupUserAccessLevels();
	}

	/*
	 * Initiates General authentication system.
	 */
	public void initGeneralUserAccessLevels() throws NoConnectionException {
		// An offline caller gets NoConnectionException before any cached level is dropped or any
		// task is started.
		if (!isConnected()) {
			throw new NoConnectionException();
		} else {
			// Skips all work once the general level is known or a general fetch task has been
			// created; the threshold task below runs on each call that passes this check.
			if (!isGeneralAuthSystemInitialized() && getGeneralAccessLevelsTask == null) {

				/*
				 * Drop any previously cached general access level before reloading it.
				 */
				projectUserAccessLevels.remove(ALL_PROJECTS_ID);

				/*
				 * Load the access level required to update due dates.
				 */
				getSpecificAccessLevelsTask = new SpecificAccessLevelsTask();
				// Runs on a worker thread; the true argument only becomes the task's result when
				// the threshold fetch succeeds.
				getSpecificAccessLevelsTask.execute(true);

				/*
				 * Try to find the general user access level in SharedPreferences. If not found, execute the AccessLevelsTask.
				 */
				String generalUserAccessLevelInPreferences = getUserAccessLevelFromPreferences();
				// An empty string means no level was saved; a saved name lets the general system
				// finish synchronously, with no network call for the level.
				if (!generalUserAccessLevelInPreferences.isEmpty()) {
					// The stored text comes from saveUserAccessLevelToPreferences via name(), so
					// valueOf maps it back; any other text makes valueOf throw
					// IllegalArgumentException.
					AccessLevelEnum generalUserAccessLevel = AccessLevelEnum.valueOf(generalUserAccessLevelInPreferences);
					projectUserAccessLevels.put(ALL_PROJECTS_ID, generalUserAccessLevel);
					setGeneralAuthSystemInitialized(true);
				} else {
					getGeneralAccessLevelsTask = new AccessLevelsTask();
					// false selects the general branch of AccessLevelsTask, which also saves a
					// fetched non-null level to preferences for the next start.
					getGeneralAccessLevelsTask.execute(false);
				}
			}
		}
	}

	/**
	 * Sets the general level from an enum constant name, such as one taken from a Bundle, with no
	 * network access or preference write, and marks the general system initialized. The old entry
	 * is removed before valueOf runs, so an unknown name throws IllegalArgumentException, a null
	 * name throws NullPointerException, and no general level is left.
	 */
	public void setGeneralUserAccessLevels(String generalAccessLevelFromBundle) {
		projectUserAccessLevels.remove(ALL_PROJECTS_ID);
		AccessLevelEnum generalUserAccessLevel = AccessLevelEnum.valueOf(generalAccessLevelFromBundle);
		projectUserAccessLevels.put(ALL_PROJECTS_ID, generalUserAccessLevel);
		setGeneralAuthSystemInitialized(true);
	}

	/*
	 * Initiates Project based authentication system.
	 */
	public void initProjectUserAccessLevels() throws NoConnectionException {
		// Same offline check as in initGeneralUserAccessLevels.
		if (!isConnected()) {
			throw new NoConnectionException();
		} else {
			// Runs only until the project system is initialized, and only while no all-projects
			// task handle exists.
			if (!isProjectAuthSystemInitialized() && getAllProjectsAccessLevelsTask == null) {

				// Drops every per-project entry but keeps key ALL_PROJECTS_ID, walking from the
				// end because removeAt shifts later entries down; e.g. keys [0, 3, 7]: i=2 removes
				// 7, i=1 removes 3, i=0 keeps 0.
				for (int i = projectUserAccessLevels.size() - 1; i >= 0; i--) {
					if (projectUserAccessLevels.keyAt(i) != ALL_PROJECTS_ID) {
						projectUserAccessLevels.removeAt(i);
					}
				}

				// true selects the per-project branch of AccessLevelsTask.
				getAllProjectsAccessLevelsTask = new AccessLevelsTask();
				getAllProjectsAccessLevelsTask.execute(true);

				// Fetches the due-date threshold again alongside the project levels.
				getSpecificAccessLevelsTask = new SpecificAccessLevelsTask();
				getSpecificAccessLevelsTask.execute(true);
			}
		}
	}

	/**
	 * Cancels each task with interruption and nulls its handle, which opens the init guards again;
	 * the initialized flags and cached levels are left as they are.
	 */
	public void cancelTasks() {
		if (getSpecificAccessLevelsTask != null) {
			getSpecificAccessLevelsTask.cancel(true);
			getSpecificAccessLevelsTask = null;
		}
		if (getGeneralAccessLevelsTask != null) {
			getGeneralAccessLevelsTask.cancel(true);
			getGeneralAccessLevelsTask = null;
		}
		if (getAllProjectsAccessLevelsTask != null) {
			getAllProjectsAccessLevelsTask.cancel(true);
			getAllProjectsAccessLevelsTask = null;
		}
	}

	/**
	 * Removes the saved general level, so the next general init that passes its guard fetches the
	 * level from the server; the in-memory level is not touched.
	 */
	public void clearUserAccessLevelInPreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("PREF_ACCESS_LEVEL");

		// Commit the edits!
		editor.commit();
	}

	public void saveUserAccessLevelToPreferences(AccessLevelEnum userAccessLevel) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the constant name, the form initGeneralUserAccessLevels turns back into the enum
		// with valueOf; a null argument throws NullPointerException here.
		editor.putString("PREF_ACCESS_LEVEL", userAccessLevel.name());

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Returns an empty string, not null, when the key is absent.
	 */
	public String getUserAccessLevelFromPreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getString("PREF_ACCESS_LEVEL", "");
	}

	/**
	 * Reads the static type, so it reflects whatever a subclass set before the call; the default
	 * is LITE.
	 */
	public boolean isFullAppVersion() {
		return (getApplicationType() == ApplicationTypeEnum.FULL);
	}

	/**
	 * Its doInBackground runs on an AsyncTask worker thread, not on the main thread.
	 */
	private class SpecificAccessLevelsTask extends AsyncTask<Boolean, Void, Boolean> {

		/**
		 * Fetches the access level threshold for updating due dates and grants DUE_DATE_UPDATE to every access level at or above it.
		 */
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Creates a fresh MantisBT client bound to this application for each run.
			MantisBT mantis = new MantisBT(MantisDroid.this);

			try {
				int accessLevel = mantis.getDueDateUpdateThreshold();
				// addFunctionToAccessLists compares the threshold with each AccessLevelEnum level.
				// If any of the three caught failures occurs, this step is skipped, false is
				// returned and the lists are left unchanged.
				addFunctionToAccessLists(accessLevel, FunctionEnum.DUE_DATE_UPDATE);
			} catch (NoConnectionException e) {
				return false;
			} catch (MalformedURLException e) {
				return false;
			} catch (MantisServiceException e) {
				return false;
			}

			// Returns the flag the caller passed; every failure has already returned false.
			return params[0];
		}
	}

	/**
	 * Fetches access levels from MantisBT on a worker thread: params[0] true loads every project's
	 * level, false loads the general level. The result is params[0] on success and false on a
	 * connection or URL failure.
	 */
	private class AccessLevelsTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			MantisBT mantis = new MantisBT(MantisDroid.this);
			try {
				if (params[0]) {
					SparseArray<AccessLevelEnum> projectAccessLevels = mantis.getProjectUserAccessLevels();
					for (int i = 0; i < projectAccessLevels.size(); i++) {
						// Merges into the shared array: existing keys are overwritten and other
						// keys are kept, including ALL_PROJECTS_ID unless the server returns
						// project 0.
						projectUserAccessLevels.put(projectAccessLevels.keyAt(i), projectAccessLevels.valueAt(i));
					}
					// Reached only when the fetch did not throw, so a failed fetch leaves the
					// project system uninitialized.
					setProjectAuthSystemInitialized(true);
				} else {
					AccessLevelEnum generalAccessLevel = mantis.getGeneralUserAccessLevel();

					// A null result is stored too; SparseArray.get then returns null for key 0
					// just as for a missing key, so isAuthorized still has no general level.
					projectUserAccessLevels.put(ALL_PROJECTS_ID, generalAccessLevel);

					// Only a non-null level is saved and marks the system initialized; the task
					// handle stays set, so initGeneralUserAccessLevels starts no new fetch until
					// cancelTasks runs.
					if (generalAccessLevel != null) {
						saveUserAccessLevelToPreferences(generalAccessLevel);
						setGeneralAuthSystemInitialized(true);
					}
				}
			} catch (NoConnectionException e) {
				return false;
			} catch (MalformedURLException e) {
				return false;
			}

			return params[0];
		}
	}

	/**
	 * Setup all accessLists that has limitations to some function.
	 * This method instantiates all accessLists: viewerAccessList, reporterAccessList, updaterAccessList, developerAccessList, managerAccessList, administratorAccessList and adds certain functions to
	 * the lists.
	 * 
	 * Lower levels does not have access to functions of a higher level. Higher levels can have the same access as lower levels but are usually extended with something extra.
	 */
	private void setupUserAccessLevels() {
		/*
		 * Viewer
		 */
		viewerAccessList = new ArrayList<FunctionEnum>();
		// isAuthorized reads these fields directly, while addFunctionToAccessLists goes through
		// each enum constant's getAccessList.
		AccessLevelEnum.VIEWER.setAccessList(viewerAccessList);

		// Issues
		viewerAccessList.add(FunctionEnum.ISSUE_READ);
		// Issue attachments
		viewerAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_READ);
		// Issue notes
		viewerAccessList.add(FunctionEnum.ISSUE_NOTE_READ);

		/*
		 * Reporter
		 */
		reporterAccessList = new ArrayList<FunctionEnum>();
		AccessLevelEnum.REPORTER.setAccessList(reporterAccessList);

		// Issues
		reporterAccessList.add(FunctionEnum.ISSUE_CREATE);
		reporterAccessList.add(FunctionEnum.ISSUE_READ);
		// Issue attachments
		reporterAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_CREATE);
		reporterAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_READ);
		// Issue notes
		reporterAccessList.add(FunctionEnum.ISSUE_NOTE_CREATE);
		reporterAccessList.add(FunctionEnum.ISSUE_NOTE_READ);

		/*
		 * Updater
		 */
		updaterAccessList = new ArrayList<FunctionEnum>();
		AccessLevelEnum.UPDATER.setAccessList(updaterAccessList);
		// Issues
		updaterAccessList.add(FunctionEnum.ISSUE_CREATE);
		updaterAccessList.add(FunctionEnum.ISSUE_READ);
		Log.d("ApplicationType FULL?", "" + isFullAppVersion());
		// ISSUE_UPDATE is added for FULL only; in LITE an updater can create and read issues,
		// attachments and notes but cannot update issues.
		if (isFullAppVersion()) {
			updaterAccessList.add(FunctionEnum.ISSUE_UPDATE);
		}
		// Issue attachments
		updaterAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_CREATE);
		updaterAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_READ);
		// Issue notes
		updaterAccessList.add(FunctionEnum.ISSUE_NOTE_CREATE);
		updaterAccessList.add(FunctionEnum.ISSUE_NOTE_READ);

		/*
		 * Developer
		 */
		developerAccessList = new ArrayList<FunctionEnum>();
		AccessLevelEnum.DEVELOPER.setAccessList(developerAccessList);
		// Issues
		developerAccessList.add(FunctionEnum.ISSUE_CREATE);
		developerAccessList.add(FunctionEnum.ISSUE_READ);
		if (isFullAppVersion()) {
			developerAccessList.add(FunctionEnum.ISSUE_UPDATE);
			developerAccessList.add(FunctionEnum.ISSUE_DELETE);
		}
		// Issue attachments
		developerAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_CREATE);
		developerAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_READ);
		developerAccessList.add(FunctionEnum.ISSUE_ATTACHMENT_DELETE);
		// Issue notes
		developerAccessList.add(FunctionEnum.ISSUE_NOTE_CREATE);
		developerAccessList.add(FunctionEnum.ISSUE_NOTE_READ);
		developerAccessList.add(FunctionEnum.ISSUE_NOTE_UPDATE);
		developerAccessList.add(FunctionEnum.ISSUE_NOTE_DELETE);

		/*
		 * Manager
		 */
		managerAccessList = new ArrayList<FunctionEnum>();
		AccessLevelEnum.MANAGER.setAccessList(managerAccessList);

		// Copies the developer entries present at this point; ArrayList.addAll copies the
		// elements, so later additions to developerAccessList do not reach the manager list.
		managerAccessList.addAll(developerAccessList);

		// Projects
		if (isFullAppVersion()) {
			managerAccessList.add(FunctionEnum.PROJECT_READ);
			managerAccessList.add(FunctionEnum.PROJECT_UPDATE);
		}

		/*
		 * Administrator
		 */
		administratorAccessList = new ArrayList<FunctionEnum>();
		AccessLevelEnum.ADMINISTRATOR.setAccessList(administratorAccessList);

		// Copies the developer list, not the manager list, so in LITE the administrator ends with
		// exactly the developer functions and no project functions.
		administratorAccessList.addAll(developerAccessList);

		if (isFullAppVersion()) {
			// Projects
			administratorAccessList.add(FunctionEnum.PROJECT_CREATE);
			administratorAccessList.add(FunctionEnum.PROJECT_READ);
			administratorAccessList.add(FunctionEnum.PROJECT_UPDATE);
			administratorAccessList.add(FunctionEnum.PROJECT_DELETE);
		}

	}

	/**
	 * Grants the function to every AccessLevelEnum constant whose getLevel() is at or above
	 * accessLevel, appending to the list getAccessList returns without checking for duplicates.
	 */
	public void addFunctionToAccessLists(int accessLevel, FunctionEnum function) {

		for (AccessLevelEnum access : AccessLevelEnum.values()) {
			// Example: if accessLevel equals some level's getLevel(), that level and every
			// constant with a larger getLevel() get the function; constants below it do not.
			if (accessLevel <= access.getLevel()) {
				access.getAccessList().add(function);
			}
		}
	}

	/**
	 * Check if user is authorized to use a function on a specific project. Falls back to the general access level if the project has none cached.
	 * 
	 * @param function
	 *            Specific function in Mantis BT.
	 * @param projectId
	 *            The id of the project to check
	 * @return - True if authorized for the function.
	 * @throws NoConnectionException
	 *             If no access level is known.
	 */
	public boolean isAuthorized(FunctionEnum function, int projectId) throws NoConnectionException {
		// SparseArray.get returns null for a project with no cached entry.
		AccessLevelEnum accessLevel = projectUserAccessLevels.get(projectId);

		// Falls back to the general entry; projectId is reassigned only so that the log line shows
		// which key was used.
		if (accessLevel == null) {
			accessLevel = projectUserAccessLevels.get(ALL_PROJECTS_ID);
			projectId = ALL_PROJECTS_ID;
		}

		Log.d("MantisDroid", "isAuthorized, projectId: " + projectId + ", " + accessLevel);

		if (accessLevel != null) {

			switch (accessLevel) {
				case VIEWER:
					return viewerAccessList.contains(function);

				case REPORTER:
					return reporterAccessList.contains(function);

				case UPDATER:
					return updaterAccessList.contains(function);

				case DEVELOPER:
					return developerAccessList.contains(function);

				case MANAGER:
					return managerAccessList.contains(function);

				case ADMINISTRATOR:
					return administratorAccessList.contains(function);

				// Any constant outside the six handled levels falls through to return false.
				default:
					break;
			}
		} else {
			// With no project level and no general level known, this throws NoConnectionException,
			// the same type the init methods throw when offline.
			throw new NoConnectionException();
		}

		return false;
	}

	/**
	 * Returns the cached general level, or null if none is known yet; it never contacts the
	 * server.
	 */
	public AccessLevelEnum getGeneralUserAccessLevel() {
		return projectUserAccessLevels.get(ALL_PROJECTS_ID);
	}

	/**
	 * Unlike isAuthorized, this asks the server on each call through a new MantisBT client instead
	 * of reading the cache, and it does not store the answer.
	 */
	public AccessLevelEnum getProjectUserAccessLevel(int projectId) throws NoConnectionException, MalformedURLException {
		MantisBT mantis = new MantisBT(getApplicationContext());

		return mantis.getUserAccessLevelForProject(getUsername(), projectId);
	}

	/**
	 * Gets the name from a new MantisBT client; getProjectUserAccessLevel uses it for its lookup.
	 */
	public String getUsername() throws NoConnectionException {
		MantisBT mantis = new MantisBT(getApplicationContext());
		return mantis.getUserName();
	}

	/**
	 * Returns an URL to the Mantis backend. The URL is retrieved from preferences.
	 * 
	 * @return - URL to the Mantis BT backend.
	 */
	public String getMantisBTUrl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MantisDroid.this);
		String mantisUrl = prefs.getString("PREF_MANTIS_URL", "");
		if (!mantisUrl.startsWith(HTTP) && !mantisUrl.startsWith(HTTPS)) {
			mantisUrl = HTTP + mantisUrl; // Add http
		}

		if (mantisUrl.endsWith(DOT_PHP_ENDING)) {
			if (mantisUrl.endsWith(MANTIS_URL_FULL_ENDING)) {
				mantisUrl = mantisUrl.substring(0, mantisUrl.length() - MANTIS_URL_FULL_ENDING.length()); // Remove api/soap/mantisconnect.php
			} else {
				// After the prefix step the string always contains '/', so lastIndexOf never
				// returns -1 here.
				mantisUrl = mantisUrl.substring(0, mantisUrl.lastIndexOf('/') + 1); // Remove the file name, keep the trailing /
			}
		}

		return mantisUrl;
	}

	/**
	 * Check if the device is connected to a network. If there is no connectivity manager or no active network, false is returned.
	 * 
	 * @return True If there is a network that is active, connected and available.
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// The result is false with no ConnectivityManager or no active network; otherwise it
			// is true only when the active network is both connected and available.
			isConnected = true;
			if (networkInfo != null) {
				isConnected = networkInfo.isConnected();
				if (!networkInfo.isAvailable()) {
					isConnected = false;
				}
			}
			if (networkInfo == null) {
				isConnected = false;
			}
		}
		return isConnected;
	}

	public boolean isLicensed() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the flag was never stored.
		return settings.getBoolean("PREF_LICENSED", true);
	}

	/**
	 * Returns the live cache list, not a copy.
	 */
	public List<Issue> getIssues() {
		return issuesCache;
	}

	/**
	 * Appends without checking for issues already cached, so the same id can appear twice and
	 * getIssue then returns the first. A null list argument throws NullPointerException in addAll.
	 */
	public void addIssuesToIssuesCache(List<Issue> issues) {
		if (issuesCache == null) {
			issuesCache = new ArrayList<Issue>();
		}

		issuesCache.addAll(issues);
	}

	/**
	 * Returns an issue by its id.
	 * 
	 * @param id
	 *            - Id of issue.
	 * @return - Issue or null if it could not be found.
	 */
	public Issue getIssue(int id) {
		if (issuesCache == null) {
			issuesCache = new ArrayList<Issue>();
		}

		// A linear search by id where the first match wins; it returns null when no cached issue
		// has that id.
		for (Issue issue : issuesCache) {
			if (issue.getId() == id) {
				return issue;
			}
		}

		return null;
	}

	/**
	 * These value lists are null until a setter supplies them and again after clearCaches, so
	 * callers must handle null.
	 */
	public List<Value> getReproducibilities() {
		return reproducibilities;
	}

	public void setReproducibilities(List<Value> reproducibilities) {
		this.reproducibilities = reproducibilities;
	}

	public List<Value> getSeverities() {
		return severities;
	}

	public void setSeverities(List<Value> severities) {
		this.severities = severities;
	}

	public List<Value> getPriorities() {
		return priorities;
	}

	public void setPriorities(List<Value> priorities) {
		this.priorities = priorities;
	}

	public List<Value> getViewStates() {
		return viewStates;
	}

	public void setViewStates(List<Value> viewStates) {
		this.viewStates = viewStates;
	}

	public List<Value> getCustomFieldTypes() {
		return customFieldTypes;
	}

	public void setCustomFieldTypes(List<Value> customFieldTypes) {
		this.customFieldTypes = customFieldTypes;
	}

	public List<Value> getStatus() {
		return status;
	}

	public void setStatus(List<Value> status) {
		this.status = status;
	}

	public List<Value> getResolutions() {
		return resolutions;
	}

	public void setResolutions(List<Value> resolutions) {
		this.resolutions = resolutions;
	}

	public List<Value> getProjectStatus() {
		return projectStatus;
	}

	public void setProjectStatus(List<Value> projectStatus) {
		this.projectStatus = projectStatus;
	}

	public List<Value> getProjectViewStates() {
		return projectViewStates;
	}

	public void setProjectViewStates(List<Value> projectViewStates) {
		this.projectViewStates = projectViewStates;
	}

	public boolean isGeneralAuthSystemInitialized() {
		return isGeneralAuthSystemInitialized;
	}

	public void setGeneralAuthSystemInitialized(boolean isGeneralAuthSystemInitialized) {
		this.isGeneralAuthSystemInitialized = isGeneralAuthSystemInitialized;
	}

	public boolean isProjectAuthSystemInitialized() {
		return isProjectAuthSystemInitialized;
	}

	public void setProjectAuthSystemInitialized(boolean isProjectAuthSystemInitialized) {
		this.isProjectAuthSystemInitialized = isProjectAuthSystemInitialized;
	}

	public void requestBackup(Context context) {
		Log.d("Backup", "requestBackup");

		// dataChanged only tells the Android backup service that data changed, so that it
		// schedules a backup; it does not run one at once.
		BackupManager backupManager = new BackupManager(context);
		backupManager.dataChanged();

	}

	public static ApplicationTypeEnum getApplicationType() {
		return applicationType;
	}

	/**
	 * The FULL and LITE subclasses call this before super.onCreate(); the value matters when the
	 * access lists are built.
	 */
	public static void setApplicationType(ApplicationTypeEnum applicationType) {
		MantisDroid.applicationType = applicationType;
	}

	public int getPreviousDeviceOrientation() {
		return previousDeviceOrientation;
	}

	public void setPreviousDeviceOrientationFromActivity(Activity activity) {
		// The cast makes this call the AppCompatActivity overload rather than itself; an Activity
		// that is not an AppCompatActivity throws ClassCastException.
		setPreviousDeviceOrientationFromActivity((AppCompatActivity) activity);
	}

	public void setPreviousDeviceOrientationFromActivity(AppCompatActivity activity) {
		int configOrientation = activity.getResources().getConfiguration().orientation;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// Rotations 0 and 90 map the configuration to the plain orientation, and 180 and 270 to
		// the reverse one; e.g. ROTATION_270 with a landscape configuration stores
		// SCREEN_ORIENTATION_REVERSE_LANDSCAPE. A configuration that is neither portrait nor
		// landscape leaves the stored value unchanged.
		switch (rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
				if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
					previousDeviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					previousDeviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
					previousDeviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					previousDeviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;
		}
	}

	public void addIssueToCache(Issue issue) {
		issuesCache.add(issue);
	}

	/**
	 * List.remove(Object) removes the first element equal to issue by equals; an issue that is not
	 * in the cache is ignored.
	 */
	public void removeIssueFromCache(Issue issue) {
		if (issue != null) {
			issuesCache.remove(issue);
		}
	}

	public void clearIssuesCache() {
		issuesCache.clear();
	}

	/**
	 * Clears the issue cache and the cached value lists.
	 */
	public void clearCaches() {
		// Empties the issue list in place, so references obtained from getIssues see it empty,
		// while the value lists become null. Access levels and their flags are not touched.
		clearIssuesCache();

		reproducibilities = null;
		severities = null;
		priorities = null;
		viewStates = null;
		status = null;
		resolutions = null;
		projectStatus = null;
		projectViewStates = null;
		customFieldTypes = null;
	}

	public boolean isDoReloadGUI() {
		return doReloadGUI;
	}

	public void setDoReloadGUI(boolean doReloadGUI) {
		this.doReloadGUI = doReloadGUI;
	}

	/**
	 * Any debugging settings etc can go here
	 */
	public boolean isDebugging() {
		return false;
	}

	/**
	 * Identity methods called from the application subclasses' onCreate.
	 */
	public static ApplicationTypeEnum bogusMethod1(ApplicationTypeEnum val) {
		return val;
	}

	public static ApplicationTypeEnum bogusMethod2(ApplicationTypeEnum val) {
		return val;
	}

	public static ApplicationTypeEnum bogusMethod3(ApplicationTypeEnum val) {
		return val;
	}
}
