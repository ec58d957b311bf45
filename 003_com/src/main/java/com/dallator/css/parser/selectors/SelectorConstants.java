/*
 * Defines pseudo-element and pseudo-class names as string constants, written without the leading
 * colon, and gathers them into two arrays; types implementing the interface can use the names
 * unqualified.
 */
package com.dallator.css.parser.selectors;

/**
 * <code>SelectorConstants</code> is the holder for the selector constants
 *
 */
public interface SelectorConstants {

	/**
	 * Each pseudo-element string here equals the getName value of one PseudoElementType constant.
	 */
	String FIRST_LINE_PSEUDO_ELEMENT = "first-line";
	String FIRST_LETTER_PSEUDO_ELEMENT = "first-letter";

	String BEFORE_PSEUDO_ELEMENT = "before";
	String AFTER_PSEUDO_ELEMENT = "after";

	/**
	 * Names starting with -ro- are vendor-prefixed; in PseudoElementType their constants carry the
	 * RO_ prefix.
	 */
	String RO_BEFORE_PSEUDO_ELEMENT = "-ro-before";
	String RO_AFTER_PSEUDO_ELEMENT = "-ro-after";

	String MARKER_PSEUDO_ELEMENT = "marker";

	String RO_PAGE_FLOAT_ANCHOR_PSEUDO_ELEMENT = "-ro-page-float-anchor";

	String FOOTNOTE_CALL_PSEUDO_ELEMENT = "footnote-call";
	String FOOTNOTE_MARKER_PSEUDO_ELEMENT = "footnote-marker";

	String RO_FOOTNOTE_AREA_PSEUDO_ELEMENT = "-ro-footnote-area";
	
	// Sidenotes
	String RO_SIDENOTE_CALL_PSEUDO_ELEMENT = "-ro-sidenote-call";
	String RO_SIDENOTE_MARKER_PSEUDO_ELEMENT = "-ro-sidenote-marker";

	String RO_OUTSIDE_PSEUDO_ELEMENT = "-ro-outside";

	String RO_AFTER_BREAK_PSEUDO_ELEMENT = "-ro-after-break";
	String RO_BEFORE_BREAK_PSEUDO_ELEMENT = "-ro-before-break";

	/**
	 * Holds the same sixteen names as PseudoElementType in a different order; the two lists are
	 * separate, so a new pseudo-element has to be added to both to be known everywhere.
	 */
	String[] PSEUDO_ELEMENTS = {
		FIRST_LINE_PSEUDO_ELEMENT,
		FIRST_LETTER_PSEUDO_ELEMENT,

		BEFORE_PSEUDO_ELEMENT,
		AFTER_PSEUDO_ELEMENT,

		RO_BEFORE_PSEUDO_ELEMENT,
		RO_AFTER_PSEUDO_ELEMENT,
	
		MARKER_PSEUDO_ELEMENT,

		FOOTNOTE_CALL_PSEUDO_ELEMENT,
		FOOTNOTE_MARKER_PSEUDO_ELEMENT,

		RO_FOOTNOTE_AREA_PSEUDO_ELEMENT,
	
		RO_OUTSIDE_PSEUDO_ELEMENT,

		RO_AFTER_BREAK_PSEUDO_ELEMENT,
		RO_BEFORE_BREAK_PSEUDO_ELEMENT,
	
		RO_SIDENOTE_CALL_PSEUDO_ELEMENT,
		RO_SIDENOTE_MARKER_PSEUDO_ELEMENT,

		RO_PAGE_FLOAT_ANCHOR_PSEUDO_ELEMENT,
	};

	String FIRST_CHILD_PSEUDO_CLASS = "first-child";
	String LINK_PSEUDO_CLASS = "link";
	String VISITED_PSEUDO_CLASS = "visited";
	String HOVER_PSEUDO_CLASS = "hover";
	String ACTIVE_PSEUDO_CLASS = "active";
	String FOCUS_PSEUDO_CLASS = "focus";

