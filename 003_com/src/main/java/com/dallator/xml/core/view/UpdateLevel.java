/*
 * Update levels ordered NORMAL, NEED_LAYOUT, NEED_STYLE; every comparison uses declaration order,
 * so reordering the constants changes the results.
 */
package com.dallator.xml.core.view;

public enum UpdateLevel {

	NORMAL,
	NEED_LAYOUT,
	NEED_STYLE;

	public boolean isAfter(UpdateLevel v) {
		return ordinal() > v.ordinal();
	}

	public boolean isAtLeast(UpdateLevel v) {
		return ordinal() >= v.ordinal();
	}

	public boolean isBefore(UpdateLevel v) {
		return ordinal() < v.ordinal();
	}

	public boolean isAtMost(UpdateLevel v) {
		return ordinal() <= v.ordinal();
	}

}
