/*
 * Collects the names of the custom "-ro-" prefixed style properties the editor reads, together
 * with the keyword values they can take, as shared string constants. Classes can implement or
 * reference this interface to use the same spellings. Interface fields are implicitly public,
 * static and final, so the modifiers here only restate that.
 */
package com.dallator.editor;

public interface RoPropertyNames {

    /**
     * Property names, each carrying the "-ro-" prefix that keeps them apart from standard CSS
     * properties.
     */
    public static final String NEXT_ELEMENT_TEMPLATE_PROP = "-ro-next-element-template";
    public static final String FORMATTING_COHESION_PROP = "-ro-formatting-cohesion";
    public static final String ID_PROP = "-ro-id";
    public static final String EDITABLE_PROP = "-ro-editable";
    public static final String EDITABLE_INSIDE_PROP = "-ro-editable-inside";
    public static final String SPELLCHECK_PROP = "-ro-spellcheck";
    public static final String CONTEXTACTION_ADD_PROP = "-ro-contextaction-add";
    public static final String CONTEXTACTION_REMOVE_PROP = "-ro-contextaction-remove";
    public static final String STYLE_TEMPLATE_PROP = "-ro-style-template";
    public static final String STYLE_TEMPLATE_GROUP_PROP = "-ro-style-template-group";
    public static final String STYLE_TEMPLATE_CONTEXT_PROP = "-ro-style-template-context";
    public static final String STYLE_TEMPLATE_NOT_CONTEXT_PROP = "-ro-style-template-not-context";
    public static final String STYLE_TEMPLATE_TOGGLE_ID_PROP = "-ro-style-template-toggle-id";
    public static final String STYLE_TEMPLATE_SETTER_ID_PROP = "-ro-style-template-setter-id";
    public static final String CONTEXT_PROP = "-ro-context";
    public static final String DEFAULT_CONTEXT_PROP = "-ro-default-context";

    /**
     * Keyword values compared as plain strings. "true" and "false" are text here, not booleans, so
     * callers compare them as strings.
     */
    public static final String NORMAL_VALUE = "normal";
    public static final String HIGH_VALUE = "high";
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";
    public static final String NO_DELETION_VALUE = "no-deletion";
    public static final String NONE_VALUE = "none";
    public static final String AUTO_VALUE = "auto";
    public static final String STEP_OVER_VALUE = "step-over";
    public static final String DEFAULT_VALUE = "default";
    public static final String DOCUMENT_VALUE = "document";
    public static final String INLINE_VALUE = "inline";
    public static final String INLINE_ELEMENT_VALUE = "inline-element";
    public static final String PARAGRAPH_VALUE = "paragraph";
    public static final String CONTAINER_VALUE = "container";
    public static final String LIST_VALUE = "list";
    public static final String TABLE_VALUE = "table";
    public static final String TABLE_ROW_VALUE = "table-row";
    public static final String TABLE_CELL_VALUE = "table-cell";
    public static final String TABLE_CAPTION_VALUE = "table-caption";
    public static final String EMPTY_BLOCK_VALUE = "empty-block";
}
