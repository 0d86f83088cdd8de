/*
 * Parses a dotted "major.minor.build" version string into three integers and orders versions field
 * by field. Equality is defined through the same comparison, and hashing uses the same three
 * fields, so sorting, equals and hash-based collections all agree on what counts as the same
 * version.
 */
package se.solrizo.android.mantisdroid.lib.entity;

public class MantisBTVersionNumber implements Comparable<MantisBTVersionNumber> {

	private int majorVersion;
	private int minorVersion;
	private int buildVersion;
	
	public MantisBTVersionNumber(String version) {
		int index1 = version.indexOf('.');
		// The second dot is searched for only after the first one, so "1.2.3" splits at positions
		// 1 and 3 into major "1", minor "2" and build "3".
		int index2 = version.indexOf('.', index1+1);
		setMajorVersion(Integer.parseInt(version.substring(0, index1)));
		setMinorVersion(Integer.parseInt(version.substring(index1+1,index2)));
		try {
			setBuildVersion(Integer.parseInt(version.substring(index2+1)));
		} catch (NumberFormatException e) {
			// A build part with non-digit characters is retried with those characters removed, so
			// "1.2.5-dev" gives build 5.
			setBuildVersion(Integer.parseInt(version.substring(index2+1).replaceAll("[^0-9]","")));
		}
	}

	@Override
	public int compareTo(MantisBTVersionNumber otherVersionNumber) {
		if (this.getMajorVersion() < otherVersionNumber.getMajorVersion())
			return -1;
		else if (this.getMajorVersion() > otherVersionNumber.getMajorVersion())
			return 1;
		if (this.getMinorVersion() < otherVersionNumber.getMinorVersion())
			return -1;
		else if (this.getMinorVersion() > otherVersionNumber.getMinorVersion())
			return 1;
		if (this.getBuildVersion() < otherVersionNumber.getBuildVersion())
			return -1;
		else if (this.getBuildVersion() > otherVersionNumber.getBuildVersion())
			return 1;
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MantisBTVersionNumber))
			return false;
		return compareTo((MantisBTVersionNumber)o)==0;
	}
	
	@Override
	public int hashCode() {
		// The hash is the sum of the three parts, so equal versions always hash alike, though
		// different versions such as 1.2.3 and 3.2.1 can collide.
		return Integer.valueOf(majorVersion).hashCode() + Integer.valueOf(minorVersion).hashCode() + Integer.valueOf(buildVersion).hashCode();
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}

	public final void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public final int getMinorVersion() {
		return minorVersion;
	}

	public final void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public int getBuildVersion() {
		return buildVersion;
	}

	public final void setBuildVersion(int buildVersion) {
		this.buildVersion = buildVersion;
	}

}
