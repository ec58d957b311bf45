/*
 * Paints text editing markers for a block box: one end marker after the last inline box of its
 * last line, and a direction arrow at each inline leaf box that InlineLeafFilter accepts. paint
 * lazily runs layoutMarker, which computes the end marker's text, position and clip once. It then
 * runs collectBoxes, which gathers the arrow boxes once, and hitTest uses the same list. The
 * laidOut and collected flags are never reset, so the cached layout and box list last for the
 * lifetime of the instance.
 */
package com.dallator.xml.core.view.css.layout;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.decoration.TextRun;
import com.dallator.xml.core.view.css.traversal.BoxPredicate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;

import org.w3c.dom.Node;

public final class TextMarkerPainter {

	private static String markerText = StringUtils.PILCROW;
	// U+21B2 and U+21B3 (downwards arrows with tip leftwards / rightwards)
	private static String ltrMarker = StringUtils
			.codePointToString(8626);
	private static String rtlMarker = StringUtils
			.codePointToString(8627);

	/**
	 * Fallback font resolved once at construction. markerFont uses it when the box has no font or
	 * its font cannot show the marker.
	 */
	private final TextFont font;
	/**
	 * Accepts inline boxes whose DOM node has no children and that report isBreakBefore. The
	 * InlineBox cast only runs after isInline() is true. The same predicate drives collectBoxes
	 * and the arrow shift in layoutMarker, so changing it affects painting and hit testing
	 * together.
	 */
	final class InlineLeafFilter implements BoxPredicate {
		@Override
		public boolean accept(final BlockBox box) {
			Node node = box.getNode();
			return node != null && !node.hasChildNodes() && box.isInline()
					&& ((InlineBox) box).isBreakBefore();
		}
	}
	private InlineLeafFilter inlineFilter = new InlineLeafFilter();
	private final BlockBox box;
	private boolean laidOut;
	private float markerX;
	private float baselineY;
	private float ascent;
	private float lineWidth;
	private boolean markerOnRight;
	private float markerEnd;
	private AttributedString attributedMarker;
	private BoxRect paddingBox;
	private boolean collected;
	private ArrayList<BlockBox> boxes;

	public TextMarkerPainter(BlockBox box) {
		this.box = box;

		font = box.getViewRoot().getFontMatcher()
				.resolveFontWithFallbacks("Serif", 20f);
	}

