/*
 * Maps the typed getter and setter pairs of the CSS property interfaces onto two string-keyed
 * operations: getPropertyValueSimple(String), which a subclass must implement, and
 * setProperty(String, String, String), which this class calls without declaring. Most pairs turn a
 * CssProperty constant into its string form and forward it, so a typed call and a string-keyed
 * call for the same name reach the same two methods. The page margin box accessors forward the
 * string form of a PageMarginType constant instead. Every typed setter passes a null priority. A
 * group of accessors neither reads nor writes anything: their getters answer null and their
 * setters drop the value.
 */
package com.dallator.css.dom;

import static com.dallator.css.dom.CSSMarginRuleImpl.PageMarginType.*;

import com.dallator.css.CssProperty;
import com.dallator.css.RoStyleProperties;
import com.dallator.css.StyleProperties;
import com.dallator.w3c.dom.css.CSS2Properties;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * Abstract, so a concrete subclass must supply getPropertyValueSimple(String). The three-string
 * setProperty must come from a supertype or that subclass, because the delegating methods here
 * call it without declaring it. The class declares no instance fields, so every stored value lives
 * wherever those two methods keep it.
 */
public abstract class CSS2PropertiesImpl extends AbstractCSSNode implements CSSStyleDeclaration, CSS2Properties, StyleProperties, RoStyleProperties, Serializable {

	/**
	 * An explicit id keeps the serialization id from being recomputed when the class is
	 * recompiled. With no instance fields declared here, the serialized state comes entirely from
	 * AbstractCSSNode and from subclasses.
	 */
	private static final long serialVersionUID = 5726678434559356848L;

	/**
	 * Enum-keyed read used by nearly every typed getter below. It adds no caching or defaulting,
	 * so the result is exactly what the string lookup returns, null included.
	 */
	@HideFromJs
	public String getPropertyValueSimple(CssProperty cssProperty) {
		// The key is whatever CssProperty.toString() yields. A null cssProperty throws
		// NullPointerException here, before the subclass lookup is ever reached.
		return getPropertyValueSimple(cssProperty.toString());
	}

	/**
	 * Enum-keyed write used by every typed setter in the class. The value and prio arguments pass
	 * through untouched, so validation, parsing and any DOMException come from the string-keyed
	 * setProperty.
	 */
	@HideFromJs
	public void setProperty(CssProperty cssProperty, String value, String prio) {
		// Example: a call with BACKGROUND_COLOR, "red" and null becomes
		// setProperty(BACKGROUND_COLOR.toString(), "red", null). As with the getter, a null
		// cssProperty fails with NullPointerException before any write.
		setProperty(cssProperty.toString(), value, prio);
	}

	/**
	 * Package-private and abstract, so only a subclass in this package can provide the lookup. It
	 * receives both CssProperty names and page margin box names, and it must return null or a
	 * value for either kind of key.
	 */
	abstract String getPropertyValueSimple(String string);

	/**
	 * Answers null without calling getPropertyValueSimple. A value stored under an azimuth name
	 * through the string-keyed setProperty therefore never shows up through this getter.
	 */
	@Override
	public String getAzimuth() {
		return null;
	}

	/**
	 * The argument is dropped and nothing is thrown, so calling this leaves the declaration
	 * exactly as it was. A later getAzimuth still returns null.
	 */
	@Override
	public void setAzimuth(String azimuth) throws DOMException {
	}

	/**
	 * Shorthand read: the result is whatever the subclass stores under the BACKGROUND key. This
	 * class does not assemble it from the longhand background values read below.
	 */
	@Override
	public String getBackground() {
		return getPropertyValueSimple(CssProperty.BACKGROUND);
	}

	@Override
	public void setBackground(String background) throws DOMException {
		setProperty(CssProperty.BACKGROUND, background, null);
	}

	/**
	 * The background longhands from here to getBackgroundRepeat each use their own key. Reading
	 * one of them does not consult the BACKGROUND shorthand in this class.
	 */
	@Override
	public String getBackgroundAttachment() {
		return getPropertyValueSimple(CssProperty.BACKGROUND_ATTACHMENT);
	}

	@Override
	public void setBackgroundAttachment(String backgroundAttachment) throws DOMException {
		setProperty(CssProperty.BACKGROUND_ATTACHMENT, backgroundAttachment, null);
	}

	@Override
	public String getBackgroundColor() {
		return getPropertyValueSimple(CssProperty.BACKGROUND_COLOR);
	}

	@Override
	public void setBackgroundColor(String backgroundColor) throws DOMException {
		setProperty(CssProperty.BACKGROUND_COLOR, backgroundColor, null);
	}

	@Override
	public String getBackgroundImage() {
		return getPropertyValueSimple(CssProperty.BACKGROUND_IMAGE);
	}

	@Override
	public void setBackgroundImage(String backgroundImage) throws DOMException {
		setProperty(CssProperty.BACKGROUND_IMAGE, backgroundImage, null);
	}

	/**
	 * Position values are multi-token text such as "left top". They are stored and returned as one
	 * string, with no splitting in this class.
	 */
	@Override
	public String getBackgroundPosition() {
		return getPropertyValueSimple(CssProperty.BACKGROUND_POSITION);
	}

	@Override
	public void setBackgroundPosition(String backgroundPosition) throws DOMException {
		setProperty(CssProperty.BACKGROUND_POSITION, backgroundPosition, null);
	}

	@Override
	public String getBackgroundRepeat() {
		return getPropertyValueSimple(CssProperty.BACKGROUND_REPEAT);
	}

	@Override
	public void setBackgroundRepeat(String backgroundRepeat) throws DOMException {
		setProperty(CssProperty.BACKGROUND_REPEAT, backgroundRepeat, null);
	}

	/**
	 * Border shorthand read. Like every shorthand getter here it is a single key lookup, so it
	 * reflects only what was stored under BORDER itself.
	 */
	@Override
	public String getBorder() {
		return getPropertyValueSimple(CssProperty.BORDER);
	}

	/**
	 * A null border argument is forwarded as the value unchanged. How a null value is treated is
	 * up to setProperty, because this method performs no check of its own.
	 */
	@Override
	public void setBorder(String border) throws DOMException {
		setProperty(CssProperty.BORDER, border, null);
	}

	/**
	 * Table border model accessor. It follows the same one-key forwarding as the rest and carries
	 * no table-specific logic.
	 */
	@Override
	public String getBorderCollapse() {
		return getPropertyValueSimple(CssProperty.BORDER_COLLAPSE);
	}

	@Override
	public void setBorderCollapse(String borderCollapse) throws DOMException {
		setProperty(CssProperty.BORDER_COLLAPSE, borderCollapse, null);
	}

	@Override
	public String getBorderColor() {
		return getPropertyValueSimple(CssProperty.BORDER_COLOR);
	}

	@Override
	public void setBorderColor(String borderColor) throws DOMException {
		setProperty(CssProperty.BORDER_COLOR, borderColor, null);
	}

	/**
	 * Spacing may hold one or two lengths in a single string. It is forwarded as one value without
	 * counting or splitting the tokens.
	 */
	@Override
	public String getBorderSpacing() {
		return getPropertyValueSimple(CssProperty.BORDER_SPACING);
	}

	@Override
	public void setBorderSpacing(String borderSpacing) throws DOMException {
		setProperty(CssProperty.BORDER_SPACING, borderSpacing, null);
	}

	@Override
	public String getBorderStyle() {
		return getPropertyValueSimple(CssProperty.BORDER_STYLE);
	}

	@Override
	public void setBorderStyle(String borderStyle) throws DOMException {
		setProperty(CssProperty.BORDER_STYLE, borderStyle, null);
	}

	/**
	 * The per-side border shorthands for top, right, bottom and left each read their own key. No
	 * side value is derived from getBorder in this class.
	 */
	@Override
	public String getBorderTop() {
		return getPropertyValueSimple(CssProperty.BORDER_TOP);
	}

	@Override
	public void setBorderTop(String borderTop) throws DOMException {
		setProperty(CssProperty.BORDER_TOP, borderTop, null);
	}

	@Override
	public String getBorderRight() {
		return getPropertyValueSimple(CssProperty.BORDER_RIGHT);
	}

	@Override
	public void setBorderRight(String borderRight) throws DOMException {
		setProperty(CssProperty.BORDER_RIGHT, borderRight, null);
	}

	@Override
	public String getBorderBottom() {
		return getPropertyValueSimple(CssProperty.BORDER_BOTTOM);
	}

	@Override
	public void setBorderBottom(String borderBottom) throws DOMException {
		setProperty(CssProperty.BORDER_BOTTOM, borderBottom, null);
	}

	@Override
	public String getBorderLeft() {
		return getPropertyValueSimple(CssProperty.BORDER_LEFT);
	}

	@Override
	public void setBorderLeft(String borderLeft) throws DOMException {
		setProperty(CssProperty.BORDER_LEFT, borderLeft, null);
	}

