package com.dallator.xml.core.view.marker;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Symbol drawn beside a layout box. applyStyle must run before layout, because layout places the
 * marker using the width, height and glyph offsets that applyStyle measures.
 */
public final class AnchorMarker {
	/**
	 * Padding in pixels around the visible glyphs of the marker.
	 */
	private static final int PADDING = 2;
	/**
	 * Default AnchorMarker symbol (U+2693, anchor)
	 */
	private static final String DEFAULT_SYMBOL = "\u2693";

	protected Color markerColor;
	protected String markerString;

	protected float originX, originY;
	protected float width, height;
	protected float glyphOffsetX, glyphOffsetY;
	protected float offsetX, offsetY;
	protected LayoutBox box;

	// XXX don't forget to invalidate!
	protected RenderableFont font;
	protected boolean measured = false;
	/**
	 * The notional <em>marker area</em>, including padding of 2 pixels on each side.
	 */
	protected FloatRect paddedBounds;
	/** The <em>text area</em>. */
	protected FloatRect textBounds;

	public AnchorMarker(LayoutBox target) {
		this.box = target;
	}

	public void detach() {
		box = null;
	}

	public final Color getMarkerColor() {
		return markerColor;
	}

	// Returns x of actual glyphs, *not* notional marker and bounds.
	public float getX() {
		// After layout, originX already has glyphOffsetX subtracted. This is therefore the origin
		// to draw the glyph vector from, not the left edge of textBounds.
		return originX + offsetX;
	}

