/*
 * Declares a string-valued getter and setter pair for each of a set of CSS properties, in the
 * style of the W3C DOM style interfaces: every value is read and written as CSS text. The pairs
 * cover corner radii, hyphenation and wrapping, the sixteen page margin boxes, multi-column
 * layout, break control, transforms, shadows, font sources, filter and opacity. Every setter is
 * declared to throw org.w3c.dom.DOMException, the DOM's unchecked exception, so callers are not
 * forced to catch it.
 */
package com.dallator.css;

import org.w3c.dom.DOMException;

/**
 * Only the contract is fixed here: each value is exchanged as a plain String, and no parsing or
 * typed access is part of the interface.
 */
public interface StyleProperties {

   String getFloat();
   /**
    * DOMException extends RuntimeException, so its throws clause documents a possible failure
    * without requiring callers to handle it.
    */
   void setFloat(String value) throws DOMException;

    String getBackgroundSize();
    void setBackgroundSize(String value) throws DOMException;

   /**
    * The shorthand and the four corner properties that follow are declared as separate pairs, each
    * read and written independently through its own accessors.
    */
   String getBorderRadius();
   void setBorderRadius(String value) throws DOMException;

   String getBorderTopRightRadius();
   void setBorderTopRightRadius(String value) throws DOMException;

   String getBorderBottomRightRadius();
   void setBorderBottomRightRadius(String value) throws DOMException;

   String getBorderBottomLeftRadius();
   void setBorderBottomLeftRadius(String value) throws DOMException;

   String getBorderTopLeftRadius();
   void setBorderTopLeftRadius(String value) throws DOMException;

   String getHyphens();
   void setHyphens(String value) throws DOMException;

   String getHyphenateBefore();
   void setHyphenateBefore(String value) throws DOMException;

   String getHyphenateAfter();
   void setHyphenateAfter(String value) throws DOMException;

   String getHyphenateCharacter();
   void setHyphenateCharacter(String value) throws DOMException;

   String getStringSet();
   void setStringSet(String value) throws DOMException;

   /**
    * Word wrap and overflow wrap each have their own accessor pair, so an implementation must
    * serve both names.
    */
   String getWordWrap();
   void setWordWrap(String value) throws DOMException;
   
   String getOverflowWrap();
   void setOverflowWrap(String value) throws DOMException;

   // page margin boxes
   String getTopLeft();
   /**
    * These sixteen pairs name the page margin boxes: four corners plus three boxes along each of
    * the four edges.
    */
   void setTopLeft(String value) throws DOMException;

   String getTopLeftCorner();
   void setTopLeftCorner(String value) throws DOMException;

   String getTopCenter();
   void setTopCenter(String value) throws DOMException;

   String getTopRight();
   void setTopRight(String value) throws DOMException;

   String getTopRightCorner();
   void setTopRightCorner(String value) throws DOMException;

   String getLeftTop();
   void setLeftTop(String value) throws DOMException;

   String getLeftMiddle();
   void setLeftMiddle(String value) throws DOMException;

   String getLeftBottom();
   void setLeftBottom(String value) throws DOMException;

   String getRightTop();
   void setRightTop(String value) throws DOMException;

   String getRightMiddle();
   void setRightMiddle(String value) throws DOMException;

   String getRightBottom();
   void setRightBottom(String value) throws DOMException;

   String getBottomLeft();
   void setBottomLeft(String value) throws DOMException;

   String getBottomLeftCorner();
   void setBottomLeftCorner(String value) throws DOMException;

   String getBottomCenter();
   void setBottomCenter(String value) throws DOMException;

   String getBottomRight();
   void setBottomRight(String value) throws DOMException;

   String getBottomRightCorner();
   void setBottomRightCorner(String value) throws DOMException;

   String getSrc();
   void setSrc(String value) throws DOMException;
   
   String getTextShadow();
   void setTextShadow(String value) throws DOMException;

   String getTransform();
   void setTransform(String value) throws DOMException;

   String getTransformOrigin();
   void setTransformOrigin(String value) throws DOMException;

   // Multi column
   String getColumnWidth();
   void setColumnWidth(String value) throws DOMException;

   String getColumnCount();
   void setColumnCount(String value) throws DOMException;
           
   /**
    * The shorthand pair sits beside its longhand pairs for width and count, each with its own
    * accessors.
    */
   String getColumns();
   void setColumns(String value) throws DOMException;

   String getColumnGap();
   void setColumnGap(String value) throws DOMException;

   String getColumnRuleWidth();
   void setColumnRuleWidth(String value) throws DOMException;

   String getColumnRuleStyle();
   void setColumnRuleStyle(String value) throws DOMException;

   String getColumnRuleColor();
   void setColumnRuleColor(String value) throws DOMException;

   /**
    * The rule shorthand is declared alongside its width, style and color parts, which have their
    * own pairs above.
    */
   String getColumnRule();
   void setColumnRule(String value) throws DOMException;
           
   String getColumnSpan();
   void setColumnSpan(String value) throws DOMException;
           
   String getColumnFill();
   void setColumnFill(String value) throws DOMException;

   // break definition
   String getBreakAfter();
   void setBreakAfter(String value) throws DOMException;

   String getBreakBefore();
   void setBreakBefore(String value) throws DOMException;
           
   String getBreakInside();
   void setBreakInside(String value) throws DOMException;

  /**
   * Filter and opacity end the interface; like every other property here they are exchanged only
   * as CSS text.
   */
  String getFilter();

  void setFilter(final String filter) throws DOMException;

  String getOpacity();

  void setOpacity(final String opacity) throws DOMException;

}