	/**
	 * The colour longhands for each side use separate keys. Setting BORDER_COLOR through
	 * setBorderColor does not update these four here; any propagation is the subclass's concern.
	 */
	@Override
	public String getBorderTopColor() {
		return getPropertyValueSimple(CssProperty.BORDER_TOP_COLOR);
	}

	@Override
	public void setBorderTopColor(String borderTopColor) throws DOMException {
		setProperty(CssProperty.BORDER_TOP_COLOR, borderTopColor, null);
	}

	@Override
	public String getBorderRightColor() {
		return getPropertyValueSimple(CssProperty.BORDER_RIGHT_COLOR);
	}

	@Override
	public void setBorderRightColor(String borderRightColor) throws DOMException {
		setProperty(CssProperty.BORDER_RIGHT_COLOR, borderRightColor, null);
	}

	@Override
	public String getBorderBottomColor() {
		return getPropertyValueSimple(CssProperty.BORDER_BOTTOM_COLOR);
	}

	@Override
	public void setBorderBottomColor(String borderBottomColor) throws DOMException {
		setProperty(CssProperty.BORDER_BOTTOM_COLOR, borderBottomColor, null);
	}

	@Override
	public String getBorderLeftColor() {
		return getPropertyValueSimple(CssProperty.BORDER_LEFT_COLOR);
	}

	@Override
	public void setBorderLeftColor(String borderLeftColor) throws DOMException {
		setProperty(CssProperty.BORDER_LEFT_COLOR, borderLeftColor, null);
	}

	/**
	 * The side style longhands follow the same pattern as the colours above: four independent
	 * keys, none derived from getBorderStyle.
	 */
	@Override
	public String getBorderTopStyle() {
		return getPropertyValueSimple(CssProperty.BORDER_TOP_STYLE);
	}

	@Override
	public void setBorderTopStyle(String borderTopStyle) throws DOMException {
		setProperty(CssProperty.BORDER_TOP_STYLE, borderTopStyle, null);
	}

	@Override
	public String getBorderRightStyle() {
		return getPropertyValueSimple(CssProperty.BORDER_RIGHT_STYLE);
	}

	@Override
	public void setBorderRightStyle(String borderRightStyle) throws DOMException {
		setProperty(CssProperty.BORDER_RIGHT_STYLE, borderRightStyle, null);
	}

	@Override
	public String getBorderBottomStyle() {
		return getPropertyValueSimple(CssProperty.BORDER_BOTTOM_STYLE);
	}

	@Override
	public void setBorderBottomStyle(String borderBottomStyle) throws DOMException {
		setProperty(CssProperty.BORDER_BOTTOM_STYLE, borderBottomStyle, null);
	}

	@Override
	public String getBorderLeftStyle() {
		return getPropertyValueSimple(CssProperty.BORDER_LEFT_STYLE);
	}

	@Override
	public void setBorderLeftStyle(String borderLeftStyle) throws DOMException {
		setProperty(CssProperty.BORDER_LEFT_STYLE, borderLeftStyle, null);
	}

	/**
	 * The side width longhands use four independent keys. Width text such as "2px" is stored as
	 * given, with no unit parsing at this level.
	 */
	@Override
	public String getBorderTopWidth() {
		return getPropertyValueSimple(CssProperty.BORDER_TOP_WIDTH);
	}

	@Override
	public void setBorderTopWidth(String borderTopWidth) throws DOMException {
		setProperty(CssProperty.BORDER_TOP_WIDTH, borderTopWidth, null);
	}

	@Override
	public String getBorderRightWidth() {
		return getPropertyValueSimple(CssProperty.BORDER_RIGHT_WIDTH);
	}

	@Override
	public void setBorderRightWidth(String borderRightWidth) throws DOMException {
		setProperty(CssProperty.BORDER_RIGHT_WIDTH, borderRightWidth, null);
	}

	@Override
	public String getBorderBottomWidth() {
		return getPropertyValueSimple(CssProperty.BORDER_BOTTOM_WIDTH);
	}

	@Override
	public void setBorderBottomWidth(String borderBottomWidth) throws DOMException {
		setProperty(CssProperty.BORDER_BOTTOM_WIDTH, borderBottomWidth, null);
	}

	@Override
	public String getBorderLeftWidth() {
		return getPropertyValueSimple(CssProperty.BORDER_LEFT_WIDTH);
	}

	@Override
	public void setBorderLeftWidth(String borderLeftWidth) throws DOMException {
		setProperty(CssProperty.BORDER_LEFT_WIDTH, borderLeftWidth, null);
	}

	/**
	 * Shorthand for all four side widths. It is read from its own key rather than combined from
	 * the getters above.
	 */
	@Override
	public String getBorderWidth() {
		return getPropertyValueSimple(CssProperty.BORDER_WIDTH);
	}

	@Override
	public void setBorderWidth(String borderWidth) throws DOMException {
		setProperty(CssProperty.BORDER_WIDTH, borderWidth, null);
	}

	/**
	 * Offset accessor. Like top, left and right further down, it forwards the raw text, so "auto"
	 * and "10px" travel the same path.
	 */
	@Override
	public String getBottom() {
		return getPropertyValueSimple(CssProperty.BOTTOM);
	}

	@Override
	public void setBottom(String bottom) throws DOMException {
		setProperty(CssProperty.BOTTOM, bottom, null);
	}

	@Override
	public String getCaptionSide() {
		return getPropertyValueSimple(CssProperty.CAPTION_SIDE);
	}

	@Override
	public void setCaptionSide(String captionSide) throws DOMException {
		setProperty(CssProperty.CAPTION_SIDE, captionSide, null);
	}

	/**
	 * The clear value is forwarded as given. Keyword checking, if any, belongs to setProperty.
	 */
	@Override
	public String getClear() {
		return getPropertyValueSimple(CssProperty.CLEAR);
	}

	@Override
	public void setClear(String clear) throws DOMException {
		setProperty(CssProperty.CLEAR, clear, null);
	}

	/**
	 * Clip rectangle text is kept as one opaque string in both directions.
	 */
	@Override
	public String getClip() {
		return getPropertyValueSimple(CssProperty.CLIP);
	}

	@Override
	public void setClip(String clip) throws DOMException {
		setProperty(CssProperty.CLIP, clip, null);
	}

	@Override
	public String getColor() {
		return getPropertyValueSimple(CssProperty.COLOR);
	}

	@Override
	public void setColor(String color) throws DOMException {
		setProperty(CssProperty.COLOR, color, null);
	}

	/**
	 * Generated content text may contain quotes and functions. It reaches setProperty verbatim,
	 * with no escaping added by this class.
	 */
	@Override
	public String getContent() {
		return getPropertyValueSimple(CssProperty.CONTENT);
	}

	@Override
	public void setContent(String content) throws DOMException {
		setProperty(CssProperty.CONTENT, content, null);
	}

	/**
	 * Counter lists such as "chapter 1 section" stay a single string value. Pairing names with
	 * numbers is left to whatever consumes the stored text.
	 */
	@Override
	public String getCounterIncrement() {
		return getPropertyValueSimple(CssProperty.COUNTER_INCREMENT);
	}

	@Override
	public void setCounterIncrement(String counterIncrement) throws DOMException {
		setProperty(CssProperty.COUNTER_INCREMENT, counterIncrement, null);
	}

	@Override
	public String getCounterReset() {
		return getPropertyValueSimple(CssProperty.COUNTER_RESET);
	}

	@Override
	public void setCounterReset(String counterReset) throws DOMException {
		setProperty(CssProperty.COUNTER_RESET, counterReset, null);
	}

	/**
	 * Answers null like getAzimuth. The same holds for getCueAfter and getCueBefore below; none of
	 * the three reaches the store.
	 */
	@Override
	public String getCue() {
		return null;
	}

	/**
	 * Drops the argument. Because no setProperty call is made, no DOMException can arise from this
	 * method.
	 */
	@Override
	public void setCue(String cue) throws DOMException {
	}

	@Override
	public String getCueAfter() {
		return null;
	}

	@Override
	public void setCueAfter(String cueAfter) throws DOMException {
	}

	@Override
	public String getCueBefore() {
		return null;
	}

	@Override
	public void setCueBefore(String cueBefore) throws DOMException {
	}

	@Override
	public String getCursor() {
		return getPropertyValueSimple(CssProperty.CURSOR);
	}

	@Override
	public void setCursor(String cursor) throws DOMException {
		setProperty(CssProperty.CURSOR, cursor, null);
	}

	@Override
	public String getDirection() {
		return getPropertyValueSimple(CssProperty.DIRECTION);
	}

	@Override
	public void setDirection(String direction) throws DOMException {
		setProperty(CssProperty.DIRECTION, direction, null);
	}

