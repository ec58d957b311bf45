/*
 * Maps each supported pseudo-element to its CSS name and back: the constructor stores the name,
 * and a static table built once at class load turns a parsed name back into its enum constant.
 */
package com.dallator.css.parser.selectors;

import java.util.HashMap;
import java.util.Objects;

public enum PseudoElementType {

	BEFORE("before"),
	AFTER("after"),

	FIRST_LINE("first-line"),
	FIRST_LETTER("first-letter"),

	MARKER("marker"),

	FOOTNOTE_CALL("footnote-call"),
	FOOTNOTE_MARKER("footnote-marker"),

	RO_FOOTNOTE_AREA("-ro-footnote-area"),

	RO_SIDENOTE_CALL("-ro-sidenote-call"),
	RO_SIDENOTE_MARKER("-ro-sidenote-marker"),

	RO_BEFORE("-ro-before"),
	RO_AFTER("-ro-after"),

	RO_OUTSIDE("-ro-outside"),

	RO_PAGE_FLOAT_ANCHOR("-ro-page-float-anchor"),

	RO_BEFORE_BREAK("-ro-before-break"),
	RO_AFTER_BREAK("-ro-after-break");
	
	private final String name;

	PseudoElementType(String name) {
		this.name = Objects.requireNonNull(name);
	}

	public String getName() {
		return name;
	}

	private static final PseudoElementType[] allTypes = values();

	/**
	 * Filled only in the static block below and only read afterwards; the names are unique, so no
	 * entry overwrites another.
	 */
	private static final HashMap<String, PseudoElementType> byName;

	static {
		HashMap<String, PseudoElementType> typesByName = new HashMap<>();

		for (PseudoElementType type : allTypes) {
			typesByName.put(type.getName(), type);
		}
		byName = typesByName;
	}

	/**
	 * Exact, case-sensitive lookup: forName("before") gives BEFORE, while "BEFORE", an unknown
	 * name or null gives null.
	 */
	public static PseudoElementType forName(String name) {
		return byName.get(name);
	}
}
