package com.dallator.css;

import org.w3c.dom.DOMException;

/**
 * Getters and setters for the "-ro-" prefixed properties. Values are passed as strings, and
 * setters may throw DOMException.
 */
public interface ProprietaryCSSProperties {

  /**
   * These names are kept here so callers can refer to them through this interface. They must match
   * the strings the property implementation looks up.
   */
  String DALLATOR_PDF_BOOKMARK_LEVEL_PROPERTY_NAME = "-ro-pdf-bookmark-level";
  String DALLATOR_ALT_TEXT = "-ro-alt-text";
  String DALLATOR_PDF_TAG_TYPE = "-ro-pdf-tag-type";

  /**
   * Accessors for priority, replaced element, passdown and bookmark properties. Their names match
   * the constants in ROCSSProperties.
   */
  String getRoPriority();

  void setRoPriority(String roPriorityStr) throws DOMException;

  String getRoReplacedelement();

  void setRoReplacedelement(String roReplacedElementStr) throws DOMException;

  String getRoPassdownStyles();

  void setRoPassdownStyles(String roPassdownStylesStr) throws DOMException;

  String getRoBookmarksEnabled();

  void setRoBookmarksEnabled(String roBookmarksEnabledStr) throws DOMException;

  /**
   * Multi-column layout accessors. Each longhand and its shorthand ("-ro-columns",
   * "-ro-column-rule") has its own accessor pair.
   */
  String getRoColumnWidth();

  void setRoColumnWidth(String columnWidthStr) throws DOMException;

  String getRoColumnCount();

  void setRoColumnCount(String columnCountStr) throws DOMException;

  String getRoColumns();

  void setRoColumns(String columnsStr) throws DOMException;

  String getRoColumnGap();

  void setRoColumnGap(String columnGapStr) throws DOMException;


  /**
   * The column rule longhands: width, style and color. The combined "-ro-column-rule" shorthand
   * follows them.
   */
  String getRoColumnRuleWidth();

  void setRoColumnRuleWidth(String columnRuleWidthStr) throws DOMException;

  String getRoColumnRuleStyle();

  void setRoColumnRuleStyle(String columnRuleStyleStr) throws DOMException;

  String getRoColumnRuleColor();

  void setRoColumnRuleColor(String columnRuleColorStr) throws DOMException;

  String getRoColumnRule();

  void setRoColumnRule(String columnRuleStr) throws DOMException;


  /**
   * Column break, span and fill controls, which mirror the RO_COLUMN_* name constants.
   */
  String getRoColumnBreakBefore();

  void setRoColumnBreakBefore(String columnBreakBeforeStr) throws DOMException;

  String getRoColumnBreakAfter();

  void setRoColumnBreakAfter(String columnBreakAfterStr) throws DOMException;

  String getRoColumnSpan();

  void setRoColumnSpan(String columnSpanStr) throws DOMException;

  String getRoColumnFill();

  void setRoColumnFill(String columnFillStr) throws DOMException;

  /**
   * Returns the value of the "-ro-transform" property.
   */
  String getRoTransform();

  /**
   * Sets the value of the "-ro-transform" property.
   *
   * @param transformStr the value to set it to.
   */
  void setRoTransform(String transformStr) throws DOMException;

  /**
   * Returns the value of the "-ro-transform-origin" property.
   */
  String getRoTransformOrigin();

  /**
   * Sets the value of the "-ro-transform-origin" property.
   *
   * @param transformOriginStr the value to set it to.
   */
  void setRoTransformOrigin(String transformOriginStr) throws DOMException;

  /**
   * Returns the value of the "-ro-transform-style" property.
   */
  String getRoTransformStyle();

  /**
   * Sets the value of the "-ro-transform-style" property.
   *
   * @param transformStyleStr the value to set it to.
   */
  void setRoTransformStyle(String transformStyleStr) throws DOMException;



   /**
   * Returns the value for the -ro-pdf-bookmark-level property.
   */
  String getRoPdfBookmarkLevel();

  /**
   * Sets the value for the -ro-pdf-bookmark-level property.
   */
  void setRoPdfBookmarkLevel(String levelStr) throws DOMException;


  /**
   * Returns the value of the "-ro-alt-text" property, the alternate text
   * for the PDF tags.
   */
  String getRoAltText();

  /**
   * Sets the value of the "-ro-alt-text" property.
   */
  void setRoAltText(String altTextStr) throws DOMException;


  /**
   * Returns the value of the "-ro-pdf-tag-type" property, the tag type
   * for the PDF tags.
   */
  String getRoPdfTagType();

  /**
   * Sets the value of the "-ro-pdf-tag-type" property.
   */
  void setRoPdfTagType(String pdfTagTypeStr) throws DOMException;
}
