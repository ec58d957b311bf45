/*
 * Declares getter and setter pairs, each reading or writing one CSS property as text. They cover
 * float, background size, border radii, hyphenation, string-set, word and overflow wrapping, src,
 * text shadow and transforms. Sixteen pairs for positions around the page edge follow, then
 * multi-column layout and break control. Every setter may throw DOMException, the exception the
 * DOM style interfaces use when a value cannot be set. The -ro- prefixed counterparts of the
 * transform and column properties are declared separately in ProprietaryCSSProperties.
 */
package com.dallator.css;

import org.w3c.dom.DOMException;

/**
 * It declares no constants of its own. The javadoc links name constants in CSSPropertyConstants.
 */
public interface CSS3Properties {

    /**
     * {@link CSSPropertyConstants#CSS_FLOAT_PROPERTY}.
     */
    String getFloat();

    /**
     * Setter for the property read by getFloat. The value is passed as CSS text, for example
     * "left".
     */
    void setFloat(String aFloat) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BACKGROUND_SIZE_PROPERTY}.
     */
    String getBackgroundSize();

    /**
     * Takes a background size as CSS text, for example "cover" or "50% auto".
     */
    void setBackgroundSize(String backgroundSize) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BORDER_RADIUS_PROPERTY}.
     */
    String getBorderRadius();

    /**
     * Sets the border-radius shorthand for all four corners. Each corner also has its own pair
     * below.
     */
    void setBorderRadius(String borderRadius) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BORDER_TOP_RIGHT_RADIUS_PROPERTY}.
     */
    String getBorderTopRightRadius();

    /**
     * The corner pairs run clockwise: top-right, bottom-right, bottom-left, then top-left.
     */
    void setBorderTopRightRadius(String borderTopRightRadius) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BORDER_BOTTOM_RIGHT_RADIUS_PROPERTY}.
     */
    String getBorderBottomRightRadius();

    void setBorderBottomRightRadius(String borderBottomRightRadius) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BORDER_BOTTOM_LEFT_RADIUS_PROPERTY}.
     */
    String getBorderBottomLeftRadius();

    void setBorderBottomLeftRadius(String borderBottomLeftRadius) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BORDER_TOP_LEFT_RADIUS_PROPERTY}.
     */
    String getBorderTopLeftRadius();

    void setBorderTopLeftRadius(String borderTopLeftRadius) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_HYPHENS_PROPERTY}.
     */
    String getHyphens();

    /**
     * Sets hyphens. Four hyphenate pairs follow: resource, before, after and character.
     */
    void setHyphens(String hyphens) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_HYPHENATE_RESOURCE_PROPERTY}.
     */
    String getHyphenateResource();

    void setHyphenateResource(String hyphenateResource) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_HYPHENATE_BEFORE_PROPERTY}.
     */
    String getHyphenateBefore();

    void setHyphenateBefore(String hyphenateBefore) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_HYPHENATE_AFTER_PROPERTY}.
     */
    String getHyphenateAfter();

    void setHyphenateAfter(String hyphenateAfter) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_HYPHENATE_CHARACTER_PROPERTY}.
     */
    String getHyphenateCharacter();

    void setHyphenateCharacter(String hyphenateCharacter) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_STRING_SET_PROPERTY}.
     */
    String getStringSet();

    /**
     * Takes the string-set value as CSS text.
     */
    void setStringSet(String stringSet) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_WORD_WRAP_PROPERTY}.
     */
    String getWordWrap();

    /**
     * word-wrap and the overflow-wrap pair below are declared as separate properties, each with
     * its own getter and setter.
     */
    void setWordWrap(String wordWrap) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_OVERFLOW_WRAP_PROPERTY}.
     */
    String getOverflowWrap();

    void setOverflowWrap(String overflowWrap) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_SRC_PROPERTY}.
     */
    String getSrc();

    /**
     * Takes the src value, the form used inside font-face rules.
     */
    void setSrc(String src) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_TEXT_SHADOW_PROPERTY}.
     */
    String getTextShadow();

    void setTextShadow(String textShadow) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_TRANSFORM_PROPERTY}.
     */
    String getTransform();

    /**
     * This is the unprefixed transform. getRoTransform in ProprietaryCSSProperties covers
     * -ro-transform.
     */
    void setTransform(String transform) throws DOMException;


    /**
     * Returns the origin as CSS text, for example "50% 50%".
     */
    String getTransformOrigin();

    void setTransformOrigin(String transformOrigin) throws DOMException;


    String getTransformStyle();

    void setTransformStyle(String transformStyle) throws DOMException;

    /**
     * The sixteen position pairs begin here. Top and bottom each have left, center and right plus
     * two corners, and left and right each have top, middle and bottom: 5 + 5 + 3 + 3.
     */
    String getTopLeft();

    void setTopLeft(String topLeft) throws DOMException;


    /**
     * This pair is separate from getTopLeft and setTopLeft.
     */
    String getTopLeftCorner();

    void setTopLeftCorner(String topLeftCorner) throws DOMException;


    String getTopCenter();

    void setTopCenter(String topCenter) throws DOMException;


    String getTopRight();

    void setTopRight(String topRight) throws DOMException;


    String getTopRightCorner();

    void setTopRightCorner(String topRightCorner) throws DOMException;


    /**
     * The left side runs from top to bottom.
     */
    String getLeftTop();

    void setLeftTop(String leftTop) throws DOMException;


    String getLeftMiddle();

    void setLeftMiddle(String leftMiddle) throws DOMException;


    String getLeftBottom();

    void setLeftBottom(String leftBottom) throws DOMException;


    /**
     * The right side uses the same top, middle, bottom order as the left.
     */
    String getRightTop();

    void setRightTop(String rightTop) throws DOMException;


    String getRightMiddle();

    void setRightMiddle(String rightMiddle) throws DOMException;


    String getRightBottom();

    void setRightBottom(String rightBottom) throws DOMException;


    /**
     * The bottom edge repeats the top order: left, left corner, center, right, right corner.
     */
    String getBottomLeft();

    void setBottomLeft(String bottomLeft) throws DOMException;


    String getBottomLeftCorner();

    void setBottomLeftCorner(String bottomLeftCorner) throws DOMException;


    String getBottomCenter();

    void setBottomCenter(String bottomCenter) throws DOMException;


    String getBottomRight();

    void setBottomRight(String bottomRight) throws DOMException;


    String getBottomRightCorner();

    /**
     * This is the last of the position pairs. Each column and break pair after it links its
     * constant in javadoc.
     */
    void setBottomRightCorner(String bottomRightCorner) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_WIDTH}
     */
    String getColumnWidth();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_WIDTH}
     */
    void setColumnWidth(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_COUNT}
     */
    String getColumnCount();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_COUNT}
     */
    void setColumnCount(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMNS}
     */
    String getColumns();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMNS}
     */
    void setColumns(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_GAP}
     */
    String getColumnGap();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_GAP}
     */
    void setColumnGap(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_WIDTH_PROPERTY_NAME}
     */
    String getColumnRuleWidth();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_WIDTH_PROPERTY_NAME}
     */
    void setColumnRuleWidth(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_STYLE_PROPERTY_NAME}
     */
    String getColumnRuleStyle();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_STYLE_PROPERTY_NAME}
     */
    void setColumnRuleStyle(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_COLOR_PROPERTY_NAME}
     */
    String getColumnRuleColor();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_COLOR_PROPERTY_NAME}
     */
    void setColumnRuleColor(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_PROPERTY_NAME}
     */
    String getColumnRule();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_RULE_PROPERTY_NAME}
     */
    void setColumnRule(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_SPAN}
     */
    String getColumnSpan();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_SPAN}
     */
    void setColumnSpan(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_FILL}
     */
    String getColumnFill();

    /**
     * {@link CSSPropertyConstants#CSS_COLUMN_FILL}
     */
    void setColumnFill(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BREAK_AFTER}
     */
    String getBreakAfter();

    /**
     * {@link CSSPropertyConstants#CSS_BREAK_AFTER}
     */
    void setBreakAfter(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BREAK_BEFORE}
     */
    String getBreakBefore();

    /**
     * {@link CSSPropertyConstants#CSS_BREAK_BEFORE}
     */
    void setBreakBefore(String value) throws DOMException;


    /**
     * {@link CSSPropertyConstants#CSS_BREAK_INSIDE}
     */
    String getBreakInside();

    /**
     * {@link CSSPropertyConstants#CSS_BREAK_INSIDE}
     */
    void setBreakInside(String value) throws DOMException;
}
