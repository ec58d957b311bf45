/*
 * Declares one String accessor pair for each of a set of CSS properties. Every getter returns the
 * value as a String, and every setter takes a String and declares org.w3c.dom.DOMException, the
 * standard DOM exception type an implementation can use to reject a value. Nothing here parses or
 * checks values; that is left to the implementing class. Several of these properties are the
 * targets that CssPropertyToolkit's alias map resolves proprietary or grid names onto.
 */
package com.dallator.css;

import org.w3c.dom.DOMException;

public interface CSS3Properties {

    public String getFloat();

    public void setFloat(String f) throws DOMException;

    public String getBackgroundSize();

    public void setBackgroundSize(String bs) throws DOMException;

    /**
     * The shorthand pair comes before the four per-corner pairs, and the interface keeps no link
     * between them. An implementation decides whether setting one changes what the others return.
     */
    public String getBorderRadius();

    public void setBorderRadius(String br) throws DOMException;

    public String getBorderTopRightRadius();

    public void setBorderTopRightRadius(String btrr) throws DOMException;

    public String getBorderBottomRightRadius();

    public void setBorderBottomRightRadius(String bbrr) throws DOMException;

    public String getBorderBottomLeftRadius();

    public void setBorderBottomLeftRadius(String bblr) throws DOMException;

    public String getBorderTopLeftRadius();

    public void setBorderTopLeftRadius(String btlr) throws DOMException;

    /**
     * This pair and the four hyphenate pairs after it are independent accessors, and none of their
     * properties appears in CssPropertyToolkit's alias map.
     */
    public String getHyphens();

    public void setHyphens(String h) throws DOMException;

    public String getHyphenateResource();

    public void setHyphenateResource(String hr) throws DOMException;

    public String getHyphenateBefore();

    public void setHyphenateBefore(String hb) throws DOMException;

    public String getHyphenateAfter();

    public void setHyphenateAfter(String ha) throws DOMException;

    public String getHyphenateCharacter();

    public void setHyphenateCharacter(String hc) throws DOMException;

    public String getStringSet();

    public void setStringSet(String ss) throws DOMException;

    public String getWordWrap();

    public void setWordWrap(String ww) throws DOMException;

    public String getOverflowWrap();

    public void setOverflowWrap(String ow) throws DOMException;

    /**
     * Sixteen pairs, getTopLeft through setBottomRightCorner, follow the same String-in,
     * String-out form as every other pair. The interface groups them only by order.
     */
    public String getTopLeft();

    public void setTopLeft(String tl) throws DOMException;

    public String getTopLeftCorner();

    public void setTopLeftCorner(String tlc) throws DOMException;

    public String getTopCenter();

    public void setTopCenter(String tc) throws DOMException;

    public String getTopRight();

    public void setTopRight(String tr) throws DOMException;

    public String getTopRightCorner();

    public void setTopRightCorner(String trc) throws DOMException;

    public String getLeftTop();

    public void setLeftTop(String lt) throws DOMException;

    public String getLeftMiddle();

    public void setLeftMiddle(String lm) throws DOMException;

    public String getLeftBottom();

    public void setLeftBottom(String lb) throws DOMException;

    public String getRightTop();

    public void setRightTop(String rt) throws DOMException;

    public String getRightMiddle();

    public void setRightMiddle(String rm) throws DOMException;

    public String getRightBottom();

    public void setRightBottom(String rb) throws DOMException;

    public String getBottomLeft();

    public void setBottomLeft(String bl) throws DOMException;

    public String getBottomLeftCorner();

    public void setBottomLeftCorner(String blc) throws DOMException;

    public String getBottomCenter();

    public void setBottomCenter(String bc) throws DOMException;

    public String getBottomRight();

    public void setBottomRight(String br) throws DOMException;

    public String getBottomRightCorner();

    public void setBottomRightCorner(String brc) throws DOMException;

    public String getSrc();

    public void setSrc(String s) throws DOMException;

    public String getTextShadow();

    public void setTextShadow(String ts) throws DOMException;

    /**
     * When aliases are resolved, CssPropertyToolkit.parse turns RO_TRANSFORM into TRANSFORM and
     * RO_TRANSFORM_ORIGIN into TRANSFORM_ORIGIN, the properties these two pairs are named for.
     */
    public String getTransform();

    public void setTransform(String t) throws DOMException;

    public String getTransformOrigin();

    public void setTransformOrigin(String to) throws DOMException;

    /**
     * The column pairs up to setColumnFill match the targets of CssPropertyToolkit's alias map.
     * For example, parse with resolveAliases true maps RO_COLUMN_WIDTH to COLUMN_WIDTH, and both
     * RO_COLUMN_GAP and GRID_COLUMN_GAP end at COLUMN_GAP.
     */
    public String getColumnWidth();

    public void setColumnWidth(String cw) throws DOMException;

    public String getColumnCount();

    public void setColumnCount(String cc) throws DOMException;

    public String getColumns();

    public void setColumns(String c) throws DOMException;

    public String getColumnGap();

    public void setColumnGap(String cg) throws DOMException;

    public String getColumnRuleWidth();

    public void setColumnRuleWidth(String crw) throws DOMException;

    public String getColumnRuleStyle();

    public void setColumnRuleStyle(String crs) throws DOMException;

    public String getColumnRuleColor();

    public void setColumnRuleColor(String crc) throws DOMException;

    public String getColumnRule();

    public void setColumnRule(String cr) throws DOMException;

    public String getColumnSpan();

    public void setColumnSpan(String cs) throws DOMException;

    public String getColumnFill();

    public void setColumnFill(String cf) throws DOMException;

    /**
     * The alias map has no key containing BREAK, so the proprietary column-break accessors are
     * never resolved onto these three pairs.
     */
    public String getBreakAfter();

    public void setBreakAfter(String ba) throws DOMException;

    public String getBreakBefore();

    public void setBreakBefore(String bb) throws DOMException;

    public String getBreakInside();

    public void setBreakInside(String bi) throws DOMException;

    public String getFilter();

    public void setFilter(String f) throws DOMException;

    public String getOpacity();

    public void setOpacity(String o) throws DOMException;
}