	private void layoutMarker() {
		if (!laidOut) {
			laidOut = true;
			// With a next twin, attributedMarker stays null and paint draws no end marker.
			if (!box.hasNextTwin()) {

				ViewRoot viewRoot = box.getViewRoot();

				LineBox lineUnion = box.getInlineFormattingData()
						.getLastLine();

				// Find last inline box and last line box.
				InlineBox lastInlineBox = null;
				BoxRect lastInlineBoxMarginBox = null;
				if (lineUnion != null) {
					InlineBox lastInlineBoxCandidate = null;
					BoxRect lastInlineBoxMarginBoxCandidate = null;

					// This local shadows the box field only inside this block. The later
					// applyToText call uses the field again.
					BoxLayoutInfo box = lineUnion.getLastChild();
					box = skipWrappers(box);
					if (box != null) {
						lastInlineBoxCandidate = box.getInlineInfo();
						lastInlineBoxMarginBoxCandidate = box.getMarginBox();
					}

					if (lastInlineBoxCandidate != null
							&& lastInlineBoxMarginBoxCandidate != null) {
						lastInlineBox = lastInlineBoxCandidate;
						lastInlineBoxMarginBox = lastInlineBoxMarginBoxCandidate;
					}
				}

				if (lastInlineBox != null && lastInlineBoxMarginBox != null
						&& lineUnion != null) {
					TextFont font = markerFont(lastInlineBox, markerText);

					// defining the marker
					attributedMarker = new AttributedString(markerText);
					attributedMarker
							.addAttribute(TextAttribute.FONT, font);
					attributedMarker.addAttribute(TextAttribute.FOREGROUND,
							markerColor(lastInlineBox));
					viewRoot.getStyleRangeManager().applyToText(
							attributedMarker, box, this.createRange());

					// find marker position
					boolean rtl = isRightToLeft(box);
					float markerWidth = markerWidth(lastInlineBox,
							lastInlineBoxMarginBox);
					// LTR example: a margin box at x=100 with width 40 and markerWidth 0 gives
					// markerX 141 and markerEnd 140. RTL with marker text width 8 gives markerX 91
					// and markerEnd 100.
					if (rtl) {
						markerX = lastInlineBoxMarginBox.x
								- 1f
								- measureText(markerText, font)
								+ markerWidth;
						markerOnRight = true;
						markerEnd = lastInlineBoxMarginBox.x + markerWidth;
					} else {
						markerX = lastInlineBoxMarginBox.x
								+ lastInlineBoxMarginBox.width + 1f - markerWidth;
						markerOnRight = false;
						markerEnd = lastInlineBoxMarginBox.x
								+ lastInlineBoxMarginBox.width - markerWidth;
					}

					// When the last inline box also gets an arrow, the end marker moves by the
					// arrow width, right for LTR and left for RTL. This keeps it past the arrow
					// that paint draws at the box's margin x.
					if (inlineFilter.accept(lastInlineBox)) {
						String direction = rtl ? rtlMarker : ltrMarker;
						TextFont inlineFont = markerFont(lastInlineBox,
								direction);

						if (rtl) {
							markerX -= this.measureText(direction, inlineFont);
						} else {
							markerX += this.measureText(direction, inlineFont);
						}
					}

					baselineY = lineUnion.getYPos() + lineUnion.getBaselineOffset();
					ascent = lineUnion.getYPos();
					lineWidth = lineUnion.getHeight();

					// The search starts at the box itself. A cell or caption ancestor supplies the
					// padding box that clips the end marker in paint.
					BlockBox cellOrCaption = findTableCell(box);
					if (cellOrCaption != null) {
						paddingBox = cellOrCaption.getPaddingBox();
					} else {
						paddingBox = null;
					}
				}
			}
		}
	}

	/**
	 * Follows nested sub-fragments until a non-wrapper is reached. A null input is returned
	 * unchanged.
	 */
	private BoxLayoutInfo skipWrappers(BoxLayoutInfo box) {
		// Skips any fragment wrappers.
		BoxLayoutInfo inlineBox = box;
		while (inlineBox instanceof InlineDelegateFragment) {
			inlineBox = ((InlineDelegateFragment) inlineBox).getSubFragment();
		}
		return inlineBox;
	}

	/**
	 * Returns 0 unless the box is a (generated) text formatting context with editing active. In
	 * that case it returns its margin width plus 1, which pulls the end marker back onto the box.
	 */
	private float markerWidth(InlineBox lastInlineBox,
			BoxRect lastInlineBoxMarginBox) {
		// width of the marker that follows the last inline box in editing
		// mode
		float markerShift = 0;
		if (lastInlineBox != null
				&& (lastInlineBox.isTextFormattingContext() || lastInlineBox
						.isGeneratedTextFormattingContext())
				&& lastInlineBox.isEditingActive()) {
			markerShift = lastInlineBoxMarginBox.width + 1f;
		}
		return markerShift;
	}

	/**
	 * Runs once. If the collector returns null, paint and hitTest skip the arrows.
	 */
	private void collectBoxes() {
		if (!collected) {
			collected = true;
			boxes = (ArrayList<BlockBox>) box.getViewRoot()
					.getBoxViewCollector().collectSubTree(box, false, false, inlineFilter, null,
							false);
		}
	}