	@Override
	public String getDisplay() {
		return getPropertyValueSimple(CssProperty.DISPLAY);
	}

	@Override
	public void setDisplay(String display) throws DOMException {
		setProperty(CssProperty.DISPLAY, display, null);
	}

	/**
	 * Answers null without a lookup, and the setter below discards its argument.
	 */
	@Override
	public String getElevation() {
		return null;
	}

	@Override
	public void setElevation(String elevation) throws DOMException {
	}

	@Override
	public String getEmptyCells() {
		return getPropertyValueSimple(CssProperty.EMPTY_CELLS);
	}

	@Override
	public void setEmptyCells(String emptyCells) throws DOMException {
		setProperty(CssProperty.EMPTY_CELLS, emptyCells, null);
	}

	/**
	 * Reads the FLOAT key, which getFloat and setFloat near the end also use. The two method names
	 * therefore share one stored value unless a subclass overrides one of them.
	 */
	@Override
	public String getCssFloat() {
		return getPropertyValueSimple(CssProperty.FLOAT);
	}

	/**
	 * Writes under FLOAT even though the parameter is named styleFloat. A later getFloat or
	 * getCssFloat reads the same key back.
	 */
	@Override
	public void setCssFloat(String styleFloat) throws DOMException {
		setProperty(CssProperty.FLOAT, styleFloat, null);
	}

	/**
	 * Font shorthand read from its own key. The family, size, style, variant and weight getters
	 * below are not consulted.
	 */
	@Override
	public String getFont() {
		return getPropertyValueSimple(CssProperty.FONT);
	}

	@Override
	public void setFont(String font) throws DOMException {
		setProperty(CssProperty.FONT, font, null);
	}

	/**
	 * Family lists such as "Arial, sans-serif" pass through as one string, with commas and quotes
	 * intact.
	 */
	@Override
	public String getFontFamily() {
		return getPropertyValueSimple(CssProperty.FONT_FAMILY);
	}

	@Override
	public void setFontFamily(String fontFamily) throws DOMException {
		setProperty(CssProperty.FONT_FAMILY, fontFamily, null);
	}

	@Override
	public String getFontSize() {
		return getPropertyValueSimple(CssProperty.FONT_SIZE);
	}

	@Override
	public void setFontSize(String fontSize) throws DOMException {
		setProperty(CssProperty.FONT_SIZE, fontSize, null);
	}

	/**
	 * Answers null without a lookup. setFontSizeAdjust below stores nothing.
	 */
	@Override
	public String getFontSizeAdjust() {
		return null;
	}

	@Override
	public void setFontSizeAdjust(String fontSizeAdjust) throws DOMException {
	}

	/**
	 * Answers null without a lookup. setFontStretch below likewise stores nothing.
	 */
	@Override
	public String getFontStretch() {
		return null;
	}

	@Override
	public void setFontStretch(String fontStretch) throws DOMException {
	}

	@Override
	public String getFontStyle() {
		return getPropertyValueSimple(CssProperty.FONT_STYLE);
	}

	@Override
	public void setFontStyle(String fontStyle) throws DOMException {
		setProperty(CssProperty.FONT_STYLE, fontStyle, null);
	}

	@Override
	public String getFontVariant() {
		return getPropertyValueSimple(CssProperty.FONT_VARIANT);
	}

	@Override
	public void setFontVariant(String fontVariant) throws DOMException {
		setProperty(CssProperty.FONT_VARIANT, fontVariant, null);
	}

	@Override
	public String getFontWeight() {
		return getPropertyValueSimple(CssProperty.FONT_WEIGHT);
	}

	@Override
	public void setFontWeight(String fontWeight) throws DOMException {
		setProperty(CssProperty.FONT_WEIGHT, fontWeight, null);
	}

	/**
	 * Dimension read. Percentages and lengths come back as the stored text, not as resolved
	 * numbers.
	 */
	@Override
	public String getHeight() {
		return getPropertyValueSimple(CssProperty.HEIGHT);
	}

	@Override
	public void setHeight(String height) throws DOMException {
		setProperty(CssProperty.HEIGHT, height, null);
	}

	@Override
	public String getLeft() {
		return getPropertyValueSimple(CssProperty.LEFT);
	}

	@Override
	public void setLeft(String left) throws DOMException {
		setProperty(CssProperty.LEFT, left, null);
	}

	@Override
	public String getLetterSpacing() {
		return getPropertyValueSimple(CssProperty.LETTER_SPACING);
	}

	@Override
	public void setLetterSpacing(String letterSpacing) throws DOMException {
		setProperty(CssProperty.LETTER_SPACING, letterSpacing, null);
	}

	/**
	 * Example: setLineHeight("1.5") stores the string "1.5". No conversion to a number or length
	 * happens in this class.
	 */
	@Override
	public String getLineHeight() {
		return getPropertyValueSimple(CssProperty.LINE_HEIGHT);
	}

	@Override
	public void setLineHeight(String lineHeight) throws DOMException {
		setProperty(CssProperty.LINE_HEIGHT, lineHeight, null);
	}

	/**
	 * List shorthand. It is independent of the image, position and type longhand keys that follow.
	 */
	@Override
	public String getListStyle() {
		return getPropertyValueSimple(CssProperty.LIST_STYLE);
	}

	@Override
	public void setListStyle(String listStyle) throws DOMException {
		setProperty(CssProperty.LIST_STYLE, listStyle, null);
	}

	@Override
	public String getListStyleImage() {
		return getPropertyValueSimple(CssProperty.LIST_STYLE_IMAGE);
	}

	@Override
	public void setListStyleImage(String listStyleImage) throws DOMException {
		setProperty(CssProperty.LIST_STYLE_IMAGE, listStyleImage, null);
	}

	@Override
	public String getListStylePosition() {
		return getPropertyValueSimple(CssProperty.LIST_STYLE_POSITION);
	}

	@Override
	public void setListStylePosition(String listStylePosition) throws DOMException {
		setProperty(CssProperty.LIST_STYLE_POSITION, listStylePosition, null);
	}

	@Override
	public String getListStyleType() {
		return getPropertyValueSimple(CssProperty.LIST_STYLE_TYPE);
	}

	@Override
	public void setListStyleType(String listStyleType) throws DOMException {
		setProperty(CssProperty.LIST_STYLE_TYPE, listStyleType, null);
	}

	/**
	 * Margin shorthand read from its own key. The four side getters below read their own keys and
	 * are not derived from it.
	 */
	@Override
	public String getMargin() {
		return getPropertyValueSimple(CssProperty.MARGIN);
	}

	@Override
	public void setMargin(String margin) throws DOMException {
		setProperty(CssProperty.MARGIN, margin, null);
	}

	@Override
	public String getMarginTop() {
		return getPropertyValueSimple(CssProperty.MARGIN_TOP);
	}

	@Override
	public void setMarginTop(String marginTop) throws DOMException {
		setProperty(CssProperty.MARGIN_TOP, marginTop, null);
	}

	@Override
	public String getMarginRight() {
		return getPropertyValueSimple(CssProperty.MARGIN_RIGHT);
	}

	@Override
	public void setMarginRight(String marginRight) throws DOMException {
		setProperty(CssProperty.MARGIN_RIGHT, marginRight, null);
	}

	@Override
	public String getMarginBottom() {
		return getPropertyValueSimple(CssProperty.MARGIN_BOTTOM);
	}

	@Override
	public void setMarginBottom(String marginBottom) throws DOMException {
		setProperty(CssProperty.MARGIN_BOTTOM, marginBottom, null);
	}

	@Override
	public String getMarginLeft() {
		return getPropertyValueSimple(CssProperty.MARGIN_LEFT);
	}

	@Override
	public void setMarginLeft(String marginLeft) throws DOMException {
		setProperty(CssProperty.MARGIN_LEFT, marginLeft, null);
	}

	/**
	 * Answers null without a lookup. setMarkerOffset below stores nothing.
	 */
	@Override
	public String getMarkerOffset() {
		return null;
	}

	@Override
	public void setMarkerOffset(String markerOffset) throws DOMException {
	}

	/**
	 * Answers null without a lookup. setMarks below stores nothing.
	 */
	@Override
	public String getMarks() {
		return null;
	}

	@Override
	public void setMarks(String marks) throws DOMException {
	}

	/**
	 * Min and max dimension accessors each use their own key. No check here keeps the minimum
	 * below the maximum.
	 */
	@Override
	public String getMaxHeight() {
		return getPropertyValueSimple(CssProperty.MAX_HEIGHT);
	}

	@Override
	public void setMaxHeight(String maxHeight) throws DOMException {
		setProperty(CssProperty.MAX_HEIGHT, maxHeight, null);
	}

	@Override
	public String getMaxWidth() {
		return getPropertyValueSimple(CssProperty.MAX_WIDTH);
	}

	@Override
	public void setMaxWidth(String maxWidth) throws DOMException {
		setProperty(CssProperty.MAX_WIDTH, maxWidth, null);
	}

