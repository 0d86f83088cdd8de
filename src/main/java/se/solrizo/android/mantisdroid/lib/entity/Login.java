/*
 * Holds one server connection's settings and login result: server URL and version, user
 * credentials, a separate basicAuth username and password, default project name, user id, success
 * flag, access role and two display preferences. It is filled through setters after the no-arg
 * constructor. It is also moved as a Parcel, whose constructor reads the fields in the same order
 * writeToParcel writes them.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Login implements Serializable, Parcelable {

	private static final long serialVersionUID = -4354244514208120600L;
	private String mantisUrl;
	private String mantisVersion;
	private String username;
	private String password;
	private String basicAuthUsername;
	private String basicAuthPassword;
	private String defaultProjectName;
	private int userId;
	/**
	 * Starts false and changes only through setLoginSuccessful or when read from a Parcel.
	 */
	private boolean loginSuccessful;
	private String accessRole;
	private boolean showClosedIssuesPage = false;
	/**
	 * A day count kept as a String with a default of "14"; nothing here parses or range-checks it.
	 */
	private String dayLimitRecentlyModifiedIssues = "14";
	
	public Login() {
		
	}
	
	/**
	 * Reads in writeToParcel's order, so a new field must be added at the same position in both
	 * places. The two booleans come back true only for 1.
	 */
	public Login(Parcel in) {
		mantisUrl = in.readString();
		mantisVersion = in.readString();
		username = in.readString();
		password = in.readString();
		basicAuthUsername = in.readString();
		basicAuthPassword = in.readString();
		defaultProjectName = in.readString();
		userId = in.readInt();
		loginSuccessful = in.readInt() == 1;
		accessRole = in.readString();
		showClosedIssuesPage = in.readInt() == 1;
		dayLimitRecentlyModifiedIssues = in.readString();
	}
	
	public String getMantisUrl() {
		return mantisUrl;
	}
	public void setMantisUrl(String mantisUrl) {
		this.mantisUrl = mantisUrl;
	}
	public String getMantisVersion() {
		return mantisVersion;
	}
	public void setMantisVersion(String mantisVersion) {
		this.mantisVersion = mantisVersion;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getBasicAuthUsername() {
		return basicAuthUsername;
	}
	public void setBasicAuthUsername(String basicAuthUsername) {
		this.basicAuthUsername = basicAuthUsername;
	}
	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}
	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}
	public String getDefaultProjectName() {
		return defaultProjectName;
	}
	public void setDefaultProjectName(String defaultProjectName) {
		this.defaultProjectName = defaultProjectName;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public boolean isLoginSuccessful() {
		return loginSuccessful;
	}
	public void setLoginSuccessful(boolean loginSuccessful) {
		this.loginSuccessful = loginSuccessful;
	}
	public String getAccessRole() {
		return accessRole;
	}
	public void setAccessRole(String accessRole) {
		this.accessRole = accessRole;
	}
	public boolean isShowClosedIssuesPage() {
		return this.showClosedIssuesPage;
	}
	public void setShowClosedIssuesPage(boolean showClosedIssuesPage) {
		this.showClosedIssuesPage = showClosedIssuesPage;
	}
	public String getDayLimitRecentlyModifiedIssues() {
		return dayLimitRecentlyModifiedIssues;
	}
	public void setDayLimitRecentlyModifiedIssues(String dayLimitRecentlyModifiedIssues) {
		this.dayLimitRecentlyModifiedIssues = dayLimitRecentlyModifiedIssues;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mantisUrl);
		dest.writeString(mantisVersion);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(basicAuthUsername);
		dest.writeString(basicAuthPassword);
		dest.writeString(defaultProjectName);
		dest.writeInt(userId);
		// Booleans are written as 1 or 0, which the Parcel constructor turns back into true or
		// false.
		dest.writeInt(loginSuccessful ? 1 : 0 );
		dest.writeString(accessRole);
		dest.writeInt(showClosedIssuesPage ? 1 : 0);
		dest.writeString(dayLimitRecentlyModifiedIssues );
	}
	
	/**
	 * Android uses this public static CREATOR field to rebuild a Login from a Parcel; newArray
	 * only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
		
		@Override
		public Login createFromParcel(Parcel in) {
			return new Login(in);
		}
		
		@Override
		public Login[] newArray(int size) {
			return new Login[size];
		}
	};
}