	/*
	 * Used for hit testing.
	 */
	public BlockBox hitTest(float mouseX, float mouseY) {

		collectBoxes();
		if (boxes != null) {
			for (int i = 0; i < boxes.size(); i++) {
				InlineBox lastInlineBox = (InlineBox) boxes.get(i);

				// Only boxes whose margin box spans mouseY, bounds included, are tested further.
				if (mouseY < lastInlineBox.getMarginBoxY()
						|| mouseY > (lastInlineBox.getMarginBoxY() + lastInlineBox
								.getMarginBoxHeight())) {
					continue;
				}

				boolean rtl = isRightToLeft(lastInlineBox);
				String marker = rtl ? rtlMarker : ltrMarker;

				TextFont font = markerFont(lastInlineBox, marker);
				float width = measureText(marker, font);

				float xMin = 0;
				float xMax = 0;
				// The arrow starts at margin x for LTR and ends there for RTL. With x=50 and arrow
				// width 12, LTR hits 50..62 and RTL hits 38..50. The first match in collection
				// order is returned.
				if (rtl) {
					xMax = lastInlineBox.getMarginBoxX();
					xMin = xMax - width;
				} else {
					xMin = lastInlineBox.getMarginBoxX();
					xMax = xMin + width;
				}

				if (mouseX >= xMin && mouseX <= xMax) {
					return lastInlineBox;
				}
			}
		}
		return null;
	}

	public void paint(Graphics2D g2d) {
		layoutMarker();
		if (attributedMarker != null) {

			Graphics2D clippedGraphics = null;
			try {
				if (paddingBox != null) {
					// A copy of the graphics carries the clip so the caller's clip is untouched.
					// The copy is disposed in finally. Each bound is rounded up, so x 10.2 becomes
					// 11.
					clippedGraphics = (Graphics2D) g2d.create();

					clippedGraphics.clipRect((int) Math.ceil(paddingBox.x),
							(int) Math.ceil(paddingBox.y),
							(int) Math.ceil(paddingBox.width),
							(int) Math.ceil(paddingBox.height));
				}
				paintMarker(clippedGraphics != null ? clippedGraphics : g2d);
			} finally {
				if (clippedGraphics != null) {
					clippedGraphics.dispose();
				}
			}

		}

		collectBoxes();
		if (boxes != null) {

			int lineCount = boxes.size();

			ViewRoot viewRoot = box.getViewRoot();
			CssTextKeys toolkit = viewRoot.getTextToolkit();
			for (int i = 0; i < lineCount; i++) {
				// The local box shadows the field here, which is why viewRoot was read before the
				// loop.
				InlineBox box = (InlineBox) boxes.get(i);
				boolean rtl = isRightToLeft(box);
				String marker = rtl ? rtlMarker : ltrMarker;

				TextFont font = markerFont(box, marker);

				AttributedString attributedMarker = new AttributedString(marker);

				attributedMarker.addAttribute(TextAttribute.FONT, font);
				attributedMarker.addAttribute(TextAttribute.FOREGROUND,
						markerColor(box));
				viewRoot.getStyleRangeManager().applyToText(
						attributedMarker, box, null);
				float icon_x = box.getMarginBoxX();
				// Same x placement as in hitTest, so clicks match the painted arrows.
				if (rtl) {
					icon_x -= measureText(marker, font);
				}

				TextRun textRun = toolkit.createState();
				textRun.setText(attributedMarker);
				textRun.setFontSize(icon_x);
				textRun.setBaseSize(box.getMarginBoxY() + box.getBaseline());
				textRun.setRenderingState(viewRoot.getFontRenderContext(),
						viewRoot.getTransform());
				LineBox line = box.getFloatInfo();
				textRun.setAscentOverride(line.getYPos());
				textRun.setDescentOverride(line.getHeight());
				textRun.paint(g2d);
			}
		}
	}