	@Override
	public String getMinHeight() {
		return getPropertyValueSimple(CssProperty.MIN_HEIGHT);
	}

	@Override
	public void setMinHeight(String minHeight) throws DOMException {
		setProperty(CssProperty.MIN_HEIGHT, minHeight, null);
	}

	@Override
	public String getMinWidth() {
		return getPropertyValueSimple(CssProperty.MIN_WIDTH);
	}

	@Override
	public void setMinWidth(String minWidth) throws DOMException {
		setProperty(CssProperty.MIN_WIDTH, minWidth, null);
	}

	/**
	 * Numeric values arrive as text: setOrphans("2") stores "2", and the getter returns it
	 * unparsed.
	 */
	@Override
	public String getOrphans() {
		return getPropertyValueSimple(CssProperty.ORPHANS);
	}

	@Override
	public void setOrphans(String orphans) throws DOMException {
		setProperty(CssProperty.ORPHANS, orphans, null);
	}

	/**
	 * Outline shorthand. The colour, style and width longhands that follow use separate keys.
	 */
	@Override
	public String getOutline() {
		return getPropertyValueSimple(CssProperty.OUTLINE);
	}

	@Override
	public void setOutline(String outline) throws DOMException {
		setProperty(CssProperty.OUTLINE, outline, null);
	}

	@Override
	public String getOutlineColor() {
		return getPropertyValueSimple(CssProperty.OUTLINE_COLOR);
	}

	@Override
	public void setOutlineColor(String outlineColor) throws DOMException {
		setProperty(CssProperty.OUTLINE_COLOR, outlineColor, null);
	}

	@Override
	public String getOutlineStyle() {
		return getPropertyValueSimple(CssProperty.OUTLINE_STYLE);
	}

	@Override
	public void setOutlineStyle(String outlineStyle) throws DOMException {
		setProperty(CssProperty.OUTLINE_STYLE, outlineStyle, null);
	}

	@Override
	public String getOutlineWidth() {
		return getPropertyValueSimple(CssProperty.OUTLINE_WIDTH);
	}

	@Override
	public void setOutlineWidth(String outlineWidth) throws DOMException {
		setProperty(CssProperty.OUTLINE_WIDTH, outlineWidth, null);
	}

	/**
	 * Overflow keyword accessor with plain forwarding. It is distinct from getOverflowWrap, which
	 * uses its own key.
	 */
	@Override
	public String getOverflow() {
		return getPropertyValueSimple(CssProperty.OVERFLOW);
	}

	@Override
	public void setOverflow(String overflow) throws DOMException {
		setProperty(CssProperty.OVERFLOW, overflow, null);
	}

	/**
	 * Padding shorthand. The side longhands below are separate keys and are not derived from it.
	 */
	@Override
	public String getPadding() {
		return getPropertyValueSimple(CssProperty.PADDING);
	}

	@Override
	public void setPadding(String padding) throws DOMException {
		setProperty(CssProperty.PADDING, padding, null);
	}

	@Override
	public String getPaddingTop() {
		return getPropertyValueSimple(CssProperty.PADDING_TOP);
	}

	@Override
	public void setPaddingTop(String paddingTop) throws DOMException {
		setProperty(CssProperty.PADDING_TOP, paddingTop, null);
	}

	@Override
	public String getPaddingRight() {
		return getPropertyValueSimple(CssProperty.PADDING_RIGHT);
	}

	@Override
	public void setPaddingRight(String paddingRight) throws DOMException {
		setProperty(CssProperty.PADDING_RIGHT, paddingRight, null);
	}

	@Override
	public String getPaddingBottom() {
		return getPropertyValueSimple(CssProperty.PADDING_BOTTOM);
	}

	@Override
	public void setPaddingBottom(String paddingBottom) throws DOMException {
		setProperty(CssProperty.PADDING_BOTTOM, paddingBottom, null);
	}

	@Override
	public String getPaddingLeft() {
		return getPropertyValueSimple(CssProperty.PADDING_LEFT);
	}

	@Override
	public void setPaddingLeft(String paddingLeft) throws DOMException {
		setProperty(CssProperty.PADDING_LEFT, paddingLeft, null);
	}

	/**
	 * Named page accessor. The page name is stored as text under the PAGE key.
	 */
	@Override
	public String getPage() {
		return getPropertyValueSimple(CssProperty.PAGE);
	}

	@Override
	public void setPage(String page) throws DOMException {
		setProperty(CssProperty.PAGE, page, null);
	}

	/**
	 * Delegates to getBreakAfter, so it reads the BREAK_AFTER key, not PAGE_BREAK_AFTER. A
	 * subclass that overrides getBreakAfter changes this result too.
	 */
	@Override
	public String getPageBreakAfter() {
		return getBreakAfter();
	}

	/**
	 * Writes the PAGE_BREAK_AFTER key, while the matching getter reads BREAK_AFTER.
	 * getPageBreakAfter returns a just-set value only if the string-keyed store links the two
	 * keys.
	 */
	@Override
	public void setPageBreakAfter(String pageBreakAfter) throws DOMException {
		setProperty(CssProperty.PAGE_BREAK_AFTER, pageBreakAfter, null);
	}

	/**
	 * Same arrangement as getPageBreakAfter: the lookup goes through getBreakBefore, whose key is
	 * BREAK_BEFORE.
	 */
	@Override
	public String getPageBreakBefore() {
		return getBreakBefore();
	}

	/**
	 * Writes PAGE_BREAK_BEFORE, a different key from the one getPageBreakBefore reads.
	 */
	@Override
	public void setPageBreakBefore(String pageBreakBefore) throws DOMException {
		setProperty(CssProperty.PAGE_BREAK_BEFORE, pageBreakBefore, null);
	}

	/**
	 * Routed through getBreakInside, so the value comes from the BREAK_INSIDE key.
	 */
	@Override
	public String getPageBreakInside() {
		return getBreakInside();
	}

	/**
	 * Writes PAGE_BREAK_INSIDE, unlike the getter above, which reads BREAK_INSIDE.
	 */
	@Override
	public void setPageBreakInside(String pageBreakInside) throws DOMException {
		setProperty(CssProperty.PAGE_BREAK_INSIDE, pageBreakInside, null);
	}

	/**
	 * Also serves getPageBreakAfter, so any change to this lookup affects both getter names.
	 */
	@Override
	public String getBreakAfter() {
		return getPropertyValueSimple(CssProperty.BREAK_AFTER);
	}

	/**
	 * Writes BREAK_AFTER directly. This is the key both break-after getters read.
	 */
	@Override
	public void setBreakAfter(String breakaftertostring) throws DOMException {
		setProperty(CssProperty.BREAK_AFTER, breakaftertostring, null);
	}

	/**
	 * Also backs getPageBreakBefore through delegation.
	 */
	@Override
	public String getBreakBefore() {
		return getPropertyValueSimple(CssProperty.BREAK_BEFORE);
	}

	@Override
	public void setBreakBefore(String breakbeforetostring) throws DOMException {
		setProperty(CssProperty.BREAK_BEFORE, breakbeforetostring, null);
	}

	/**
	 * Also backs getPageBreakInside through delegation.
	 */
	@Override
	public String getBreakInside() {
		return getPropertyValueSimple(CssProperty.BREAK_INSIDE);
	}

	@Override
	public void setBreakInside(String breakinsidetostring) throws DOMException {
		setProperty(CssProperty.BREAK_INSIDE, breakinsidetostring, null);
	}

	/**
	 * Answers null without a lookup. The same holds for getPauseAfter and getPauseBefore below,
	 * and their setters all drop their arguments.
	 */
	@Override
	public String getPause() {
		return null;
	}

	@Override
	public void setPause(String pause) throws DOMException {
	}

	@Override
	public String getPauseAfter() {
		return null;
	}

	@Override
	public void setPauseAfter(String pauseAfter) throws DOMException {
	}

	@Override
	public String getPauseBefore() {
		return null;
	}

	@Override
	public void setPauseBefore(String pauseBefore) throws DOMException {
	}

	/**
	 * Answers null without a lookup. getPitchRange below behaves the same way.
	 */
	@Override
	public String getPitch() {
		return null;
	}

	@Override
	public void setPitch(String pitch) throws DOMException {
	}

	@Override
	public String getPitchRange() {
		return null;
	}

	@Override
	public void setPitchRange(String pitchRange) throws DOMException {
	}

	/**
	 * Answers null. setPlayDuring below ignores its value.
	 */
	@Override
	public String getPlayDuring() {
		return null;
	}

	@Override
	public void setPlayDuring(String playDuring) throws DOMException {
	}

	/**
	 * Positioning scheme accessor with plain key forwarding. The offsets top, right, bottom and
	 * left use their own keys.
	 */
	@Override
	public String getPosition() {
		return getPropertyValueSimple(CssProperty.POSITION);
	}

