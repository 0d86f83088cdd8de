/*
 * Drives a form that creates a new issue or edits an existing one on a MantisBT server.
 * onCreateView either starts GetDataTask, which loads the project tree (flattened), the value
 * lists and, when editing, the issue itself, or it restores all of these from the saved bundle.
 * When a project is selected in the spinner, onItemSelected runs GetProjectDataTask, which loads
 * that project's categories, assignable users and versions; the form is complete only after both
 * stages. On save, updateIssueWithValues copies the views into the shared Issue, validateValues
 * checks it, and UpdateOrCreateIssueTask adds or updates it and may add a note. Each spinner
 * position is used directly as an index into the list that built its adapter, so each list and its
 * adapter must keep the same order.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.AccessLevelEnum;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.gui.project.version.AddVersionDialogFragment;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.lib.service.MantisServiceException;

/**
 * Fragment for editing or creating issues
 */
public class IssueEditFragment extends IssueFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, DialogInterface.OnCancelListener,
		TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

	// Saved instance state bundle keys
	private static final String PROJECTS = "projects";
	private static final String REPRODUCIBILITIES = "reproducibilities";
	private static final String SEVERITIES = "severities";
	private static final String PRIORITIES = "priorities";
	private static final String ASSIGNABLE_USERS = "assignableUsers";
	private static final String STATUS_LIST = "statusList";
	private static final String RESOLUTIONS = "resolutions";
	private static final String IS_EDITING_ISSUE = "isEditingIssue";
	private static final String ISSUE = "issue";
	private static final String PROJECT_VERSIONS = "projectVersions";
	private static final String IS_CANCELLED = "isCancelled";
	private static final String CATEGORIES = "categories";
	private static final String PREVIOUS_PROJECT_SPINNER_INDEX = "previousProjectSpinnerIndex";

	/**
	 * Set when the intent's id is positive or restored from the bundle; it chooses between
	 * addIssue and updateIssue, which fields are shown, and whether the issue is fetched at all.
	 */
	private boolean isEditingIssue;

	/**
	 * Read from the intent extra "id"; zero or a negative value means a new issue. It is passed to
	 * GetDataTask as the issue to fetch.
	 */
	private int issueId;

	/**
	 * Flattened project tree in spinner order: each project is followed by its sub-projects, whose
	 * names carry a prefix. Index i here is position i in projectSpinner.
	 */
	private List<Project> projects;
	/**
	 * Element 0 is the "select category" placeholder inserted by GetProjectDataTask.
	 * validateValues rejects it as a chosen category.
	 */
	private List<String> categories;
	/**
	 * Element 0 is a blank Account inserted by GetProjectDataTask; selecting it stores a null
	 * handler on the issue.
	 */
	private List<Account> assignableUsers;
	private List<Value> reproducibilities;
	private List<Value> severities;
	private List<Value> priorities;
	/**
	 * Element 0 is an empty ProjectVersionData meaning no version. The product, target and
	 * fixed-in spinners are all built from this one list, so their positions line up.
	 */
	private List<ProjectVersionData> projectVersions;
	private List<Value> status;
	private List<Value> resolutions;

	private EditText additionalInformation;
	private LinearLayout osLayout;
	private LinearLayout osVersionLayout;
	private ImageView collapseIcon;
	private TextView collapseText;
	private LinearLayout platformLayout;
	private EditText stepsToReproduce;
	private EditText osEdit;
	private EditText osVersionEdit;
	private EditText platformEdit;
	private EditText descriptionEdit;
	private EditText summaryEdit;
	private Spinner assignedToSpinner;
	private Spinner statusSpinner;
	private Spinner resolutionSpinner;
	private Spinner fixedInVersionSpinner;
	private Spinner targetVersionSpinner;
	private Spinner productVersionSpinner;
	private Spinner prioritySpinner;
	private Spinner severitySpinner;
	private Spinner reproducibilitySpinner;
	private Spinner projectSpinner;
	private Spinner categorySpinner;

	private TextView categoryTextView;
	/**
	 * Mirrors whether the platform, OS and OS version rows are visible; onClick flips it through
	 * displayPlatformInfo.
	 */
	private boolean isPlatformInfoDisplayed;
	private EditText dueDateDateEdit;
	private EditText dueDateTimeEdit;
	private LinearLayout dueDateLayout;
	private TextView dueDateClearText;
	
	/**
	 * The three running tasks are kept so that onCancel can cancel whichever of them have been
	 * started.
	 */
	private GetDataTask getDataTask;
	private GetProjectDataTask getProjectDataTask;
	private UpdateOrCreateIssueTask updateOrCreateIssueTask;

	/**
	 * State of the fallback walk through projects that runs when project data fails to load. The
	 * list is a snapshot of projects taken on the first call and the counter is the next index to
	 * hand out.
	 */
	private int nextProjectCounter = 0;
	private List<Project> nextProjectList = null;

	private LinearLayout statusLayout;
	private LinearLayout resolutionLayout;
	private LinearLayout fixedInVersionLayout;
	private int previousProjectSpinnerIndex = -1;
	
	private TextView summaryTextView;
	private TextView descriptionTextView;
	private RadioButton viewStatePublicRadio;
	private RadioButton viewStatePrivateRadio;
	private LinearLayout addNoteLayout;
	private EditText addNoteEdit;
	private RadioButton addNoteViewStatePublicRadio;
	private RadioButton addNoteViewStatePrivateRadio;

	/**
	 * Inflates the form and looks up its views. It then either starts a fresh load or restores
	 * from the bundle, and finally marks the mandatory labels and attaches the listeners. Because
	 * loading is asynchronous, the project listener is already in place by the time GetDataTask
	 * fills the project spinner.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.issue_edit_fragment,
				container, false);
		initViews(view);

		// Nothing is saved while the data is still loading, so the load then starts again here.
		if (savedInstanceState == null || !savedInstanceState.containsKey(ISSUE)) {
			Bundle extras = getActivity().getIntent().getExtras();
			// Bundle.getInt returns 0 when the key is absent, so an intent without "id" opens the
			// form for a new issue.
			issueId = extras.getInt("id");
			if (issueId > 0) {
				isEditingIssue = true;
			} else {
				isEditingIssue = false;
			}
			populateData();
		} else {
			setCancelled(savedInstanceState.getBoolean(IS_CANCELLED));

			Issue savedIssue = savedInstanceState.getParcelable(ISSUE);
			// If the form was cancelled or no issue was saved, nothing is restored and the views
			// stay as inflated.
			if ((!isCancelled()) && (savedIssue != null)) {
				setIssue(savedIssue);
				issueId = savedIssue.getId();

				projects = savedInstanceState.getParcelableArrayList(PROJECTS);
				categories = savedInstanceState.getStringArrayList(CATEGORIES);
				reproducibilities = savedInstanceState
						.getParcelableArrayList(REPRODUCIBILITIES);
				severities = savedInstanceState
						.getParcelableArrayList(SEVERITIES);
				priorities = savedInstanceState
						.getParcelableArrayList(PRIORITIES);
				assignableUsers = savedInstanceState
						.getParcelableArrayList(ASSIGNABLE_USERS);
				status = savedInstanceState
						.getParcelableArrayList(STATUS_LIST);
				resolutions = savedInstanceState
						.getParcelableArrayList(RESOLUTIONS);
				projectVersions = savedInstanceState
						.getParcelableArrayList(PROJECT_VERSIONS);
				isEditingIssue = savedInstanceState.getBoolean(IS_EDITING_ISSUE);
				previousProjectSpinnerIndex = savedInstanceState.getInt(PREVIOUS_PROJECT_SPINNER_INDEX);
				
				// The order matters: setValuesToViews fills the project and value spinners first,
				// and then setProjectDataValuesToViews uses the restored categories, users and
				// versions without starting a new project load.
				setValuesToViews();
				setProjectDataValuesToViews();

				// Makes onPrepareOptionsMenu run again with the restored issue, so the delete item
				// can be shown.
				getActivity().invalidateOptionsMenu();
			}
		}
		
		setMandatorySymbol();
		setEventHandlers();

		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// After a cancel nothing is saved except the flag, so on restore onCreateView leaves the
		// views empty. Nor is anything saved before the project data has filled the form. The
		// form's current input is written into the issue before it is parcelled, so unsaved edits
		// survive rotation.
		if (!this.isCancelled() && fixedInVersionSpinner.getAdapter() != null) {
			// Copies the current spinner and text values into the issue first, so the parcelled
			// issue matches what is on screen.
			updateIssueWithValues();

			bundle.putParcelable(ISSUE, getIssue());
			bundle.putParcelableArrayList(PROJECTS, (ArrayList<Project>) projects);
			bundle.putStringArrayList(CATEGORIES, (ArrayList<String>) categories);
			bundle.putParcelableArrayList(REPRODUCIBILITIES, (ArrayList<Value>) reproducibilities);
			bundle.putParcelableArrayList(SEVERITIES, (ArrayList<Value>) severities);
			bundle.putParcelableArrayList(PRIORITIES, (ArrayList<Value>) priorities);
			bundle.putParcelableArrayList(ASSIGNABLE_USERS, (ArrayList<Account>) assignableUsers);
			bundle.putParcelableArrayList(STATUS_LIST, (ArrayList<Value>) status);
			bundle.putParcelableArrayList(RESOLUTIONS, (ArrayList<Value>) resolutions);
			bundle.putParcelableArrayList(PROJECT_VERSIONS, (ArrayList<ProjectVersionData>) projectVersions);
			bundle.putBoolean(IS_EDITING_ISSUE, isEditingIssue);
			// Saves the spinner's current position rather than the field, so that after a restore
			// onItemSelected sees the same index and skips the reload.
			bundle.putInt(PREVIOUS_PROJECT_SPINNER_INDEX, projectSpinner.getSelectedItemPosition());
		}
		bundle.putBoolean(IS_CANCELLED, isCancelled());
	}
	
	/**
	 * Appends the mandatory marker to the category, summary and description labels. It runs on
	 * every onCreateView, and each call works on freshly inflated labels, so each label gets one
	 * marker.
	 */
	private void setMandatorySymbol() {
		String mandatoryFieldSymbol = getResources().getString(R.string.mandatory_field_symbol);
		categoryTextView.append(mandatoryFieldSymbol);
		summaryTextView.append(mandatoryFieldSymbol);
		descriptionTextView.append(mandatoryFieldSymbol);
	}
	
	/**
	 * Only the project spinner and the collapse and clear controls are wired here; the two due
	 * date fields get their click listener in initViews.
	 */
	private void setEventHandlers() {
		projectSpinner.setOnItemSelectedListener(this);
		collapseIcon.setOnClickListener(this);
		collapseText.setOnClickListener(this);
		dueDateClearText.setOnClickListener(this);
	}
	
	/**
	 * The loading dialog shown here is dismissed by GetDataTask only when it fails. On success it
	 * stays up until GetProjectDataTask finishes for the first selected project.
	 */
	public void populateData() {
		ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_data);
		getDataTask = new GetDataTask();
		getDataTask.execute(issueId);		
	}

	/**
	 * clearDueDateAndTime and hideDueDateIfNotAuthorized are called halfway through because they
	 * need the due date views, which are assigned just above them.
	 */
	private void initViews(View view) {
		projectSpinner = view.findViewById(R.id.issue_edit_project_spinner);
		categoryTextView = view.findViewById(R.id.issue_edit_category_text);		
		categorySpinner = view.findViewById(R.id.issue_edit_category_spinner);
		dueDateDateEdit = view.findViewById(R.id.issue_edit_due_date_date_edit);
		dueDateDateEdit.setOnClickListener(this);
		dueDateTimeEdit = view.findViewById(R.id.issue_edit_due_date_time_edit);
		dueDateTimeEdit.setOnClickListener(this);
		dueDateLayout = view.findViewById(R.id.issue_edit_due_date_layout);
		dueDateClearText = view.findViewById(R.id.issue_edit_due_date_clear_text);
		clearDueDateAndTime();
		hideDueDateIfNotAuthorized();
		reproducibilitySpinner = view.findViewById(R.id.issue_edit_reproducibility_spinner);
		severitySpinner = view.findViewById(R.id.issue_edit_severity_spinner);
		prioritySpinner = view.findViewById(R.id.issue_edit_priority_spinner);
		statusLayout = view.findViewById(R.id.issue_edit_status_layout);
		statusSpinner = view.findViewById(R.id.issue_edit_status_spinner);
		resolutionLayout = view.findViewById(R.id.issue_edit_resolution_layout);
		resolutionSpinner = view.findViewById(R.id.issue_edit_resolution_spinner);
		collapseIcon = view.findViewById(R.id.issue_edit_collapse_expand_icon);
		collapseText = view.findViewById(R.id.issue_edit_collapse_expand_text);
		platformLayout = view.findViewById(R.id.issue_edit_platform_layout);
		osLayout = view.findViewById(R.id.issue_edit_os_layout);
		osVersionLayout = view.findViewById(R.id.issue_edit_os_version_layout);
		platformEdit = view.findViewById(R.id.issue_edit_platform_edit);
		osEdit = view.findViewById(R.id.issue_edit_os_edit);
		osVersionEdit = view.findViewById(R.id.issue_edit_os_version_edit);
		productVersionSpinner = view.findViewById(R.id.issue_edit_product_version_spinner);
		targetVersionSpinner = view.findViewById(R.id.issue_edit_target_version_spinner);
		fixedInVersionLayout = view.findViewById(R.id.issue_edit_fixed_in_version_layout);
		fixedInVersionSpinner = view.findViewById(R.id.issue_edit_fixed_in_version_spinner);
		assignedToSpinner = view.findViewById(R.id.issue_edit_assigned_to_spinner);
		summaryTextView = view.findViewById(R.id.issue_edit_summary_text);
		summaryEdit = view.findViewById(R.id.issue_edit_summary_edit);
		descriptionTextView = view.findViewById(R.id.issue_edit_description_text);
		descriptionEdit = view.findViewById(R.id.issue_edit_description_edit);
		viewStatePublicRadio = view.findViewById(R.id.issue_edit_radio_public_view_state);
		viewStatePrivateRadio = view.findViewById(R.id.issue_edit_radio_private_view_state);
		stepsToReproduce = view.findViewById(R.id.issue_edit_steps_to_reproduce_edit);
		additionalInformation = view.findViewById(R.id.issue_edit_additional_information_edit);
		addNoteLayout = view.findViewById(R.id.issue_edit_add_note_layout);
		addNoteEdit = view.findViewById(R.id.issue_edit_note_edit);
		addNoteViewStatePublicRadio = view.findViewById(R.id.issue_edit_note_radio_public_view_state);
		addNoteViewStatePrivateRadio = view.findViewById(R.id.issue_edit_note_radio_private_view_state);
	}
	
	private void setValuesToViews() {
		// Each adapter is filled with names in list order, so spinner position i shows the name of
		// list element i. This is the mapping updateIssueWithValues relies on when reading back.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);		
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Project project : projects) {
			arrayAdapter.add(project.getName());
		}
		projectSpinner.setAdapter(arrayAdapter);					
	
		arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value reproducibility : reproducibilities) {
			arrayAdapter.add(reproducibility.getName());
		}
		reproducibilitySpinner.setAdapter(arrayAdapter);
		
		arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value severity : severities) {
			arrayAdapter.add(severity.getName());
		}	
		severitySpinner.setAdapter(arrayAdapter);
		
		arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value priority : priorities) {
			arrayAdapter.add(priority.getName());
		}
		prioritySpinner.setAdapter(arrayAdapter);
		
		arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value statusValue : status) {
			arrayAdapter.add(statusValue.getName());
		}	
		statusSpinner.setAdapter(arrayAdapter);
		
		arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Value resolution : resolutions) {
			arrayAdapter.add(resolution.getName());
		}
		resolutionSpinner.setAdapter(arrayAdapter);
		
		viewStatePublicRadio.setText(getResources().getString(R.string.public_string));
		viewStatePrivateRadio.setText(getResources().getString(R.string.private_string));
		addNoteViewStatePublicRadio.setText(getResources().getString(R.string.public_string));
		addNoteViewStatePrivateRadio.setText(getResources().getString(R.string.private_string));
		
		// Selections are applied only after every adapter is set; setSelection on a spinner with
		// no adapter would have nothing to select.
		setValuesFromIssue();
		
		// Runs last, so text shared into the app replaces the summary and description set from the
		// issue.
		handleShareIntentFilter();
	}
	
	/**
	 * Only an ACTION_SEND intent of type text/plain is used; any other action or type leaves the
	 * form unchanged.
	 */
	private void handleShareIntentFilter() {
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent); // Handle text being sent
			}
		}
	}
	
	/**
	 * A null subject or text leaves the matching field as it was, so one extra can be used without
	 * the other.
	 */
	private void handleSendText(Intent intent) {
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (subject != null) {
			summaryEdit.setText(subject);
		}
		if (text != null) {
			descriptionEdit.setText(text);
		}
	}
	
	/**
	 * There are three cases. When editing with a loaded issue, every spinner is matched by id and
	 * the fields are filled from the issue. For a new issue, the defaults from MantisDroid apply
	 * and the status, resolution, fixed-in-version and note sections are hidden. When editing
	 * without an issue, nothing is changed.
	 */
	private void setValuesFromIssue() {
		Issue issue = getIssue();
		if (isEditingIssue && issue != null) {
			projectSpinner.setSelection(getProjectIndex(issue.getProject().getId()));
			dueDateDateEdit.setText(ActivityUtils.getFormattedDateStringFromDate(issue.getDueDate()));
			dueDateTimeEdit.setText(ActivityUtils.getFormattedTimeStringFromDate(issue.getDueDate()));
			reproducibilitySpinner.setSelection(getReproducibilityIndex(issue.getReproducibility().getId()));
			severitySpinner.setSelection(getSeverityIndex(issue.getSeverity().getId()));
			prioritySpinner.setSelection(getPriorityIndex(issue.getPriority().getId()));
			statusSpinner.setSelection(getStatusIndex(issue.getStatus().getId()));
			resolutionSpinner.setSelection(getResolutionIndex(issue.getResolution().getId()));
			platformEdit.setText(issue.getPlatform());
			osEdit.setText(issue.getOs());
			osVersionEdit.setText(issue.getOsBuild());
			// The flag is set to true first, and the section collapses only when platform, OS and
			// OS build are all empty. For example, if only the OS is "Linux", the section stays
			// expanded.
			isPlatformInfoDisplayed = true;
			if (getIssue().getPlatform().isEmpty() && getIssue().getOs().isEmpty() && getIssue().getOsBuild().isEmpty()) {
				displayPlatformInfo(false);
			}
			summaryEdit.setText(issue.getSummary());
			descriptionEdit.setText(issue.getDescription());
			// Any view state id other than the public one selects the private radio.
			if (issue.getViewState().getId() == MantisDroid.VIEW_STATE_PUBLIC_ID) {
				viewStatePublicRadio.setChecked(true);
			} else {
				viewStatePrivateRadio.setChecked(true);
			}
			stepsToReproduce.setText(issue.getStepsToReproduce());
			additionalInformation.setText(issue.getAdditionalInformation());
			
		} else if (!isEditingIssue) {
			// A new issue starts on the project chosen last time, which is restored from
			// preferences.
			projectSpinner.setSelection(getPreviouslyChosenProjectIndexFromPreferences());
			reproducibilitySpinner.setSelection(getReproducibilityIndex(MantisDroid.DEFAULT_REPRODUCIBILITY_ID));
			severitySpinner.setSelection(getSeverityIndex(MantisDroid.DEFAULT_SEVERITY_ID));
			prioritySpinner.setSelection(getPriorityIndex(MantisDroid.DEFAULT_PRIORITY_ID));
			statusLayout.setVisibility(View.GONE);
			statusSpinner.setSelection(getStatusIndex(MantisDroid.DEFAULT_STATUS_ID));
			resolutionLayout.setVisibility(View.GONE);
			resolutionSpinner.setSelection(getResolutionIndex(MantisDroid.DEFAULT_RESOLUTION_ID));
			displayPlatformInfo(false);
			hideFixedInVersion();
			viewStatePublicRadio.setChecked(true);
			hideAddNote();
		}
	}
	
	private void hideDueDateIfNotAuthorized() {
		try {
			// Checked against all projects. Without a connection, the due date is hidden as if the
			// user were unauthorized.
			if (!(getIssueActivity().getMantisDroid().isAuthorized(FunctionEnum.DUE_DATE_UPDATE, MantisDroid.ALL_PROJECTS_ID))) {
				dueDateLayout.setVisibility(View.GONE);
			}
		} catch (NoConnectionException e) {
            dueDateLayout.setVisibility(View.GONE);
		}		
	}

	private void hideFixedInVersion() {
		fixedInVersionLayout.setVisibility(View.GONE);
	}

	/**
	 * Keeps the flag, the icon, the label text and the visibility of all three rows in step, so
	 * that onClick can toggle by negating the flag.
	 */
	private void displayPlatformInfo(boolean display) {
		isPlatformInfoDisplayed = display;
		if (display) {
			collapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
			collapseText.setText(getResources().getString(R.string.collapse_platform_os));
			platformLayout.setVisibility(View.VISIBLE);
			osLayout.setVisibility(View.VISIBLE);
			osVersionLayout.setVisibility(View.VISIBLE);
		} else {
			collapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.expand));
			collapseText.setText(getResources().getString(R.string.expand_platform_os));
			platformLayout.setVisibility(View.GONE);
			osLayout.setVisibility(View.GONE);
			osVersionLayout.setVisibility(View.GONE);
		}	
	}
	
	private void hideAddNote() {
		addNoteLayout.setVisibility(View.GONE);
	}

	private void setProjectDataValuesToViews() {		
		// The category adapter stays empty when categories is null, which leaves the category
		// spinner with nothing to select.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (categories != null) {
			for (String category : categories) {
				arrayAdapter.add(category);
			}
		}
		categorySpinner.setAdapter(arrayAdapter);

		arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Account assignableUser : assignableUsers) {
			arrayAdapter.add(assignableUser.getName());
		}
		assignedToSpinner.setAdapter(arrayAdapter);
		
		ArrayAdapter<String> productVersionAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item);
		ArrayAdapter<String> targetVersionAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item);
		ArrayAdapter<String> fixedInVersionAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item);
				
		productVersionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		targetVersionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fixedInVersionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The same names go into all three version adapters in the same order, so a single index
		// lookup on any of them gives the right position.
		for (ProjectVersionData data : projectVersions) {
			productVersionAdapter.add(data.getName());
			targetVersionAdapter.add(data.getName());
			fixedInVersionAdapter.add(data.getName());
		}
		
		productVersionSpinner.setAdapter(productVersionAdapter);
		targetVersionSpinner.setAdapter(targetVersionAdapter);
		fixedInVersionSpinner.setAdapter(fixedInVersionAdapter);
				
		setProjectDataValuesFromIssue();
	}

	/**
	 * For a new issue, category and assignee are set to position 0, which is the placeholder and
	 * the blank user. The version spinners keep their default position 0, which is the empty
	 * version.
	 */
	private void setProjectDataValuesFromIssue() {
		Issue issue = getIssue();
		if (isEditingIssue) {
			categorySpinner.setSelection(getCategoryIndex(issue.getCategory()));
			assignedToSpinner.setSelection(getAssignableUserIndexFromIssue());
			productVersionSpinner.setSelection(getProjectVersionIndex(issue.getVersion()));
			targetVersionSpinner.setSelection(getProjectVersionIndex(issue.getTargetVersion()));
			fixedInVersionSpinner.setSelection(getProjectVersionIndex(issue.getFixedInVersion()));
		} else if (!isEditingIssue) {
			categorySpinner.setSelection(0);
			assignedToSpinner.setSelection(0);
		}
	}

	/**
	 * Checks category, then summary, then description, and stops at the first failure, so only one
	 * toast is shown per save attempt. The category test compares against the placeholder string
	 * without regard to case.
	 */
	private boolean validateValues() {
		if (getIssue().getCategory().equalsIgnoreCase(getResources().getString(R.string.select_category))) {
			String errorMessage = String.format(getResources().getString(R.string.error_necessary_field_was_empty), 
					getResources().getString(R.string.category));
			ActivityUtils.makeToast(getActivity(), errorMessage, Toast.LENGTH_SHORT);
			return false;
		}

		if (getIssue().getSummary().isEmpty()) {
			String errorMessage = String.format(getResources().getString(R.string.error_necessary_field_was_empty),
					getResources().getString(R.string.summary));
			ActivityUtils.makeToast(getActivity(), errorMessage, Toast.LENGTH_SHORT);
			return false;
		}

		if (getIssue().getDescription().isEmpty()) {
			String errorMessage = String.format(getResources().getString(R.string.error_necessary_field_was_empty),
					getResources().getString(R.string.description));
			ActivityUtils.makeToast(getActivity(), errorMessage, Toast.LENGTH_SHORT);
			return false;
		}

		return true;
	}

	/**
	 * Creates the Issue on first use, which happens for a new issue, and then overwrites every
	 * edited field from the views. Each spinner position is turned into a list element through the
	 * parallel list, so all project-data lists must already be loaded.
	 */
	private void updateIssueWithValues() {
		if (getIssue() == null) {
			setIssue(new Issue());
		}
		Issue issue = getIssue();		
		issue.setProject(projects.get(projectSpinner.getSelectedItemPosition()).getValueObject());
		issue.setCategory(categorySpinner.getSelectedItem().toString());
		// Joins the date and time text with a space before parsing. When the due date has been
		// cleared, both parts are the space-only strings from clearDueDateAndTime.
		Date dueDateTime = ActivityUtils.getDateFromFormattedDateTimeString(dueDateDateEdit.getText().toString() + " " + dueDateTimeEdit.getText().toString(), false);
		try {
			// The due date is written only when the user may update it for all projects; otherwise
			// the issue keeps whatever due date it already had.
			if (getIssueActivity().getMantisDroid().isAuthorized(FunctionEnum.DUE_DATE_UPDATE, MantisDroid.ALL_PROJECTS_ID)) {
				issue.setDueDate(dueDateTime);
			}
		} catch (NoConnectionException e) {
			// No need to handle - if no connection we don't have due dates
		}    
		issue.setReproducibility(reproducibilities.get(reproducibilitySpinner.getSelectedItemPosition()));
		issue.setSeverity(severities.get(severitySpinner.getSelectedItemPosition()));
		issue.setPriority(priorities.get(prioritySpinner.getSelectedItemPosition()));
		issue.setStatus(status.get(statusSpinner.getSelectedItemPosition()));
		issue.setResolution(resolutions.get(resolutionSpinner.getSelectedItemPosition()));
		issue.setPlatform(platformEdit.getText().toString());
		issue.setOs(osEdit.getText().toString());
		issue.setOsBuild(osVersionEdit.getText().toString());
		
		Account assignedTo = assignableUsers.get(assignedToSpinner.getSelectedItemPosition());
		// The blank Account at position 0 has an empty name and becomes a null handler, which
		// means unassigned.
		if (!assignedTo.getName().isEmpty()) {
			issue.setHandler(assignedTo);
		} else {
			issue.setHandler(null);
		}
		
		// Position 0 gives the name of the empty ProjectVersionData entry, so choosing it means no
		// version.
		issue.setVersion(projectVersions.get(productVersionSpinner.getSelectedItemPosition()).getName());		
		issue.setTargetVersion(projectVersions.get(targetVersionSpinner.getSelectedItemPosition()).getName());
		issue.setFixedInVersion(projectVersions.get(fixedInVersionSpinner.getSelectedItemPosition()).getName());

		issue.setSummary(summaryEdit.getText().toString());
		issue.setDescription(descriptionEdit.getText().toString());
		
		// Rebuilds the view state Value from the radio buttons; if the public radio is not
		// checked, the issue is saved as private.
		if (viewStatePublicRadio.isChecked()) {
			issue.setViewState(new Value(MantisDroid.VIEW_STATE_PUBLIC_ID, 
					getActivity().getResources().getString(R.string.public_string)));
		} else {
			issue.setViewState(new Value(MantisDroid.VIEW_STATE_PRIVATE_ID,
					getResources().getString(R.string.private_string)));
		}
		issue.setStepsToReproduce(stepsToReproduce.getText().toString());
		issue.setAdditionalInformation(additionalInformation.getText().toString());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The saved index stops a reload when the spinner re-selects the same project after a
		// restore. It stays -1 on a fresh start, so the first selection always loads, and it
		// follows each project loaded since.
		if (position != previousProjectSpinnerIndex) {
			previousProjectSpinnerIndex = position;
			ActivityUtils.showLoadingDialog(getActivity(), R.string.loading_project_data);
			
			// The project is looked up by its displayed name, including any sub-project prefix,
			// and that name is what is saved to preferences.
			String projectName = projectSpinner.getSelectedItem().toString();
			ActivityUtils.saveChosenProjectToPreferences(getActivity(), projectName);
			int projectId = getProjectIdFromProjectName(projectName);
	
			getProjectDataTask = new GetProjectDataTask();
			getProjectDataTask.execute(projectId);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns the id of the first project whose displayed name matches exactly, or -1 when none
	 * matches. With duplicate names the earliest one in the list wins.
	 */
	private Integer getProjectIdFromProjectName(String projectName) {
		for (Project project : projects) {
			if (project.getName().compareTo(projectName) == 0) {
				return project.getId();
			}
		}
		return -1;
	}
	
	/**
	 * Falls back to index 0 when the id is not in the list.
	 */
	private int getProjectIndex(int projectId) {
		int index = 0;
		for (int i = 0; i < projects.size(); i++) {
			if (projects.get(i).getId() == projectId) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	private int getCategoryIndex(String category) {
		return getSpinnerIndex(categorySpinner, category);
	}
	
	/**
	 * Searching only productVersionSpinner also works for the target and fixed-in spinners because
	 * all three adapters hold the same names in the same order.
	 */
	private int getProjectVersionIndex(String projectVersion) {
		return getSpinnerIndex(productVersionSpinner, projectVersion);
	}
	
	/**
	 * ArrayAdapter.getPosition returns -1 for a missing string, and that is mapped to 0, as is a
	 * missing adapter. For example, a version "2.0" that is absent from the list selects position
	 * 0, the empty version.
	 */
	private int getSpinnerIndex(Spinner spinner, String str) {
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
		int index = 0;
		if (adapter != null) {
			index = adapter.getPosition(str);
		}
		if (index >= 0) {			
			return index;
		} else {
			return 0;
		}
	}
	
	private int getPriorityIndex(int priorityId) {
		return getValueIndex(priorities, priorityId);
	}

	private int getSeverityIndex(int severityId) {
		return getValueIndex(severities, severityId);
	}

	private int getReproducibilityIndex(int reproducibilityId) {
		return getValueIndex(reproducibilities, reproducibilityId);
	}
	
	private int getStatusIndex(int statusId) {
		return getValueIndex(status, statusId);
	}

	private int getResolutionIndex(int resolutionId) {
		return getValueIndex(resolutions, resolutionId);
	}
	
	/**
	 * If the id is not found, the first entry is used.
	 */
	private int getValueIndex(List<Value> values, int valueId) {
		int retIndex = 0;
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).getId() == valueId) {
				retIndex = i;
				break;
			}
		}
		return retIndex;
	}
	
	/**
	 * Matches the issue's handler by id. With no handler, or a handler who is not in the list, the
	 * result is 0, the blank unassigned entry.
	 */
	private int getAssignableUserIndexFromIssue() {
		int index = 0;
		if (getIssue().getHandler() != null) {
			for (int i = 0; i < assignableUsers.size(); i++) {
				if (assignableUsers.get(i).getId() == getIssue().getHandler().getId()) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Routes clicks from the collapse icon and text, the two due date fields and the clear label;
	 * clicks from any other view are ignored.
	 */
	public void onClick(View v) {
		if ((v.getId() == R.id.issue_edit_collapse_expand_icon) || (v.getId() == R.id.issue_edit_collapse_expand_text)) {
			displayPlatformInfo(!isPlatformInfoDisplayed);
		} else if (v.getId() == R.id.issue_edit_due_date_time_edit) {
			showTimePickerDialog(v);
		} else if (v.getId() == R.id.issue_edit_due_date_date_edit) {
			showDatePickerDialog(v);
		} else if (v.getId() == R.id.issue_edit_due_date_clear_text) {
			clearDueDateAndTime();
		}
	}
		
	/**
	 * Each displayed name has every sub-project symbol replaced by a space and is then trimmed
	 * before a case-insensitive comparison. A sub-project shown as a space, the symbol, a space
	 * and "Core" therefore compares as "Core". Returns 0 if nothing matches.
	 */
	private int getPreviouslyChosenProjectIndexFromPreferences() {
		String prevProjectName = ActivityUtils.getPreviouslyChosenProjectNameFromPreferences(getActivity());
		for (int i = 0; i < projects.size(); i++) {
			if (projects.get(i).getName().replace(MantisDroid.SUBPROJECT_SYMBOL, " ").trim().equalsIgnoreCase(prevProjectName)) {
				return i;
			}
		}

		return 0;
	}
	
	/*
	 * Returns the index of each project in turn, or -1 once all have been returned
	 */
	private int getNextProjectIndex() {
		// Hands out 0, 1, 2 and so on over the snapshot. For three projects the calls return 0, 1,
		// 2 and then -1 from then on.
		if (nextProjectList == null) {
			nextProjectCounter = 0;
			nextProjectList = new ArrayList<Project>();
			for (Project project : projects) {
				nextProjectList.add(project);
			}
		}
		
		if (nextProjectCounter < nextProjectList.size()) {
			return nextProjectCounter++;
		} else {
			return -1;
		}
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.issue_edit, menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();

		if (menuItemId == R.id.issue_edit_menu_cancel_edit_issue) {
			getActivity().onBackPressed();
			return true;
		}
		if (menuItemId == R.id.issue_edit_menu_save_issue) {
			// The cached copy is removed before validation, so it is dropped even when the save
			// stops because of a validation error.
			getIssueActivity().getMantisDroid().removeIssueFromCache(getIssue());
			updateIssueWithValues();
			// When validation fails, the toast from validateValues is the only feedback; no task
			// is started, but the menu event is still reported as handled.
			if (validateValues()) {
				ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);		
				updateOrCreateIssueTask = new UpdateOrCreateIssueTask();
				updateOrCreateIssueTask.execute(getIssue());
			}
			return true;
		}
		if (menuItemId == R.id.issue_edit_menu_delete_issue) {
			deleteIssue();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
        
        try {
        	if (isEditingIssue &&
        			(getIssue() != null) && 
        			getIssueActivity().getMantisDroid().isAuthorized(FunctionEnum.ISSUE_DELETE, getIssue().getProject().getId())) {
        		MenuItem item = menu.findItem(R.id.issue_edit_menu_delete_issue);
        		if (item != null) {        			
                	item.setVisible(true);
        		}
        	}
        } catch (NoConnectionException e) {
            ActivityUtils.handleNoConnection(getActivity(), false);
        }
    }
	
	/**
	 * The Integer result is the issue id on success or -1 on failure. For a new issue it is
	 * whatever addIssue returns; for an edit it is the issue's own id once updateIssue reports
	 * success.
	 */
	private class UpdateOrCreateIssueTask extends AsyncTask<Issue, Void, Integer> {
		@Override
		protected Integer doInBackground(Issue... params) {
			MantisBT bt = new MantisBT(getActivity());
			try {
				if (!isEditingIssue) {
					return bt.addIssue(params[0]);
				} else {
					if (bt.updateIssue(params[0])) {
						// If issue was saved AND add note text has value
						if (!addNoteEdit.getText().toString().isEmpty()) {
							Value viewState = new Value(MantisDroid.VIEW_STATE_PUBLIC_ID, 
									getActivity().getResources().getString(R.string.public_string));
							if (addNoteViewStatePrivateRadio.isChecked()) {
								viewState = new Value(MantisDroid.VIEW_STATE_PRIVATE_ID, 
										getResources().getString(R.string.private_string));
							} 
							IssueNoteData noteData = new IssueNoteData(getIssue().getId(), 
									addNoteEdit.getText().toString(), viewState);
							try {
								bt.addIssueNote(noteData);
							} catch (MantisServiceException e) {
								ActivityUtils.makeToast(getActivity(), R.string.error_save_note_failed, Toast.LENGTH_LONG);
							}
						}
						return params[0].getId();
					} else {
						return -1;
					}
				}
			} catch (MantisServiceException e) {
                if ((e.getMessage() != null) && !e.getMessage().isEmpty()) {
                    ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
                }
                return -1;
			} catch (NoConnectionException e) {
				ActivityUtils.handleNoConnection(getActivity(), false);
				return -1;
			} catch (MalformedURLException e) {
				// A malformed server URL fails the save without a message of its own;
				// onPostExecute then shows the generic save-failed toast.
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
		    ActivityUtils.dismissLoadingDialog(getActivity());
		    // Any result of 0 or more counts as success. An edit returns RESULT_OK with action
		    // "update" and goes back. A new issue opens the details screen for the returned id and
		    // finishes this activity.
		    if (result >= 0) {
				ActivityUtils.makeToast(getActivity(), R.string.save_successful, Toast.LENGTH_LONG);
				if (isEditingIssue) {
					// Set activity result
	                Intent data = new Intent();
	                data.putExtra("action", "update");
	                getActivity().setResult(Activity.RESULT_OK, data);					
	                
					getActivity().onBackPressed();
					
				} else {
					// Go to the details view for the created item
					Intent i = new Intent(getActivity(), IssueDetailsActivity.class);
					i.putExtra("issueId", result);
					getActivity().setResult(Activity.RESULT_OK, i);					

					startActivity(i);
					
					getActivity().finish();
				}
		    } else {
				ActivityUtils.makeToast(getActivity(), R.string.error_save_failed, Toast.LENGTH_LONG);
		    }
		}
	}
	
	/**
	 * Sets the cancelled flag so that onSaveInstanceState stores nothing else, and then cancels
	 * each task that has been started, allowing it to be interrupted.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		setCancelled(true);
		if (getDataTask != null) {
			getDataTask.cancel(true);
		}
		if (getProjectDataTask != null) {
			getProjectDataTask.cancel(true);
		}
		if (updateOrCreateIssueTask != null) {
			updateOrCreateIssueTask.cancel(true);
		}
	}

	/**
	 * Loads everything the form needs apart from the per-project lists, and writes straight into
	 * the fragment's fields from the background thread. onPostExecute then shows those fields on
	 * the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			MantisBT mantisBT = new MantisBT(getActivity());
			// Each run starts a new project list, so a second load does not append duplicate
			// projects.
			projects = new ArrayList<Project>();
			try {
				for (Project project : mantisBT.getProjects()) {				
					projects.add(project);
					// Depth-first order: each project comes right before its sub-projects, and
					// that is the order the spinner shows.
					addSubProjectsToList(project, projects, MantisDroid.SUBPROJECT_SYMBOL);
				}
				reproducibilities = mantisBT.getReproducibilities();
				severities = mantisBT.getSeverities();
				priorities = mantisBT.getPriorities();
				setViewStates(mantisBT.getViewStates());
				status = mantisBT.getStatus();
				resolutions = mantisBT.getResolutions();
				if (isEditingIssue) {
					// The issue is fetched only when editing; for a new issue getIssue stays null
					// until updateIssueWithValues creates one.
					setIssue(mantisBT.getIssue(params[0]));
				}
			} catch (MantisServiceException e) {
                if ((e.getMessage() != null) && !e.getMessage().isEmpty()) {
                    ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
                }
                return false;
			} catch (NoConnectionException e) {
				ActivityUtils.handleNoConnection(getActivity(), false);
				return false;
			} catch (MalformedURLException e) {
				return false;
			}
			return true;
		}		

		/**
		 * Renames each sub-project in place and doubles the prefix at each level of depth. With
		 * symbol S, a child shows as " S Name" and a grandchild as " SS Name". Those renamed names
		 * are what the spinner, the preference and the name lookup then use.
		 */
		private void addSubProjectsToList(Project project, List<Project> projectList, String prefix) {			
			if (!project.getSubProjects().isEmpty()) {
				for (Project subProject : project.getSubProjects()) {
					subProject.setName(" " + prefix + " " + subProject.getName());
					projectList.add(subProject);
					addSubProjectsToList(subProject, projectList, prefix + prefix);
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
            if (result) {
				// When editing, a successful load that still yields no issue is treated as not
				// found. The same applies when the fragment has lost its activity, because the
				// views could not be filled anyway.
				if ((getIssue() == null) && (isEditingIssue ||
						getActivity() == null)) {
					ActivityUtils.dismissLoadingDialog(getActivity());
					handleIssueNotFound();
				} else {
	            	setValuesToViews();
	        		getActivity().invalidateOptionsMenu();
				}
			} else {
				ActivityUtils.dismissLoadingDialog(getActivity());
				handleIssueException();
			}
		}	
	}
		
	/**
	 * Loads the selected project's categories, assignable users and versions, and puts a sentinel
	 * at index 0 of each list: the placeholder, a blank user and an empty version.
	 */
	private class GetProjectDataTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			MantisBT mantisBT = new MantisBT(getActivity());
			try {
				Integer projectId = params[0];
				categories = mantisBT.getCategoriesForProject(projectId);
				categories.add(0, getResources().getString(R.string.select_category));
				assignableUsers = mantisBT.getAssignableUsersForProject(projectId);
				assignableUsers.add(0, new Account());
				projectVersions = mantisBT.getProjectVersions(projectId);
				projectVersions.add(0, new ProjectVersionData());
			} catch (MantisServiceException e) {
				// When project data can't be loaded, the user's access level for that project
				// decides the message: viewers get their own toast, others the error. Either way
				// the load counts as failed.
				try {
					// After a failure, the user's access level for the project is fetched only to
					// choose which message to show; both branches return false.
					AccessLevelEnum accessLevel = mantisBT.getUserAccessLevelForProject(mantisBT.getUserName(), params[0]);
					if (accessLevel == AccessLevelEnum.VIEWER) {
						ActivityUtils.makeToast(getActivity(), R.string.access_level_viewer_for_selected_project, Toast.LENGTH_LONG);
						return false;
					} else {			
						if ((e.getMessage() != null) && !e.getMessage().isEmpty()) {
		                    ActivityUtils.makeToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
		                } else {
		                    ActivityUtils.makeToast(getActivity(), R.string.error_ws_error, Toast.LENGTH_LONG);
		                }
						return false;
					}
				} catch (NoConnectionException e1) {
					ActivityUtils.handleNoConnection(getActivity(), false);	
					return false;
				} catch (MalformedURLException e1) {
					return false;
				}
			} catch (NoConnectionException e) {
				ActivityUtils.handleNoConnection(getActivity(), false);
				return false;
			} catch (MalformedURLException e) {
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
            if (result) {
				setProjectDataValuesToViews();
			} else {
				// Failure starts a walk through the projects. For three projects with project 0
				// selected and failing, the first index is 0, which equals the selection, so 1 is
				// selected next; selecting it runs onItemSelected and a new load. If projects 1
				// and 2 then fail too, the walk returns -1 and the activity finishes.
				getActivity().runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
						int nextProjectIndex = getNextProjectIndex();
						// Skip the current selection once so the same failing project is not
						// loaded again right away. If it was the last index, the walk ends.
						if (nextProjectIndex == projectSpinner.getSelectedItemPosition()) {
							nextProjectIndex = getNextProjectIndex();
						}
						if (nextProjectIndex != -1) {
							projectSpinner.setSelection(nextProjectIndex);
						} else {
							getActivity().finish();
						}
			        }
			    });
			}
            // Runs in both branches, so the dialog from onItemSelected is closed after success or
            // failure.
            ActivityUtils.dismissLoadingDialog(getActivity());
		}
	}

    /**
     * Passes the current time text to the picker as "timeString", and sets this fragment as the
     * target; this fragment implements OnTimeSetListener to receive the chosen time.
     */
    public void showTimePickerDialog(View v) {
        AddVersionDialogFragment.TimePickerFragment newFragment = new AddVersionDialogFragment.TimePickerFragment();
        
        Bundle args = new Bundle();
        EditText editText = (EditText) v;
        args.putString("timeString", editText.getText().toString());
        newFragment.setArguments(args);
        
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "timePickerDialog");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Writes zero-padded 24-hour time. For example, hour 9 and minute 5 become "09:05".
        dueDateTimeEdit.setText(String.format("%02d:%02d", hourOfDay, minute));
    }
    
    /**
     * Works the same way as showTimePickerDialog, passing the current date text as "dateString";
     * onDateSet receives the result.
     */
    public void showDatePickerDialog(View v) {
        AddVersionDialogFragment.DatePickerFragment newFragment = new AddVersionDialogFragment.DatePickerFragment();
        
        Bundle args = new Bundle();
        EditText editText = (EditText) v;
        args.putString("dateString", editText.getText().toString());
        newFragment.setArguments(args);
        
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "datePickerDialog");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
    	// Calendar months are zero-based, the same as the month DatePicker delivers, so the value
    	// is passed through unchanged. The time part taken from the current instant is dropped
    	// because only the date is formatted.
    	Calendar cal = Calendar.getInstance();
    	cal.set(year, month, day);
    	Date date = cal.getTime();
        dueDateDateEdit.setText(ActivityUtils.getFormattedDateStringFromDate(date));
    }
    
    /**
     * Replaces both fields with runs of spaces rather than empty text; updateIssueWithValues joins
     * and parses these when no due date is set.
     */
    private void clearDueDateAndTime() {
    	dueDateDateEdit.setText("          ");
    	dueDateTimeEdit.setText("     ");		
	}
}
