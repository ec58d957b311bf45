/*
 * Holds the -ro- prefixed style property names, grouped as formatting, screen editing, context
 * actions and style templates, followed by plain keyword values. Because it contains only
 * constants, the interface has no behaviour; classes refer to the names through it, or implement
 * it to use them unqualified.
 */
package com.dallator.edf;

public interface ROEdfProperties {

	// Formatting 
	public static final String RO_NEXT_ELEMENT_TEMPLATE = "-ro-next-element-template";
	public static final String RO_FORMATTING_COHESION = "-ro-formatting-cohesion";
    public static final String RO_ID_PROPERTY = "-ro-id";

    // ro-edf Screen editing
    public static final String RO_EDITABLE = "-ro-editable";
	public static final String RO_EDITABLE_INSIDE = "-ro-editable-inside";
	public static final String RO_SPELLCHECK = "-ro-spellcheck";
    
    // Context actions
    public static final String RO_CONTEXTACTION_ADD = "-ro-contextaction-add";
    public static final String RO_CONTEXTACTION_REMOVE = "-ro-contextaction-remove";
    
    // Style templates
    public static final String RO_STYLE_TEMPLATE = "-ro-style-template";
    public static final String RO_STYLE_TEMPLATE_GROUP = "-ro-style-template-group";
    public static final String RO_STYLE_TEMPLATE_CONTEXT = "-ro-style-template-context";
    public static final String RO_STYLE_TEMPLATE_TOGGLE_ID = "-ro-style-template-toggle-id";
    public static final String RO_STYLE_TEMPLATE_SETTER_ID = "-ro-style-template-setter-id";
    
    public static final String RO_CONTEXT = "-ro-context";
    
    /**
     * Keyword values start here. They carry no -ro- prefix, unlike the property names above.
     */
    public static final String RO_NORMAL = "normal";

    public static final String RO_HIGH = "high";

    
	/**
	 * true and false are kept as strings, in the same text form as the other keyword values.
	 */
	public static final String RO_TRUE = "true";

	public static final String RO_FALSE = "false";

	public static final String RO_NO_DELETION = "no-deletion";

	public static final String RO_NONE = "none";

	public static final String RO_AUTO = "auto";

	public static final String RO_DEFAULT = "default";

	public static final String RO_DOCUMENT = "document";

	public static final String RO_INLINE = "inline";

	/**
	 * inline and inline-element are separate values, and an exact string comparison tells them
	 * apart.
	 */
	public static final String RO_INLINE_ELEMENT = "inline-element";

	public static final String RO_PARAGRAPH = "paragraph";

	public static final String RO_CONTAINER = "container";

	public static final String RO_LIST = "list";

	public static final String RO_TABLE = "table";

	public static final String RO_TABLE_ROW = "table-row";

	public static final String RO_TABLE_CELL = "table-cell";

	public static final String RO_TABLE_CAPTION = "table-caption";

	public static final String RO_EMPTY_BLOCK = "empty-block";
	
}
