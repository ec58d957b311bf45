package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Anchor marker of a box (-ro-anchor-marker-*): a symbol drawn beside the box, at the first
 * in-flow inline box that follows or precedes it, or at the box's top right corner when there is
 * none. load must run before updatePosition, which places the marker with the sizes load measures.
 */
public final class AnchorMarkerData {
	/** Padding around the visible glyphs of the marker. */
	private static final int PADDING = 2;
	/** Symbol used for "auto" (U+2693, anchor). */
	private static final String DEFAULT_SYMBOL = "\u2693";

	private BlockBox owner;
	private String text;
	private Color color;
	private TextFont font;
	private AttributedString attributedText;
	private float originX, originY;
	private float width, height;
	private float glyphOffsetX, glyphOffsetY;
	private float offsetX, offsetY;
	/** The marker area: the glyph bounds with the padding on each side. */
	private final BoxRect bounds = new BoxRect();

	public AnchorMarkerData(BlockBox owner) {
		this.owner = owner;
	}

	public void release() {
		owner = null;
	}

	public BlockBox getOwner() {
		return owner;
	}

	public String getText() {
		return text;
	}

	public AttributedString getAttributedText() {
		return attributedText;
	}

	/** The origin to draw the glyphs from, not the left edge of the bounds. */
	public float getX() {
		return originX + offsetX;
	}