	private void paintMarker(Graphics2D g2d) {
		ViewRoot viewRoot = box.getViewRoot();
		CssTextKeys toolkit = viewRoot.getTextToolkit();

		TextRun textRun = toolkit.createState();
		textRun.setText(attributedMarker);
		textRun.setRenderingState(viewRoot.getFontRenderContext(),
				viewRoot.getTransform());
		textRun.setFontSize(markerX);
		textRun.setBaseSize(baselineY);
		textRun.setAscentOverride(ascent);
		textRun.setDescentOverride(lineWidth);
		// markerOnRight was set true only on the RTL path of layoutMarker.
		if (markerOnRight) {
			textRun.setWordSpacing(markerEnd);
			textRun.setOverline(true);
			textRun.setSecondaryUnderline(true);
			textRun.setRightToLeft(true);
			textRun.setKerning(true);
			textRun.setItalic(true);
		} else {
			textRun.setLetterSpacing(markerEnd);
			textRun.setUnderline(true);
			textRun.setStrikethrough(true);
			textRun.setJustified(true);
			textRun.setLigatures(true);
			textRun.setVisible(true);
		}

		textRun.paint(g2d);
	}

	/**
	 * Returns the next sibling's start point, otherwise the parent's surrounding boundary point,
	 * otherwise null.
	 */
	private DomPosition nextBoundaryPoint() {
		DomPosition boundary = null;
		BlockBox next = box.getNextSibling();
		if (next != null) {
			boundary = next.getStartBoundaryPoint();
		} else {
			BlockBox parent = box.getParent();
			if (parent != null) {
				boundary = parent.getSurroundingBoundaryPoint(false);
			}
		}
		return boundary;
	}

	/**
	 * Boxes with a node select its tail. Anonymous boxes span from their end boundary to the next
	 * boundary if that lies strictly after, otherwise one position past the start. In every other
	 * case the result is null.
	 */
	private LazyRange createRange() {
		Node node = box.getNode();
		LazyRange range = null;
		if (node != null) {
			range = new LazyRange();
			range.selectTail(node);
		} else if (box.isAnonymous()) {
			DomPosition start = box.getEndBoundaryPoint();
			if (start != null) {
				DomPosition end = nextBoundaryPoint();
				if (end != null && end.compareTo(start) > 0) {
					range = new LazyRange(start, end);
				} else {
					end = start.nextPosition();
					if (end != null) {
						range = new LazyRange(start, end);
					}
				}
			}
		}
		return range;
	}

	/**
	 * Text formatting contexts use their effective text colour. Other boxes use the view's
	 * override colour, or black when none is set.
	 */
	private Color markerColor(BlockBox box) {
		Color ret;
		if (box.isTextFormattingContext()) {
			ret = box.getTextData().getEffectiveColor();
		} else {
			ret = box.getViewRoot().getOverrideColor();
			ret = ret != null ? ret : Color.BLACK;
		}
		return ret;
	}

	private TextFont markerFont(BlockBox box, String marker) {
		TextFont ret;
		if (box != null) {
			TextFont scaledFont = box.getFont();
			if (scaledFont != null) {
				// A return of -1 keeps the box font. Otherwise the fallback font is derived with
				// the box font's weight, italic flag and size.
				int canDisplay = scaledFont.canDisplayUpTo(marker);
				if (canDisplay == -1) {
					ret = scaledFont;
				} else {
					ret = font.deriveStyled(FontEngine.boldOrNormalWeight(scaledFont.isBold()),
							scaledFont.isBold(), scaledFont.isItalic(),
							FontFace.FontStretch.NORMAL, scaledFont.getSize2D());
				}
			} else {
				ret = font;
			}
		} else {
			ret = font;
		}
		return ret;
	}

	private float measureText(String marker, TextFont font) {
		return font
				.getStringWidth(marker, box.getViewRoot().getFontRenderContext());
	}

	/**
	 * A null box counts as left-to-right.
	 */
	private boolean isRightToLeft(BlockBox box) {
		return box != null && !box.isLeftToRightDirection();
	}

	private BlockBox findTableCell(BlockBox rover) {
		while (rover != null) {
			if (rover.isTableCell() || rover.isTableCaption()) {
				return rover;
			}
			rover = rover.getParent();
		}
		return null;
	}

}
