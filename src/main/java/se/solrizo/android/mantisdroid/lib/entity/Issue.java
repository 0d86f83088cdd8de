/*
 * Holds one issue's data, built in one of three ways: parsed from a ksoap2 SoapObject, rebuilt
 * from an Android Parcel, or filled through setters after the no-arg constructor. The SOAP
 * constructor fills only the summary fields unless includeDetail is set, and
 * getIssueListFromSoapList applies it to each element of a response list. getSoapObject turns the
 * fields back into an "issue" SoapObject for sending. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order. Notes and attachments are kept as lists that
 * getNote and getAttachment search by id.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Issue implements Serializable, Parcelable {
	
	/**
	 * Fixed, so Java serialization keeps accepting earlier serialized instances as long as the
	 * field layout stays compatible; change it only when that layout changes in an incompatible
	 * way.
	 */
	private static final long serialVersionUID = 3226431169159132075L;
	
	private int id;
	private Value project;
	/**
	 * The String fields start as empty strings, so an issue built with the no-arg constructor and
	 * never given these values adds "" rather than null to getSoapObject's properties.
	 */
	private String category = "";
	private Value priority;
	private Value severity;
	private Value status;
	private Account reporter;
	private Date lastUpdated;
	private Date dateSubmitted;
	private String summary = "";
	private Account handler;
	private Value resolution;
	private Value viewState;
	private Value reproducibility;
	private boolean hasAttachment;
	private String description = "";
	private String platform = "";
	private String os = "";
	private String osBuild = "";
	/**
	 * The lists start empty and non-null for two reasons: the Parcel constructor appends into
	 * these same instances with readList, and getNote and getAttachment iterate them without a
	 * null check.
	 */
	private List<AttachmentData> attachments = new ArrayList<AttachmentData>();
	/**
	 * Null means the issue has no due date; getSoapObject then leaves due_date out whenever the
	 * formatted string is empty.
	 */
	private Date dueDate = null;
	private List<IssueNoteData> notes = new ArrayList<IssueNoteData>();
	private String targetVersion = "";
	private String fixedInVersion = "";
	private String version = "";
	private String stepsToReproduce = "";
	private String additionalInformation = "";
	
	private List<CustomField> customFields = new ArrayList<CustomField>();
	
	/**
	 * Leaves every Value, Account and Date field null. Project, reproducibility, severity,
	 * priority, status, resolution and viewState must be set before calling getSoapObject, which
	 * calls a method on each of them.
	 */
	public Issue() {
		
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Parcel data carries no
	 * field names, so adding, removing or moving a field on only one side shifts every later read.
	 */
	public Issue(Parcel in) {
		id = in.readInt();
		// A null date is written as 0, so it comes back as the epoch (1970-01-01), not null. The
		// same applies to dateSubmitted. dueDate alone is sent back to the server, so its 0 is read
		// as no due date.
		lastUpdated = new Date(in.readLong());
		dateSubmitted = new Date(in.readLong());
		// readParcelable returns null wherever writeToParcel wrote a null Parcelable, so a missing
		// handler or an unset Value comes back null.
		project = in.readParcelable(Value.class.getClassLoader());
		category = in.readString();
		priority = in.readParcelable(Value.class.getClassLoader());
		severity = in.readParcelable(Value.class.getClassLoader());
		status = in.readParcelable(Value.class.getClassLoader());
		reporter = in.readParcelable(Account.class.getClassLoader());
		summary = in.readString();
		handler = in.readParcelable(Account.class.getClassLoader());
		resolution = in.readParcelable(Value.class.getClassLoader());
		description = in.readString();
		viewState = in.readParcelable(Value.class.getClassLoader());
		reproducibility = in.readParcelable(Value.class.getClassLoader());
		platform = in.readString();
		os = in.readString();
		osBuild = in.readString();
		// Booleans travel as ints: 1 reads as true and any other value as false.
		hasAttachment = in.readInt() == 1;
		in.readList(attachments, AttachmentData.class.getClassLoader());
		long dueDateMillis = in.readLong();
		// A due date set to exactly 0 ms, the epoch, cannot be told apart from no due date, so it
		// also comes back null.
		dueDate = dueDateMillis == 0 ? null : new Date(dueDateMillis);
		in.readList(notes, IssueNoteData.class.getClassLoader());
		targetVersion = in.readString();
		fixedInVersion = in.readString();
		version = in.readString();
		stepsToReproduce = in.readString();
		additionalInformation = in.readString();
		in.readList(customFields, CustomField.class.getClassLoader());
	}
	
	/**
	 * With includeDetail false, only id, lastUpdated, project, category, status, reporter,
	 * summary, handler, priority and the attachment flag are read. The remaining Value fields,
	 * dateSubmitted and dueDate stay null, the detail strings stay "", and the lists stay empty.
	 */
	public Issue(SoapObject issue, boolean includeDetail) {
		super();
		id = SoapEntityUtils.getInteger(issue, "id");
		lastUpdated = SoapEntityUtils.getDate(issue, "last_updated");
		project = new Value(SoapEntityUtils.getSoapObject(issue, "project"));
		category = SoapEntityUtils.getString(issue, "category");
        status = new Value(SoapEntityUtils.getSoapObject(issue, "status"));
        reporter = new Account(SoapEntityUtils.getSoapObject(issue, "reporter"));
        summary = SoapEntityUtils.getString(issue, "summary");
        // The handler element may be absent, so it is wrapped only when present; otherwise handler
        // stays null and getSoapObject omits it.
        SoapObject handlerObject = SoapEntityUtils.getSoapObject(issue, "handler");
        if (handlerObject != null)
            handler = new Account(handlerObject);
        priority = new Value(SoapEntityUtils.getSoapObject(issue, "priority"));
        // The attachment flag is taken from the raw attachments element in both modes, so a
        // summary-mode issue still reports attachments even though its attachment list stays
        // empty.
        hasAttachment = AttachmentData.getHasAttachment(SoapEntityUtils.getObject(issue, "attachments"));
    
        if (includeDetail) {
            viewState = new Value(SoapEntityUtils.getSoapObject(issue, "view_state"));
            dateSubmitted = SoapEntityUtils.getDate(issue, "date_submitted");
            reproducibility = new Value(SoapEntityUtils.getSoapObject(issue, "reproducibility"));
            version = SoapEntityUtils.getString(issue, "version");
            targetVersion = SoapEntityUtils.getString(issue, "target_version");
            fixedInVersion = SoapEntityUtils.getString(issue, "fixed_in_version");
            severity = new Value(SoapEntityUtils.getSoapObject(issue, "severity"));
            resolution = new Value(SoapEntityUtils.getSoapObject(issue, "resolution"));
            platform = SoapEntityUtils.getString(issue, "platform");
            os = SoapEntityUtils.getString(issue, "os");
            osBuild = SoapEntityUtils.getString(issue, "os_build");
            description = SoapEntityUtils.getString(issue, "description");
            stepsToReproduce = SoapEntityUtils.getString(issue, "steps_to_reproduce");
            additionalInformation = SoapEntityUtils.getString(issue, "additional_information");
            attachments = AttachmentData.getAttachmentDataListFromObject(SoapEntityUtils.getObject(issue, "attachments"));
            dueDate = SoapEntityUtils.getDate(issue, "due_date");
            notes = IssueNoteData.getIssueNoteDataListFromObject(SoapEntityUtils.getObject(issue, "notes"));
            
            // This private setter is reached only from this SOAP detail path; apart from the
            // Parcel constructor, no other code here fills customFields.
            setCustomFields(CustomField.getCustomFieldListFromObject(SoapEntityUtils.getObject(issue, "custom_fields")));
        }
	}
	
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getOsBuild() {
		return osBuild;
	}
	public void setOsBuild(String osBuild) {
		this.osBuild = osBuild;
	}
	public Value getPriority() {
		return priority;
	}
	public void setPriority(Value priority) {
		this.priority = priority;
	}
	public Value getSeverity() {
		return severity;
	}
	public void setSeverity(Value severity) {
		this.severity = severity;
	}
	public Value getStatus() {
		return status;
	}
	public void setStatus(Value status) {
		this.status = status;
	}
	public Account getReporter() {
		return reporter;
	}
	public void setReporter(Account reporter) {
		this.reporter = reporter;
	}
	public Value getResolution() {
		return resolution;
	}
	public void setResolution(Value resolution) {
		this.resolution = resolution;
	}
	/**
	 * Returns a copy, so callers cannot change the stored date; lastUpdated must already be set,
	 * because clone() is called on it directly.
	 */
	public Date getLastUpdated() {
		return (Date) lastUpdated.clone();
	}
	public void setLastUpdated(Date lastUpdated) {
		// Stores a copy, so later changes to the caller's Date do not reach this issue.
		this.lastUpdated = (Date) lastUpdated.clone();
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Value getProject() {
		return project;
	}
	public void setProject(Value project) {
		this.project = project;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public Account getHandler() {
		return handler;
	}
	public void setHandler(Account handler) {
		this.handler = handler;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Converts each element with the Issue(SoapObject, boolean) constructor, keeping the list
	 * order. Every element must be a SoapObject, or the cast throws ClassCastException; an empty
	 * list gives an empty result.
	 */
	public static List<Issue> getIssueListFromSoapList(List<?> soapList, boolean includeDetail) {
		List<Issue> issueList = new ArrayList<Issue>();
		int size = soapList.size();
		for (int i = 0; i < size; i++) {
			SoapObject obj = (SoapObject) soapList.get(i);
			Issue issue = new Issue(obj, includeDetail);
			issueList.add(issue);
		}
		return issueList;
	}
	/**
	 * Returns a copy, like getLastUpdated. dateSubmitted is set only by detail parsing, the Parcel
	 * constructor or the setter, so it is null after summary parsing or the no-arg constructor.
	 */
	public Date getDateSubmitted() {
		return (Date) dateSubmitted.clone();
	}
	public void setDateSubmitted(Date dateSubmitted) {
		this.dateSubmitted = (Date) dateSubmitted.clone();
	}
	public Value getViewState() {
		return viewState;
	}
	public void setViewState(Value viewState) {
		this.viewState = viewState;
	}
	public Value getReproducibility() {
		return reproducibility;
	}
	public void setReproducibility(Value reproducibility) {
		this.reproducibility = reproducibility;
	}
	public String getTargetVersion() {
		return targetVersion;
	}
	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}
	public String getFixedInVersion() {
		return fixedInVersion;
	}
	public void setFixedInVersion(String fixedInVersion) {
		this.fixedInVersion = fixedInVersion;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public List<AttachmentData> getAttachments() {
		return attachments;
	}
	public void setAttachments(List<AttachmentData> attachments) {
		this.attachments = attachments;
	}
	public boolean hasAttachment() {
		return hasAttachment;
	}
	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}
	/**
	 * Unlike the other two dates, dueDate is returned and stored as the same instance rather than
	 * as a copy.
	 */
	public Date getDueDate() {
		return dueDate;
	}
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	/**
	 * Builds the "issue" element without the id, lastUpdated, dateSubmitted, attachments, notes or
	 * custom fields. Each Value field is nested as its own SoapObject, so all of them must be
	 * non-null, while reporter and handler are optional.
	 */
	public SoapObject getSoapObject(String namespace) {
		SoapObject so = new SoapObject(namespace, "issue");
		so.addProperty("project", project.getSoapObject(namespace, "project"));
		so.addProperty("category", category);
		so.addProperty("reproducibility", reproducibility.getSoapObject(namespace, "reproducibility"));
		so.addProperty("severity", severity.getSoapObject(namespace, "severity"));
		so.addProperty("priority", priority.getSoapObject(namespace, "priority"));
		so.addProperty("status", status.getSoapObject(namespace, "status"));
		so.addProperty("resolution", resolution.getSoapObject(namespace, "resolution"));
		so.addProperty("platform", platform);
		so.addProperty("os", os);
		so.addProperty("os_build", osBuild);
		if (reporter != null)
		    so.addProperty("reporter", reporter.getSoapObject(namespace, "reporter"));
		if (handler != null)
		    so.addProperty("handler", handler.getSoapObject(namespace, "handler"));
		so.addProperty("version", version);
		so.addProperty("target_version", targetVersion);
		so.addProperty("fixed_in_version", fixedInVersion);
		so.addProperty("summary", summary);
		so.addProperty("description", description);
		so.addProperty("steps_to_reproduce", stepsToReproduce);
		so.addProperty("additional_information", additionalInformation);
		so.addProperty("view_state", viewState.getSoapObject(namespace, "view_state"));
		// The property is left out, rather than sent empty, when the formatted due date string is
		// empty.
		if (!SoapEntityUtils.getSoapDateString(dueDate).isEmpty())
		    so.addProperty("due_date", SoapEntityUtils.getSoapDateString(dueDate));
		return so;
	}
	public List<IssueNoteData> getNotes() {
		return notes;
	}
	public void setNotes(List<IssueNoteData> notes) {
		this.notes = notes;
	}
	
	/**
	 * Searches the notes in order; with duplicate ids the first match wins, and null is returned
	 * when nothing matches, including for an empty list.
	 */
	public IssueNoteData getNote(int noteId) {
		for (IssueNoteData note : this.getNotes()) {
			if (note.getId() == noteId)
				return note;
		}
		return null;
	}
	
	/**
	 * Same search as getNote, but over the attachments: first match by id, or null.
	 */
	public AttachmentData getAttachment(int id) {
	    for (AttachmentData data : this.getAttachments()) {
	        if (data.getId() == id)
	            return data;
	    }
	    return null;
	}

	public String getStepsToReproduce() {
		return stepsToReproduce;
	}

	public void setStepsToReproduce(String stepsToReproduce) {
		this.stepsToReproduce = stepsToReproduce;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    /**
     * Private, so outside code can read the list but cannot replace it.
     */
    private void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		if (lastUpdated != null)
			dest.writeLong(lastUpdated.getTime());
		else
			dest.writeLong(0);
		if (dateSubmitted != null)
			dest.writeLong(dateSubmitted.getTime());
		else
			dest.writeLong(0);
		// PARCELABLE_WRITE_RETURN_VALUE is handed to each nested object's writeToParcel as its
		// flags argument.
		dest.writeParcelable(project,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(category);
		dest.writeParcelable(priority,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(severity,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(status,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(reporter,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(summary);
		dest.writeParcelable(handler,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(resolution,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(description);
		dest.writeParcelable(viewState,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(reproducibility,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(platform);
		dest.writeString(os);
		dest.writeString(osBuild);
		dest.writeInt(hasAttachment ? 1 : 0);
		dest.writeList(attachments);
		if (dueDate != null)
			dest.writeLong(dueDate.getTime());
		else
			dest.writeLong(0);
		dest.writeList(notes);
		dest.writeString(targetVersion);
		dest.writeString(fixedInVersion);
		dest.writeString(version);
		dest.writeString(stepsToReproduce);
		dest.writeString(additionalInformation);
		dest.writeList(customFields);
	}
	
	/**
	 * Android looks up this public static CREATOR field to rebuild an Issue from a Parcel;
	 * newArray only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		
		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}
		
		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};
}