	public float getY() {
		return originY + offsetY;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	public Rectangle2D getMarkerBounds() {
		return bounds;
	}

	/** Only the elements the view's shape filter accepts show their marker. */
	public boolean hasContent() {
		Node node = owner.getNode();
		NodeFilter filter = owner.getViewRoot().getShapeFilter();
		return node != null && filter != null && filter.acceptNode(node) == NodeFilter.FILTER_ACCEPT;
	}

	/**
	 * Reads the symbol, color, font and offset of the marker. Returns false when there is no symbol
	 * to draw.
	 */
	public boolean load(CSSValueImpl symbol) {
		if (symbol != null) {
			if (symbol.isIdentifier()) {
				short code = symbol.getNumericalStringValue();
				if (code == CSSPropertyConstantsUtil.getCSSNumericalValue(CSSPropertyConstantsUtil.CSS_NONE_STR)) {
					text = null;
				} else if (code == CSSPropertyConstantsUtil.getCSSNumericalValue(CSSPropertyConstantsUtil.CSS_AUTO_STR)) {
					text = DEFAULT_SYMBOL;
				} else {
					text = symbol.getStringValue();
				}
			} else if (symbol.isString()) {
				text = symbol.getStringValue();
			}
		}
		if (StringUtils.isEmpty((CharSequence) text)) {
			return false;
		}
		ViewRoot viewRoot = owner.getViewRoot();

		CSSValueImpl colorValue = owner.getCSSValue(CssProperty.RO_ANCHOR_MARKER_COLOR);
		color = colorValue != null ? owner.parseColor(colorValue) : owner.parseColor(CssProperty.COLOR);
		if (color == null) {
			color = Color.BLACK;
		}

		loadFont(viewRoot);

		// Visual bounds measure the ink of the glyphs, not their advance.
		Rectangle2D glyphs = font.createGlyphVector2(viewRoot.getFontRenderContext(), text).getVisualBounds();
		glyphOffsetX = (float) glyphs.getX();
		glyphOffsetY = (float) glyphs.getY();
		width = (float) glyphs.getWidth();
		height = (float) glyphs.getHeight();

		// One length sets the x offset, a list of two sets x and y; other values keep the offsets.
		CSSValueImpl position = owner.getCSSValue(CssProperty.RO_ANCHOR_MARKER_POSITION);
		if (position != null) {
			if (position.isValueList()) {
				int count = Math.min(2, position.getLength());
				for (int i = 0; i < count; i++) {
					CSSValueImpl coord = (CSSValueImpl) position.item(i);
					if (coord.isAbsoluteLength()) {
						float px = viewRoot.getCorePixel(coord.getFloatValue(CssUnit.PX));
						if (i == 0) {
							offsetX = px;
						} else {
							offsetY = px;
						}
					}
				}
			} else if (position.isAbsoluteLength()) {
				offsetX = viewRoot.getCorePixel(position.getFloatValue(CssUnit.PX));
			}
		}

		attributedText = new AttributedString(text);
		attributedText.addAttribute(TextAttribute.FOREGROUND, color);
		attributedText.addAttribute(TextAttribute.FONT, font);
		return true;
	}

	/**
	 * The marker font: the given family, else the box's font, at the marker font size (an absolute
	 * length, else the box's size), then a fallback font for characters it cannot display.
	 */
	private void loadFont(ViewRoot viewRoot) {
		TextFont boxFont = owner.getFont();
		CSSValueImpl sizeValue = owner.getCSSValue(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE);
		float size = (sizeValue != null && sizeValue.isAbsoluteLength())
				? viewRoot.getCorePixel(sizeValue.getFloatValue(CssUnit.PX)) : boxFont.getSize2D();
		CSSValueImpl familyValue = owner.getCSSValue(CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY);
		String family = familyValue != null ? familyValue.getCssText() : null;
		TextFont newFont = null;
		if (!StringUtils.isEmpty((CharSequence) family)) {
			newFont = viewRoot.getFontMatcher().resolveFont(family, size);
		}
		if (newFont == null) {
			newFont = boxFont.getSize2D() != size ? boxFont.deriveSize(size) : boxFont;
		}
		font = owner.getFontData().findFontForString(text, newFont);
	}

	/**
	 * The box the marker is placed at: the first in-flow inline box after the owner in tree order,
	 * else the last one before it; generated boxes end the search. Null when there is none or it is
	 * absolutely positioned.
	 */
	public BlockBox getTargetBox() {
		BlockBox target = findTarget(owner, false, true);
		if (target == null) {
			target = findTarget(owner, true, true);
		}
		return (target == null || target.isAbsolutelyPositioned()) ? null : target;
	}

	private static BlockBox findTarget(BlockBox from, boolean reverse, boolean siblings) {
		if (from == null || from.isGeneratedContent()) {
			return null;
		}
		if (siblings) {
			BlockBox sibling = reverse ? from.getPreviousSibling() : from.getNextSibling();
			while (sibling != null && !isInFlow(sibling)) {
				sibling = reverse ? sibling.getPreviousSibling() : sibling.getNextSibling();
			}
			return sibling == null ? findTarget(from.getParent(), reverse, true) : findTarget(sibling, reverse, false);
		}
		if (from.isInline()) {
			return from;
		}
		BlockBox child = reverse ? from.getLastChild() : from.getFirstChild();
		while (child != null && !isInFlow(child)) {
			child = reverse ? child.getPreviousSibling() : child.getNextSibling();
		}
		return findTarget(child, reverse, false);
	}

	private static boolean isInFlow(BlockBox box) {
		return !box.isAbsolutelyPositioned() && !box.isFloatedBox();
	}

	/**
	 * Places the marker left of the target's margin box (at it inside table cells), or with its
	 * right edge at the owner's right border edge when there is no target.
	 */
	public void updatePosition(BlockBox target) {
		if (target == null) {
			BoxRect border = owner.getBorderBox();
			originX = border.x + border.width - width;
			originY = owner.getContentBox().y;
		} else {
			originX = target.getMarginBoxX();
			BlockBox parent = target.getParent();
			if (parent == null || !parent.isTableCell()) {
				originX -= width;
			}
			originY = target.getMarginBoxY();
		}
		bounds.setRect(getX() - PADDING, getY() - PADDING, width + 2 * PADDING, height + 2 * PADDING);
		// The glyphs are drawn from the origin their visual bounds are relative to.
		originX -= glyphOffsetX;
		originY -= glyphOffsetY;
	}
}
