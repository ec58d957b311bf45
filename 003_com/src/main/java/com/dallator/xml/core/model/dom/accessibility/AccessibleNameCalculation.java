package com.dallator.xml.core.model.dom.accessibility;

/**
 * Defines the possible values for how an accessiblename may be calculated for an element.
 */
public enum AccessibleNameCalculation {
	/**
	 * Accessible name may be defined by the document author, in variants like aria-label, title or content (heading).
	 */
	AUTHOR,
	/**
	 * Accessible name is calculated from content (textnodes) of the element (and some more special cases).
	 */
	CONTENT,
	/**
	 * Accessible name may not be set by the document author
	 */
	PROHIBITED
}