	@Override
	public void setPosition(String position) throws DOMException {
		setProperty(CssProperty.POSITION, position, null);
	}

	/**
	 * Quote pairs are kept as one string, with no check that they come in pairs.
	 */
	@Override
	public String getQuotes() {
		return getPropertyValueSimple(CssProperty.QUOTES);
	}

	@Override
	public void setQuotes(String quotes) throws DOMException {
		setProperty(CssProperty.QUOTES, quotes, null);
	}

	/**
	 * Answers null without a lookup. setRichness below stores nothing.
	 */
	@Override
	public String getRichness() {
		return null;
	}

	@Override
	public void setRichness(String richness) throws DOMException {
	}

	@Override
	public String getRight() {
		return getPropertyValueSimple(CssProperty.RIGHT);
	}

	@Override
	public void setRight(String right) throws DOMException {
		setProperty(CssProperty.RIGHT, right, null);
	}

	/**
	 * Answers null even if the store holds a value under a size name, because no lookup is made.
	 * setSize below discards its argument.
	 */
	@Override
	public String getSize() {
		return null;
	}

	@Override
	public void setSize(String size) throws DOMException {
	}

	/**
	 * Answers null without a lookup. This applies to getSpeak, getSpeakHeader, getSpeakNumeral and
	 * getSpeakPunctuation, and their setters store nothing.
	 */
	@Override
	public String getSpeak() {
		return null;
	}

	@Override
	public void setSpeak(String speak) throws DOMException {
	}

	@Override
	public String getSpeakHeader() {
		return null;
	}

	@Override
	public void setSpeakHeader(String speakHeader) throws DOMException {
	}

	@Override
	public String getSpeakNumeral() {
		return null;
	}

	@Override
	public void setSpeakNumeral(String speakNumeral) throws DOMException {
	}

	@Override
	public String getSpeakPunctuation() {
		return null;
	}

	@Override
	public void setSpeakPunctuation(String speakPunctuation) throws DOMException {
	}

	/**
	 * Answers null. getStress below behaves the same way.
	 */
	@Override
	public String getSpeechRate() {
		return null;
	}

	@Override
	public void setSpeechRate(String speechRate) throws DOMException {
	}

	@Override
	public String getStress() {
		return null;
	}

	@Override
	public void setStress(String stress) throws DOMException {
	}

	/**
	 * Table layout keyword accessor with one-key forwarding.
	 */
	@Override
	public String getTableLayout() {
		return getPropertyValueSimple(CssProperty.TABLE_LAYOUT);
	}

	@Override
	public void setTableLayout(String tableLayout) throws DOMException {
		setProperty(CssProperty.TABLE_LAYOUT, tableLayout, null);
	}

	/**
	 * Reads TEXT_ALIGN only. The last-line alignment is kept under separate keys just below and
	 * further down.
	 */
	@Override
	public String getTextAlign() {
		return getPropertyValueSimple(CssProperty.TEXT_ALIGN);
	}

	@Override
	public void setTextAlign(String textAlign) throws DOMException {
		setProperty(CssProperty.TEXT_ALIGN, textAlign, null);
	}

	public String getTextAlignLast() {
		return getPropertyValueSimple(CssProperty.TEXT_ALIGN_LAST);
	}

	/**
	 * Writes TEXT_ALIGN_LAST. Values set here are not visible through getRoTextAlignLast unless
	 * the store links the keys.
	 */
	public void setTextAlignLast(String textAlignLast) throws DOMException {
		setProperty(CssProperty.TEXT_ALIGN_LAST, textAlignLast, null);
	}

	@Override
	public String getTextDecoration() {
		return getPropertyValueSimple(CssProperty.TEXT_DECORATION);
	}

	@Override
	public void setTextDecoration(String textDecoration) throws DOMException {
		setProperty(CssProperty.TEXT_DECORATION, textDecoration, null);
	}

	@Override
	public String getTextIndent() {
		return getPropertyValueSimple(CssProperty.TEXT_INDENT);
	}

	@Override
	public void setTextIndent(String textIndent) throws DOMException {
		setProperty(CssProperty.TEXT_INDENT, textIndent, null);
	}

	/**
	 * Shadow lists pass through as one comma-separated string.
	 */
	@Override
	public String getTextShadow() {
		return getPropertyValueSimple(CssProperty.TEXT_SHADOW);
	}

	@Override
	public void setTextShadow(String textShadow) throws DOMException {
		setProperty(CssProperty.TEXT_SHADOW, textShadow, null);
	}

	@Override
	public String getTextTransform() {
		return getPropertyValueSimple(CssProperty.TEXT_TRANSFORM);
	}

	@Override
	public void setTextTransform(String textTransform) throws DOMException {
		setProperty(CssProperty.TEXT_TRANSFORM, textTransform, null);
	}

	@Override
	public String getTop() {
		return getPropertyValueSimple(CssProperty.TOP);
	}

	@Override
	public void setTop(String top) throws DOMException {
		setProperty(CssProperty.TOP, top, null);
	}

	/**
	 * Bidi override keyword accessor with plain forwarding.
	 */
	@Override
	public String getUnicodeBidi() {
		return getPropertyValueSimple(CssProperty.UNICODE_BIDI);
	}

	@Override
	public void setUnicodeBidi(String unicodeBidi) throws DOMException {
		setProperty(CssProperty.UNICODE_BIDI, unicodeBidi, null);
	}

	@Override
	public String getVerticalAlign() {
		return getPropertyValueSimple(CssProperty.VERTICAL_ALIGN);
	}

	@Override
	public void setVerticalAlign(String verticalAlign) throws DOMException {
		setProperty(CssProperty.VERTICAL_ALIGN, verticalAlign, null);
	}

	@Override
	public String getVisibility() {
		return getPropertyValueSimple(CssProperty.VISIBILITY);
	}

	@Override
	public void setVisibility(String visibility) throws DOMException {
		setProperty(CssProperty.VISIBILITY, visibility, null);
	}

	/**
	 * Answers null without a lookup. getVolume below does the same, and both setters drop their
	 * values.
	 */
	@Override
	public String getVoiceFamily() {
		return null;
	}

	@Override
	public void setVoiceFamily(String voiceFamily) throws DOMException {
	}

	@Override
	public String getVolume() {
		return null;
	}

	@Override
	public void setVolume(String volume) throws DOMException {
	}

	@Override
	public String getWhiteSpace() {
		return getPropertyValueSimple(CssProperty.WHITE_SPACE);
	}

	@Override
	public void setWhiteSpace(String whiteSpace) throws DOMException {
		setProperty(CssProperty.WHITE_SPACE, whiteSpace, null);
	}

	/**
	 * Like orphans, the count is stored and returned as text.
	 */
	@Override
	public String getWidows() {
		return getPropertyValueSimple(CssProperty.WIDOWS);
	}

	@Override
	public void setWidows(String widows) throws DOMException {
		setProperty(CssProperty.WIDOWS, widows, null);
	}

	/**
	 * Width accessor. It is unrelated to the border and column width keys elsewhere in the class.
	 */
	@Override
	public String getWidth() {
		return getPropertyValueSimple(CssProperty.WIDTH);
	}

	@Override
	public void setWidth(String width) throws DOMException {
		setProperty(CssProperty.WIDTH, width, null);
	}

	@Override
	public String getWordSpacing() {
		return getPropertyValueSimple(CssProperty.WORD_SPACING);
	}

	@Override
	public void setWordSpacing(String wordSpacing) throws DOMException {
		setProperty(CssProperty.WORD_SPACING, wordSpacing, null);
	}

	/**
	 * Example: setZIndex("10") stores "10" under Z_INDEX and this getter returns that text
	 * unchanged. "auto" takes the same path.
	 */
	@Override
	public String getZIndex() {
		return getPropertyValueSimple(CssProperty.Z_INDEX);
	}

	@Override
	public void setZIndex(String zindex) throws DOMException {
		setProperty(CssProperty.Z_INDEX, zindex, null);
	}

	/**
	 * Shares the FLOAT key with getCssFloat, so either name returns the same stored value.
	 */
	@Override
	public String getFloat() {
		return getPropertyValueSimple(CssProperty.FLOAT);
	}

	/**
	 * Same write as setCssFloat. Calling both in a row leaves the value from the later call,
	 * because they target one key.
	 */
	@Override
	public void setFloat(String cssFloatToString) throws DOMException {
		setProperty(CssProperty.FLOAT, cssFloatToString, null);
	}

	/**
	 * Background size accessor. Its key is separate from the BACKGROUND shorthand.
	 */
	@Override
	public String getBackgroundSize() {
		return getPropertyValueSimple(CssProperty.BACKGROUND_SIZE);
	}

	@Override
	public void setBackgroundSize(String backgroundSize) throws DOMException {
		setProperty(CssProperty.BACKGROUND_SIZE, backgroundSize, null);
	}