	// Structural pseudo-classes
	String FIRST_OF_TYPE_PSEUDO_CLASS = "first-of-type";
	String LAST_CHILD_PSEUDO_CLASS = "last-child";
	String LAST_OF_TYPE_PSEUDO_CLASS = "last-of-type";
	String ONLY_CHILD_PSEUDO_CLASS = "only-child";
	String ONLY_OF_TYPE_PSEUDO_CLASS = "only-of-type";
	/**
	 * The nth-* pseudo-classes take an argument in parentheses in CSS; the constant holds only the
	 * bare name.
	 */
	String NTH_CHILD_PSEUDO_CLASS = "nth-child";
	String NTH_LAST_CHILD_PSEUDO_CLASS = "nth-last-child";
	String NTH_OF_TYPE_PSEUDO_CLASS = "nth-of-type";
	String NTH_LAST_OF_TYPE_PSEUDO_CLASS = "nth-last-of-type";

	String ROOT_PSEUDO_CLASS = "root";
	String EMPTY_PSEUDO_CLASS = "empty";
	String NOT_PSEUDO_CLASS = "not";

	// User input pseudo classes
	String CHECKED_PSEUDO_CLASS = "checked";
	String DISABLED_PSEUDO_CLASS = "disabled";
	String ENABLED_PSEUDO_CLASS = "enabled";

	// Scoping
	String SCOPE_PSEUDO_CLASS = "scope";
	
	// Vendor extensions
	String RO_NO_CONTENT_PSEUDO_CLASS= "-ro-no-content";
	String RO_NTH_PSEUDO_CLASS= "-ro-nth";
	String RO_STATE_PSEUDO_CLASS= "-ro-state";
	String RO_STATIC_FORM_PSEUDO_CLASS= "-ro-static-form";
	String RO_AUTO_HEIGHT_PSEUDO_CLASS= "-ro-auto-height";
	String RO_AUTO_WIDTH_PSEUDO_CLASS= "-ro-auto-width";
	String RO_ARIA_ROLE_PSEUDO_CLASS= "-ro-aria-role";
	/**
	 * Spellings without the leading hyphen, marked deprecated; they are not in PSEUDO_CLASSES, so
	 * a check against that array alone rejects them.
	 */
	@Deprecated String RO_NO_CONTENT_LEGACY = "ro-no-content";
	@Deprecated String RO_NTH_PSEUDO_CLASS_LEGACY = "ro-nth";

	/**
	 * Twenty-nine names: the standard pseudo-classes first, then the seven -ro- extensions; scope
	 * sits between root and empty here although it is declared further down.
	 */
	String[] PSEUDO_CLASSES = {
		FIRST_CHILD_PSEUDO_CLASS,
		LINK_PSEUDO_CLASS,
		VISITED_PSEUDO_CLASS,
		HOVER_PSEUDO_CLASS,
		ACTIVE_PSEUDO_CLASS,
		FOCUS_PSEUDO_CLASS,

		FIRST_OF_TYPE_PSEUDO_CLASS,
		LAST_CHILD_PSEUDO_CLASS,
		LAST_OF_TYPE_PSEUDO_CLASS,
		ONLY_CHILD_PSEUDO_CLASS,
		ONLY_OF_TYPE_PSEUDO_CLASS,
		NTH_CHILD_PSEUDO_CLASS,
		NTH_LAST_CHILD_PSEUDO_CLASS,
		NTH_OF_TYPE_PSEUDO_CLASS,
		NTH_LAST_OF_TYPE_PSEUDO_CLASS,
		ROOT_PSEUDO_CLASS,
		SCOPE_PSEUDO_CLASS,
		EMPTY_PSEUDO_CLASS,
		NOT_PSEUDO_CLASS,
		CHECKED_PSEUDO_CLASS,
		DISABLED_PSEUDO_CLASS,
		ENABLED_PSEUDO_CLASS,
	
		RO_NO_CONTENT_PSEUDO_CLASS,
		RO_NTH_PSEUDO_CLASS,
		RO_STATE_PSEUDO_CLASS,
		RO_STATIC_FORM_PSEUDO_CLASS,
		RO_AUTO_HEIGHT_PSEUDO_CLASS,
		RO_AUTO_WIDTH_PSEUDO_CLASS,
		RO_ARIA_ROLE_PSEUDO_CLASS
	};

	/**
	 * Keywords rather than pseudo-class names, so neither array contains them.
	 */
	String EVEN = "even";
	String ODD = "odd";
}
