/*
 * Holds the names of the supported pseudo-elements and pseudo-classes plus the even and odd
 * keywords, with lookup arrays for the current pseudo-element and pseudo-class names.
 */
package com.dallator.css.parser.selectors;

/**
 * Constants to be used to a support the Selector classes PseudoElement and
 * PseudoClass.
 *
 */
public interface SelectorConstants {

    /**
     * Values are bare names, with no leading colon or double colon.
     */
    public static final String FIRST_LINE_PSEUDO_ELEMENT = "first-line";
    public static final String FIRST_LETTER_PSEUDO_ELEMENT = "first-letter";
    public static final String BEFORE_PSEUDO_ELEMENT = "before";
    public static final String AFTER_PSEUDO_ELEMENT = "after";
    /**
     * Names starting with -ro- are extensions beside the standard names and are listed in the same
     * array.
     */
    public static final String RO_BEFORE_PSEUDO_ELEMENT = "-ro-before";
    public static final String RO_AFTER_PSEUDO_ELEMENT = "-ro-after";
    public static final String FOOTNOTE_CALL_PSEUDO_ELEMENT = "footnote-call";
    public static final String FOOTNOTE_MARKER_PSEUDO_ELEMENT = "footnote-marker";
    public static final String REGION_PSEUDO_ELEMENT = "region";
    public static final String RO_OUTSIDE_PSEUDO_ELEMENT = "-ro-outside";

    /**
     * Lists all ten pseudo-element constants in declaration order.
     */
    public static final String[] PSEUDO_ELEMENTS = {
        FIRST_LINE_PSEUDO_ELEMENT,
        FIRST_LETTER_PSEUDO_ELEMENT,
        BEFORE_PSEUDO_ELEMENT,
        AFTER_PSEUDO_ELEMENT,
        RO_BEFORE_PSEUDO_ELEMENT,
        RO_AFTER_PSEUDO_ELEMENT,
        FOOTNOTE_CALL_PSEUDO_ELEMENT,
        FOOTNOTE_MARKER_PSEUDO_ELEMENT,
        REGION_PSEUDO_ELEMENT,
			RO_OUTSIDE_PSEUDO_ELEMENT
    };

    public static final String FIRST_CHILD_PSEUDO_CLASS = "first-child";
    public static final String LINK_PSEUDO_CLASS = "link";
    public static final String VISITED_PSEUDO_CLASS = "visited";
    public static final String HOVER_PSEUDO_CLASS = "hover";
    public static final String ACTIVE_PSEUDO_CLASS = "active";
    public static final String FOCUS_PSEUDO_CLASS = "focus";
    public static final String FIRST_OF_TYPE_PSEUDO_CLASS = "first-of-type";
    public static final String LAST_CHILD_PSEUDO_CLASS = "last-child";
    public static final String LAST_OF_TYPE_PSEUDO_CLASS = "last-of-type";
    public static final String ONLY_CHILD_PSEUDO_CLASS = "only-child";
    public static final String ONLY_OF_TYPE_PSEUDO_CLASS = "only-of-type";
    /**
     * In CSS the four nth- classes take an argument; EVEN and ODD below are keyword values for
     * that argument, not class names.
     */
    public static final String NTH_CHILD_PSEUDO_CLASS = "nth-child";
    public static final String NTH_LAST_CHILD_PSEUDO_CLASS = "nth-last-child";
    public static final String NTH_OF_TYPE_PSEUDO_CLASS = "nth-of-type";
    public static final String NTH_LAST_OF_TYPE_PSEUDO_CLASS = "nth-last-of-type";
    public static final String ROOT_PSEUDO_CLASS = "root";
    public static final String EMPTY_PSEUDO_CLASS = "empty";
    /**
     * In CSS, not takes a selector as its argument rather than matching by itself.
     */
    public static final String NOT_PSEUDO_CLASS = "not";
    public static final String CHECKED_PSEUDO_CLASS = "checked";
    public static final String DISABLED_PSEUDO_CLASS = "disabled";
    public static final String ENABLED_PSEUDO_CLASS = "enabled";
    /**
     * Hyphen-prefixed extension names; the older spellings without the hyphen follow as deprecated
     * constants.
     */
    public static final String RO_NO_CONTENT_PSEUDO_CLASS = "-ro-no-content";
    public static final String RO_NTH_PSEUDO_CLASS = "-ro-nth";
    public static final String RO_STATE_PSEUDO_CLASS = "-ro-state";
    public static final String RO_STATIC_FORM_PSEUDO_CLASS = "-ro-static-form";
    public static final String RO_AUTO_HEIGHT_PSEUDO_CLASS = "-ro-auto-height";
    public static final String RO_AUTO_WIDTH_PSEUDO_CLASS = "-ro-auto-width";

    /**
     * Deprecated spelling without the leading hyphen; it is left out of PSEUDO_CLASSES, so code
     * scanning that array never sees it.
     */
    @Deprecated
    public static final String RO_NO_CONTENT_LEGACY = "ro-no-content";

    /**
     * Also deprecated and also absent from PSEUDO_CLASSES.
     */
    @Deprecated
    public static final String RO_NTH_PSEUDO_CLASS_LEGACY = "ro-nth";

    /**
     * Lists the 27 current pseudo-class constants in declaration order, leaving out the two legacy
     * names as well as EVEN and ODD.
     */
    public static final String[] PSEUDO_CLASSES = {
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
        RO_AUTO_WIDTH_PSEUDO_CLASS
    };

    /**
     * Kept apart from both arrays, since they are argument keywords, not selector names.
     */
    public static final String EVEN = "even";
    public static final String ODD = "odd";

}