	/**
	 * Radius shorthand. The four corner accessors below read their own keys and are not derived
	 * from it.
	 */
	@Override
	public String getBorderRadius() {
		return getPropertyValueSimple(CssProperty.BORDER_RADIUS);
	}

	@Override
	public void setBorderRadius(String borderRadius) throws DOMException {
		setProperty(CssProperty.BORDER_RADIUS, borderRadius, null);
	}

	@Override
	public String getBorderTopRightRadius() {
		return getPropertyValueSimple(CssProperty.BORDER_TOP_RIGHT_RADIUS);
	}

	/**
	 * Every corner setter names its parameter borderRadius, but each writes only its own corner
	 * key.
	 */
	@Override
	public void setBorderTopRightRadius(String borderRadius) throws DOMException {
		setProperty(CssProperty.BORDER_TOP_RIGHT_RADIUS, borderRadius, null);
	}

	@Override
	public String getBorderBottomRightRadius() {
		return getPropertyValueSimple(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS);
	}

	@Override
	public void setBorderBottomRightRadius(String borderRadius) throws DOMException {
		setProperty(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS, borderRadius, null);
	}

	@Override
	public String getBorderBottomLeftRadius() {
		return getPropertyValueSimple(CssProperty.BORDER_BOTTOM_LEFT_RADIUS);
	}

	@Override
	public void setBorderBottomLeftRadius(String borderRadius) throws DOMException {
		setProperty(CssProperty.BORDER_BOTTOM_LEFT_RADIUS, borderRadius, null);
	}

	@Override
	public String getBorderTopLeftRadius() {
		return getPropertyValueSimple(CssProperty.BORDER_TOP_LEFT_RADIUS);
	}

	@Override
	public void setBorderTopLeftRadius(String borderRadius) throws DOMException {
		setProperty(CssProperty.BORDER_TOP_LEFT_RADIUS, borderRadius, null);
	}

	/**
	 * Hyphenation mode accessor. The before, after and character settings below are independent
	 * keys.
	 */
	@Override
	public String getHyphens() {
		return getPropertyValueSimple(CssProperty.HYPHENS);
	}

	@Override
	public void setHyphens(String hyphens) throws DOMException {
		setProperty(CssProperty.HYPHENS, hyphens, null);
	}

	/**
	 * The minimum counts before and after a hyphen are kept as text under two separate keys.
	 */
	@Override
	public String getHyphenateBefore() {
		return getPropertyValueSimple(CssProperty.HYPHENATE_BEFORE);
	}

	@Override
	public void setHyphenateBefore(String hyphenate) throws DOMException {
		setProperty(CssProperty.HYPHENATE_BEFORE, hyphenate, null);
	}

	@Override
	public String getHyphenateAfter() {
		return getPropertyValueSimple(CssProperty.HYPHENATE_AFTER);
	}

	@Override
	public void setHyphenateAfter(String hyphenate) throws DOMException {
		setProperty(CssProperty.HYPHENATE_AFTER, hyphenate, null);
	}

	/**
	 * The hyphen character is stored as given, quotes included if the caller supplies them.
	 */
	@Override
	public String getHyphenateCharacter() {
		return getPropertyValueSimple(CssProperty.HYPHENATE_CHARACTER);
	}

	@Override
	public void setHyphenateCharacter(String hyphenateCharacter) throws DOMException {
		setProperty(CssProperty.HYPHENATE_CHARACTER, hyphenateCharacter, null);
	}

	/**
	 * String-set declarations are kept as one opaque string.
	 */
	@Override
	public String getStringSet() {
		return getPropertyValueSimple(CssProperty.STRING_SET);
	}

	@Override
	public void setStringSet(String stringSet) throws DOMException {
		setProperty(CssProperty.STRING_SET, stringSet, null);
	}

	/**
	 * WORD_WRAP and OVERFLOW_WRAP are separate keys here. Unlike the float pair, no aliasing
	 * happens in this class.
	 */
	@Override
	public String getWordWrap() {
		return getPropertyValueSimple(CssProperty.WORD_WRAP);
	}

	@Override
	public void setWordWrap(String wordWrap) throws DOMException {
		setProperty(CssProperty.WORD_WRAP, wordWrap, null);
	}

	@Override
	public String getOverflowWrap() {
		return getPropertyValueSimple(CssProperty.OVERFLOW_WRAP);
	}

	@Override
	public void setOverflowWrap(String overflowWrap) throws DOMException {
		setProperty(CssProperty.OVERFLOW_WRAP, overflowWrap, null);
	}

	/**
	 * Page margin boxes reuse the property store. The key is the string form of a PageMarginType
	 * constant, passed straight to the String overload and bypassing the CssProperty bridge.
	 */
	@Override
	public String getTopLeft() {
		return getPropertyValueSimple(AT_TOP_LEFT.toString());
	}

	/**
	 * The value goes to the String setProperty under the margin box's name with a null priority,
	 * so margin box content and ordinary properties share one key space.
	 */
	@Override
	public void setTopLeft(String value) throws DOMException {
		setProperty(AT_TOP_LEFT.toString(), value, null);
	}

	/**
	 * Corner boxes have keys distinct from their neighbouring top boxes.
	 */
	@Override
	public String getTopLeftCorner() {
		return getPropertyValueSimple(AT_TOP_LEFT_CORNER.toString());
	}

	@Override
	public void setTopLeftCorner(String value) throws DOMException {
		setProperty(AT_TOP_LEFT_CORNER.toString(), value, null);
	}

	@Override
	public String getTopCenter() {
		return getPropertyValueSimple(AT_TOP_CENTER.toString());
	}

	@Override
	public void setTopCenter(String value) throws DOMException {
		setProperty(AT_TOP_CENTER.toString(), value, null);
	}

	@Override
	public String getTopRight() {
		return getPropertyValueSimple(AT_TOP_RIGHT.toString());
	}

	@Override
	public void setTopRight(String value) throws DOMException {
		setProperty(AT_TOP_RIGHT.toString(), value, null);
	}

	@Override
	public String getTopRightCorner() {
		return getPropertyValueSimple(AT_TOP_RIGHT_CORNER.toString());
	}

	@Override
	public void setTopRightCorner(String value) throws DOMException {
		setProperty(AT_TOP_RIGHT_CORNER.toString(), value, null);
	}

	/**
	 * The left-side boxes top, middle and bottom each map to their own PageMarginType key.
	 */
	@Override
	public String getLeftTop() {
		return getPropertyValueSimple(AT_LEFT_TOP.toString());
	}

	@Override
	public void setLeftTop(String value) throws DOMException {
		setProperty(AT_LEFT_TOP.toString(), value, null);
	}

	@Override
	public String getLeftMiddle() {
		return getPropertyValueSimple(AT_LEFT_MIDDLE.toString());
	}

	@Override
	public void setLeftMiddle(String value) throws DOMException {
		setProperty(AT_LEFT_MIDDLE.toString(), value, null);
	}

	@Override
	public String getLeftBottom() {
		return getPropertyValueSimple(AT_LEFT_BOTTOM.toString());
	}

	@Override
	public void setLeftBottom(String value) throws DOMException {
		setProperty(AT_LEFT_BOTTOM.toString(), value, null);
	}

	/**
	 * The right-side boxes mirror the left-side ones, each with its own key.
	 */
	@Override
	public String getRightTop() {
		return getPropertyValueSimple(AT_RIGHT_TOP.toString());
	}

	@Override
	public void setRightTop(String value) throws DOMException {
		setProperty(AT_RIGHT_TOP.toString(), value, null);
	}

	@Override
	public String getRightMiddle() {
		return getPropertyValueSimple(AT_RIGHT_MIDDLE.toString());
	}

	@Override
	public void setRightMiddle(String value) throws DOMException {
		setProperty(AT_RIGHT_MIDDLE.toString(), value, null);
	}

	@Override
	public String getRightBottom() {
		return getPropertyValueSimple(AT_RIGHT_BOTTOM.toString());
	}

	@Override
	public void setRightBottom(String value) throws DOMException {
		setProperty(AT_RIGHT_BOTTOM.toString(), value, null);
	}

	/**
	 * The bottom row mirrors the top row: left, corner, center, right and right corner boxes, all
	 * with separate keys.
	 */
	@Override
	public String getBottomLeft() {
		return getPropertyValueSimple(AT_BOTTOM_LEFT.toString());
	}

	@Override
	public void setBottomLeft(String value) throws DOMException {
		setProperty(AT_BOTTOM_LEFT.toString(), value, null);
	}

	@Override
	public String getBottomLeftCorner() {
		return getPropertyValueSimple(AT_BOTTOM_LEFT_CORNER.toString());
	}

	@Override
	public void setBottomLeftCorner(String value) throws DOMException {
		setProperty(AT_BOTTOM_LEFT_CORNER.toString(), value, null);
	}

