package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.awt.StringPainter;
import com.dallator.util.image.Image;
import com.dallator.xml.core.util.ImageWrapper;
import org.w3c.dom.css.CSSPrimitiveValue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;

/**
 * A list item marker represents the bullet-like identifier
 * for a list item like a number or some other string.
 * This class takes the label for the list item and formats it
 * as text or image as needed.
 * <p/>
 * It valuates the properties
 * <ul>
 * <li>list-style-type</li>
 * <li>list-style-image: none, image uri</li>
 * <li>list-style-position: inside, outside</li>
 * <li>color: color value</li>
 * <li>-ro-listitem-value (a number that overrides the counter value)</li>
 * </ul>
 * If both list-style-type and list-style-image are set, list-style-image takes
 * precedence.
 * <p/>
 */
public class ListItemMarker {

	private BoxView owner;

	private short listStyleType;

	/**
	 * Keyword constant from getCSSNumericalStringValue; the value 290 means outside, see
	 * isOutsidePosition.
	 */
	short listStylePosition;

	private ImageWrapper markerImage;

	private Color color;

	private Font font;

	private Font baseFont;

	private CSSValueImpl listItemValue;

	/**
	 * String representation of the label for the list item.
	 */
	String markerString = "";

	/**
	 * Counter value of this item, computed from the previous marker or from -ro-listitem-value.
	 */
	private int decimal;

	/**
	 * Set again by measure: true only if an image with a positive width and height is shown.
	 */
	private boolean usesImage = true;

	/**
	 * The x position of the marker.
	 */
	private int x;

	/**
	 * The y position of the marker.
	 */
	private int y;

	private int contentWidth;

	private int contentHeight;

	private int baseLine;

	/**
	 * Space between the marker and the content, counted in the marker width.
	 */
	private int markerPadding;

	/**
	 * The content rectangle of the marker.
	 */
	final Rectangle bounds = new Rectangle();

	/**
	 * Creates a new list item marker.
	 *
	 * @param owner   the owning block formatter box view
	 */
	ListItemMarker(BoxView owner) {
		this.owner = owner;
	}

	/**
	 * Gets the counter value which can be mapped
	 * to the effective character.
	 *
	 * @return the counter value for this list item marker
	 */
	public final int getDecimal() {
		return decimal;
	}

	/**
	 * Returns if the list-style-position is outside.
	 * @return true if the list-style position is outside, false otherwise.
	 */
	final boolean isOutsidePosition() {
		// 290 is the numerical keyword constant for outside.
		return listStylePosition == 290;
	}

	/**
	 * The override color of the view root, if set, takes precedence over the CSS color.
	 */
	private final Color getEffectiveColor() {
		Color overriddenColor = owner.viewRoot.getOverrideColor();
		return overriddenColor != null ? overriddenColor : color;
	}

	/**
	 * Frees used resources.
	 */
	void dispose() {
		// unregister the used image
		if (markerImage != null) {
			markerImage.unregister();
			markerImage = null;
		}
		// Detaches this marker from the box data before the owner is cleared; owner must not be
		// used after dispose.
		owner.getBoxData().setListItemMarker(null);
		owner = null;
	}

	/**
	 * Refresh the values for this list item maker according to the current CSS
	 * values.
	 */
	void refresh() {
        color = owner.getCSSColorValue("color");
		updateFont(false);
        listStyleType = owner.getCSSNumericalStringValue("list-style-type");
		listStylePosition = owner.getCSSNumericalStringValue("list-style-position");

		// update image
		markerImage = owner.updateImage(markerImage, owner.getCSSValue("list-style-image"), isOutsidePosition());

		// update list item value
		listItemValue = owner.getCSSValue("-ro-listitem-value");
		// Only a plain number is accepted as list item value; any other unit is ignored.
		if ((listItemValue != null) && (listItemValue.getPrimitiveType() != CSSPrimitiveValue.CSS_NUMBER)) {
			listItemValue = null;
		}

		// compute the padding before or after the list item marker.
		if (isOutsidePosition()) {
			// Outside markers are padded by the width of one space in the marker font.
			markerPadding = (int) Math.round(font.getStringBounds(" ", owner.viewRoot.getFontRenderContext()).getWidth());
		} else {
			// Inside markers get a fixed base of 7 core pixels plus one tenth of the font size,
			// e.g. a 20pt font gives 7 + 2 = 9.
			markerPadding = Math.round(owner.viewRoot.getCorePixel(7.0F) + (font.getSize2D() / 10));
		}
	}

