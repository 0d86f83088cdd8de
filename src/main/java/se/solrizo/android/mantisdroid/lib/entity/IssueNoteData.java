/*
 * Holds one note on an issue, which is read from a SOAP note element, rebuilt from a Parcel, or
 * created locally before it is saved. An id of -1 marks a note that has no server id yet, and
 * getSoapObject then leaves the id out. Parcel fields are written and read in one fixed order.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class IssueNoteData implements Serializable, Parcelable {

	private static final long serialVersionUID = -4550962337349754005L;
	/**
	 * Stays -1 until a server id is known; while the id is negative, getSoapObject does not send
	 * it.
	 */
	private int id = -1;
	private int issueId;
	private Account reporter;
	private String text;
	private Value viewState;
	private Date lastModified;

	/**
	 * A new local note: the id stays -1, and reporter and lastModified stay null. writeToParcel
	 * writes the missing date as 0.
	 */
	public IssueNoteData(int issueId, String text, Value viewState) {
		setIssueId(issueId);
		setText(text);
		setViewState(viewState);
	}
	
	/**
	 * Reads in writeToParcel's order. A missing lastModified was written as 0 and comes back as
	 * the epoch date rather than null, so a new local note gains a non-null date after one parcel
	 * round trip.
	 */
	public IssueNoteData(Parcel in) {
		issueId = in.readInt();
		id = in.readInt();
		reporter = in.readParcelable(Account.class.getClassLoader());
		text = in.readString();
		viewState = in.readParcelable(Value.class.getClassLoader());
		lastModified = new Date(in.readLong());
	}

	/**
	 * issueId is not read from the element, so it stays 0 unless it is set later.
	 */
	public IssueNoteData(SoapObject noteData) {
		id = SoapEntityUtils.getInteger(noteData, "id");
		reporter = new Account(SoapEntityUtils.getSoapObject(noteData, "reporter"));
		text = SoapEntityUtils.getString(noteData, "text");
		viewState = new Value(SoapEntityUtils.getSoapObject(noteData, "view_state"));
		lastModified = SoapEntityUtils.getDate(noteData, "last_modified");
	}

	/**
	 * Sends only the id (when it is not negative), the text and the view state. viewState must be
	 * non-null, because its own getSoapObject is called.
	 */
	public SoapObject getSoapObject(String namespace) {
		SoapObject so = new SoapObject(namespace, "note");
		if (id >= 0)
			so.addProperty("id", id);
		so.addProperty("text", text);
		so.addProperty("view_state", viewState.getSoapObject(namespace, "view_state"));
		return so;
	}
	
	/**
	 * A null object gives an empty list. Otherwise the object must be a List whose elements are
	 * all SoapObjects, and each one becomes a note, in order.
	 */
	public static List<IssueNoteData> getIssueNoteDataListFromObject(Object object) {
		List<IssueNoteData> list = new ArrayList<IssueNoteData>();
		List<?> soapList = (List<?>) object;
		if (soapList != null) {
			int size = soapList.size();
			for (int i = 0; i < size; i++) {
				list.add(new IssueNoteData((SoapObject) soapList.get(i)));
			}
		}
		return list;
	}

	public String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public int getIssueId() {
		return issueId;
	}

	public final void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	public Value getViewState() {
		return viewState;
	}

	public final void setViewState(Value viewState) {
		this.viewState = viewState;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Account getReporter() {
		return reporter;
	}

	public void setReporter(Account reporter) {
		this.reporter = reporter;
	}

	/**
	 * Returns a copy, or null when no date is set.
	 */
	public Date getLastModified() {
		return lastModified == null ? null : (Date) lastModified.clone();
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = (Date) lastModified.clone();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(issueId);
		dest.writeInt(id);
		dest.writeParcelable(reporter,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(text);
		dest.writeParcelable(viewState,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		// As in Issue, a null date is written as 0.
		dest.writeLong(lastModified == null ? 0 : lastModified.getTime());
	}

	public static final Parcelable.Creator<IssueNoteData> CREATOR = new Parcelable.Creator<IssueNoteData>() {

		@Override
		public IssueNoteData createFromParcel(Parcel in) {
			return new IssueNoteData(in);
		}

		@Override
		public IssueNoteData[] newArray(int size) {
			return new IssueNoteData[size];
		}
	};
}
