package se.solrizo.android.mantisdroid.lib.entity;

import java.util.List;

/**
 * Levels rise in declaration order, so ordinal order and level order agree as long as new entries
 * keep that order.
 */
public enum AccessLevelEnum {
	VIEWER(10),
	REPORTER(25),
	UPDATER(40),
	DEVELOPER(55),
	MANAGER(70),
	ADMINISTRATOR(90);

	private int level;
	/**
	 * This stays null until setAccessList is called, and the list is held by reference on a shared
	 * constant, so every user sees the same list.
	 */
	private List<FunctionEnum> accessList;

	private AccessLevelEnum(int level) {
		this.setLevel(level);
	}

	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @return the accessList
	 */
	public List<FunctionEnum> getAccessList() {
		return accessList;
	}

	/**
	 * @param accessList
	 *            the accessList to set
	 */
	public void setAccessList(List<FunctionEnum> accessList) {
		this.accessList = accessList;
	}
}
