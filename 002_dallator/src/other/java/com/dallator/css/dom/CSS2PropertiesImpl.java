/*
 * Exposes one getter and one setter per CSS property, for the W3C DOM CSS2Properties interface and
 * two further property interfaces, and routes each of them to generic name-based operations. A
 * getter passes the property's hyphenated name to the abstract getPropertyValueSimple, and a
 * setter passes that name and the value to setProperty with a null priority. Subclasses supply the
 * lookup, so these accessors work for any declaration that extends this class. A group of
 * accessors, mostly aural ones, returns null and discards input without touching the declaration.
 * For the -ro- column and transform accessors, a ComputedCSSStyleDeclaration answers from the
 * matching standard property, while any other declaration reads the prefixed name.
 */
package com.dallator.css.dom;

import com.dallator.css.CSS3Properties;
import com.dallator.css.ProprietaryCSSProperties;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSS2Properties;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Abstract because getPropertyValueSimple has no body here. setProperty is only declared through
 * CSSStyleDeclaration, so every setter below depends on the implementation that AbstractCSSNode or
 * a subclass provides. Because Serializable is declared, any instance field a subclass adds must
 * itself be serializable or transient, or writing the object throws NotSerializableException. The
 * class declares no instance fields of its own, so all state lives in the parent type or in
 * subclasses.
 */
public abstract class CSS2PropertiesImpl
	extends AbstractCSSNode