	/**
	 * Recompute content width, content height and baseline
	 */
	void measure() {

		// Remembered so that following items are remeasured only when the counter value changes.
		int oldDecimal = this.decimal;

		usesImage = false;

		// parent is block formatter so we can use
		// the font of the block formatter
		updateFont(true);

		if (markerString != null) {

			// use an image
			if (markerImage != null) {
				contentWidth = markerImage.getCoreWidth();
				contentHeight = markerImage.getCoreHeight();
				// A zero-sized image, for example one that is not loaded, falls back to the text
				// marker.
				usesImage = (contentWidth > 0) && (contentHeight > 0);
			}

			if (!usesImage) {

				// use a font
				FontRenderContext fc = owner.viewRoot.getFontRenderContext();
				Rectangle2D bounds = font.getStringBounds(markerString, fc);
				contentWidth = (int) Math.round(bounds.getWidth());
				contentHeight = (int) Math.round(bounds.getHeight());
				// Ascent of the font, not of the string, so all markers with the same font share a
				// baseline.
				baseLine = Math.round(font.getLineMetrics("", fc).getAscent());
			}
		} else {
			// A null marker string means the marker is not drawn; it is null when the previous
			// marker belongs to the same node.
			contentWidth = contentHeight = baseLine = 0;
		}

		if (this.decimal != oldDecimal) {
			// Remeasure the next list items and the ListItemMaker of this list item, if any.
			owner.remeasureListItemMarkers(owner.getNextSibling());
		}
	}

	/**
	 * Recompute position of the marker and store it in the field 'bounds.
	 */
	void layout() {
		boolean ltr = owner.isLeftToRightDirection();
		Formatter formatter = owner.formatter;
		LineBox lineBox = findLineBox(false);

		Rectangle contentBounds = formatter.getContentBounds();

		// reset to default values (modified below)
		x = contentBounds.x;
		int yStart = contentBounds.y;

		// compute x position
		if (ltr) {

			if (lineBox != null)
				x += lineBox.getXFloatShift();

			// choose outer position
			if (isOutsidePosition()) {
				// An outside marker is placed left of the content start by its full
				// width including padding.
				x -= (contentWidth + markerPadding);
			}

		} else { // RTL text direction

			// In right-to-left text the marker starts right of the content box, after the padding.
			x += (contentBounds.width + markerPadding);

			if (lineBox != null) {
				// Shifts left by the unused part of the line, so the marker stays next to the
				// first line.
				x -= lineBox.getFullWidth() -
						(lineBox.getWidth() + lineBox.getXFloatShift());
			}
		}

		// compute y position
		if (lineBox != null) {

			// The line box may belong to a nested descendant, so the offsets of the views in
			// between are added.
			int nestedOffset = this.computeOffset(lineBox.getBoxView());

			// Aligns the text baseline with the baseline of the first line; an image sits with its
			// bottom on the baseline.
			y = yStart + nestedOffset + lineBox.getYPos() + lineBox.getBaseLine() - (usesImage ? contentHeight : baseLine);
		} else {
			y = yStart;
		}

		// store the resulting content rectangle
		bounds.setBounds(x, y, contentWidth + markerPadding, contentHeight);

		if (!ltr) {
			// Padding is on the left side in right-to-left text, so the bounds start that much
			// earlier.
			bounds.x -= markerPadding;
		}
	}

