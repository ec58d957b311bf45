/*
 * Declares paired string accessors for the -ro- style properties, covering priority, replaced
 * elements, multi-column layout, transforms, text alignment, PDF tagging and attachments, and
 * bookmarks. Each getter returns a property value as text and each setter takes text. DOMException
 * is the declared way for a setter to reject a value; because DOMException is unchecked, callers
 * are not forced to catch it.
 */
package com.dallator.css;

import org.w3c.dom.DOMException;

/**
 * This interface lists style properties that are in the -ro- namespace.
 *
 */
public interface RoStyleProperties {

    /**
     * PropertyAliases registers the name ro-priority for RO_PRIORITY, in addition to the name
     * taken from the enum itself.
     */
    String getRoPriority();

    /**
     * Like every setter here, this one is declared to throw DOMException, and implementations
     * decide which values are rejected.
     */
    void setRoPriority(String roPriority) throws DOMException;

    String getRoReplacedelement();

    void setRoReplacedelement(String roReplacedelement) throws DOMException;

    String getRoPassdownStyles();

    void setRoPassdownStyles(String roPassdownStyles) throws DOMException;

    String getRoBookmarksEnabled();

    void setRoBookmarksEnabled(String roBookmarksEnabled) throws DOMException;

    /**
     * In the alias table of PropertyAliases, prefixed column properties such as RO_COLUMN_WIDTH
     * resolve to unprefixed ones such as COLUMN_WIDTH.
     */
    String getRoColumnWidth();

    void setRoColumnWidth(String columnWidth) throws DOMException;

    String getRoColumnCount();

    void setRoColumnCount(String columnCount) throws DOMException;

    String getRoColumns();

    void setRoColumns(String columns) throws DOMException;

    String getRoColumnGap();

    void setRoColumnGap(String roColumnGap) throws DOMException;

    String getRoColumnRuleWidth();

    void setRoColumnRuleWidth(String roColumnRuleWidth) throws DOMException;

    String getRoColumnRuleStyle();

    void setRoColumnRuleStyle(String roColumnRuleStyle) throws DOMException;

    String getRoColumnRuleColor();

    void setRoColumnRuleColor(String roColumnRuleColor) throws DOMException;

    String getRoColumnRule();

    void setRoColumnRule(String roColumnRule) throws DOMException;

    String getRoColumnBreakBefore();

    void setRoColumnBreakBefore(String roColumnBreakBefore) throws DOMException;

    String getRoColumnBreakAfter();

    void setRoColumnBreakAfter(String roColumnBreakAfter) throws DOMException;

    String getRoColumnSpan();

    void setRoColumnSpan(String roColumnSpan) throws DOMException;

    String getRoColumnFill();

    void setRoColumnFill(String roColumnFill) throws DOMException;

    /**
     * Transform and transform origin likewise have prefixed entries in that alias table, which
     * resolve to TRANSFORM and TRANSFORM_ORIGIN.
     */
    String getRoTransform();

    void setRoTransform(String roTransform) throws DOMException;

    String getRoTransformOrigin();

    void setRoTransformOrigin(String roTransform) throws DOMException;

    String getRoTextAlignLast();

    void setRoTextAlignLast(String roTextAlignLast) throws DOMException;

    /**
     * The PDF bookmark level is a separate accessor pair from the plain bookmark level further
     * down.
     */
    String getRoPdfBookmarkLevel();

    void setRoPdfBookmarkLevel(String roPdfBookmarkLevel) throws DOMException;

    String getRoAltText();

    void setRoAltText(String roAltText) throws DOMException;

    String getRoPdfTagType();

    void setRoPdfTagType(String roPdfTagType) throws DOMException;

    String getRoPdfTagSummary();

    void setRoPdfTagSummary(String roPdfTagSummary) throws DOMException;

    String getRoPdfTagActualText();

    void setRoPdfTagActualText(String roPdfTagActualText) throws DOMException;

    String getRoPdfAttachmentLocation();

    void setRoPdfAttachmentLocation(String roPdfAttachmentLocation) throws DOMException;

    String getRoPdfAttachmentDescription();

    void setRoPdfAttachmentDescription(String roPdfAttachmentDescription) throws DOMException;

    String getRoPdfAttachmentName();

    void setRoPdfAttachmentName(String roPdfAttachmentName) throws DOMException;

    String getRoPdfAttachmentUrl();

    void setRoPdfAttachmentUrl(String roPdfAttachmentUrl) throws DOMException;

    /**
     * In the PropertyAliases table, RO_BOOKMARK_LEVEL, RO_BOOKMARK_LABEL and RO_BOOKMARK_STATE
     * resolve to BOOKMARK_LEVEL, BOOKMARK_LABEL and BOOKMARK_STATE.
     */
    String getRoBookmarkLevel();

    void setRoBookmarkLevel(String roBookmarkLevel) throws DOMException;

    String getRoBookmarkLabel();

    void setRoBookmarkLabel(String roBookmarkLabel) throws DOMException;

    String getRoBookmarkState();

    void setRoBookmarkState(String roBookmarkState) throws DOMException;

}