	@Override
	public String getBottomCenter() {
		return getPropertyValueSimple(AT_BOTTOM_CENTER.toString());
	}

	@Override
	public void setBottomCenter(String value) throws DOMException {
		setProperty(AT_BOTTOM_CENTER.toString(), value, null);
	}

	@Override
	public String getBottomRight() {
		return getPropertyValueSimple(AT_BOTTOM_RIGHT.toString());
	}

	@Override
	public void setBottomRight(String value) throws DOMException {
		setProperty(AT_BOTTOM_RIGHT.toString(), value, null);
	}

	/**
	 * The last margin box accessor. All sixteen margin box names reach the store through the same
	 * String overloads.
	 */
	@Override
	public String getBottomRightCorner() {
		return getPropertyValueSimple(AT_BOTTOM_RIGHT_CORNER.toString());
	}

	@Override
	public void setBottomRightCorner(String value) throws DOMException {
		setProperty(AT_BOTTOM_RIGHT_CORNER.toString(), value, null);
	}

	/**
	 * SRC is read like any other key. Resolving or fetching what it names happens elsewhere.
	 */
	@Override
	public String getSrc() {
		return getPropertyValueSimple(CssProperty.SRC);
	}

	@Override
	public void setSrc(String src) throws DOMException {
		setProperty(CssProperty.SRC, src, null);
	}

	/**
	 * Transform lists stay one string; no matrix is computed here.
	 */
	@Override
	public String getTransform() {
		return getPropertyValueSimple(CssProperty.TRANSFORM);
	}

	@Override
	public void setTransform(String transform) throws DOMException {
		setProperty(CssProperty.TRANSFORM, transform, null);
	}

	/**
	 * Origin text such as "50% 50%" is forwarded unchanged.
	 */
	@Override
	public String getTransformOrigin() {
		return getPropertyValueSimple(CssProperty.TRANSFORM_ORIGIN);
	}

	@Override
	public void setTransformOrigin(String transformOrigin) throws DOMException {
		setProperty(CssProperty.TRANSFORM_ORIGIN, transformOrigin, null);
	}

	/**
	 * The column layout accessors from here to getColumnFill each use their own key, separate from
	 * the RO_COLUMN keys further down.
	 */
	@Override
	public String getColumnWidth() {
		return getPropertyValueSimple(CssProperty.COLUMN_WIDTH);
	}

	@Override
	public void setColumnWidth(String columnWidth) throws DOMException {
		setProperty(CssProperty.COLUMN_WIDTH, columnWidth, null);
	}

	@Override
	public String getColumnCount() {
		return getPropertyValueSimple(CssProperty.COLUMN_COUNT);
	}

	@Override
	public void setColumnCount(String columnCount) throws DOMException {
		setProperty(CssProperty.COLUMN_COUNT, columnCount, null);
	}

	/**
	 * Columns shorthand. It is read from its own key, not combined from width and count.
	 */
	@Override
	public String getColumns() {
		return getPropertyValueSimple(CssProperty.COLUMNS);
	}

	@Override
	public void setColumns(String columns) throws DOMException {
		setProperty(CssProperty.COLUMNS, columns, null);
	}

	@Override
	public String getColumnGap() {
		return getPropertyValueSimple(CssProperty.COLUMN_GAP);
	}

	@Override
	public void setColumnGap(String columnGap) throws DOMException {
		setProperty(CssProperty.COLUMN_GAP, columnGap, null);
	}

	@Override
	public String getColumnRuleWidth() {
		return getPropertyValueSimple(CssProperty.COLUMN_RULE_WIDTH);
	}

	@Override
	public void setColumnRuleWidth(String columnRuleWidth) throws DOMException {
		setProperty(CssProperty.COLUMN_RULE_WIDTH, columnRuleWidth, null);
	}

	@Override
	public String getColumnRuleStyle() {
		return getPropertyValueSimple(CssProperty.COLUMN_RULE_STYLE);
	}

	@Override
	public void setColumnRuleStyle(String columnRuleStyle) throws DOMException {
		setProperty(CssProperty.COLUMN_RULE_STYLE, columnRuleStyle, null);
	}

	@Override
	public String getColumnRuleColor() {
		return getPropertyValueSimple(CssProperty.COLUMN_RULE_COLOR);
	}

	@Override
	public void setColumnRuleColor(String columnRuleColor) throws DOMException {
		setProperty(CssProperty.COLUMN_RULE_COLOR, columnRuleColor, null);
	}

	/**
	 * Rule shorthand. The width, style and colour rule keys above are not consulted.
	 */
	@Override
	public String getColumnRule() {
		return getPropertyValueSimple(CssProperty.COLUMN_RULE);
	}

	@Override
	public void setColumnRule(String columnRule) throws DOMException {
		setProperty(CssProperty.COLUMN_RULE, columnRule, null);
	}

	@Override
	public String getColumnSpan() {
		return getPropertyValueSimple(CssProperty.COLUMN_SPAN);
	}

	@Override
	public void setColumnSpan(String columnSpan) throws DOMException {
		setProperty(CssProperty.COLUMN_SPAN, columnSpan, null);
	}

	@Override
	public String getColumnFill() {
		return getPropertyValueSimple(CssProperty.COLUMN_FILL);
	}

	@Override
	public void setColumnFill(String columnFill) throws DOMException {
		setProperty(CssProperty.COLUMN_FILL, columnFill, null);
	}

	/**
	 * This is an ordinary stored value under RO_PRIORITY: the parameter named priority goes in as
	 * the value, and the priority argument to setProperty stays null.
	 */
	@Override
	public String getRoPriority() {
		return getPropertyValueSimple(CssProperty.RO_PRIORITY);
	}

	@Override
	public void setRoPriority(String priority) throws DOMException {
		setProperty(CssProperty.RO_PRIORITY, priority, null);
	}

	/**
	 * Accessor for RO_REPLACEDELEMENT with plain forwarding.
	 */
	@Override
	public String getRoReplacedelement() {
		return getPropertyValueSimple(CssProperty.RO_REPLACEDELEMENT);
	}

	@Override
	public void setRoReplacedelement(String roReplacedelement) throws DOMException {
		setProperty(CssProperty.RO_REPLACEDELEMENT, roReplacedelement, null);
	}

	/**
	 * Accessor for RO_PASSDOWN_STYLES. The value is stored as text.
	 */
	@Override
	public String getRoPassdownStyles() {
		return getPropertyValueSimple(CssProperty.RO_PASSDOWN_STYLES);
	}

	@Override
	public void setRoPassdownStyles(String roPassdownStyles) throws DOMException {
		setProperty(CssProperty.RO_PASSDOWN_STYLES, roPassdownStyles, null);
	}

	/**
	 * Accessor for RO_BOOKMARKS_ENABLED. The value is text, so "true" stays a string here.
	 */
	@Override
	public String getRoBookmarksEnabled() {
		return getPropertyValueSimple(CssProperty.RO_BOOKMARKS_ENABLED);
	}

	@Override
	public void setRoBookmarksEnabled(String roBookmarksEnabled) throws DOMException {
		setProperty(CssProperty.RO_BOOKMARKS_ENABLED, roBookmarksEnabled, null);
	}