	/**
	 * Draws the image or the marker text at the position computed by layout.
	 */
	void paint(Graphics2D g) {

		// check valid string
		if (markerString == null) {
			return;
		}
		// Skips painting if the marker bounds are outside the painted area.
		if (!owner.paintContent(bounds))
			return;

		// draw the content
		if (usesImage) { // use an image

			markerImage.getImage().draw(g, x, y, contentWidth, contentHeight);

		} else if (markerString.length() > 0) { // use a font string

			AttributedString as = new AttributedString(markerString);
			as.addAttribute(TextAttribute.FOREGROUND, getEffectiveColor());
			as.addAttribute(TextAttribute.FONT, font);
			// Background is extended to the end of the marker padding.
			as.addAttribute(StringPainter.X_END, new Float(x + contentWidth + markerPadding));
			// mark attribute for drawing background up to the float rectangle
			as.addAttribute(StringPainter.BACKGROUND_EXTEND_END, StringPainter.BACKGROUND_EXTEND_END_ON);
			LineBox lineBox = findLineBox(false);
			if (lineBox != null) {
				// Vertical background extent taken from the first line box, not from the marker
				// height.
				as.addAttribute(StringPainter.Y_START, new Float(lineBox.getAbsPosY1()));
				as.addAttribute(StringPainter.Y_END, new Float(lineBox.getAbsPosY2()));
			}
			owner.getViewRoot().getStyleRangeManager().annotate(as, owner);
			// Text is drawn at its baseline, so baseLine is added to the top y.
			owner.viewRoot.stringPainter.drawString(g, as.getIterator(), x, y + baseLine);
		}
	}

	/**
	 * Gets the width of the list item marker including the marker padding.
	 * @return the width of the list item marker.
	 */
	public final int getWidth() {
		return contentWidth + markerPadding;
	}

	/**
	 * Gets the height of the list item marker.
	 * @return the height of the list item marker.
	 */
	public int getHeight() {
		return contentHeight;
	}

	/**
	 * Returns the list item text marker string of this list item.
	 * @return the list item text marker string of this list item.
	 */
	public String getMarkerString() {
		return markerString;
	}

	/**
	 * Returns the list item image marker of this list item.
	 * @return the list item image marker of this list item.
	 */
	public Image getMarkerImage() {
		// Throws NullPointerException when no list-style-image is set.
		return markerImage.getImage();
	}

	/**
	 * Returns the padding after the list item marker.
	 * @return the padding after the list item marker.
	 */
	public int getMarkerPadding() {
		return markerPadding;
	}

	/**
	 * Returns the font of the list item marker.
	 * @return the font of the list item marker.
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * Returns the x position of the list item marker.
	 * @return the x position of the list item marker.
	 */
	public int getX() {
		return x;
	}

	/**
	 * Returns the y position of the list item marker.
	 * @return the y position of the list item marker.
	 */
	public int getY() {
		return y;
	}

	/**
	 * Returns the baseline of the list item marker.
	 * @return the baseline of the list item marker.
	 */
	public int getBaseLine() {
		return baseLine;
	}

	/**
	 * First line box of the inline formatting context that this owner uses, or null if there is
	 * none.
	 */
	private LineBox findLineBox(boolean createIfNecessary) {

		if (owner != null) {
			BoxView inlineEffectiveBlockFormattingContext = owner.findInlineFormattingContext(createIfNecessary, true);
			if (inlineEffectiveBlockFormattingContext != null)
				return ((InlineFormatter) inlineEffectiveBlockFormattingContext.getFormatter()).getFirstLineBox();
		}
		return null;
	}

	/**
	 * Get the sum of the offsets and y-positions in the
	 * hierarchy of the given box-view up to the owner.
	 *
	 * @param boxView the box view to start from
	 * @return the summed offset
	 */
	private int computeOffset(BoxView boxView) {
		int offset = 0;
		if (boxView != owner) {
			// walk the parents of the found line box's view up to our owner
			BoxView directSuccessor = boxView;
			// Stops at the owner, or at the root if the owner is not an ancestor; every view below
			// the owner adds its y location and y offset.
			while (directSuccessor != null) {
				if (directSuccessor == owner)
					break;
				BoxView parent = (BoxView)directSuccessor.getParent();
				offset += directSuccessor.location.y + directSuccessor.yOffset;
				directSuccessor = parent;
			}
		}
		return offset;
	}

