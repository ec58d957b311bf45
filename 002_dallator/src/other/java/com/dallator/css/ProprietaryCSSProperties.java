package com.dallator.css;

import org.w3c.dom.DOMException;

/**
 * A list of proprietary CSS DOM properties that are supported by the CSS parser.
 */
public interface ProprietaryCSSProperties {

    /**
     * Property name strings, used where the name rather than an accessor is needed.
     */
    final static String DALLATOR_PDF_BOOKMARK_LEVEL_PROPERTY_NAME = "-ro-pdf-bookmark-level";

    /**
     * Name of the property read by getRoAltText.
     */
    final static String DALLATOR_ALT_TEXT = "-ro-alt-text";

    /**
     * Name of the property read by getRoPdfTagType.
     */
    final static String DALLATOR_PDF_TAG_TYPE = "-ro-pdf-tag-type";

    /**
     * Priority property <br>
     * This property describes priority of a CSS style internally in generator.
     *
     * @return priority of the CSS Style
     */
    public String getRoPriority();

    /**
     * @throws DOMException on setting if the value is not acceptable.
     */
    public void setRoPriority(String roPriority) throws DOMException;


    /**
     * Defines if the replaced element must be added to the document.
     *
     * @return Boolean: Defines if the replaced element must be added to the document
     */
    public String getRoReplacedelement();

    /**
     * @throws DOMException on setting if the value is not acceptable.
     */
    public void setRoReplacedelement(String roReplacedelement) throws DOMException;


    /**
     * Passes document wide defined stylesheets to the current element if element is the root element.
     *
     * @return Boolean: Defines if document wide stylesheets must be applied to the used stylesheet of the current element
     */
    public String getRoPassdownStyles();

    /**
     * @throws DOMException on setting if the value is not acceptable.
     */
    public void setRoPassdownStyles(String roPassdownStyles) throws DOMException;


    /**
     * Defines if the bookmark panel should be shown.
     *
     * @return Boolean: Defines if the bookmark panel should be shown
     */
    public String getRoBookmarksEnabled();

    /**
     * @throws DOMException on setting if the value is not acceptable.
     */
    public void setRoBookmarksEnabled(String roBookmarksEnabled) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_WIDTH_PROPERTY_NAME}
     */
    String getRoColumnWidth();

    /**
     * {@link ROCSSProperties#RO_COLUMN_WIDTH_PROPERTY_NAME}
     */
    void setRoColumnWidth(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_COUNT_PROPERTY_NAME}
     */
    String getRoColumnCount();

    /**
     * {@link ROCSSProperties#RO_COLUMN_COUNT_PROPERTY_NAME}
     */
    void setRoColumnCount(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMNS_PROPERTY_NAME}
     */
    String getRoColumns();

    /**
     * {@link ROCSSProperties#RO_COLUMNS_PROPERTY_NAME}
     */
    void setRoColumns(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_GAP_PROPERTY_NAME}
     */
    String getRoColumnGap();

    /**
     * {@link ROCSSProperties#RO_COLUMN_GAP_PROPERTY_NAME}
     */
    void setRoColumnGap(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_WIDTH_PROPERTY_NAME}
     */
    String getRoColumnRuleWidth();

    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_WIDTH_PROPERTY_NAME}
     */
    void setRoColumnRuleWidth(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_STYLE_PROPERTY_NAME}
     */
    String getRoColumnRuleStyle();

    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_STYLE_PROPERTY_NAME}
     */
    void setRoColumnRuleStyle(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_COLOR_PROPERTY_NAME}
     */
    String getRoColumnRuleColor();

    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_COLOR_PROPERTY_NAME}
     */
    void setRoColumnRuleColor(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_PROPERTY_NAME}
     */
    String getRoColumnRule();

    /**
     * {@link ROCSSProperties#RO_COLUMN_RULE_PROPERTY_NAME}
     */
    void setRoColumnRule(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_BREAK_BEFORE_PROPERTY_NAME}
     */
    String getRoColumnBreakBefore();

    /**
     * {@link ROCSSProperties#RO_COLUMN_BREAK_BEFORE_PROPERTY_NAME}
     */
    void setRoColumnBreakBefore(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_BREAK_AFTER_PROPERTY_NAME}
     */
    String getRoColumnBreakAfter();

    /**
     * {@link ROCSSProperties#RO_COLUMN_BREAK_AFTER_PROPERTY_NAME}
     */
    void setRoColumnBreakAfter(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_SPAN_PROPERTY_NAME}
     */
    String getRoColumnSpan();

    /**
     * {@link ROCSSProperties#RO_COLUMN_SPAN_PROPERTY_NAME}
     */
    void setRoColumnSpan(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_COLUMN_FILL_PROPERTY_NAME}
     */
    String getRoColumnFill();

    /**
     * {@link ROCSSProperties#RO_COLUMN_FILL_PROPERTY_NAME}
     */
    void setRoColumnFill(String value) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_TRANSFORM}
     */
    String getRoTransform();

    /**
     * {@link ROCSSProperties#RO_TRANSFORM}
     */
    void setRoTransform(String roTransform) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_TRANSFORM_ORIGIN}
     */
    String getRoTransformOrigin();

    /**
     * {@link ROCSSProperties#RO_TRANSFORM_ORIGIN}
     */
    void setRoTransformOrigin(String transformOrigin) throws DOMException;


    /**
     * {@link ROCSSProperties#RO_TRANSFORM_STYLE}
     */
    String getRoTransformStyle();

    /**
     * {@link ROCSSProperties#RO_TRANSFORM_STYLE}
     */
    void setRoTransformStyle(String transformStyle) throws DOMException;

    /**
     * {@link ROCSSProperties#RO_TEXT_ALIGN_LAST}
     */
    String getRoTextAlignLast();

    /**
     * {@link ROCSSProperties#RO_TEXT_ALIGN_LAST}
     */
    void setRoTextAlignLast(String textAlignLast) throws DOMException;


    /**
     * PDF bookmark level property <br>
     * This property can be used to manually set the level for "PDF Bookmarks"
     *
     * @return PDF Bookmark Level
     */
    public String getRoPdfBookmarkLevel();

    /**
     * PDF bookmark level property <br>
     * This property can be used to manually set the level for "PDF Bookmarks"
     *
     * @param roBookmarkLevel the bookmark level value
     * @throws DOMException on setting if the value is not acceptable.
     */
    public void setRoPdfBookmarkLevel(String roBookmarkLevel) throws DOMException;


    /**
     * {@link #DALLATOR_ALT_TEXT}
     */
    String getRoAltText();

    /**
     * @throws DOMException on setting if the value is not acceptable.
     * @see #getRoAltText()
     */
    void setRoAltText(String roAltText) throws DOMException;


    /**
     * Getter for the tag type, given as CSS text.
     */
    String getRoPdfTagType();

    /**
     * Throws DOMException when the value is not accepted.
     */
    void setRoPdfTagType(String value) throws DOMException;
}