	/**
	 * The RO_COLUMN keys form a second set beside the COLUMN keys. Setting one, for example
	 * setColumnCount("2"), leaves getRoColumnCount unchanged in this class.
	 */
	@Override
	public String getRoColumnWidth() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_WIDTH);
	}

	@Override
	public void setRoColumnWidth(String roColumnWidth) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_WIDTH, roColumnWidth, null);
	}

	@Override
	public String getRoColumnCount() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_COUNT);
	}

	@Override
	public void setRoColumnCount(String roColumnCount) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_COUNT, roColumnCount, null);
	}

	@Override
	public String getRoColumns() {
		return getPropertyValueSimple(CssProperty.RO_COLUMNS);
	}

	@Override
	public void setRoColumns(String roColumns) throws DOMException {
		setProperty(CssProperty.RO_COLUMNS, roColumns, null);
	}

	@Override
	public String getRoColumnGap() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_GAP);
	}

	@Override
	public void setRoColumnGap(String roColumnGap) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_GAP, roColumnGap, null);
	}

	@Override
	public String getRoColumnRuleWidth() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_RULE_WIDTH);
	}

	@Override
	public void setRoColumnRuleWidth(String roColumnRuleWidth) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_RULE_WIDTH, roColumnRuleWidth, null);
	}

	@Override
	public String getRoColumnRuleStyle() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_RULE_STYLE);
	}

	@Override
	public void setRoColumnRuleStyle(String roColumnRuleStyle) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_RULE_STYLE, roColumnRuleStyle, null);
	}

	@Override
	public String getRoColumnRuleColor() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_RULE_COLOR);
	}

	@Override
	public void setRoColumnRuleColor(String roColumnRuleColor) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_RULE_COLOR, roColumnRuleColor, null);
	}

	@Override
	public String getRoColumnRule() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_RULE);
	}

	@Override
	public void setRoColumnRule(String roColumnRule) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_RULE, roColumnRule, null);
	}

	/**
	 * Column break accessors with their own keys, separate from the break-before and break-after
	 * keys above.
	 */
	@Override
	public String getRoColumnBreakBefore() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_BREAK_BEFORE);
	}

	@Override
	public void setRoColumnBreakBefore(String roColumnBreakBefore) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_BREAK_BEFORE, roColumnBreakBefore, null);
	}

	@Override
	public String getRoColumnBreakAfter() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_BREAK_AFTER);
	}

	@Override
	public void setRoColumnBreakAfter(String roColumnBreakAfter) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_BREAK_AFTER, roColumnBreakAfter, null);
	}

	@Override
	public String getRoColumnSpan() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_SPAN);
	}

	@Override
	public void setRoColumnSpan(String roColumnSpan) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_SPAN, roColumnSpan, null);
	}

	@Override
	public String getRoColumnFill() {
		return getPropertyValueSimple(CssProperty.RO_COLUMN_FILL);
	}

	@Override
	public void setRoColumnFill(String roColumnFill) throws DOMException {
		setProperty(CssProperty.RO_COLUMN_FILL, roColumnFill, null);
	}

	/**
	 * RO_TRANSFORM is separate from TRANSFORM, as RO_TRANSFORM_ORIGIN is from TRANSFORM_ORIGIN.
	 */
	@Override
	public String getRoTransform() {
		return getPropertyValueSimple(CssProperty.RO_TRANSFORM);
	}

	@Override
	public void setRoTransform(String roTransform) throws DOMException {
		setProperty(CssProperty.RO_TRANSFORM, roTransform, null);
	}

	@Override
	public String getRoTransformOrigin() {
		return getPropertyValueSimple(CssProperty.RO_TRANSFORM_ORIGIN);
	}

	@Override
	public void setRoTransformOrigin(String roTransformOrigin) throws DOMException {
		setProperty(CssProperty.RO_TRANSFORM_ORIGIN, roTransformOrigin, null);
	}

	/**
	 * Reads RO_TEXT_ALIGN_LAST, not the TEXT_ALIGN_LAST key used by getTextAlignLast.
	 */
	@Override
	public String getRoTextAlignLast() {
		return getPropertyValueSimple(CssProperty.RO_TEXT_ALIGN_LAST);
	}

	@Override
	public void setRoTextAlignLast(String roTextAlignLast) throws DOMException {
		setProperty(CssProperty.RO_TEXT_ALIGN_LAST, roTextAlignLast, null);
	}

	/**
	 * RO_PDF_BOOKMARK_LEVEL and RO_BOOKMARK_LEVEL are two separate keys, so each getter returns
	 * only what was set through its own name.
	 */
	@Override
	public String getRoPdfBookmarkLevel() {
		return getPropertyValueSimple(CssProperty.RO_PDF_BOOKMARK_LEVEL);
	}

	@Override
	public void setRoPdfBookmarkLevel(String roPdfBookmarkLevel) throws DOMException {
		setProperty(CssProperty.RO_PDF_BOOKMARK_LEVEL, roPdfBookmarkLevel, null);
	}

	@Override
	public String getRoBookmarkLevel() {
		return getPropertyValueSimple(CssProperty.RO_BOOKMARK_LEVEL);
	}

	@Override
	public void setRoBookmarkLevel(String roBookmarkLevel) throws DOMException {
		setProperty(CssProperty.RO_BOOKMARK_LEVEL, roBookmarkLevel, null);
	}

	/**
	 * Bookmark label and state accessors, each with plain one-key forwarding.
	 */
	@Override
	public String getRoBookmarkLabel() {
		return getPropertyValueSimple(CssProperty.RO_BOOKMARK_LABEL);
	}

	@Override
	public void setRoBookmarkLabel(String roBookmarkLabel) throws DOMException {
		setProperty(CssProperty.RO_BOOKMARK_LABEL, roBookmarkLabel, null);
	}

	@Override
	public String getRoBookmarkState() {
		return getPropertyValueSimple(CssProperty.RO_BOOKMARK_STATE);
	}

	@Override
	public void setRoBookmarkState(String roBookmarkState) throws DOMException {
		setProperty(CssProperty.RO_BOOKMARK_STATE, roBookmarkState, null);
	}

	/**
	 * Alt text is stored verbatim.
	 */
	@Override
	public String getRoAltText() {
		return getPropertyValueSimple(CssProperty.RO_ALT_TEXT);
	}

	@Override
	public void setRoAltText(String roAltText) throws DOMException {
		setProperty(CssProperty.RO_ALT_TEXT, roAltText, null);
	}

	/**
	 * PDF tag type accessor with plain forwarding.
	 */
	@Override
	public String getRoPdfTagType() {
		return getPropertyValueSimple(CssProperty.RO_PDF_TAG_TYPE);
	}

	@Override
	public void setRoPdfTagType(String roPdfTagType) throws DOMException {
		setProperty(CssProperty.RO_PDF_TAG_TYPE, roPdfTagType, null);
	}

	/**
	 * Reads the RO_PDF_TAG_TABLE_SUMMARY key; the method name is shorter than the constant it
	 * uses.
	 */
	@Override
	public String getRoPdfTagSummary() {
		return getPropertyValueSimple(CssProperty.RO_PDF_TAG_TABLE_SUMMARY);
	}

	/**
	 * Writes the same table summary key that getRoPdfTagSummary reads, so the pair round-trips
	 * through the store.
	 */
	@Override
	public void setRoPdfTagSummary(String roPdfTagSummary) throws DOMException {
		setProperty(CssProperty.RO_PDF_TAG_TABLE_SUMMARY, roPdfTagSummary, null);
	}

	@Override
	public String getRoPdfTagActualText() {
		return getPropertyValueSimple(CssProperty.RO_PDF_TAG_ACTUAL_TEXT);
	}

	@Override
	public void setRoPdfTagActualText(String roPdfTagActualText) throws DOMException {
		setProperty(CssProperty.RO_PDF_TAG_ACTUAL_TEXT, roPdfTagActualText, null);
	}

	/**
	 * The attachment location, description, name and URL are four independent text keys.
	 */
	@Override
	public String getRoPdfAttachmentLocation() {
		return getPropertyValueSimple(CssProperty.RO_PDF_ATTACHMENT_LOCATION);
	}

	@Override
	public void setRoPdfAttachmentLocation(String roPdfAttachmentLocation) throws DOMException {
		setProperty(CssProperty.RO_PDF_ATTACHMENT_LOCATION, roPdfAttachmentLocation, null);
	}

	@Override
	public String getRoPdfAttachmentDescription() {
		return getPropertyValueSimple(CssProperty.RO_PDF_ATTACHMENT_DESCRIPTION);
	}

	@Override
	public void setRoPdfAttachmentDescription(String roPdfAttachmentDescription) throws DOMException {
		setProperty(CssProperty.RO_PDF_ATTACHMENT_DESCRIPTION, roPdfAttachmentDescription, null);
	}

	@Override
	public String getRoPdfAttachmentName() {
		return getPropertyValueSimple(CssProperty.RO_PDF_ATTACHMENT_NAME);
	}

	@Override
	public void setRoPdfAttachmentName(String roPdfAttachmentName) throws DOMException {
		setProperty(CssProperty.RO_PDF_ATTACHMENT_NAME, roPdfAttachmentName, null);
	}

	/**
	 * The URL is kept as text. Nothing here resolves or checks it.
	 */
	@Override
	public String getRoPdfAttachmentUrl() {
		return getPropertyValueSimple(CssProperty.RO_PDF_ATTACHMENT_URL);
	}

	@Override
	public void setRoPdfAttachmentUrl(String roPdfAttachmentUrl) throws DOMException {
		setProperty(CssProperty.RO_PDF_ATTACHMENT_URL, roPdfAttachmentUrl, null);
	}

	/**
	 * Filter accessor using the FILTER key.
	 */
	@Override
	public String getFilter() {
		return getPropertyValueSimple(CssProperty.FILTER);
	}

	@Override
	public void setFilter(String filter) throws DOMException {
		setProperty(CssProperty.FILTER, filter, null);
	}

	/**
	 * Opacity is kept as text, for example "0.5", with no range check in this class.
	 */
	@Override
	public String getOpacity() {
		return getPropertyValueSimple(CssProperty.OPACITY);
	}

	/**
	 * The last typed setter. Like the others it passes a null priority, so any priority must be
	 * set through the three-argument setProperty.
	 */
	@Override
	public void setOpacity(String opacity) throws DOMException {
		setProperty(CssProperty.OPACITY, opacity, null);
	}
}