	/**
	 * Computes the list item label which is either a number or text.
	 *
	 * @return the string of the list item label
	 */
	private String computeMarkerString() {
		// set default value
		decimal = 1;
		// get a previous list item maker for calculating the counter value.
		ListItemMarker m = findPreviousMarker();
		if (m != null) {
			decimal = m.getDecimal();
			// A previous marker on the same node (a split continuation) reuses its number and
			// shows no marker string.
			if (m.owner.getNode() == owner.getNode()) {
				return null;
			}
			decimal = decimal + 1;
		}

		// list-item is used
		if (listItemValue != null) {
			// An explicit value overrides the counter, and following items count on from it.
			decimal = Math.round(listItemValue.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
		}

		return ListStyleTypes.formatCounter(decimal, this.listStyleType, true, owner.isLeftToRightDirection());
	}

	/**
	 * Retrieve previous BoxViewNode with a ListItemMarker.
	 *
	 * @param bvn BoxViewNode
	 * @return BoxViewNode
	 */
	private final BoxViewNode getPreviousMarkerNode(BoxViewNode bvn) {
		// For a first child, search continues in the last child of the previous twin of the
		// parent, so numbering runs across split boxes.
		if (bvn.isFirstChild()) {
			BoxViewNode ptw = bvn.getParent().getPreviousTwin();
			if (ptw != null) {
				return ptw.getLastNormalFlowChild();
			} else {
				return null;
			}
		} else {
			return bvn.getPreviousNormalFlowSibling();
		}
	}

	/**
	 * Find a previous list item marker for calculating the counter value.
	 *
	 * @return the list item marker or <code>null</code>
	 */
	private ListItemMarker findPreviousMarker() {
		BoxViewNode bvn = owner;
		// Walks back over preceding siblings until a box with a marker is found.
		do {
			bvn = getPreviousMarkerNode(bvn);
			if (bvn != null) {
				ListItemMarker previousListItemMarker = bvn.getFormatter().getListItemMarker();
				if (previousListItemMarker != null)
					return previousListItemMarker;
			}
		} while (bvn != null);

		return null;
	}

	/**
	 * Updates the marker font and, if requested, the marker string.
	 */
	private void updateFont(boolean computeMarkerString) {
		boolean fontChanged = false;
		Font defaultFont = owner.formatter.getFont();
		// Fallback search is repeated only when the block font or the marker string changed.
		if ((baseFont == null) || !baseFont.equals(defaultFont)) {
			baseFont = defaultFont;
			font = baseFont;
			fontChanged = true;
		}

		if (computeMarkerString) {
			// compute letter representation
			String nextListString = computeMarkerString();
			if ((markerString == null) || !markerString.equals(nextListString)) {
				markerString = nextListString;
				// if marker string has changed, update font
				fontChanged = true;
			}
		}

		if (owner.viewRoot.isFontFallbackEnabled()) {
			// try to find a font that supports all characters
			if (fontChanged && !StringToolkit.isEmpty(markerString)) {
				// Search starts again from the base font so that an earlier fallback does not
				// carry over.
				font = baseFont;
				// check first if one character only
				if (markerString.length() == 1) {
					font = owner.formatter.getFallbackFont(markerString.charAt(0), font);
				} else {
					// try to use a font as base font
					boolean fontFound;
					ArrayList lookedUpFonts = null;
					// Picks the first fallback font that differs for any character and tries again
					// with it, until a full pass finds no new font; recording tried fonts in
					// lookedUpFonts ends the loop.
					do {
						fontFound = false;
						for (int i = 0; i < markerString.length(); i++) {
							char ch = markerString.charAt(i);
							// not update if font already found
							if (!fontFound) {
								Font chFont = owner.formatter.getFallbackFont(ch, font);
								if ((chFont == font) || ((lookedUpFonts != null) && lookedUpFonts.contains(chFont))) {
									// is base font or already tried
									continue;
								}
								if (lookedUpFonts == null) {
									lookedUpFonts = new ArrayList(markerString.length());
								}
								lookedUpFonts.add(font);
								font = chFont;
								fontFound = true;
							}
						}
					} while (fontFound);
				}
			}
		}
	}

	public String toString() {
		return "ListItemMarker";
	}
}
