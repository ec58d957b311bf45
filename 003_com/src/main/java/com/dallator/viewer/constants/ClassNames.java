/*
 * Maps component states and element kinds to short CSS class codes, one per enum constant.
 * toString and getCode both return that code, so a constant can be joined straight into a class
 * attribute or selector string. Class matching is case sensitive, and every code here is distinct.
 */
package com.dallator.viewer.constants;

/**
 * component specific CSS class names
 */
public enum ClassNames {

	OVERFLOW("of"),

	NONAV("nn"),

	NONAVLEFT("nnl"),

	HAS_TRANSFORM("hT"),

	HYPERLINK("hl"),

	EMPTY_ELEMENT("eE"),

	TABLE_CELL_SPACING("tCS"),

	TABLE_BORDER_COLLAPSED("tBC"),

	NONAVRIGHT("nnr"),

	TABLE_COLUMN("tC"),

	COLSPAN("cs"),

	ROW_BOX("rB"),

	POSITIONED_BLOCK("pB"),

	/** Go down triangle */
	TRIANGLE_DOWN("tD"),

	/** Go up triangle */
	TRIANGLE_UP("tU"),

	/** View RichText */
	RICH_TEXT("rT"),

	ANNOTATION("ann"),

	IS_LAST_IN_LINE("iLiL"),

	ELEMENT_TYPE_TABLE_ROW_GROUP("eTTRG"),

	ELEMENT_TYPE_TABLE_ROW("eTTR"),

	ELEMENT_TYPE_TABLE_CAPTION("eTTC"),

	ELEMENT_TYPE_LIST_ITEM("eTLI"),

	ELEMENT_TYPE_LIST("eTL"),

	ELEMENT_TYPE_PARAGRAPH("eTP"),

	ELEMENT_TYPE_ANONYMOUS_PARAGRAPH("eTAP"),

	ELEMENT_TYPE_UNKNOWN("eTU"),

	GENERATED_CONTENT_BEFORE("gCB"),

	GENERATED_CONTENT_AFTER("gCA"),

	GENERATED_CONTENT_UNKOWN("gCU"),

	/** Prefer left caret position */
	CARET_PREFER_LEFT("cPL"),

	/** Prefer right caret position */
	CARET_PREFER_RIGHT("cPR"),

	JUSTIFY_BEFORE("jB"),

	EMPTY("em"),

	DOC_START_ELE("dSE"),

	DOC_END_ELE("dEE"),

	/**
	 * The Av and Al suffixes tell avoid apart from always, so bPAAv and bPAAl stay distinct
	 * classes.
	 */
	BREAK_PAGE_AFTER_AVOID("bPAAv"),

	BREAK_PAGE_AFTER_ALWAYS("bPAAl"),

	BREAK_PAGE_BEFORE_AVOID("bPBAv"),
	
	BREAK_PAGE_BEFORE_ALWAYS("bPBAl"),
	
	PREVENT_MARKER("pM"),

	IGNOREPLACE("ip"),
	
	IS_LEAF("iL"),
	
	FORCE_FOREGROUND("fF"),
	
	RICH_TEXT_BUBBLE_CONTENT("rBC"),
	
	EDITABLE_FALSE("eF"),
	
	EDITABLE_TRUE("eT"),
	
	VIEW_LINE("vL"),
	
	VIEW_FRAGMENT("vF"),
	
	VIEW_BOX("vB"),
	
	/**
	 * The trailing e keeps this code apart from ELEMENT_TYPE_TABLE_CAPTION's eTTC, which would
	 * otherwise share its selector.
	 */
	ELEMENT_TYPE_TABLE_CELL("eTTCe"),
	
	ELEMENT_TYPE_TABLE("eTT"),
	
	ELEMENT_TYPE_CONTAINER("eTC"),
	
	ELEMENT_TYPE_BUBBLE_AREA("eTBA"),
	
	ELEMENT_TYPE_PAGE("eP"),

	IS_CONTINUOUS("iC"),
	
	RO_BUBBLE("rBu"),
	
	JUSTIFY("ju"),
	
	HAS_MARKER("hM"),
	
	VIEW_LIST_ITEM_MARKER("vLIM"),
	
	VIEW_MARKER("vM"),
	
	SPELLCHECK("sc"),
	
	LINE_TERMINATOR("lT"),
	
	REGION("reg"),
	
	EMPTY_REGION("eReg"),
	
	EMPTY_POSITIONED_BLOCK("ePB"),
	
	RO_SHAPE_OVERFLOW_CONTAINER("sOC"),
	
	DIRECTION_RTL("dRTL"),

	DIRECTION_LTR("dLTR"),

	UNICODE_BIDI_OVERRIDE("uBO"),

	UNICODE_BIDI_NORMAL("uBN");
	
	/**
	 * This is the short class code, and it is fixed at construction.
	 */
	private final String code;

	private ClassNames(String code) {
		this.code = code;
	}

	/**
	 * This returns the code rather than the constant name, so string concatenation yields, for
	 * example, "of" instead of "OVERFLOW".
	 */
	@Override
	public String toString() {
		return this.code;
	}
	
	/** same as toString() */
	public String getCode() {
		return code;
	}

}