	// Returns y of actual glyphs, *not* notional marker and bounds.
	public float getY() {
		return originY + offsetY;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public String getMarkerString() {
		return markerString;
	}

	public AttributedString getAttributedText() {
		return attributedText;
	}

	public RenderableFont getFont() {
		if (font == null) {
			// Falls back to the box's own font while no marker font is set. This needs an attached
			// box, since detach() leaves box null.
			return box.getFontMetrics();
		}
		return font;
	}

	public FloatRect getTextBounds() {
		return textBounds;
	}

	public FloatRect getPaddedBounds() {
		return paddedBounds;
	}

	public boolean isAcceptedByFilter() {
		Element element = getBox().getElement();
		NodeFilter filter = getBox().getLayoutContext().getNodeFilter();
		// False when the box has no element or the context has no filter. Only FILTER_ACCEPT
		// counts, so FILTER_SKIP and FILTER_REJECT both refuse.
		return ((element != null) && (filter != null) && (filter.acceptNode(element) == NodeFilter.FILTER_ACCEPT));
	}

	public LayoutBox getBox() {
		return box;
	}

	public LayoutBox findAnchorBox() {
		// Find first anchor-able box, ie, before or after wrapping element.
		// (Specifically, excluding box itself, and including generated boxes.)
		// First look forwards, in tree-walking order
		LayoutBox child = findAnchor(box, false, true); // down or outward
		// Then look backwards
		if (child == null) {
			// The backward search runs only when nothing follows the box in tree order.
			child = findAnchor(box, true, true);
		}

		// Absolutely positioned boxes don't anchor the marker
		if (child == null || child.isAbsolutelyPositioned()) {
			child = null;
		}
		
		return child;
	}

	private LayoutBox findAnchor(LayoutBox from, boolean reverse, boolean preferSiblings) {
		// A generated box ends this branch of the search. That includes a generated parent reached
		// by stepping outward.
		if (from == null || from.isGenerated()) // generated box, it aint
			return null;

		LayoutBox child = null;
		if (preferSiblings) { // move to sibling, or outward if there is none
			child =  reverse ? from.getPrevVisibleSibling() : from.getNextVisibleSibling();
			// With no sibling, move to the parent and try its siblings; a null parent ends the
			// search. A sibling that is found is then searched inward.
			return (child == null) ? findAnchor(from.getParent(), reverse, true) : findAnchor(child, reverse, false);
		} else {
			// An isInline box yields its nearest scroll box, and an isInline2 box is the anchor
			// itself. Any other box descends to its first visible child, or its last one when
			// reverse.
			if (from.isInline()) {
				return from.findNearestScrollBox();
			} else if (from.isInline2()) {
				return from;
			} else { // continue inward
				child = reverse ? from.getLastVisibleChild() : from.getFirstVisibleChild();
				return findAnchor(child, reverse, false);
			}
		} 
	}

	public void layout(LayoutBox anchorBox) {
		if (anchorBox == null) {
			// Set offset out here to right margin
			FloatRect bounds = box.getBounds2();
			// With no anchor, the marker's right edge meets the box's intrinsic width. E.g.
			// bounds.x 100, intrinsic width 400 and marker width 12 give originX 488.
			originX = bounds.x + box.getIntrinsicWidth() - getWidth();
			originY = bounds.y + box.getTopInset();
		} else {
			originX = anchorBox.getMarginBoxX();
			// Outside table cells the marker is placed left of the anchor box
			if (!anchorBox.getParentBox().isTableCell()) {
				// Here the marker's right edge touches the anchor's margin box. E.g. margin x 50
				// and width 12 give 38; inside a table cell it stays at 50.
				originX = originX - getWidth();
			}
			originY = anchorBox.getMarginBoxY();
		}
		
		// The padded bounds are the bounds + 2 pixels on each side.
		if (paddedBounds == null) {
			paddedBounds = new FloatRect();
		}
		// E.g. x 38, y 20, width 12, height 14 give a padded rect of 36, 18, 16, 18.
		paddedBounds.setRect(getX() - PADDING, getY() - PADDING, getWidth() + 2 * PADDING, getHeight()
				+ 2 * PADDING);
		// The text bounds are the paddedBounds without the padding -- that is,
		// they contain the actual visible glyphs of the marker.
		if (textBounds == null) {
			textBounds = new FloatRect();
		}
		textBounds.setRect(getX(), getY(), getWidth(), getHeight());
		
		// This must come after both rectangles are set. The rectangles then hold the visible
		// glyphs, while originX/Y becomes the drawing origin, since the visual bounds are relative
		// to that origin.
		originX -= glyphOffsetX;
		originY -= glyphOffsetY;
	}

	/**
	 * A non-null argument overrides the cascaded symbol. Returns false when no symbol results;
	 * color, font, size and offsets are then left as they were. If neither argument nor property
	 * is set, the previous symbol is kept.
	 */
	public boolean applyStyle(ComputedValue markerString) {
		CascadedStyle boxInfo = box.getBoxInfo();

		// 1) marker string
		if (markerString == null) {
			markerString = boxInfo.getValue(CssProperty.RO_ANCHOR_MARKER_SYMBOL);
		}
		if (markerString != null) {
			if (markerString.isIdent()) {
				CssKeyword ident = markerString.getIdentValue();
				if (ident == CssKeyword.NONE) {
					this.markerString = null;
				} else if (ident == CssKeyword.AUTO) {
					this.markerString = DEFAULT_SYMBOL;
				} else {
					this.markerString = markerString.getStringValue();
				}
			} else if (markerString.isString()) { // a quoted string
				this.markerString = markerString.getStringValue();
			}
		}
		
		// without a marker string there is nothing to render
		if (TextUtils.isEmpty(this.markerString))
			return false;
		
		// 2) color
		ComputedValue markerColor = boxInfo.getValue(CssProperty.RO_ANCHOR_MARKER_COLOR);
		if (markerColor == null) {
			markerColor = boxInfo.getValue(CssProperty.COLOR);
		}
		if (markerColor != null) {
			this.markerColor = box.computeColor(markerColor);
			// When the color cannot be computed, the black spot color converted to a Color is
			// used.
			if (this.markerColor == null) {
				SpotColor2 blackSpotColor = getBox().getLayoutContext().getColorContext().getColorFactory().parseString(CssKeyword.BLACK.toString());
				this.markerColor = getBox().getLayoutContext().getColorContext().getColorConverter().cachedColor(blackSpotColor);
			}
		}

		// 3) font
		applyFontStyle(boxInfo);

		// 4) Marker-position
		FontRenderContext frc = box.getLayoutContext().getFontRenderContext();
		// Must follow applyFontStyle, because getFont returns the font chosen there. Visual bounds
		// measure the ink of the glyphs, not their advance.
		Rectangle2D bounds = getFont().createGlyphVector2(frc, getMarkerString()).getVisualBounds();
		glyphOffsetX = (float)bounds.getX();
		glyphOffsetY = (float)bounds.getY();
		width = (float)bounds.getWidth();
		height = (float)bounds.getHeight();
		ComputedValue position = boxInfo.getValue(CssProperty.RO_ANCHOR_MARKER_POSITION);
		if (position != null) {
			if (position.isValueList()) {
				// Only the first two items count: the first is x and the second is y. Non-absolute
				// lengths keep the previous offset, and a single length sets only offsetX.
				int count = Math.min(2, position.getItemCount());
				for (int i = 0; i < count; i++) {
					ComputedValue coord = position.getItemAt(i);
					if ((i == 0) && coord.isAbsoluteLength()) {
						offsetX = box.getLayoutContext().convertPx(coord.getFloatValue(CssUnit.PX));
					} else if ((i == 1) && coord.isAbsoluteLength()) {
						offsetY = box.getLayoutContext().convertPx(coord.getFloatValue(CssUnit.PX));
					}
				}
			} else if (position.isAbsoluteLength()) {
				offsetX = box.getLayoutContext().convertPx(position.getFloatValue(CssUnit.PX));
			}
		}
		
		// Rebuilt on every successful call so the foreground color and font match the latest
		// style.
		attributedText = new AttributedString(this.markerString);
		getAttributedText().addAttribute(TextAttribute.FOREGROUND, getMarkerColor());
		getAttributedText().addAttribute(TextAttribute.FONT, getFont());
		
		return true;
	}
	
	private void applyFontStyle(CascadedStyle boxInfo) {
		boolean fontChanged = false;
		ViewRoot viewRoot = box.getLayoutContext();
		// Without a layout context the font stays unchanged.
		if (viewRoot == null) {
			return;
		}
		
		FontContext ctx = box.getLayoutContext().getFontContext();
		
		ComputedValue fontSizeCssValue = boxInfo.getValue(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE);
		float fontSize;
		if (fontSizeCssValue != null && fontSizeCssValue.isAbsoluteLength()) {
			fontSize = viewRoot.convertPx(fontSizeCssValue.getFloatValue(CssUnit.PX));
		} else {
			// Without an absolute marker font size, the box's own text size is used.
			fontSize = box.getTextMetricsOrCreate().getFontSize();
		}
		
		ComputedValue fontFamilyCss = boxInfo.getValue(CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY);
		String fontFamily = null;
		if (fontFamilyCss != null) {
			fontFamily = fontFamilyCss.getCssText();
		}
		
		RenderableFont newFont = null;
		if (TextUtils.isEmpty(fontFamily)) {
			// See if inherited font's derivative will work; get and resize if so
			newFont = box.getFontMetrics();
			// Derived from the box's font, resized only when the point size differs.
			if (newFont.getSize() != fontSize) {
				newFont = newFont.deriveSize(fontSize);
			}
		} else {
			// otherwise, find font from scratch for families and size
			newFont = ctx.findFont(fontFamily, fontSize);
		}
		// Any change, including a null result, marks the font as changed and triggers the fallback
		// check below.
		if (newFont == null || !newFont.equals(font)) {
			fontChanged = true;
			font = newFont;
		}
		// Check for chars not supported by the font and look
		// to fallback fonts if it's no good.
		if (fontChanged && !TextUtils.isEmpty(markerString)) {
			// Steps by code point, so a surrogate pair counts once. Each lookup is chained from
			// the previous result. Insertion order is kept, so in the ranking below a tie goes to
			// the font met first.
			LinkedHashSet allFonts = new LinkedHashSet(markerString.length(), 1);
			for (int i = 0; i < markerString.length(); i += UCharacter.charCount(UCharacter.codePointAt(markerString, i))) {
				int c = UCharacter.codePointAt(markerString, i);
				font = box.getTextMetricsOrCreate().findFontForCodePoint(c, font);
				allFonts.add(font);
			}
						
			if (allFonts.size() == 1) {
				// One font covers every code point; keep it.
				return;
			}
			
			int max = 0;
			Iterator iter = allFonts.iterator();
			// If more than 1 font, iterate and see which one does the best job
			while (iter.hasNext() && max < markerString.length()) {
				RenderableFont fallbackFont = (RenderableFont)iter.next();
				int count = 0;
				for (int i = 0; i < markerString.length(); i += UCharacter.charCount(UCharacter.codePointAt(markerString, i))) {
					int c = UCharacter.codePointAt(markerString, i);
					if (fallbackFont.canDisplay2(c)) {
						count++;
					}
				}
				if (count > max) {
					font = fallbackFont;
					max = count;
				}
			}
		}
	}

	protected AttributedString attributedText;

	@Override
	public String toString() {
		// Needs an attached box and a non-null font.
		return "[" + this.getClass().getSimpleName() + " | Box: " + getBox().toString() + "; "
			+ "MarkerString: \"" + this.getMarkerString() + "\"; " + "Font name: \"" + this.font.getPostScriptName()
			+ "\"]";
	}
}