implements CSSStyleDeclaration
	 , CSS2Properties
	 , CSS3Properties
	 , ProprietaryCSSProperties
	 , Serializable
{

	/**
	 * Keeps the serialized form compatible across builds while it stays fixed. If it is changed,
	 * previously serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5726678434559356848L;
	
	/**
	 * Single lookup point for every reading accessor that touches the declaration. It receives the
	 * lowercase hyphenated CSS name, for example "background-color", never the camel-case accessor
	 * name. Callers return its result unchanged, null included. Being package-private and
	 * abstract, it can only be implemented by subclasses in this package, so a subclass elsewhere
	 * cannot become concrete.
	 */
	abstract String getPropertyValueSimple(String propertyName);
	
	
	/**
	 * First of the accessors that never consult the declaration. It returns null whatever azimuth
	 * value was stored, including one stored through setProperty("azimuth", ...).
	 */
	@Override
	public String getAzimuth() {
		return null;
	}


	/**
	 * The value is dropped and no DOMException is raised, so callers cannot tell that nothing was
	 * stored.
	 */
	@Override
	public void setAzimuth(String azimuth) throws DOMException {
	}


	/**
	 * Returns whatever getPropertyValueSimple yields for the shorthand name itself. Nothing here
	 * assembles the value from the background-* longhands; any such combining is up to the
	 * subclass.
	 */
	@Override
	public String getBackground() {
		return getPropertyValueSimple("background");
	}


	/**
	 * Pattern for every storing setter: the DOM setProperty takes name, value and priority, and
	 * null is passed as the priority, so no priority such as important is requested here. Whether
	 * a DOMException actually arises, and what a null value does, is decided by setProperty, not
	 * by this method.
	 */
	@Override
	public void setBackground(String background) throws DOMException {
		this.setProperty("background", background, null);
	}


	/**
	 * The longhand is looked up under its own key, independent of the background shorthand.
	 * Reading one does not consult the other at this level.
	 */
	@Override
	public String getBackgroundAttachment() {
		return getPropertyValueSimple("background-attachment");
	}


	@Override
	public void setBackgroundAttachment(String backgroundAttachment) throws DOMException {
		this.setProperty("background-attachment", backgroundAttachment, null);
	}


	@Override
	public String getBackgroundColor() {
		return getPropertyValueSimple("background-color");
	}


	@Override
	public void setBackgroundColor(String backgroundColor) throws DOMException {
		this.setProperty("background-color", backgroundColor, null);
	}


	@Override
	public String getBackgroundImage() {
		return getPropertyValueSimple("background-image");
	}


	@Override
	public void setBackgroundImage(String backgroundImage) throws DOMException {
		this.setProperty("background-image", backgroundImage, null);
	}


	@Override
	public String getBackgroundPosition() {
		return getPropertyValueSimple("background-position");
	}


	@Override
	public void setBackgroundPosition(String backgroundPosition) throws DOMException {
		this.setProperty("background-position", backgroundPosition, null);
	}


	@Override
	public String getBackgroundRepeat() {
		return getPropertyValueSimple("background-repeat");
	}


	@Override
	public void setBackgroundRepeat(String backgroundRepeat) throws DOMException {
		this.setProperty("background-repeat", backgroundRepeat, null);
	}


	/**
	 * Four-sided shorthand, read as a single key. Values set through setBorderTop or
	 * setBorderWidth are not merged into it here.
	 */
	@Override
	public String getBorder() {
		return getPropertyValueSimple("border");
	}


	@Override
	public void setBorder(String border) throws DOMException {
		this.setProperty("border", border, null);
	}


	/**
	 * Table-related property, read straight through under its own key like the other simple
	 * accessors.
	 */
	@Override
	public String getBorderCollapse() {
		return getPropertyValueSimple("border-collapse");
	}


	@Override
	public void setBorderCollapse(String borderCollapse) throws DOMException {
		this.setProperty("border-collapse", borderCollapse, null);
	}


	@Override
	public String getBorderColor() {
		return getPropertyValueSimple("border-color");
	}


	@Override
	public void setBorderColor(String borderColor) throws DOMException {
		this.setProperty("border-color", borderColor, null);
	}


	/**
	 * Stored and returned as text. A two-length value such as "2px 4px" comes back as one string,
	 * without being split into its parts.
	 */
	@Override
	public String getBorderSpacing() {
		return getPropertyValueSimple("border-spacing");
	}


	@Override
	public void setBorderSpacing(String borderSpacing) throws DOMException {
		this.setProperty("border-spacing", borderSpacing, null);
	}


	@Override
	public String getBorderStyle() {
		return getPropertyValueSimple("border-style");
	}


	@Override
	public void setBorderStyle(String borderStyle) throws DOMException {
		this.setProperty("border-style", borderStyle, null);
	}


	/**
	 * Per-side shorthand. It shares no storage with border, border-top-color or the other
	 * longhands at this level; each has its own key.
	 */
	@Override
	public String getBorderTop() {
		return getPropertyValueSimple("border-top");
	}


	@Override
	public void setBorderTop(String borderTop) throws DOMException {
		this.setProperty("border-top", borderTop, null);
	}


	@Override
	public String getBorderRight() {
		return getPropertyValueSimple("border-right");
	}


	@Override
	public void setBorderRight(String borderRight) throws DOMException {
		this.setProperty("border-right", borderRight, null);
	}


	@Override
	public String getBorderBottom() {
		return getPropertyValueSimple("border-bottom");
	}


	@Override
	public void setBorderBottom(String borderBottom) throws DOMException {
		this.setProperty("border-bottom", borderBottom, null);
	}


	@Override
	public String getBorderLeft() {
		return getPropertyValueSimple("border-left");
	}


	@Override
	public void setBorderLeft(String borderLeft) throws DOMException {
		this.setProperty("border-left", borderLeft, null);
	}


	/**
	 * First of the sixteen side longhands for color, style and width. Each is read under its own
	 * key with no fallback to border-color, border-style or border-width.
	 */
	@Override
	public String getBorderTopColor() {
		return getPropertyValueSimple("border-top-color");
	}


	@Override
	public void setBorderTopColor(String borderTopColor) throws DOMException {
		this.setProperty("border-top-color", borderTopColor, null);
	}


	@Override
	public String getBorderRightColor() {
		return getPropertyValueSimple("border-right-color");
	}


	@Override
	public void setBorderRightColor(String borderRightColor) throws DOMException {
		this.setProperty("border-right-color", borderRightColor, null);
	}


	@Override
	public String getBorderBottomColor() {
		return getPropertyValueSimple("border-bottom-color");
	}


	@Override
	public void setBorderBottomColor(String borderBottomColor) throws DOMException {
		this.setProperty("border-bottom-color", borderBottomColor, null);
	}


	@Override
	public String getBorderLeftColor() {
		return getPropertyValueSimple("border-left-color");
	}


	@Override
	public void setBorderLeftColor(String borderLeftColor) throws DOMException {
		this.setProperty("border-left-color", borderLeftColor, null);
	}


	/**
	 * Per-side style longhand; like its siblings it has no fallback to the border-style shorthand
	 * in this class.
	 */
	@Override
	public String getBorderTopStyle() {
		return getPropertyValueSimple("border-top-style");
	}


	@Override
	public void setBorderTopStyle(String borderTopStyle) throws DOMException {
		this.setProperty("border-top-style", borderTopStyle, null);
	}


	@Override
	public String getBorderRightStyle() {
		return getPropertyValueSimple("border-right-style");
	}


	@Override
	public void setBorderRightStyle(String borderRightStyle) throws DOMException {
		this.setProperty("border-right-style", borderRightStyle, null);
	}


	@Override
	public String getBorderBottomStyle() {
		return getPropertyValueSimple("border-bottom-style");
	}


	@Override
	public void setBorderBottomStyle(String borderBottomStyle) throws DOMException {
		this.setProperty("border-bottom-style", borderBottomStyle, null);
	}


	@Override
	public String getBorderLeftStyle() {
		return getPropertyValueSimple("border-left-style");
	}


	@Override
	public void setBorderLeftStyle(String borderLeftStyle) throws DOMException {
		this.setProperty("border-left-style", borderLeftStyle, null);
	}


	/**
	 * Width longhands follow the same per-key lookup; no unit conversion or default width is
	 * applied here.
	 */
	@Override
	public String getBorderTopWidth() {
		return getPropertyValueSimple("border-top-width");
	}


	@Override
	public void setBorderTopWidth(String borderTopWidth) throws DOMException {
		this.setProperty("border-top-width", borderTopWidth, null);
	}


	@Override
	public String getBorderRightWidth() {
		return getPropertyValueSimple("border-right-width");
	}


	@Override
	public void setBorderRightWidth(String borderRightWidth) throws DOMException {
		this.setProperty("border-right-width", borderRightWidth, null);
	}


	@Override
	public String getBorderBottomWidth() {
		return getPropertyValueSimple("border-bottom-width");
	}


	@Override
	public void setBorderBottomWidth(String borderBottomWidth) throws DOMException {
		this.setProperty("border-bottom-width", borderBottomWidth, null);
	}


	@Override
	public String getBorderLeftWidth() {
		return getPropertyValueSimple("border-left-width");
	}


	@Override
	public void setBorderLeftWidth(String borderLeftWidth) throws DOMException {
		this.setProperty("border-left-width", borderLeftWidth, null);
	}


	/**
	 * Shorthand for the four side widths, again a single key lookup with no expansion.
	 */
	@Override
	public String getBorderWidth() {
		return getPropertyValueSimple("border-width");
	}


	@Override
	public void setBorderWidth(String borderWidth) throws DOMException {
		this.setProperty("border-width", borderWidth, null);
	}


	/**
	 * Offset property for positioned boxes. It is read as stored text; no numeric parsing happens
	 * here.
	 */
	@Override
	public String getBottom() {
		return getPropertyValueSimple("bottom");
	}


	@Override
	public void setBottom(String bottom) throws DOMException {
		this.setProperty("bottom", bottom, null);
	}


	/**
	 * Table caption placement, stored and read under its own key.
	 */
	@Override
	public String getCaptionSide() {
		return getPropertyValueSimple("caption-side");
	}


	@Override
	public void setCaptionSide(String captionSide) throws DOMException {
		this.setProperty("caption-side", captionSide, null);
	}


	/**
	 * clear is a plain key lookup like its neighbours; no validation of the keyword happens in
	 * this class.
	 */
	@Override
	public String getClear() {
		return getPropertyValueSimple("clear");
	}


	@Override
	public void setClear(String clear) throws DOMException {
		this.setProperty("clear", clear, null);
	}


	/**
	 * Returned exactly as getPropertyValueSimple gives it, for example the full "rect(...)" text,
	 * with no parsing.
	 */
	@Override
	public String getClip() {
		return getPropertyValueSimple("clip");
	}


	@Override
	public void setClip(String clip) throws DOMException {
		this.setProperty("clip", clip, null);
	}


	/**
	 * color is looked up under the key "color"; no inheritance from a parent element is applied in
	 * this class.
	 */
	@Override
	public String getColor() {
		return getPropertyValueSimple("color");
	}


	@Override
	public void setColor(String color) throws DOMException {
		this.setProperty("color", color, null);
	}


	/**
	 * Generated-content value, returned as one string whether it holds strings, counters or other
	 * tokens.
	 */
	@Override
	public String getContent() {
		return getPropertyValueSimple("content");
	}


	@Override
	public void setContent(String content) throws DOMException {
		this.setProperty("content", content, null);
	}


	/**
	 * counter-increment and counter-reset are independent keys; setting one never touches the
	 * other.
	 */
	@Override
	public String getCounterIncrement() {
		return getPropertyValueSimple("counter-increment");
	}


	@Override
	public void setCounterIncrement(String counterIncrement) throws DOMException {
		this.setProperty("counter-increment", counterIncrement, null);
	}


	/**
	 * Counter reset value, read straight through under its own key.
	 */
	@Override
	public String getCounterReset() {
		return getPropertyValueSimple("counter-reset");
	}


	@Override
	public void setCounterReset(String counterReset) throws DOMException {
		this.setProperty("counter-reset", counterReset, null);
	}


	/**
	 * Returns null regardless of any stored value, the same as the other aural cue accessors.
	 */
	@Override
	public String getCue() {
		return null;
	}


	/**
	 * Discarded, as are setCueAfter and setCueBefore. The cue shorthand and its two longhands
	 * cannot be stored through these accessors.
	 */
	@Override
	public void setCue(String cue) throws DOMException {
	}


	/**
	 * Always null, like getCue; the declaration is never consulted.
	 */
	@Override
	public String getCueAfter() {
		return null;
	}


	/**
	 * Ignores its argument, matching setCue.
	 */
	@Override
	public void setCueAfter(String cueAfter) throws DOMException {
	}


	/**
	 * Always null, like the other cue getters.
	 */
	@Override
	public String getCueBefore() {
		return null;
	}


	/**
	 * Ignores its argument, matching the other cue setters.
	 */
	@Override
	public void setCueBefore(String cueBefore) throws DOMException {
	}


	/**
	 * Cursor keyword or URL list, returned as one string.
	 */
	@Override
	public String getCursor() {
		return getPropertyValueSimple("cursor");
	}


	@Override
	public void setCursor(String cursor) throws DOMException {
		this.setProperty("cursor", cursor, null);
	}


	/**
	 * Text direction, read under its own key.
	 */
	@Override
	public String getDirection() {
		return getPropertyValueSimple("direction");
	}


	@Override
	public void setDirection(String direction) throws DOMException {
		this.setProperty("direction", direction, null);
	}


	/**
	 * display is read under its own key; no default such as inline is substituted when the lookup
	 * gives null.
	 */
	@Override
	public String getDisplay() {
		return getPropertyValueSimple("display");
	}


	@Override
	public void setDisplay(String display) throws DOMException {
		this.setProperty("display", display, null);
	}


	/**
	 * Always null, independent of the declaration's contents.
	 */
	@Override
	public String getElevation() {
		return null;
	}


	/**
	 * Drops the value without signalling anything to the caller.
	 */
	@Override
	public void setElevation(String elevation) throws DOMException {
	}


	/**
	 * Table property for empty cells, a plain key lookup.
	 */
	@Override
	public String getEmptyCells() {
		return getPropertyValueSimple("empty-cells");
	}


	@Override
	public void setEmptyCells(String emptyCells) throws DOMException {
		this.setProperty("empty-cells", emptyCells, null);
	}


	/**
	 * The accessor is named cssFloat because float is a reserved word in Java, but the stored key
	 * is "float". getFloat and setFloat further down use the same key, so both pairs read and
	 * write one value.
	 */
	@Override
	public String getCssFloat() {
		return getPropertyValueSimple("float");
	}


	/**
	 * Writes the "float" key, the same one that setFloat writes.
	 */
	@Override
	public void setCssFloat(String cssFloat) throws DOMException {
		this.setProperty("float", cssFloat, null);
	}


	/**
	 * Font shorthand, returned as stored under "font". The font-* longhands are separate keys and
	 * are not combined here.
	 */
	@Override
	public String getFont() {
		return getPropertyValueSimple("font");
	}


	@Override
	public void setFont(String font) throws DOMException {
		this.setProperty("font", font, null);
	}


	/**
	 * A comma-separated family list comes back as one string, commas and quotes included.
	 */
	@Override
	public String getFontFamily() {
		return getPropertyValueSimple("font-family");
	}


	@Override
	public void setFontFamily(String fontFamily) throws DOMException {
		this.setProperty("font-family", fontFamily, null);
	}


	/**
	 * Font size as text, for example "12pt". No conversion between units happens here.
	 */
	@Override
	public String getFontSize() {
		return getPropertyValueSimple("font-size");
	}


	@Override
	public void setFontSize(String fontSize) throws DOMException {
		this.setProperty("font-size", fontSize, null);
	}


	/**
	 * Always null, even though other font properties in this class are looked up.
	 */
	@Override
	public String getFontSizeAdjust() {
		return null;
	}


	/**
	 * Discards the value, like setFontStretch.
	 */
	@Override
	public void setFontSizeAdjust(String fontSizeAdjust) throws DOMException {
	}


	/**
	 * Always null, independent of any stored font-stretch.
	 */
	@Override
	public String getFontStretch() {
		return null;
	}


	/**
	 * Ignores its argument, matching setFontSizeAdjust.
	 */
	@Override
	public void setFontStretch(String fontStretch) throws DOMException {
	}


	/**
	 * Font style longhand, read under its own key.
	 */
	@Override
	public String getFontStyle() {
		return getPropertyValueSimple("font-style");
	}


	@Override
	public void setFontStyle(String fontStyle) throws DOMException {
		this.setProperty("font-style", fontStyle, null);
	}


	@Override
	public String getFontVariant() {
		return getPropertyValueSimple("font-variant");
	}


	@Override
	public void setFontVariant(String fontVariant) throws DOMException {
		this.setProperty("font-variant", fontVariant, null);
	}


	/**
	 * Either a keyword or a numeric weight comes back as text, because every accessor here deals
	 * only in strings.
	 */
	@Override
	public String getFontWeight() {
		return getPropertyValueSimple("font-weight");
	}


	@Override
	public void setFontWeight(String fontWeight) throws DOMException {
		this.setProperty("font-weight", fontWeight, null);
	}


	/**
	 * Box height as stored text; no computation against a containing block happens in this class.
	 */
	@Override
	public String getHeight() {
		return getPropertyValueSimple("height");
	}


	@Override
	public void setHeight(String height) throws DOMException {
		this.setProperty("height", height, null);
	}


	@Override
	public String getLeft() {
		return getPropertyValueSimple("left");
	}


	@Override
	public void setLeft(String left) throws DOMException {
		this.setProperty("left", left, null);
	}


	@Override
	public String getLetterSpacing() {
		return getPropertyValueSimple("letter-spacing");
	}


	@Override
	public void setLetterSpacing(String letterSpacing) throws DOMException {
		this.setProperty("letter-spacing", letterSpacing, null);
	}


	/**
	 * A unitless number such as "1.2" and a length such as "14pt" are both returned as text, with
	 * nothing that tells them apart.
	 */
	@Override
	public String getLineHeight() {
		return getPropertyValueSimple("line-height");
	}


	@Override
	public void setLineHeight(String lineHeight) throws DOMException {
		this.setProperty("line-height", lineHeight, null);
	}


	/**
	 * List shorthand. Its three longhands below are separate keys with no combining at this level.
	 */
	@Override
	public String getListStyle() {
		return getPropertyValueSimple("list-style");
	}


	@Override
	public void setListStyle(String listStyle) throws DOMException {
		this.setProperty("list-style", listStyle, null);
	}


	/**
	 * List marker image, typically a URL value, returned as text.
	 */
	@Override
	public String getListStyleImage() {
		return getPropertyValueSimple("list-style-image");
	}


	@Override
	public void setListStyleImage(String listStyleImage) throws DOMException {
		this.setProperty("list-style-image", listStyleImage, null);
	}


	@Override
	public String getListStylePosition() {
		return getPropertyValueSimple("list-style-position");
	}


	@Override
	public void setListStylePosition(String listStylePosition) throws DOMException {
		this.setProperty("list-style-position", listStylePosition, null);
	}


	@Override
	public String getListStyleType() {
		return getPropertyValueSimple("list-style-type");
	}


	@Override
	public void setListStyleType(String listStyleType) throws DOMException {
		this.setProperty("list-style-type", listStyleType, null);
	}


	/**
	 * Margin shorthand read as one key. The four side accessors that follow use their own keys and
	 * do not fall back to it.
	 */
	@Override
	public String getMargin() {
		return getPropertyValueSimple("margin");
	}


	@Override
	public void setMargin(String margin) throws DOMException {
		this.setProperty("margin", margin, null);
	}


	/**
	 * Side margin, no fallback to the margin shorthand.
	 */
	@Override
	public String getMarginTop() {
		return getPropertyValueSimple("margin-top");
	}


	@Override
	public void setMarginTop(String marginTop) throws DOMException {
		this.setProperty("margin-top", marginTop, null);
	}


	@Override
	public String getMarginRight() {
		return getPropertyValueSimple("margin-right");
	}


	@Override
	public void setMarginRight(String marginRight) throws DOMException {
		this.setProperty("margin-right", marginRight, null);
	}


	@Override
	public String getMarginBottom() {
		return getPropertyValueSimple("margin-bottom");
	}


	@Override
	public void setMarginBottom(String marginBottom) throws DOMException {
		this.setProperty("margin-bottom", marginBottom, null);
	}


	@Override
	public String getMarginLeft() {
		return getPropertyValueSimple("margin-left");
	}


	@Override
	public void setMarginLeft(String marginLeft) throws DOMException {
		this.setProperty("margin-left", marginLeft, null);
	}


	/**
	 * Always null, whatever was stored.
	 */
	@Override
	public String getMarkerOffset() {
		return null;
	}


	/**
	 * Discards the value without signalling anything to the caller.
	 */
	@Override
	public void setMarkerOffset(String markerOffset) throws DOMException {
	}


	/**
	 * Always null, like getMarkerOffset.
	 */
	@Override
	public String getMarks() {
		return null;
	}


	/**
	 * Ignores its argument.
	 */
	@Override
	public void setMarks(String marks) throws DOMException {
	}


	/**
	 * Maximum height, a plain key lookup; min and max constraints are not checked against each
	 * other here.
	 */
	@Override
	public String getMaxHeight() {
		return getPropertyValueSimple("max-height");
	}


	@Override
	public void setMaxHeight(String maxHeight) throws DOMException {
		this.setProperty("max-height", maxHeight, null);
	}


	@Override
	public String getMaxWidth() {
		return getPropertyValueSimple("max-width");
	}


	@Override
	public void setMaxWidth(String maxWidth) throws DOMException {
		this.setProperty("max-width", maxWidth, null);
	}


	/**
	 * Minimum height, again without any check against max-height.
	 */
	@Override
	public String getMinHeight() {
		return getPropertyValueSimple("min-height");
	}


	@Override
	public void setMinHeight(String minHeight) throws DOMException {
		this.setProperty("min-height", minHeight, null);
	}


	@Override
	public String getMinWidth() {
		return getPropertyValueSimple("min-width");
	}


	@Override
	public void setMinWidth(String minWidth) throws DOMException {
		this.setProperty("min-width", minWidth, null);
	}


	/**
	 * orphans and widows are integer-valued in CSS, but here both are strings, so a caller must
	 * parse them.
	 */
	@Override
	public String getOrphans() {
		return getPropertyValueSimple("orphans");
	}


	@Override
	public void setOrphans(String orphans) throws DOMException {
		this.setProperty("orphans", orphans, null);
	}


	/**
	 * Outline shorthand; outline-color, outline-style and outline-width are separate keys below.
	 */
	@Override
	public String getOutline() {
		return getPropertyValueSimple("outline");
	}


	@Override
	public void setOutline(String outline) throws DOMException {
		this.setProperty("outline", outline, null);
	}


	@Override
	public String getOutlineColor() {
		return getPropertyValueSimple("outline-color");
	}


	@Override
	public void setOutlineColor(String outlineColor) throws DOMException {
		this.setProperty("outline-color", outlineColor, null);
	}


	@Override
	public String getOutlineStyle() {
		return getPropertyValueSimple("outline-style");
	}


	@Override
	public void setOutlineStyle(String outlineStyle) throws DOMException {
		this.setProperty("outline-style", outlineStyle, null);
	}


	@Override
	public String getOutlineWidth() {
		return getPropertyValueSimple("outline-width");
	}


	@Override
	public void setOutlineWidth(String outlineWidth) throws DOMException {
		this.setProperty("outline-width", outlineWidth, null);
	}


	/**
	 * Single overflow key with no per-axis variants among these accessors.
	 */
	@Override
	public String getOverflow() {
		return getPropertyValueSimple("overflow");
	}


	@Override
	public void setOverflow(String overflow) throws DOMException {
		this.setProperty("overflow", overflow, null);
	}


	/**
	 * Padding shorthand. Like margin, its side accessors do not fall back to it.
	 */
	@Override
	public String getPadding() {
		return getPropertyValueSimple("padding");
	}


	@Override
	public void setPadding(String padding) throws DOMException {
		this.setProperty("padding", padding, null);
	}


	/**
	 * Side padding, no fallback to the padding shorthand.
	 */
	@Override
	public String getPaddingTop() {
		return getPropertyValueSimple("padding-top");
	}


	@Override
	public void setPaddingTop(String paddingTop) throws DOMException {
		this.setProperty("padding-top", paddingTop, null);
	}


	@Override
	public String getPaddingRight() {
		return getPropertyValueSimple("padding-right");
	}


	@Override
	public void setPaddingRight(String paddingRight) throws DOMException {
		this.setProperty("padding-right", paddingRight, null);
	}


	@Override
	public String getPaddingBottom() {
		return getPropertyValueSimple("padding-bottom");
	}


	@Override
	public void setPaddingBottom(String paddingBottom) throws DOMException {
		this.setProperty("padding-bottom", paddingBottom, null);
	}


	@Override
	public String getPaddingLeft() {
		return getPropertyValueSimple("padding-left");
	}


	@Override
	public void setPaddingLeft(String paddingLeft) throws DOMException {
		this.setProperty("padding-left", paddingLeft, null);
	}


	/**
	 * Always null, whatever was stored.
	 */
	@Override
	public String getPage() {
		return null;
	}


	/**
	 * Ignores its argument.
	 */
	@Override
	public void setPage(String page) throws DOMException {
	}


	/**
	 * Reads through getBreakAfter, so it reports the "break-after" key, while the setter below
	 * stores "page-break-after". Unless the subclass maps one key onto the other,
	 * setPageBreakAfter("always") followed by this getter returns the stored break-after value,
	 * not "always".
	 */
	@Override
	public String getPageBreakAfter() {
		
		return getBreakAfter();
	}


	/**
	 * Stores under the legacy key "page-break-after", not under "break-after", which the matching
	 * getter reads.
	 */
	@Override
	public void setPageBreakAfter(String pageBreakAfter) throws DOMException {
		this.setProperty("page-break-after", pageBreakAfter, null);
	}


	/**
	 * Same indirection as getPageBreakAfter: it answers from "break-before" through
	 * getBreakBefore.
	 */
	@Override
	public String getPageBreakBefore() {
		return getBreakBefore();
	}


	/**
	 * Writes "page-break-before", a different key from the one its getter reads.
	 */
	@Override
	public void setPageBreakBefore(String pageBreakBefore) throws DOMException {
		this.setProperty("page-break-before", pageBreakBefore, null);
	}


	/**
	 * Answers from "break-inside" through getBreakInside.
	 */
	@Override
	public String getPageBreakInside() {
		return getBreakInside();
	}


	/**
	 * Writes "page-break-inside", a different key from the one its getter reads.
	 */
	@Override
	public void setPageBreakInside(String pageBreakInside) throws DOMException {
		this.setProperty("page-break-inside", pageBreakInside, null);
	}


	/**
	 * Also serves getPageBreakAfter and, in computed declarations, getRoColumnBreakAfter, so an
	 * override here changes all three results.
	 */
	@Override
	public String getBreakAfter() {
		return getPropertyValueSimple("break-after");
	}


	@Override
	public void setBreakAfter(String breakAfter) throws DOMException {
		this.setProperty("break-after", breakAfter, null);
	}


	/**
	 * Shared source for getPageBreakBefore and, in computed declarations, getRoColumnBreakBefore.
	 */
	@Override
	public String getBreakBefore() {
		return getPropertyValueSimple("break-before");
	}


	@Override
	public void setBreakBefore(String breakBefore) throws DOMException {
		this.setProperty("break-before", breakBefore, null);
	}


	/**
	 * Also backs getPageBreakInside.
	 */
	@Override
	public String getBreakInside() {
		return getPropertyValueSimple("break-inside");
	}


	@Override
	public void setBreakInside(String breakInside) throws DOMException {
		this.setProperty("break-inside", breakInside, null);
	}


	/**
	 * Always null, like the other pause accessors.
	 */
	@Override
	public String getPause() {
		return null;
	}


	/**
	 * Ignores its argument, as do setPauseAfter and setPauseBefore.
	 */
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
	 * Always null, like the other pitch accessors.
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
	 * Always null, whatever was stored.
	 */
	@Override
	public String getPlayDuring() {
		return null;
	}


	@Override
	public void setPlayDuring(String playDuring) throws DOMException {
	}


	/**
	 * Positioning scheme, read under its own key.
	 */
	@Override
	public String getPosition() {
		return getPropertyValueSimple("position");
	}


	@Override
	public void setPosition(String position) throws DOMException {
		this.setProperty("position", position, null);
	}


	/**
	 * Quote pairs come back as one string, in their stored form.
	 */
	@Override
	public String getQuotes() {
		return getPropertyValueSimple("quotes");
	}


	@Override
	public void setQuotes(String quotes) throws DOMException {
		this.setProperty("quotes", quotes, null);
	}


	/**
	 * Always null, whatever was stored.
	 */
	@Override
	public String getRichness() {
		return null;
	}


	@Override
	public void setRichness(String richness) throws DOMException {
	}


	/**
	 * Offset property like top, bottom and left; a plain key lookup.
	 */
	@Override
	public String getRight() {
		return getPropertyValueSimple("right");
	}


	@Override
	public void setRight(String right) throws DOMException {
		this.setProperty("right", right, null);
	}


	/**
	 * Always null: this size accessor never reaches the declaration.
	 */
	@Override
	public String getSize() {
		return null;
	}


	/**
	 * Ignores its argument.
	 */
	@Override
	public void setSize(String size) throws DOMException {
	}


	/**
	 * Always null, like every speak* getter that follows.
	 */
	@Override
	public String getSpeak() {
		return null;
	}


	/**
	 * Ignores its argument, as do the speak* setters that follow.
	 */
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
	 * Always null, whatever was stored.
	 */
	@Override
	public String getSpeechRate() {
		return null;
	}


	@Override
	public void setSpeechRate(String speechRate) throws DOMException {
	}


	/**
	 * Always null, whatever was stored.
	 */
	@Override
	public String getStress() {
		return null;
	}


	@Override
	public void setStress(String stress) throws DOMException {
	}


	/**
	 * Table layout mode, a plain key lookup.
	 */
	@Override
	public String getTableLayout() {
		return getPropertyValueSimple("table-layout");
	}


	@Override
	public void setTableLayout(String tableLayout) throws DOMException {
		this.setProperty("table-layout", tableLayout, null);
	}


	/**
	 * text-align is read directly. The -ro-text-align-last accessor near the end of the class is a
	 * separate key and is not derived from it.
	 */
	@Override
	public String getTextAlign() {
		return getPropertyValueSimple("text-align");
	}


	@Override
	public void setTextAlign(String textAlign) throws DOMException {
		this.setProperty("text-align", textAlign, null);
	}


	/**
	 * Text decoration keywords come back as one string.
	 */
	@Override
	public String getTextDecoration() {
		return getPropertyValueSimple("text-decoration");
	}


	@Override
	public void setTextDecoration(String textDecoration) throws DOMException {
		this.setProperty("text-decoration", textDecoration, null);
	}


	@Override
	public String getTextIndent() {
		return getPropertyValueSimple("text-indent");
	}


	@Override
	public void setTextIndent(String textIndent) throws DOMException {
		this.setProperty("text-indent", textIndent, null);
	}


	/**
	 * Shadow lists come back as one string, commas included.
	 */
	@Override
	public String getTextShadow() {
		return getPropertyValueSimple("text-shadow");
	}


	@Override
	public void setTextShadow(String textShadow) throws DOMException {
		this.setProperty("text-shadow", textShadow, null);
	}


	/**
	 * Text transform keyword, read under its own key.
	 */
	@Override
	public String getTextTransform() {
		return getPropertyValueSimple("text-transform");
	}


	@Override
	public void setTextTransform(String textTransform) throws DOMException {
		this.setProperty("text-transform", textTransform, null);
	}


	/**
	 * Offset property, read as stored text.
	 */
	@Override
	public String getTop() {
		return getPropertyValueSimple("top");
	}


	@Override
	public void setTop(String top) throws DOMException {
		this.setProperty("top", top, null);
	}


	/**
	 * Bidirectional embedding keyword, read under its own key.
	 */
	@Override
	public String getUnicodeBidi() {
		return getPropertyValueSimple("unicode-bidi");
	}


	@Override
	public void setUnicodeBidi(String unicodeBidi) throws DOMException {
		this.setProperty("unicode-bidi", unicodeBidi, null);
	}


	/**
	 * Either a keyword or a length comes back as text.
	 */
	@Override
	public String getVerticalAlign() {
		return getPropertyValueSimple("vertical-align");
	}


	@Override
	public void setVerticalAlign(String verticalAlign) throws DOMException {
		this.setProperty("vertical-align", verticalAlign, null);
	}


	/**
	 * Visibility keyword, read under its own key.
	 */
	@Override
	public String getVisibility() {
		return getPropertyValueSimple("visibility");
	}


	@Override
	public void setVisibility(String visibility) throws DOMException {
		this.setProperty("visibility", visibility, null);
	}


	/**
	 * Always null, whatever was stored.
	 */
	@Override
	public String getVoiceFamily() {
		return null;
	}


	@Override
	public void setVoiceFamily(String voiceFamily) throws DOMException {
	}


	/**
	 * Always null, whatever was stored.
	 */
	@Override
	public String getVolume() {
		return null;
	}


	@Override
	public void setVolume(String volume) throws DOMException {
	}


	/**
	 * White-space handling keyword, read under its own key.
	 */
	@Override
	public String getWhiteSpace() {
		return getPropertyValueSimple("white-space");
	}


	@Override
	public void setWhiteSpace(String whiteSpace) throws DOMException {
		this.setProperty("white-space", whiteSpace, null);
	}


	@Override
	public String getWidows() {
		return getPropertyValueSimple("widows");
	}


	@Override
	public void setWidows(String widows) throws DOMException {
		this.setProperty("widows", widows, null);
	}


	/**
	 * Box width as stored text, no computation against the containing block.
	 */
	@Override
	public String getWidth() {
		return getPropertyValueSimple("width");
	}


	@Override
	public void setWidth(String width) throws DOMException {
		this.setProperty("width", width, null);
	}


	@Override
	public String getWordSpacing() {
		return getPropertyValueSimple("word-spacing");
	}


	@Override
	public void setWordSpacing(String wordSpacing) throws DOMException {
		this.setProperty("word-spacing", wordSpacing, null);
	}


	/**
	 * Returns "auto" or integer text unchanged; callers must parse it to compare stacking order.
	 */
	@Override
	public String getZIndex() {
		return getPropertyValueSimple("z-index");
	}


	@Override
	public void setZIndex(String zIndex) throws DOMException {
		this.setProperty("z-index", zIndex, null);
	}


	/**
	 * Second getter for the "float" key. It returns the same value as getCssFloat, because both
	 * look up the same name.
	 */
	@Override
	public String getFloat() {
		return getPropertyValueSimple("float");
	}


	/**
	 * The parameter name differs from the method's, but it writes the same "float" key as
	 * setCssFloat, so a later call through either setter is what both getters report.
	 */
	@Override
	public void setFloat(String cssFloat) throws DOMException {
		this.setProperty("float", cssFloat, null);
	}


	/**
	 * From here on, the accessors cover properties beyond CSS2 and follow the same lookup and
	 * setProperty pattern.
	 */
	@Override
	public String getBackgroundSize() {
		return getPropertyValueSimple("background-size");
	}


	@Override
	public void setBackgroundSize(String backgroundSize) throws DOMException {
		this.setProperty("background-size", backgroundSize, null);
	}


	/**
	 * Radius shorthand. The four corner accessors below use their own keys and are not combined
	 * here.
	 */
	@Override
	public String getBorderRadius() {
		return getPropertyValueSimple("border-radius");
	}


	@Override
	public void setBorderRadius(String borderRadius) throws DOMException {
		this.setProperty("border-radius", borderRadius, null);
	}


	/**
	 * Corner radius longhand, no fallback to border-radius.
	 */
	@Override
	public String getBorderTopRightRadius() {
		return getPropertyValueSimple("border-top-right-radius");
	}


	@Override
	public void setBorderTopRightRadius(String borderTopRightRadius) throws DOMException {
		this.setProperty("border-top-right-radius", borderTopRightRadius, null);
	}


	@Override
	public String getBorderBottomRightRadius() {
		return getPropertyValueSimple("border-bottom-right-radius");
	}


	@Override
	public void setBorderBottomRightRadius(String borderBottomRightRadius) throws DOMException {
		this.setProperty("border-bottom-right-radius", borderBottomRightRadius, null);
	}


	@Override
	public String getBorderBottomLeftRadius() {
		return getPropertyValueSimple("border-bottom-left-radius");
	}


	@Override
	public void setBorderBottomLeftRadius(String borderBottomLeftRadius) throws DOMException {
		this.setProperty("border-bottom-left-radius", borderBottomLeftRadius, null);
	}


	@Override
	public String getBorderTopLeftRadius() {
		return getPropertyValueSimple("border-top-left-radius");
	}


	@Override
	public void setBorderTopLeftRadius(String borderTopLeftRadius) throws DOMException {
		this.setProperty("border-top-left-radius", borderTopLeftRadius, null);
	}


	/**
	 * hyphens and the hyphenate-* accessors after it are independent keys; none of them reads
	 * another.
	 */
	@Override
	public String getHyphens() {
		return getPropertyValueSimple("hyphens");
	}


	@Override
	public void setHyphens(String hyphens) throws DOMException {
		this.setProperty("hyphens", hyphens, null);
	}


	/**
	 * Returned as stored, typically resource references, without resolving them.
	 */
	@Override
	public String getHyphenateResource() {
		return getPropertyValueSimple("hyphenate-resource");
	}


	@Override
	public void setHyphenateResource(String hyphenateResource) throws DOMException {
		this.setProperty("hyphenate-resource", hyphenateResource, null);
	}


	/**
	 * Hyphenation limit, returned as text; no numeric parsing happens here.
	 */
	@Override
	public String getHyphenateBefore() {
		return getPropertyValueSimple("hyphenate-before");
	}


	@Override
	public void setHyphenateBefore(String hyphenateBefore) throws DOMException {
		this.setProperty("hyphenate-before", hyphenateBefore, null);
	}


	@Override
	public String getHyphenateAfter() {
		return getPropertyValueSimple("hyphenate-after");
	}


	@Override
	public void setHyphenateAfter(String hyphenateAfter) throws DOMException {
		this.setProperty("hyphenate-after", hyphenateAfter, null);
	}


	/**
	 * Hyphen character value, returned exactly as stored.
	 */
	@Override
	public String getHyphenateCharacter() {
		return getPropertyValueSimple("hyphenate-character");
	}


	@Override
	public void setHyphenateCharacter(String hyphenateCharacter) throws DOMException {
		this.setProperty("hyphenate-character", hyphenateCharacter, null);
	}


	/**
	 * string-set value, returned as one string.
	 */
	@Override
	public String getStringSet() {
		return getPropertyValueSimple("string-set");
	}


	@Override
	public void setStringSet(String stringSet) throws DOMException {
		this.setProperty("string-set", stringSet, null);
	}


	/**
	 * word-wrap and overflow-wrap are stored under separate keys here, so setting one is not
	 * visible through the other's getter.
	 */
	@Override
	public String getWordWrap() {
		return getPropertyValueSimple("word-wrap");
	}


	@Override
	public void setWordWrap(String wordWrap) throws DOMException {
		this.setProperty("word-wrap", wordWrap, null);
	}


	/**
	 * overflow-wrap is read independently of word-wrap.
	 */
	@Override
	public String getOverflowWrap() {
		return getPropertyValueSimple("overflow-wrap");
	}


	@Override
	public void setOverflowWrap(String overflowWrap) throws DOMException {
		this.setProperty("overflow-wrap", overflowWrap, null);
	}


	/**
	 * The key is the bare "top-left", without a margin prefix, even though the parameter names
	 * below use one. Every page-margin-box accessor through bottom-right-corner follows this
	 * pattern.
	 */
	@Override
	public String getTopLeft() {
		return getPropertyValueSimple("top-left");
	}


	@Override
	public void setTopLeft(String marginTopLeft) throws DOMException {
		this.setProperty("top-left", marginTopLeft, null);
	}


	@Override
	public String getTopLeftCorner() {
		return getPropertyValueSimple("top-left-corner");
	}


	@Override
	public void setTopLeftCorner(String marginTopLeftCorner) throws DOMException {
		this.setProperty("top-left-corner", marginTopLeftCorner, null);
	}


	@Override
	public String getTopCenter() {
		return getPropertyValueSimple("top-center");
	}


	@Override
	public void setTopCenter(String marginTopCenter) throws DOMException {
		this.setProperty("top-center", marginTopCenter, null);
	}


	@Override
	public String getTopRight() {
		return getPropertyValueSimple("top-right");
	}


	@Override
	public void setTopRight(String marginTopRight) throws DOMException {
		this.setProperty("top-right", marginTopRight, null);
	}


	@Override
	public String getTopRightCorner() {
		return getPropertyValueSimple("top-right-corner");
	}


	@Override
	public void setTopRightCorner(String marginTopRightCorner) throws DOMException {
		this.setProperty("top-right-corner", marginTopRightCorner, null);
	}


	/**
	 * Side margin-box names put the side first, as in "left-top", "left-middle" and "left-bottom".
	 */
	@Override
	public String getLeftTop() {
		return getPropertyValueSimple("left-top");
	}


	@Override
	public void setLeftTop(String marginLeftTop) throws DOMException {
		this.setProperty("left-top", marginLeftTop, null);
	}


	@Override
	public String getLeftMiddle() {
		return getPropertyValueSimple("left-middle");
	}


	@Override
	public void setLeftMiddle(String marginLeftMiddle) throws DOMException {
		this.setProperty("left-middle", marginLeftMiddle, null);
	}


	@Override
	public String getLeftBottom() {
		return getPropertyValueSimple("left-bottom");
	}


	@Override
	public void setLeftBottom(String marginLeftBottom) throws DOMException {
		this.setProperty("left-bottom", marginLeftBottom, null);
	}


	/**
	 * Right-side margin boxes use the same side-first keys.
	 */
	@Override
	public String getRightTop() {
		return getPropertyValueSimple("right-top");
	}


	@Override
	public void setRightTop(String marginRightTop) throws DOMException {
		this.setProperty("right-top", marginRightTop, null);
	}


	@Override
	public String getRightMiddle() {
		return getPropertyValueSimple("right-middle");
	}


	@Override
	public void setRightMiddle(String marginRightMiddle) throws DOMException {
		this.setProperty("right-middle", marginRightMiddle, null);
	}


	@Override
	public String getRightBottom() {
		return getPropertyValueSimple("right-bottom");
	}


	@Override
	public void setRightBottom(String marginRightBottom) throws DOMException {
		this.setProperty("right-bottom", marginRightBottom, null);
	}


	/**
	 * Bottom margin boxes, including the corner variants, use bare keys as well.
	 */
	@Override
	public String getBottomLeft() {
		return getPropertyValueSimple("bottom-left");
	}


	@Override
	public void setBottomLeft(String marginBottomLeft) throws DOMException {
		this.setProperty("bottom-left", marginBottomLeft, null);
	}


	@Override
	public String getBottomLeftCorner() {
		return getPropertyValueSimple("bottom-left-corner");
	}


	@Override
	public void setBottomLeftCorner(String marginBottomLeftCorner) throws DOMException {
		this.setProperty("bottom-left-corner", marginBottomLeftCorner, null);
	}


	@Override
	public String getBottomCenter() {
		return getPropertyValueSimple("bottom-center");
	}


	@Override
	public void setBottomCenter(String marginBottomCenter) throws DOMException {
		this.setProperty("bottom-center", marginBottomCenter, null);
	}


	@Override
	public String getBottomRight() {
		return getPropertyValueSimple("bottom-right");
	}


	@Override
	public void setBottomRight(String marginBottomRight) throws DOMException {
		this.setProperty("bottom-right", marginBottomRight, null);
	}


	@Override
	public String getBottomRightCorner() {
		return getPropertyValueSimple("bottom-right-corner");
	}


	@Override
	public void setBottomRightCorner(String marginBottomRightCorner) throws DOMException {
		this.setProperty("bottom-right-corner", marginBottomRightCorner, null);
	}


	/**
	 * Read under the bare key "src" as a plain text lookup.
	 */
	@Override
	public String getSrc() {
		return getPropertyValueSimple("src");
	}


	@Override
	public void setSrc(String src) throws DOMException {
		this.setProperty("src", src, null);
	}


	/**
	 * Also the computed-declaration answer for getRoTransform, so one stored transform serves both
	 * accessors there.
	 */
	@Override
	public String getTransform() {
		return getPropertyValueSimple("transform");
	}


	@Override
	public void setTransform(String transform) throws DOMException {
		this.setProperty("transform", transform, null);
	}


	/**
	 * Backs getRoTransformOrigin in computed declarations.
	 */
	@Override
	public String getTransformOrigin() {
		return getPropertyValueSimple("transform-origin");
	}


	@Override
	public void setTransformOrigin(String transformOrigin) throws DOMException {
		this.setProperty("transform-origin", transformOrigin, null);
	}


	/**
	 * Backs getRoTransformStyle in computed declarations.
	 */
	@Override
	public String getTransformStyle() {
		return getPropertyValueSimple("transform-style");
	}


	@Override
	public void setTransformStyle(String transformStyle) throws DOMException {
		this.setProperty("transform-style", transformStyle, null);
	}


	/**
	 * This and the other column accessors that follow are what the -ro- column getters return when
	 * this is a ComputedCSSStyleDeclaration.
	 */
	@Override
	public String getColumnWidth() {
		return getPropertyValueSimple("column-width");
	}


	@Override
	public void setColumnWidth(String columnWidth) throws DOMException {
		this.setProperty("column-width", columnWidth, null);
	}


	@Override
	public String getColumnCount() {
		return getPropertyValueSimple("column-count");
	}


	@Override
	public void setColumnCount(String columnCount) throws DOMException {
		this.setProperty("column-count", columnCount, null);
	}


	/**
	 * Columns shorthand, read as one key; column-width and column-count are not merged into it
	 * here.
	 */
	@Override
	public String getColumns() {
		return getPropertyValueSimple("columns");
	}


	@Override
	public void setColumns(String columns) throws DOMException {
		this.setProperty("columns", columns, null);
	}


	@Override
	public String getColumnGap() {
		return getPropertyValueSimple("column-gap");
	}


	@Override
	public void setColumnGap(String columnGap) throws DOMException {
		this.setProperty("column-gap", columnGap, null);
	}


	@Override
	public String getColumnRuleWidth() {
		return getPropertyValueSimple("column-rule-width");
	}


	@Override
	public void setColumnRuleWidth(String columnRuleWidth) throws DOMException {
		this.setProperty("column-rule-width", columnRuleWidth, null);
	}


	@Override
	public String getColumnRuleStyle() {
		return getPropertyValueSimple("column-rule-style");
	}


	@Override
	public void setColumnRuleStyle(String columnRuleStyle) throws DOMException {
		this.setProperty("column-rule-style", columnRuleStyle, null);
	}


	@Override
	public String getColumnRuleColor() {
		return getPropertyValueSimple("column-rule-color");
	}


	@Override
	public void setColumnRuleColor(String columnRuleColor) throws DOMException {
		this.setProperty("column-rule-color", columnRuleColor, null);
	}


	/**
	 * Column rule shorthand, separate from its width, style and color keys.
	 */
	@Override
	public String getColumnRule() {
		return getPropertyValueSimple("column-rule");
	}


	@Override
	public void setColumnRule(String columnRule) throws DOMException {
		this.setProperty("column-rule", columnRule, null);
	}


	@Override
	public String getColumnSpan() {
		return getPropertyValueSimple("column-span");
	}


	@Override
	public void setColumnSpan(String columnSpan) throws DOMException {
		this.setProperty("column-span", columnSpan, null);
	}


	/**
	 * Column fill keyword, read under its own key; also returned by getRoColumnFill in computed
	 * declarations.
	 */
	@Override
	public String getColumnFill() {
		return getPropertyValueSimple("column-fill");
	}


	@Override
	public void setColumnFill(String columnFill) throws DOMException {
		this.setProperty("column-fill", columnFill, null);
	}


	/**
	 * The parameter named priority here is the property's value, stored under "-ro-priority". It
	 * is unrelated to setProperty's third argument, which stays null.
	 */
	@Override
	public String getRoPriority() {
		return getPropertyValueSimple("-ro-priority");
	}


	@Override
	public void setRoPriority(String priority) throws DOMException {
		this.setProperty("-ro-priority", priority, null);
	}


	/**
	 * A plain lookup of "-ro-replacedelement", unlike the -ro- column accessors further down,
	 * which have a computed branch.
	 */
	@Override
	public String getRoReplacedelement() {
		return getPropertyValueSimple("-ro-replacedelement");
	}


	@Override
	public void setRoReplacedelement(String replacedelement) throws DOMException {
		this.setProperty("-ro-replacedelement", replacedelement, null);
	}


	/**
	 * Stored and read under its own key with no computed-style redirection.
	 */
	@Override
	public String getRoPassdownStyles() {
		return getPropertyValueSimple("-ro-passdown-styles");
	}


	@Override
	public void setRoPassdownStyles(String passdownStyles) throws DOMException {
		this.setProperty("-ro-passdown-styles", passdownStyles, null);
	}


	/**
	 * Returned as text, for example a keyword, not as a boolean.
	 */
	@Override
	public String getRoBookmarksEnabled() {
		return getPropertyValueSimple("-ro-bookmarks-enabled");
	}


	@Override
	public void setRoBookmarksEnabled(String bookmarksEnabled) throws DOMException {
		this.setProperty("-ro-bookmarks-enabled", bookmarksEnabled, null);
	}


	/**
	 * Branches on the runtime type. A ComputedCSSStyleDeclaration answers from the standard
	 * "column-width" through getColumnWidth, and any other declaration reads the prefixed
	 * "-ro-column-width" key. So on a computed declaration, a value stored only under the prefixed
	 * key is not what this returns.
	 */
	@Override
	public String getRoColumnWidth() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnWidth();
		} else {
			return getPropertyValueSimple("-ro-column-width");
		}
	}


	/**
	 * Always writes the prefixed key, even on a computed declaration, whose getter reads
	 * "column-width" instead.
	 */
	@Override
	public void setRoColumnWidth(String roColumnWidth) throws DOMException {
		this.setProperty("-ro-column-width", roColumnWidth, null);
	}


	/**
	 * Same runtime-type branch as getRoColumnWidth: column-count for computed declarations,
	 * "-ro-column-count" otherwise.
	 */
	@Override
	public String getRoColumnCount() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnCount();
		} else {
			return getPropertyValueSimple("-ro-column-count");
		}
	}


	@Override
	public void setRoColumnCount(String roColumnCount) throws DOMException {
		this.setProperty("-ro-column-count", roColumnCount, null);
	}


	/**
	 * A computed declaration reports the columns shorthand; any other declaration reports its own
	 * prefixed entry.
	 */
	@Override
	public String getRoColumns() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumns();
		} else {
			return getPropertyValueSimple("-ro-columns");
		}
	}


	@Override
	public void setRoColumns(String roColumns) throws DOMException {
		this.setProperty("-ro-columns", roColumns, null);
	}


	/**
	 * Column gap follows the same two-way branch.
	 */
	@Override
	public String getRoColumnGap() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnGap();
		} else {
			return getPropertyValueSimple("-ro-column-gap");
		}
	}


	@Override
	public void setRoColumnGap(String roColumnGap) throws DOMException {
		this.setProperty("-ro-column-gap", roColumnGap, null);
	}


	/**
	 * Rule width follows the same two-way branch.
	 */
	@Override
	public String getRoColumnRuleWidth() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnRuleWidth();
		} else {
			return getPropertyValueSimple("-ro-column-rule-width");
		}
	}


	@Override
	public void setRoColumnRuleWidth(String roColumnRuleWidth) throws DOMException {
		this.setProperty("-ro-column-rule-width", roColumnRuleWidth, null);
	}


	/**
	 * Rule style follows the same two-way branch.
	 */
	@Override
	public String getRoColumnRuleStyle() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnRuleStyle();
		} else {
			return getPropertyValueSimple("-ro-column-rule-style");
		}
	}


	@Override
	public void setRoColumnRuleStyle(String roColumnRuleStyle) throws DOMException {
		this.setProperty("-ro-column-rule-style", roColumnRuleStyle, null);
	}


	/**
	 * Rule color follows the same two-way branch.
	 */
	@Override
	public String getRoColumnRuleColor() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnRuleColor();
		} else {
			return getPropertyValueSimple("-ro-column-rule-color");
		}
	}


	@Override
	public void setRoColumnRuleColor(String roColumnRuleColor) throws DOMException {
		this.setProperty("-ro-column-rule-color", roColumnRuleColor, null);
	}


	/**
	 * A computed declaration reports the column-rule shorthand; any other declaration reports the
	 * prefixed key.
	 */
	@Override
	public String getRoColumnRule() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnRule();
		} else {
			return getPropertyValueSimple("-ro-column-rule");
		}
	}


	@Override
	public void setRoColumnRule(String roColumnRule) throws DOMException {
		this.setProperty("-ro-column-rule", roColumnRule, null);
	}


	/**
	 * Translates for computed declarations instead of passing the value through. Only "column"
	 * becomes "always" and "avoid" stays "avoid"; everything else, for example "page" or "auto",
	 * becomes "auto". Non-computed declarations return "-ro-column-break-before" untranslated.
	 */
	@Override
	public String getRoColumnBreakBefore() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			// Must be non-null here, because the comparisons below call equals on it and would
			// throw NullPointerException.
			String value = getBreakBefore();
			// A column break in the standard property corresponds to the prefixed value "always".
			if (value.equals("column")) {
				return "always";
			} else if (value.equals("avoid")) {
				// avoid maps to itself; a page-level "avoid-page", for example, falls through to
				// "auto".
				return "avoid";
			} else {
				// Catch-all: "page", "left", "right", "auto" and any other text all report "auto".
				return "auto";
			}
		} else {
			// Prefixed value, returned exactly as stored, with no mapping.
			return getPropertyValueSimple("-ro-column-break-before");
		}
	}


	@Override
	public void setRoColumnBreakBefore(String roColumnBreakBefore) throws DOMException {
		this.setProperty("-ro-column-break-before", roColumnBreakBefore, null);
	}


	/**
	 * Mirror of getRoColumnBreakBefore using getBreakAfter: "column" gives "always", "avoid" gives
	 * "avoid", and anything else gives "auto". A null from getBreakAfter would throw at equals.
	 */
	@Override
	public String getRoColumnBreakAfter() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			String value = getBreakAfter();
			if (value.equals("column")) {
				return "always";
			} else if (value.equals("avoid")) {
				return "avoid";
			} else {
				return "auto";
			}
		} else {
			return getPropertyValueSimple("-ro-column-break-after");
		}
	}


	/**
	 * Writes the prefixed key only; it does not write break-after, which is what the computed
	 * getter reads.
	 */
	@Override
	public void setRoColumnBreakAfter(String roColumnBreakAfter) throws DOMException {
		this.setProperty("-ro-column-break-after", roColumnBreakAfter, null);
	}


	/**
	 * Span value, using the same two-way branch as the other column accessors.
	 */
	@Override
	public String getRoColumnSpan() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnSpan();
		} else {
			return getPropertyValueSimple("-ro-column-span");
		}
	}


	@Override
	public void setRoColumnSpan(String roColumnSpan) throws DOMException {
		this.setProperty("-ro-column-span", roColumnSpan, null);
	}


	/**
	 * Fill value, using the same two-way branch.
	 */
	@Override
	public String getRoColumnFill() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getColumnFill();
		} else {
			return getPropertyValueSimple("-ro-column-fill");
		}
	}


	@Override
	public void setRoColumnFill(String roColumnFill) throws DOMException {
		this.setProperty("-ro-column-fill", roColumnFill, null);
	}


	/**
	 * A computed declaration reports "transform" through getTransform; any other declaration
	 * reports "-ro-transform".
	 */
	@Override
	public String getRoTransform() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getTransform();
		} else {
			return getPropertyValueSimple("-ro-transform");
		}
	}


	@Override
	public void setRoTransform(String roTransform) throws DOMException {
		this.setProperty("-ro-transform", roTransform, null);
	}


	/**
	 * Origin value, using the same two-way branch as getRoTransform.
	 */
	@Override
	public String getRoTransformOrigin() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getTransformOrigin();		
		} else {
			return getPropertyValueSimple("-ro-transform-origin");
		}
	}


	@Override
	public void setRoTransformOrigin(String roTransformOrigin) throws DOMException {
		this.setProperty("-ro-transform-origin", roTransformOrigin, null);
	}


	/**
	 * Style value, using the same two-way branch as getRoTransform.
	 */
	@Override
	public String getRoTransformStyle() {
		if (this instanceof ComputedCSSStyleDeclaration) {
			return getTransformStyle();
		} else {
			return getPropertyValueSimple("-ro-transform-style");
		}
	}


	@Override
	public void setRoTransformStyle(String roTransformStyle) throws DOMException {
		this.setProperty("-ro-transform-style", roTransformStyle, null);
	}


	/**
	 * Unlike the column and transform -ro- getters above, this has no computed branch and always
	 * reads the prefixed key.
	 */
	@Override
	public String getRoTextAlignLast() {
		return getPropertyValueSimple("-ro-text-align-last");
	}


	@Override
	public void setRoTextAlignLast(String roTextAlignLast) throws DOMException {
		this.setProperty("-ro-text-align-last", roTextAlignLast, null);
	}
	
	/**
	 * Bookmark level as text, for example a number or keyword, stored under the prefixed key with
	 * no computed branch.
	 */
	@Override
	public String getRoPdfBookmarkLevel() {
		return getPropertyValueSimple("-ro-pdf-bookmark-level");
	}

	/**
	 * Uses the same null-priority setProperty pattern as the other setters.
	 */
	@Override
	public void setRoPdfBookmarkLevel(String roPdfBookmarkLevel)
			throws DOMException {
		this.setProperty("-ro-pdf-bookmark-level", roPdfBookmarkLevel, null);
	}


	/**
	 * Alternative text, read as stored under "-ro-alt-text".
	 */
	@Override
	public String getRoAltText() {
		return getPropertyValueSimple("-ro-alt-text");
	}


	@Override
	public void setRoAltText(String roAltText) throws DOMException {
		this.setProperty("-ro-alt-text", roAltText, null);
	}
	
	/**
	 * Tag type, read under its own key with no translation.
	 */
	@Override
	public String getRoPdfTagType() {
		return getPropertyValueSimple("-ro-pdf-tag-type");
	}


	@Override
	public void setRoPdfTagType(String roPdfTagType) throws DOMException {
		this.setProperty("-ro-pdf-tag-type", roPdfTagType, null);
	}
}
