package se.solrizo.android.mantisdroid.lib.entity;

/**
 * Application types. Only LITE and FULL are real types; the FAKE entries
 * pad the ordinals around them.
 *
 */
public enum ApplicationTypeEnum {
	FAKE1,
	FAKE2,
	/**
	 * LITE has ordinal 2 and FULL ordinal 10; adding, removing or reordering entries changes both.
	 */
	LITE,
	FAKE3,
	FAKE4,
	FAKE5,
	FAKE6,
	FAKE7,
	FAKE8,
	FAKE9,
	FULL,
	FAKE10,
	FAKE11,
	FAKE12,
	FAKE13,
	FAKE14,
	FAKE15;
}
