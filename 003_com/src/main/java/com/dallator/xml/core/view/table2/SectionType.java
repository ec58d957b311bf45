/*
 * Lists the three table sections in the order header, body, footer, with stepping by ordinal and
 * shared single-member sets.
 */
package com.dallator.xml.core.view.table2;

import java.util.EnumSet;

public enum SectionType {
	HEADER,
	BODY,
	FOOTER;

	public boolean isHeader() {
		return this == HEADER;
	}

	public boolean isBody() {
		return this == BODY;
	}

	public boolean isFooter() {
		return this == FOOTER;
	}

	public boolean isNotBody() {
		return this != BODY;
	}

	/**
	 * Steps to the neighbouring section and returns null past either end, so HEADER.next(false)
	 * and FOOTER.next(true) are both null.
	 */
	public SectionType next(boolean forward) {
		return fromOrdinal(ordinal() + (forward ? 1 : -1));
	}

	/**
	 * Returns the same set instance on every call, shared with HEADER_SET, BODY_SET and
	 * FOOTER_SET.
	 */
	public EnumSet<SectionType> asSet() {
		return singleSets[ordinal()];
	}

	private static final SectionType[] all;
	private static final EnumSet<SectionType>[] singleSets;

	public static final EnumSet<SectionType> ALL;
	public static final EnumSet<SectionType> HEADER_SET;
	public static final EnumSet<SectionType> BODY_SET;
	public static final EnumSet<SectionType> FOOTER_SET;
	public static final EnumSet<SectionType> HEADER_AND_FOOTER;

	static {
		// Cached once, so fromOrdinal does not copy the array that values() returns on each call.
		all = values();
		singleSets = new EnumSet[all.length];
		for (int i = 0; i < all.length; i++) {
			singleSets[i] = EnumSet.of(all[i]);
		}
		ALL = EnumSet.allOf(SectionType.class);
		HEADER_SET = singleSets[HEADER.ordinal()];
		BODY_SET = singleSets[BODY.ordinal()];
		FOOTER_SET = singleSets[FOOTER.ordinal()];
		HEADER_AND_FOOTER = EnumSet.of(HEADER, FOOTER);
	}

	/**
	 * Out-of-range ordinals give null rather than an exception.
	 */
	public static SectionType fromOrdinal(int ordinal) {
		if (ordinal >= 0 && ordinal < all.length) {
			return all[ordinal];
		} else {
			return null;
		}
	}

	public static SectionType headerOrFooter(boolean header) {
		return header ? HEADER : FOOTER;
	}
}
