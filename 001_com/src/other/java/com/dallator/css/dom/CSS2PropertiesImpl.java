package com.dallator.css.dom;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.e.d;
import org.w3c.dom.e.e;

/**
 * Implements the CSS2 property accessors on top of a generic property store. Each getter reads one
 * CSS property name through getPropertyValueSimple, and each setter writes it through setProperty
 * with a null priority. Properties that this class does not keep, such as the aural ones and a few
 * others, have getters that always return null and setters that do nothing.
 */
public abstract class CSS2PropertiesImpl extends AbstractCSSNode
	implements d, e, Serializable {

  /**
   * Fixed serial version so that serialized instances stay compatible as long as the field layout
   * is unchanged.
   */
  private static final long serialVersionUID = 5726678434559356848L;

  /**
   * Test whether the property with the name of <I>key</I> is set in the local
   * properties and return its value, if it is set, or <CODE>null</CODE> if it
   * is not set.
   * @param key The name of the property.
   */
  abstract String getPropertyValueSimple(String key);

  /**
   * No state is set up here; all property values live in the subclass's store.
   */
  public CSS2PropertiesImpl() {
	// noop
  }

  /**
   * See the azimuth property definition in CSS2.
   */
  public String getAzimuth() {
	// Always null, regardless of what the style text contains, because setAzimuth never stores a
	// value. Callers cannot tell "unset" apart from "unsupported".
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setAzimuth(String azimuth) throws DOMException {
	// noop
  }

  /**
   * See the background property definition in CSS2.
   */
  public String getBackground() {
    // Returns only the locally set value. Null means the property is not set on this declaration;
    // nothing is inherited or computed here. Shorthands like this one are read under their own
    // name, not assembled from their longhands.
    return getPropertyValueSimple("background");
  }

  public void setBackground(String background) throws DOMException {
    // The null third argument means no priority is given, so values written through these CSS2
    // setters never carry an important flag. Any validation of the value, and any DOMException for
    // bad input, comes from setProperty.
    setProperty("background", background, null);
  }

  /**
   * See the background-attachment property definition in CSS2.
   */
  public String getBackgroundAttachment() {
    return getPropertyValueSimple("background-attachment");
  }

  public void setBackgroundAttachment(String backgroundAttachment) throws DOMException {
    setProperty("background-attachment", backgroundAttachment, null);
  }

  /**
   * See the background-color property definition in CSS2.
   */
  public String getBackgroundColor() {
    return getPropertyValueSimple("background-color");
  }

  public void setBackgroundColor(String backgroundColor) throws DOMException {
    setProperty("background-color", backgroundColor, null);
  }

  /**
   * See the background-image property definition in CSS2.
   */
  public String getBackgroundImage() {
    return getPropertyValueSimple("background-image");
  }

  public void setBackgroundImage(String backgroundImage) throws DOMException {
    setProperty("background-image", backgroundImage, null);
  }

  /**
   * See the background-position property definition in CSS2.
   */
  public String getBackgroundPosition() {
    return getPropertyValueSimple("background-position");
  }

  public void setBackgroundPosition(String backgroundPosition) throws DOMException {
    setProperty("background-position", backgroundPosition, null);
  }

  /**
   * See the background-repeat property definition in CSS2.
   */
  public String getBackgroundRepeat() {
    return getPropertyValueSimple("background-repeat");
  }

  public void setBackgroundRepeat(String backgroundRepeat) throws DOMException {
    setProperty("background-repeat", backgroundRepeat, null);
  }

  /**
   * See the border property definition in CSS2.
   */
  public String getBorder() {
    // The border shorthand is looked up by its own key. Whether it reflects values set through the
    // border-top, -right, -bottom or -left accessors depends on how the subclass stores
    // shorthands.
    return getPropertyValueSimple("border");
  }

  public void setBorder(String border) throws DOMException {
    // Writes the shorthand key only. Any expansion into side properties happens inside
    // setProperty, not here.
    setProperty("border", border, null);
  }

  /**
   * See the border-collapse property definition in CSS2.
   */
  public String getBorderCollapse() {
    return getPropertyValueSimple("border-collapse");
  }

  public void setBorderCollapse(String borderCollapse) throws DOMException {
    setProperty("border-collapse", borderCollapse, null);
  }

  /**
   * See the border-color property definition in CSS2.
   */
  public String getBorderColor() {
    return getPropertyValueSimple("border-color");
  }

  public void setBorderColor(String borderColor) throws DOMException {
    setProperty("border-color", borderColor, null);
  }

  /**
   * See the border-spacing property definition in CSS2.
   */
  public String getBorderSpacing() {
    return getPropertyValueSimple("border-spacing");
  }

  public void setBorderSpacing(String borderSpacing) throws DOMException {
    setProperty("border-spacing", borderSpacing, null);
  }

  /**
   * See the border-style property definition in CSS2.
   */
  public String getBorderStyle() {
    return getPropertyValueSimple("border-style");
  }

  public void setBorderStyle(String borderStyle) throws DOMException {
    setProperty("border-style", borderStyle, null);
  }

  /**
   * See the border-top property definition in CSS2.
   */
  public String getBorderTop() {
    return getPropertyValueSimple("border-top");
  }

  public void setBorderTop(String borderTop) throws DOMException {
    setProperty("border-top", borderTop, null);
  }

  /**
   * See the border-right property definition in CSS2.
   */
  public String getBorderRight() {
    return getPropertyValueSimple("border-right");
  }

  public void setBorderRight(String borderRight) throws DOMException {
    setProperty("border-right", borderRight, null);
  }

  /**
   * See the border-bottom property definition in CSS2.
   */
  public String getBorderBottom() {
    return getPropertyValueSimple("border-bottom");
  }
  /**
   * The parameter name differs from the property it sets. The property key is what counts.
   */
  public void setBorderBottom(String border) throws DOMException {
    setProperty("border-bottom", border, null);
  }

  /**
   * See the border-left property definition in CSS2.
   */
  public String getBorderLeft() {
    return getPropertyValueSimple("border-left");
  }

  public void setBorderLeft(String border) throws DOMException {
    setProperty("border-left", border, null);
  }

  /**
   * See the border-top-color property definition in CSS2.
   */
  public String getBorderTopColor() {
    return getPropertyValueSimple("border-top-color");
  }

  public void setBorderTopColor(String borderTopColor) throws DOMException {
    setProperty("border-top-color", borderTopColor, null);
  }

  /**
   * See the border-right-color property definition in CSS2.
   */
  public String getBorderRightColor() {
    return getPropertyValueSimple("border-right-color");
  }

  public void setBorderRightColor(String borderRightColor) throws DOMException {
    setProperty("border-right-color", borderRightColor, null);
  }

  /**
   * See the border-bottom-color property definition in CSS2.
   */
  public String getBorderBottomColor() {
    return getPropertyValueSimple("border-bottom-color");
  }

  public void setBorderBottomColor(String borderBottomColor) throws DOMException {
    setProperty("border-bottom-color", borderBottomColor, null);
  }

  /**
   * See the border-left-color property definition in CSS2.
   */
  public String getBorderLeftColor() {
    return getPropertyValueSimple("border-left-color");
  }

  public void setBorderLeftColor(String borderLeftColor) throws DOMException {
    setProperty("border-left-color", borderLeftColor, null);
  }

  /**
   * See the border-top-style property definition in CSS2.
   */
  public String getBorderTopStyle() {
    return getPropertyValueSimple("border-top-style");
  }

  public void setBorderTopStyle(String borderTopStyle) throws DOMException {
    setProperty("border-top-style", borderTopStyle, null);
  }

  /**
   * See the border-right-style property definition in CSS2.
   */
  public String getBorderRightStyle() {
    return getPropertyValueSimple("border-right-style");
  }

  public void setBorderRightStyle(String border) throws DOMException {
    setProperty("border-right-style", border, null);
  }

  /**
   * See the border-bottom-style property definition in CSS2.
   */
  public String getBorderBottomStyle() {
    return getPropertyValueSimple("border-bottom-style");
  }

  public void setBorderBottomStyle(String border) throws DOMException {
    setProperty("border-bottom-style", border, null);
  }

  /**
   * See the border-left-style property definition in CSS2.
   */
  public String getBorderLeftStyle() {
    return getPropertyValueSimple("border-left-style");
  }

  public void setBorderLeftStyle(String border) throws DOMException {
    setProperty("border-left-style", border, null);
  }

  /**
   * See the border-top-width property definition in CSS2.
   */
  public String getBorderTopWidth() {
    return getPropertyValueSimple("border-top-width");
  }

  public void setBorderTopWidth(String border) throws DOMException {
    setProperty("border-top-width", border, null);
  }

  /**
   * See the border-right-width property definition in CSS2.
   */
  public String getBorderRightWidth() {
    return getPropertyValueSimple("border-right-width");
  }

  public void setBorderRightWidth(String border) throws DOMException {
    setProperty("border-right-width", border, null);
  }

  /**
   * See the border-bottom-width property definition in CSS2.
   */
  public String getBorderBottomWidth() {
    return getPropertyValueSimple("border-bottom-width");
  }

  public void setBorderBottomWidth(String border) throws DOMException {
    setProperty("border-bottom-width", border, null);
  }

  /**
   * See the border-left-width property definition in CSS2.
   */
  public String getBorderLeftWidth() {
    return getPropertyValueSimple("border-left-width");
  }

  public void setBorderLeftWidth(String border) throws DOMException {
    setProperty("border-left-width", border, null);
  }

  /**
   * See the border-width property definition in CSS2.
   */
  public String getBorderWidth() {
    return getPropertyValueSimple("border-width");
  }

  public void setBorderWidth(String border) throws DOMException {
    setProperty("border-width", border, null);
  }

  /**
   * See the bottom property definition in CSS2.
   */
  public String getBottom() {
    return getPropertyValueSimple("bottom");
  }

  /**
   * The value goes to the "bottom" property despite the parameter's name.
   */
  public void setBottom(String border) throws DOMException {
    setProperty("bottom", border, null);
  }

  /**
   * See the caption-side property definition in CSS2.
   */
  public String getCaptionSide() {
    return getPropertyValueSimple("caption-side");
  }

  public void setCaptionSide(String captionSide) throws DOMException {
    setProperty("caption-side", captionSide, null);
  }

  /**
   * See the clear property definition in CSS2.
   */
  public String getClear() {
    return getPropertyValueSimple("clear");
  }

  public void setClear(String clear) throws DOMException {
    setProperty("clear", clear, null);
  }

  /**
   * See the clip property definition in CSS2.
   */
  public String getClip() {
    return getPropertyValueSimple("clip");
  }

  public void setClip(String clip) throws DOMException {
    setProperty("clip", clip, null);
  }

  /**
   * See the color property definition in CSS2.
   */
  public String getColor() {
    return getPropertyValueSimple("color");
  }

  public void setColor(String color) throws DOMException {
    setProperty("color", color, null);
  }

  /**
   * See the content property definition in CSS2.
   */
  public String getContent() {
    return getPropertyValueSimple("content");
  }

  public void setContent(String content) throws DOMException {
    setProperty("content", content, null);
  }

  /**
   * See the counter-increment property definition in CSS2.
   */
  public String getCounterIncrement() {
    return getPropertyValueSimple("counter-increment");
  }

  public void setCounterIncrement(String counterIncrement) throws DOMException {
    setProperty("counter-increment", counterIncrement, null);
  }

  /**
   * See the counter-reset property definition in CSS2.
   */
  public String getCounterReset() {
    return getPropertyValueSimple("counter-reset");
  }

  public void setCounterReset(String counterReset) throws DOMException {
    setProperty("counter-reset", counterReset, null);
  }

  /**
   * See the cue property definition in CSS2.
   */
  public String getCue() {
	// The cue, cue-after and cue-before accessors neither store nor return values. After setCue,
	// getCue still yields null.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setCue(String cue) throws DOMException {
	// noop
  }

  /**
   * See the cue-after property definition in CSS2.
   */
  public String getCueAfter() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setCueAfter(String cueAfter) throws DOMException {
	// noop
  }

  /**
   * See the cue-before property definition in CSS2.
   */
  public String getCueBefore() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setCueBefore(String cueBefore) throws DOMException {
	// noop
  }

  /**
   * See the cursor property definition in CSS2.
   */
  public String getCursor() {
    return getPropertyValueSimple("cursor");
  }

  public void setCursor(String cursor) throws DOMException {
    setProperty("cursor", cursor, null);
  }

  /**
   * See the direction property definition in CSS2.
   */
  public String getDirection() {
    return getPropertyValueSimple("direction");
  }

  public void setDirection(String direction) throws DOMException {
    setProperty("direction", direction, null);
  }

  /**
   * See the display property definition in CSS2.
   */
  public String getDisplay() {
    return getPropertyValueSimple("display");
  }

  public void setDisplay(String display) throws DOMException {
    setProperty("display", display, null);
  }

  /**
   * See the elevation property definition in CSS2.
   */
  public String getElevation() {
	// Like the other ignored properties, this getter is null no matter what was assigned.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setElevation(String elevation) throws DOMException {
	// noop
  }

  /**
   * See the empty-cells property definition in CSS2.
   */
  public String getEmptyCells() {
    return getPropertyValueSimple("empty-cells");
  }

  public void setEmptyCells(String emptyCells) throws DOMException {
    setProperty("empty-cells", emptyCells, null);
  }

  /**
   * See the float property definition in CSS2.
   */
  public String getCssFloat() {
    // The Java name is getCssFloat, but the stored key is "float", matching the CSS property name.
    return getPropertyValueSimple("float");
  }

  public void setCssFloat(String cssFloat) throws DOMException {
    // Stored under "float", so reading back through getPropertyValueSimple("float") sees the same
    // value.
    setProperty("float", cssFloat, null);
  }

  /**
   * See the font property definition in CSS2.
   */
  public String getFont() {
    // The font shorthand is read as stored. It is not rebuilt from font-family, font-size and the
    // other longhands.
    return getPropertyValueSimple("font");
  }

  public void setFont(String value) throws DOMException {
    setProperty("font", value, null);
  }

  /**
   * See the font-family property definition in CSS2.
   */
  public String getFontFamily() {
    return getPropertyValueSimple("font-family");
  }

  public void setFontFamily(String fontFamily) throws DOMException {
    setProperty("font-family", fontFamily, null);
  }

  /**
   * See the font-size property definition in CSS2.
   */
  public String getFontSize() {
    return getPropertyValueSimple("font-size");
  }

  public void setFontSize(String fontSize) throws DOMException {
    setProperty("font-size", fontSize, null);
  }

  /**
   * See the font-size-adjust property definition in CSS2.
   */
  public String getFontSizeAdjust() {
	// font-size-adjust and font-stretch are not kept: their getters are always null and their
	// setters ignore the value.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setFontSizeAdjust(String fontSizeAdjust) throws DOMException {
	// noop
  }

  /**
   * See the font-stretch property definition in CSS2.
   */
  public String getFontStretch() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setFontStretch(String fontStretch) throws DOMException {
	// noop
  }

  /**
   * See the font-style property definition in CSS2.
   */
  public String getFontStyle() {
    return getPropertyValueSimple("font-style");
  }

  public void setFontStyle(String fontStyle) throws DOMException {
    setProperty("font-style", fontStyle, null);
  }

  /**
   * See the font-variant property definition in CSS2.
   */
  public String getFontVariant() {
    return getPropertyValueSimple("font-variant");
  }

  public void setFontVariant(String fontVariant) throws DOMException {
    setProperty("font-variant", fontVariant, null);
  }

  /**
   * See the font-weight property definition in CSS2.
   */
  public String getFontWeight() {
    return getPropertyValueSimple("font-weight");
  }

  public void setFontWeight(String fontWeight) throws DOMException {
    setProperty("font-weight", fontWeight, null);
  }

  /**
   * See the height property definition in CSS2.
   */
  public String getHeight() {
    return getPropertyValueSimple("height");
  }

  public void setHeight(String height) throws DOMException {
    setProperty("height", height, null);
  }

  /**
   * See the left property definition in CSS2.
   */
  public String getLeft() {
    return getPropertyValueSimple("left");
  }

  public void setLeft(String left) throws DOMException {
    setProperty("left", left, null);
  }

  /**
   * See the letter-spacing property definition in CSS2.
   */
  public String getLetterSpacing() {
    return getPropertyValueSimple("letter-spacing");
  }

  public void setLetterSpacing(String letterSpacing) throws DOMException {
    setProperty("letter-spacing", letterSpacing, null);
  }

  /**
   * See the line-height property definition in CSS2.
   */
  public String getLineHeight() {
    return getPropertyValueSimple("line-height");
  }

  public void setLineHeight(String lineHeight) throws DOMException {
    setProperty("line-height", lineHeight, null);
  }

  /**
   * See the list-style property definition in CSS2.
   */
  public String getListStyle() {
    return getPropertyValueSimple("list-style");
  }

  public void setListStyle(String listStyle) throws DOMException {
    setProperty("list-style", listStyle, null);
  }

  /**
   * See the list-style-image property definition in CSS2.
   */
  public String getListStyleImage() {
    return getPropertyValueSimple("list-style-image");
  }

  public void setListStyleImage(String listStyleImage) throws DOMException {
    setProperty("list-style-image", listStyleImage, null);
  }

  /**
   * See the list-style-position property definition in CSS2.
   */
  public String getListStylePosition() {
    return getPropertyValueSimple("list-style-position");
  }

  public void setListStylePosition(String listStylePosition) throws DOMException {
    setProperty("list-style-position", listStylePosition, null);
  }

  /**
   * See the list-style-type property definition in CSS2.
   */
  public String getListStyleType() {
    return getPropertyValueSimple("list-style-type");
  }

  public void setListStyleType(String listStyleType) throws DOMException {
    setProperty("list-style-type", listStyleType, null);
  }

  /**
   * See the margin property definition in CSS2.
   */
  public String getMargin() {
    return getPropertyValueSimple("margin");
  }

  public void setMargin(String margin) throws DOMException {
    setProperty("margin", margin, null);
  }

  /**
   * See the margin-top property definition in CSS2.
   */
  public String getMarginTop() {
    return getPropertyValueSimple("margin-top");
  }

  public void setMarginTop(String margin) throws DOMException {
    setProperty("margin-top", margin, null);
  }

  /**
   * See the margin-right property definition in CSS2.
   */
  public String getMarginRight() {
    return getPropertyValueSimple("margin-right");
  }

  public void setMarginRight(String margin) throws DOMException {
    setProperty("margin-right", margin, null);
  }

  /**
   * See the margin-bottom property definition in CSS2.
   */
  public String getMarginBottom() {
    return getPropertyValueSimple("margin-bottom");
  }

  public void setMarginBottom(String margin) throws DOMException {
    setProperty("margin-bottom", margin, null);
  }

  /**
   * See the margin-left property definition in CSS2.
   */
  public String getMarginLeft() {
    return getPropertyValueSimple("margin-left");
  }

  public void setMarginLeft(String margin) throws DOMException {
    setProperty("margin-left", margin, null);
  }

  /**
   * See the marker-offset property definition in CSS2.
   */
  public String getMarkerOffset() {
	// marker-offset and marks are not stored, so values assigned through their setters are lost.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setMarkerOffset(String markerOffset) throws DOMException {
	// noop
  }

  /**
   * See the marks property definition in CSS2.
   */
  public String getMarks() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setMarks(String marks) throws DOMException {
	// noop
  }

  /**
   * See the max-height property definition in CSS2.
   */
  public String getMaxHeight() {
    return getPropertyValueSimple("max-height");
  }

  public void setMaxHeight(String maxHeight) throws DOMException {
    setProperty("max-height", maxHeight, null);
  }

  /**
   * See the max-width property definition in CSS2.
   */
  public String getMaxWidth() {
    return getPropertyValueSimple("max-width");
  }

  public void setMaxWidth(String maxWidth) throws DOMException {
    setProperty("max-width", maxWidth, null);
  }

  /**
   * See the min-height property definition in CSS2.
   */
  public String getMinHeight() {
    return getPropertyValueSimple("min-height");
  }

  public void setMinHeight(String minHeight) throws DOMException {
    setProperty("min-height", minHeight, null);
  }

  /**
   * See the min-width property definition in CSS2.
   */
  public String getMinWidth() {
    return getPropertyValueSimple("min-width");
  }

  public void setMinWidth(String minWidth) throws DOMException {
    setProperty("min-width", minWidth, null);
  }

  /**
   * See the orphans property definition in CSS2.
   */
  public String getOrphans() {
    return getPropertyValueSimple("orphans");
  }

  public void setOrphans(String orphans) throws DOMException {
    setProperty("orphans", orphans, null);
  }

  /**
   * See the outline property definition in CSS2.
   */
  public String getOutline() {
    return getPropertyValueSimple("outline");
  }

  public void setOutline(String outline) throws DOMException {
    setProperty("outline", outline, null);
  }

  /**
   * See the outline-color property definition in CSS2.
   */
  public String getOutlineColor() {
    return getPropertyValueSimple("outline-color");
  }

  public void setOutlineColor(String outlineColor) throws DOMException {
    setProperty("outline-color", outlineColor, null);
  }

  /**
   * See the outline-style property definition in CSS2.
   */
  public String getOutlineStyle() {
    return getPropertyValueSimple("outline-style");
  }

  public void setOutlineStyle(String outlineStyle) throws DOMException {
    setProperty("outline-style", outlineStyle, null);
  }

  /**
   * See the outline-width property definition in CSS2.
   */
  public String getOutlineWidth() {
    return getPropertyValueSimple("outline-width");
  }

  public void setOutlineWidth(String outlineWidth) throws DOMException {
    setProperty("outline-width", outlineWidth, null);
  }

  /**
   * See the overflow property definition in CSS2.
   */
  public String getOverflow() {
    return getPropertyValueSimple("overflow");
  }

  public void setOverflow(String overflow) throws DOMException {
    setProperty("overflow", overflow, null);
  }

  /**
   * See the padding property definition in CSS2.
   */
  public String getPadding() {
    return getPropertyValueSimple("padding");
  }

  public void setPadding(String padding) throws DOMException {
    setProperty("padding", padding, null);
  }

  /**
   * See the padding-top property definition in CSS2.
   */
  public String getPaddingTop() {
    return getPropertyValueSimple("padding-top");
  }

  public void setPaddingTop(String padding) throws DOMException {
    setProperty("padding-top", padding, null);
  }

  /**
   * See the padding-right property definition in CSS2.
   */
  public String getPaddingRight() {
    return getPropertyValueSimple("padding-right");
  }

  public void setPaddingRight(String padding) throws DOMException {
    setProperty("padding-right", padding, null);
  }

  /**
   * See the padding-bottom property definition in CSS2.
   */
  public String getPaddingBottom() {
    return getPropertyValueSimple("padding-bottom");
  }

  public void setPaddingBottom(String padding) throws DOMException {
    setProperty("padding-bottom", padding, null);
  }

  /**
   * See the padding-left property definition in CSS2.
   */
  public String getPaddingLeft() {
    return getPropertyValueSimple("padding-left");
  }

  public void setPaddingLeft(String padding) throws DOMException {
    setProperty("padding-left", padding, null);
  }

  /**
   * See the page property definition in CSS2.
   */
  public String getPage() {
    // page is not stored, unlike the page-break-after, -before and -inside properties, which go
    // through the property store.
    return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPage(String page) throws DOMException {
	// noop
  }

  /**
   * See the page-break-after property definition in CSS2.
   */
  public String getPageBreakAfter() {
    return getPropertyValueSimple("page-break-after");
  }

  public void setPageBreakAfter(String pageBreakAfter) throws DOMException {
    setProperty("page-break-after", pageBreakAfter, null);
  }

  /**
   * See the page-break-before property definition in CSS2.
   */
  public String getPageBreakBefore() {
    return getPropertyValueSimple("page-break-before");
  }

  public void setPageBreakBefore(String pageBreakBefore) throws DOMException {
    setProperty("page-break-before", pageBreakBefore, null);
  }

  /**
   * See the page-break-inside property definition in CSS2.
   */
  public String getPageBreakInside() {
    return getPropertyValueSimple("page-break-inside");
  }

  public void setPageBreakInside(String pageBreakInside) throws DOMException {
    setProperty("page-break-inside", pageBreakInside, null);
  }

  /**
   * See the pause property definition in CSS2.
   */
  public String getPause() {
	// pause, pause-after and pause-before are never stored; the getters are fixed at null.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPause(String pause) throws DOMException {
	// noop
  }

  /**
   * See the pause-after property definition in CSS2.
   */
  public String getPauseAfter() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPauseAfter(String pauseAfter) throws DOMException {
	// noop
  }

  /**
   * See the pause-before property definition in CSS2.
   */
  public String getPauseBefore() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPauseBefore(String pauseBefore) throws DOMException {
	// noop
  }

  /**
   * See the pitch property definition in CSS2.
   */
  public String getPitch() {
	// pitch, pitch-range and play-during are ignored in both directions.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPitch(String pitch) throws DOMException {
	// noop
  }

  /**
   * See the pitch-range property definition in CSS2.
   */
  public String getPitchRange() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPitchRange(String pitchRange) throws DOMException {
	// noop
  }

  /**
   * See the play-during property definition in CSS2.
   */
  public String getPlayDuring() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setPlayDuring(String playDuring) throws DOMException {
	// noop
  }

  /**
   * See the position property definition in CSS2.
   */
  public String getPosition() {
    return getPropertyValueSimple("position");
  }

  public void setPosition(String position) throws DOMException {
    setProperty("position", position, null);
  }

  /**
   * See the quotes property definition in CSS2.
   */
  public String getQuotes() {
    return getPropertyValueSimple("quotes");
  }

  public void setQuotes(String quotes) throws DOMException {
    setProperty("quotes", quotes, null);
  }

  /**
   * See the richness property definition in CSS2.
   */
  public String getRichness() {
	// richness is ignored: no value set through its setter is ever returned.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setRichness(String richness) throws DOMException {
	// noop
  }

  /**
   * See the right property definition in CSS2.
   */
  public String getRight() {
    return getPropertyValueSimple("right");
  }

  public void setRight(String right) throws DOMException {
    setProperty("right", right, null);
  }

  /**
   * See the size property definition in CSS2.
   */
  public String getSize() {
	// size is not kept here, so its getter is always null even when a value was assigned through
	// setSize.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setSize(String size) throws DOMException {
	// noop
  }

  /**
   * See the speak property definition in CSS2.
   */
  public String getSpeak() {
	// speak and its speak-header, speak-numeral and speak-punctuation variants, plus speech-rate
	// and stress, are all fixed at null on read and ignored on write.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setSpeak(String speak) throws DOMException {
	// noop
  }

  /**
   * See the speak-header property definition in CSS2.
   */
  public String getSpeakHeader() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setSpeakHeader(String speakHeader) throws DOMException {
	// noop
  }

  /**
   * See the speak-numeral property definition in CSS2.
   */
  public String getSpeakNumeral() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setSpeakNumeral(String speakNumeral) throws DOMException {
	// noop
  }

  /**
   * See the speak-punctuation property definition in CSS2.
   */
  public String getSpeakPunctuation() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setSpeakPunctuation(String speakPunctuation) throws DOMException {
	// noop
  }

  /**
   * See the speech-rate property definition in CSS2.
   */
  public String getSpeechRate() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setSpeechRate(String speechRate) throws DOMException {
	// noop
  }

  /**
   * See the stress property definition in CSS2.
   */
  public String getStress() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setStress(String stress) throws DOMException {
	// noop
  }

  /**
   * See the table-layout property definition in CSS2.
   */
  public String getTableLayout() {
    return getPropertyValueSimple("table-layout");
  }

  public void setTableLayout(String tableLayout) throws DOMException {
    setProperty("table-layout", tableLayout, null);
  }

  /**
   * See the text-align property definition in CSS2.
   */
  public String getTextAlign() {
    return getPropertyValueSimple("text-align");
  }

  public void setTextAlign(String textAlign) throws DOMException {
    setProperty("text-align", textAlign, null);
  }

  /**
   * See the text-decoration property definition in CSS2.
   */
  public String getTextDecoration() {
    return getPropertyValueSimple("text-decoration");
  }

  public void setTextDecoration(String textDecoration) throws DOMException {
    setProperty("text-decoration", textDecoration, null);
  }

  /**
   * See the text-indent property definition in CSS2.
   */
  public String getTextIndent() {
    return getPropertyValueSimple("text-indent");
  }

  public void setTextIndent(String textIndent) throws DOMException {
    setProperty("text-indent", textIndent, null);
  }

  /**
   * See the text-shadow property definition in CSS2.
   */
  public String getTextShadow() {
	// text-shadow is not stored, unlike the other text-* properties next to it.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setTextShadow(String textShadow) throws DOMException {
	// noop
  }

  /**
   * See the text-transform property definition in CSS2.
   */
  public String getTextTransform() {
    return getPropertyValueSimple("text-transform");
  }

  public void setTextTransform(String textTransform) throws DOMException {
    setProperty("text-transform", textTransform, null);
  }

  /**
   * See the top property definition in CSS2.
   */
  public String getTop() {
    return getPropertyValueSimple("top");
  }

  public void setTop(String top) throws DOMException {
    setProperty("top", top, null);
  }

  /**
   * See the unicode-bidi property definition in CSS2.
   */
  public String getUnicodeBidi() {
    return getPropertyValueSimple("unicode-bidi");
  }

  public void setUnicodeBidi(String unicodeBidi) throws DOMException {
    setProperty("unicode-bidi", unicodeBidi, null);
  }

  /**
   * See the vertical-align property definition in CSS2.
   */
  public String getVerticalAlign() {
    return getPropertyValueSimple("vertical-align");
  }

  public void setVerticalAlign(String verticalAlign) throws DOMException {
    setProperty("vertical-align", verticalAlign, null);
  }

  /**
   * See the visibility property definition in CSS2.
   */
  public String getVisibility() {
    return getPropertyValueSimple("visibility");
  }

  public void setVisibility(String visibility) throws DOMException {
    setProperty("visibility", visibility, null);
  }

  /**
   * See the voice-family property definition in CSS2.
   */
  public String getVoiceFamily() {
	// voice-family and volume are the last of the ignored properties; their getters always return
	// null.
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setVoiceFamily(String voiceFamily) throws DOMException {
	// noop
  }

  /**
   * See the volume property definition in CSS2.
   */
  public String getVolume() {
	return null;
  }

  // Contrary to the Javadoc's of W3C DOM, this property is just ignored
  // rather than stored in inline style.
  public void setVolume(String volume) throws DOMException {
	// noop
  }

  /**
   * See the white-space property definition in CSS2.
   */
  public String getWhiteSpace() {
    return getPropertyValueSimple("white-space");
  }

  public void setWhiteSpace(String whiteSpace) throws DOMException {
    setProperty("white-space", whiteSpace, null);
  }

  /**
   * See the widows property definition in CSS2.
   */
  public String getWidows() {
    return getPropertyValueSimple("widows");
  }

  public void setWidows(String widows) throws DOMException {
    setProperty("widows", widows, null);
  }

  /**
   * See the width property definition in CSS2.
   */
  public String getWidth() {
    return getPropertyValueSimple("width");
  }

  public void setWidth(String width) throws DOMException {
    setProperty("width", width, null);
  }

  /**
   * See the word-spacing property definition in CSS2.
   */
  public String getWordSpacing() {
    return getPropertyValueSimple("word-spacing");
  }

  public void setWordSpacing(String wordSpacing) throws DOMException {
    setProperty("word-spacing", wordSpacing, null);
  }

  /**
   * See the z-index property definition in CSS2.
   */
  public String getZIndex() {
    // The value is kept as text, so a z-index reads back as a string, not a number.
    return getPropertyValueSimple("z-index");
  }

  public void setZIndex(String zIndex) throws DOMException {
    setProperty("z-index", zIndex, null);
  }
}
