/*
 * Lists the issue filters; each constant pairs a number equal to its declaration position with a
 * string resource id for its label.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import se.solrizo.android.mantisdroid.lib.R;

public enum IssueTypeEnum {
	ASSIGNED_TO_ME(0, R.string.assigned_to_me),
	UNASSIGNED(1, R.string.unassigned),
	ALL(2, R.string.all_issues),
	RECENTLY_MODIFIED(3, R.string.recently_modified),
	REPORTED_BY_ME(4, R.string.reported_by_me),
	UNRESOLVED(5, R.string.unresolved),
	RESOLVED(6, R.string.resolved),
	MY_RESOLVED(7, R.string.my_resolved),
	CLOSED(8, R.string.closed);
	
	private IssueTypeEnum(int index, int resourceId) {
		setIndex(index);
		setResourceId(resourceId);
	}
	
	private int index;
	private int resourceId;
	
	public int getIndex() {
		return index;
	}
	/**
	 * These setters change the single shared constant, so every user of the enum sees the new
	 * value.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}
	public int getResourceId() {
		return resourceId;
	}
}
