/*
 * Declares name strings and String accessor pairs for proprietary "-ro-" properties, in the same
 * form as CSS3Properties: getters return String, and setters take String and declare DOMException.
 * As with all interface fields, the constants are implicitly public static final, so they need no
 * instance. Many accessors here have names matching RO_ constants that CssPropertyToolkit's alias
 * map resolves onto standard properties.
 */
package com.dallator.css;

import org.w3c.dom.DOMException;

public interface ProprietaryCSSProperties {

    /**
     * Each constant starts with a single dash, so CssPropertyToolkit.parse does not skip it the
     * way it skips "--" names. For "-ro-alt-text", charAt(1) is 'r', so a failed name-map lookup
     * adds the string to unknownProperties.
     */
    static final String DALLATOR_PDF_BOOKMARK_LEVEL_PROPERTY_NAME =
            "-ro-pdf-bookmark-level";
    static final String DALLATOR_ALT_TEXT =
            "-ro-alt-text";
    static final String DALLATOR_PDF_TAG_TYPE =
            "-ro-pdf-tag-type";
    static final String DALLATOR_PDF_TAG_TABLE_SUMMARY =
            "-ro-pdf-tag-table-summary";
    static final String DALLATOR_PDF_TAG_ACTUAL_TEXT =
            "-ro-pdf-tag-actual-text";
    static final String DALLATOR_PDF_ATTACHMENT_LOCATION =
            "-ro-pdf-attachment-location";
    static final String DALLATOR_PDF_ATTACHMENT_DESCRIPTION =
            "-ro-pdf-attachment-description";
    static final String DALLATOR_PDF_ATTACHMENT_NAME =
            "-ro-pdf-attachment-name";
    static final String DALLATOR_PDF_ATTACHMENT_URL =
            "-ro-pdf-attachment-url";
    static final String DALLATOR_PDF_PAGE_ROTATION =
            "-ro-pdf-page-rotation";


    /**
     * CssPropertyToolkit's name map also has the key "ro-priority", with no leading dash, mapped
     * to RO_PRIORITY alongside the key that RO_PRIORITY.toString() gives.
     */
    public String getRoPriority();

    public void setRoPriority(String rop) throws DOMException;

    public String getRoReplacedelement();

    public void setRoReplacedelement(String ro) throws DOMException;

    public String getRoPassdownStyles();

    public void setRoPassdownStyles(String ps) throws DOMException;

    public String getRoBookmarksEnabled();

    public void setRoBookmarksEnabled(String be) throws DOMException;

    /**
     * RO_COLUMN_WIDTH through RO_COLUMN_FILL resolve to their COLUMN_ counterparts only with
     * resolveAliases true. The one- and two-argument parse overloads pass false and return them
     * unchanged.
     */
    public String getRoColumnWidth();

    public void setRoColumnWidth(String rocw) throws DOMException;

    public String getRoColumnCount();

    public void setRoColumnCount(String rocc) throws DOMException;

    public String getRoColumns();

    public void setRoColumns(String roc) throws DOMException;

    public String getRoColumnGap();

    public void setRoColumnGap(String rocg) throws DOMException;

    public String getRoColumnRuleWidth();

    public void setRoColumnRuleWidth(String ro) throws DOMException;

    public String getRoColumnRuleStyle();

    public void setRoColumnRuleStyle(String ros) throws DOMException;

    public String getRoColumnRuleColor();

    public void setRoColumnRuleColor(String ro) throws DOMException;

    public String getRoColumnRule();

    public void setRoColumnRule(String ro) throws DOMException;

    /**
     * The alias map has no key for these two pairs, so resolveAlias leaves them unchanged.
     */
    public String getRoColumnBreakBefore();

    public void setRoColumnBreakBefore(String robb) throws DOMException;

    public String getRoColumnBreakAfter();

    public void setRoColumnBreakAfter(String roba) throws DOMException;

    public String getRoColumnSpan();

    public void setRoColumnSpan(String rocs) throws DOMException;

    public String getRoColumnFill();

    public void setRoColumnFill(String rocf) throws DOMException;

    /**
     * With aliases resolved, RO_TRANSFORM, RO_TRANSFORM_ORIGIN and RO_TEXT_ALIGN_LAST become
     * TRANSFORM, TRANSFORM_ORIGIN and TEXT_ALIGN_LAST.
     */
    public String getRoTransform();

    public void setRoTransform(String ro) throws DOMException;

    public String getRoTransformOrigin();

    public void setRoTransformOrigin(String roto) throws DOMException;

    public String getRoTextAlignLast();

    public void setRoTextAlignLast(String roal) throws DOMException;

    /**
     * This pair is separate from getRoBookmarkLevel below; the alias map has entries only for
     * RO_BOOKMARK_ constants, not PDF ones.
     */
    public String getRoPdfBookmarkLevel();

    public void setRoPdfBookmarkLevel(String bm) throws DOMException;

    public String getRoAltText();

    public void setRoAltText(String ro) throws DOMException;

    public String getRoPdfTagType();

    public void setRoPdfTagType(String ro) throws DOMException;

    public String getRoPdfTagSummary();

    public void setRoPdfTagSummary(String ro) throws DOMException;

    public String getRoPdfTagActualText();

    public void setRoPdfTagActualText(String ro) throws DOMException;

    public String getRoPdfAttachmentLocation();

    public void setRoPdfAttachmentLocation(String rol) throws DOMException;

    public String getRoPdfAttachmentDescription();

    public void setRoPdfAttachmentDescription(String rod) throws DOMException;

    public String getRoPdfAttachmentName();

    public void setRoPdfAttachmentName(String ron) throws DOMException;

    public String getRoPdfAttachmentUrl();

    public void setRoPdfAttachmentUrl(String rou) throws DOMException;

    /**
     * RO_BOOKMARK_LEVEL, RO_BOOKMARK_LABEL and RO_BOOKMARK_STATE resolve to BOOKMARK_LEVEL,
     * BOOKMARK_LABEL and BOOKMARK_STATE when aliases are resolved.
     */
    public String getRoBookmarkLevel();

    public void setRoBookmarkLevel(String rol) throws DOMException;

    public String getRoBookmarkLabel();

    public void setRoBookmarkLabel(String rol) throws DOMException;

    public String getRoBookmarkState();

    public void setRoBookmarkState(String ros) throws DOMException;

}
