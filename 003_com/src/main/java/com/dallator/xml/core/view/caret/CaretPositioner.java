package com.dallator.xml.core.view.caret;

import com.dallator.css.CssKeyword;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.DomTextUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.FontAttributeIterator;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxPosition;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.AttributedTextBuilder;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.inline.TextOffsetMapper;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.ColumnBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.core.view.layout.text.AbstractTextSequence;

import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.util.LinkedHashSet;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * <p>Maps between caret positions and points in the layout.</p>
 */
public final class CaretPositioner extends BoxContextHolder {

	public CaretPositioner(final ViewRoot context) {
		super(context);
	}

	/**
	 * Returns how many characters of the run count for caret positioning. For a run with no
	 * next box, one character is dropped when a soft hyphen is removed, and the length is also
	 * cut back against the first run of the following line. A null text counts as zero.
	 */
	public int getSpanLength(com.dallator.xml.core.view.inline.LayoutBox runBox) {
		runBox = TextHelper.unwrap(runBox);
		String text = runBox.getText();
		if (text == null) {
			return 0;
		}
		int len = text.length();
		if (runBox.getNextLogicalBox() == null) {
			// last box of the line
			if (runBox.isRemoveSoftHyphen()) {
				len--;
			}
			LineBox lineBox = runBox.getLineBreakState();
			if (lineBox != null) {
				LineBox nextLine = lineBox.getNextLine();
				if (nextLine == null) {
					// try another block
					LayoutBox block  = lineBox.getBlock();
					block = block.getNextTwin();
					if (block != null && block.isInline2()) {
						nextLine = block.getInlineFormattingData().getFirstBox();
					}
				}
				if (nextLine != null) {
					com.dallator.xml.core.view.inline.LayoutBox firstOfNext = nextLine.getFirstBox();
					if (firstOfNext != null) {
						if (firstOfNext.asTextBox().findNode() == runBox.asTextBox().findNode()) {
							// When both runs belong to the same node, the length stops where the
							// next line's run begins, and at most one less than the text length.
							// For example, a run starting at 10 with 8 characters, followed by a
							// run starting at 16: min(7, 6) = 6.
							len = Math.min(len - 1, firstOfNext.getStartOffset() - runBox.getStartOffset());
						} else if (firstOfNext.getStartOffset() == 0) {
							len--;
						}
					}
				}
			}
		}
		return len;
	}

	/**
	 * Get the start point of the given box. In right-to-left context, the start point may be on the right side
	 * of the box.
	 * @param box
	 * @return Point
	 */
	public Point2D.Float getStartPoint(final LayoutBox box) {
		return pointOfEdge(box, box.matchesDirection(true));
	}

	private Point2D.Float getEndPoint(final LayoutBox box) {
		return pointOfEdge(box, box.matchesDirection(false));
	}

	public Point2D.Float pointForPosition(final LayoutBox ancestor, final DomPosition pos) {
		return findPointInNode(ancestor, pos.getNode(), pos.getOffset());
	}

	/**
	 * <p>Determines the point of a node representing this position.</p>
	 * @param box
	 * @param refNode
	 * @param offset
	 * @return the cursor point, or null if the node does not represent the position.
	 */
	private Point2D.Float findPointInNode(final LayoutBox box, final Node refNode, final int offset) {
		if (refNode == null) {
			return null;
		}
		// this box
		if (box.getNode() != null && refNode == box.getNode().getParentNode()) {
			int childNo = NodeUtils.getIndex(box.getNode());
			if (childNo == offset) {  // point is before element.
				return getStartPoint(box);
			} else if (childNo + 1 == offset){
				return getEndPoint(box);
			}
		}
		// children, if any
		if (box.isEmpty()) {
			// An empty box matches only its own node, and then always at its start point.
			return box.findNode() == refNode ? getStartPoint(box) : null;
		}
		if (box.isTextBox()) {
			final CharacterData data = box.getPseudoContent().getCharacterData();
			if (!box.hasContent() && refNode == data) {
				if (offset == 0) {  // text node pointing before text.
					return getStartPoint(box);
				}
				if (data.getData() == null) {
					return null;
				}
				if (offset == data.getData().length()) {  // text node pointing after text.
					return getEndPoint(box);
				}
				// The DOM offset is mapped back to the text's original offset, and the box start
				// offset is subtracted.
				int realPosition = box.getPseudoContent().getOffsetMap().toOldOffset(offset);
				return this.pointInText((InlineTextBox) box, realPosition - ((InlineTextBox) box).getStartOffset());
			}
		} else {
			for (LayoutBox nd = box.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
				final Point2D.Float point1 = this.findPointInNode(nd, refNode, offset);
				if (point1 != null) {
					return point1;
				}
			}
		}
		return null;
	}

	/**
	 * <p>Determines the point within a letter based on the offset. The box provided
	 * must be a real box, but it may also be wrapping an InlineTextBox. The offset is the
	 * offset within the respective text node.</p>
	 * At the end of a run in a justified line that ends with a non-spacing mark, the start
	 * of the next run is used instead.
	 * @param box
	 * @param offset
	 * @return the pointing direction
	 */
	private Point2D.Float pointInText(com.dallator.xml.core.view.inline.LayoutBox box, int offset) {
		final com.dallator.xml.core.view.inline.LayoutBox next = box.getNextLogicalBox();
		box = TextHelper.unwrap(box);
		final InlineTextBox owner = box.getOwner();
		// In a justified line, a caret at the very end of a run ending in a non-spacing mark moves
		// to offset 0 of the next run. This does not apply when the next run has DOCUMENT
		// break options.
		if (next != null) {
			// editing end of line
			if (owner != null && box.getText() != null
					&& owner.findNearestScrollBox().getInlineFormattingData().getAlignment() == CssKeyword.JUSTIFY) {
				String text = box.getText();
				if (text.length() == offset && offset > 0
						&& TextUtils.isNonSpacingMark(text.charAt(offset - 1))
						&& next.getBreakOptions() != com.dallator.xml.core.view.inline.LayoutBox.BreakKind.DOCUMENT) {
					box = TextHelper.unwrap(next);
					offset = 0;
				}
			}
		}
		if (box instanceof AbstractLayoutBox) {
			return pointInRun(owner, box, offset);
		}
		return pointInLine((InlineTextBox) box, offset);
	}

	/**
	 * Identifies the point of a text offset in a text box.
	 * @param line
	 * @param offset
	 * @return Point
	 */
	private Point2D.Float pointInLine(final InlineTextBox line, final int offset) {
		if (line.isBeforeEndOffset(offset)) {
			// at end of line: point after last character of previous line
			InlineTextBox siblingLine = this.findSiblingLine(line);
			if (siblingLine != null) {
				return this.getEndPoint(siblingLine);
			}
		}
		if (line.isAfterBreakOffset(offset)) {
			// at start of line after last character of previous line
			LayoutBox block = this.firstContentBlock(line);
			if (block != null) {
				return this.getStartPoint(block);
			}
		}
		// Fragments are walked while their start plus span length lies before the offset. An
		// offset equal to a fragment's end stays in that fragment. An offset past the last
		// fragment takes the opposite-caret edge of the last one.
		if (line.isLineSplitted()) {
			AbstractLayoutBox box = line.getFirstFragment();
			AbstractLayoutBox previous = null;
			int boxStart = box.getStartOffset();
			while (true) {
				boxStart = box.getStartOffset();
				if ((boxStart + this.getSpanLength(box)) < offset) {
					previous = box;
					box = box.getNextFragment();
					if (box == null) {
						return this.segmentOppositeCaret(previous);
					}
				} else {
					return pointInText(box, offset - boxStart);
				}
			}
		}
		final String text = line.getText();
		// The offset into the text is clamped to 0..text length. With a text length of 5, a value
		// of 7 becomes 5 and -2 becomes 0.
		return pointInRun(line, line, Math.max(0, Math.min(offset - line.getEndOffset(), text != null ? text.length() : 0)));
	}

	/**
	 * <p>Determines the point of a character offset within the given run.</p>
	 * @param owner
	 * @param box
	 * @param offset
	 * @return the point
	 */
	private Point2D.Float pointInRun(final InlineTextBox owner, final com.dallator.xml.core.view.inline.LayoutBox box, final int offset) {
		final int offsetInBox = offset < 0 ? 0 : offset;
		final AttributedTextBuilder run = box.getOffsetMapping();
		final float xOffset = run != null ? this.caretOffsetX(run, offsetInBox, getContext().getFontRenderContext()) : 0;
		final Point2D.Float pt = this.boxPoint(owner, box);
		pt.x += xOffset;
		return pt;
	}

	/**
	 * <p>Returns the point of the given line box. If the box is not the line box itself but
	 * part of it, the returned point is not determined relative to the line box but relative to
	 * the line.</p>
	 * @param line
	 * @param box
	 * @return the start point of the box/line
	 */
	private Point2D.Float boxPoint(final InlineTextBox line, final com.dallator.xml.core.view.inline.LayoutBox box) {
		// A whole line starts from its margin rect, shifted by getOuterWidthStart on x and
		// getOuterHeightStart on y. A part of a line uses its content rect as is. Both add the
		// line's layout offset to y.
		final boolean isLine = box instanceof InlineTextBox;
		final FloatRect bounds = isLine ? line.getMarginRect() : box.getContentRectCopy();
		final Point2D.Float pt = new Point2D.Float(bounds.x, bounds.y + line.getLayoutOffset());
		if (isLine) {
			pt.x += line.getOuterWidthStart();
			pt.y += line.getOuterHeightStart();
		}
		return pt;
	}

	/**
	 * Returns a point describing the border edge of the box.
	 *
	 * @param box
	 * @param top    <code>true</code> for the leading edge; <code>false</code> for the trailing edge.
	 * @return the point describing the edge.
	 */
	private Point2D.Float pointOfEdge(final LayoutBox box, final boolean top) {
		float y1, x1;
		if (box.isInline()) {
			InlineTextBox inlineBox = (InlineTextBox) box;
			// A split inline box takes its edge from the first or last fragment. It returns null
			// when that fragment is missing.
			if (inlineBox.isLineSplitted()) {
				if (top) {
					if (inlineBox.getFirstFragment() == null) {
						return null;
					}
					return this.segmentStart(inlineBox.getFirstFragment());
				} else {
					final AbstractLayoutBox last = inlineBox.getLastFragment();
					if (last == null) {
						return null;
					} else {
						return segmentEnd(last);
					}
				}
			}

			x1 = box.getPositionX();
			if (!top
					&& (!box.isTextBox() || !((InlineTextBox) box).isInLayoutOrder())) {
				x1 += box.getOuterWidth2();
			}
			y1 = box.getPositionY() + box.getOuterHeightStart()
					+ box.getLayoutOffset();
		} else {
			x1 = box.getPositionX();
			if (!top) {
				x1 +=
					box.getOuterWidth2() - box.getMarginRightValue();
			} else {
				x1 += box.getMarginLeftValue();
			}
			y1 =
				box.getPositionY() + box.getOuterHeight()
				- box.getOuterHeightEnd();
		}
		return new Point2D.Float(x1, y1);
	}

	/**
	 * <p>Provides the point of a text segment on the edge of the caret.</p>
	 * @param box the text segment
	 * @return caret point
	 */
	private Point2D.Float segmentCaret(final AbstractLayoutBox box) {
		return this.segmentPoint(box, box.isLtrDirection());
	}

	/**
	 * <p>Provides the point of a text segment on the edge opposite to
	 * the caret's one.</p>
	 * @param box the text segment
	 * @return caret point
	 */
	private Point2D.Float segmentOppositeCaret(final AbstractLayoutBox box) {
		return this.segmentPoint(box, !box.isLtrDirection());
	}

	private Point2D.Float segmentStart(final AbstractLayoutBox box) {
		return segmentPoint(box, true);
	}

	private Point2D.Float segmentEnd(final AbstractLayoutBox box) {
		return segmentPoint(box, false);
	}

	private Point2D.Float segmentPoint(final AbstractLayoutBox box, final boolean leftEdge) {
		float x = box.getContentX();
		if (!leftEdge) {
			x += box.getWidth();
		}
		return new Point2D.Float(x, box.getContentY() + box.getOwner().getLayoutOffset());
	}

	public DomPosition rangeAtStart(com.dallator.xml.core.view.inline.LayoutBox box) {
		box = TextHelper.unwrap(box);
		if (box instanceof AbstractLayoutBox) {
			final InlineTextBox owner = box.getOwner();
			// The first fragment uses the owner's start position instead of a mapped offset 0.
			if (owner.getFirstFragment() == box) {
				return owner.getStartPosition();
			}
			return this.rangeInNode(box, 0);
		}
		return ((InlineTextBox) box).getStartPosition();
	}

	public DomPosition rangeAtEnd(com.dallator.xml.core.view.inline.LayoutBox box) {
		box = TextHelper.unwrap(box);
		if (box instanceof AbstractLayoutBox) {
			return rangeInNode(box, this.getSpanLength(box));
		}
		return ((InlineTextBox) box).getEndPosition();
	}

	public final DomPosition rangeForOffset(final InlineTextBox inlineBox, final int offset,
			final boolean asBoxPosition, final boolean isInline) {
		int pos = offset;
		if (inlineBox.isTextBox()) {
			if (inlineBox.isInLayoutOrder()) {
				// Boxes in layout order ignore the given offset. They use 1 in a right-to-left
				// context and 0 otherwise.
				pos = inlineBox.isRtlContext() ? 1 : 0;
			}
			final CharacterData data = inlineBox.getPseudoContent().getCharacterData();
			if (data != null) {
				if (inlineBox.isBeforeEndOffset(pos)) {
					// at end of line: point after last character of previous line
					InlineTextBox siblingLine = this.findSiblingLine(inlineBox);
					if (siblingLine != null) {
						return this.rangeOf(siblingLine, false, asBoxPosition);
					}
				}
				if (inlineBox.isAfterBreakOffset(pos)) {
					// at start of line after last character of previous line
					LayoutBox block = this.firstContentBlock(inlineBox);
					if (block != null) {
						return this.rangeOf(block, true, asBoxPosition);
					}
				}
				TextOffsetMapper mapper = inlineBox.getPseudoContent().getOffsetMap();
				int newOffset = mapper.toNewOffset(pos);
				// A ligature makes two old offsets map to the same new offset. Here pos and pos +
				// 1 share newOffset, so pos lies inside a ligature.
				if (newOffset > 0 && pos < mapper.getOldLength()) {
					if (newOffset == mapper.mapOldToNew(pos + 1)) {
						// ligature
						if (!isInline) {
							// Outside inline mode, newOffset steps back until it maps to an old
							// offset before the original one, or reaches 0. The caret then lands
							// in front of the ligature.
							final int oldOffset = pos;
							do {
								newOffset--;
								pos = mapper.mapNewToOld(newOffset);
							} while (newOffset > 0 && pos >= oldOffset);
						} else {
							pos = mapper.mapNewToOld(newOffset);
						}
					}
				}
				if (asBoxPosition) {
					// The DOM offset is the mapped new offset, while the point is measured at the
					// old offset pos.
					return new BoxPosition(inlineBox, data, newOffset, this.pointInText(inlineBox, pos));
				} else {
					return new DomPosition(data, newOffset);
				}
			}
		}
		// start position of the box
		return this.rangeOf(inlineBox, true, asBoxPosition);
	}

	/**
	 * Determines a position relative to the given offset in the character/text node wrapped by the
	 * given layout box, which may or may not be the box itself.
	 * @param box the box
	 * @param offset the character offset
	 * @return the absolute position wrapping an inline pseudo content CharacterData object
	 */
	private DomPosition rangeInNode(com.dallator.xml.core.view.inline.LayoutBox box, final int offset) {
		// An owner with content yields its end position, as in makePosition.
		box = TextHelper.unwrap(box);
		if (box instanceof AbstractLayoutBox) {
			final InlineTextBox owner = box.getOwner();
			if (owner.hasContent()) {
				return owner.getEndPosition();
			}
			return new DomPosition(owner.getPseudoContent().getCharacterData(), owner.getPseudoContent().getOffsetMap().toNewOffset(box.getStartOffset() + offset));
		}
		return rangeForOffset((InlineTextBox) box, box.getStartOffset() + offset, false, false);
	}

	public DomPosition rangeOf(final LayoutBox box, final boolean start, final boolean asBoxPosition) {
		if (!asBoxPosition) {
			return box.getPosition(start);
		}
		return makePositionFor(box, start, box.matchesDirection(start));
	}

	/**
	 * The logical edge is flipped by the box direction, while the point uses the requested visual
	 * edge.
	 */
	private DomPosition rangeOfOpposite(final LayoutBox box, final boolean start, final boolean asBoxPosition) {
		final boolean isStart = box.matchesDirection(start);
		if (!asBoxPosition) {
			return box.getPosition(isStart);
		}
		return makePositionFor(box, isStart, start);
	}

	/**
	 * Finds the next matching position given the position value of the current cursor position.
	 *
	 * @param pos the original position
	 * @return BoxPosition the next position
	 */
	public BoxPosition nextPosition(BoxPosition pos) {
		// Two passes. The first finds the first candidate that is not before the original and not
		// hidden. The second keeps any later, non-hidden result that still sorts before it. Each
		// loop ends as soon as the twin offset stops growing, so a repeated result cannot spin
		// forever.
		final AbstractTextSequence tree = (AbstractTextSequence) this.getContext().getStyleInfo();
		BoxPosition next = null;
		final BoxPosition original = pos;
		int startPos = pos.getTwinOffset();
		final BoxPosition after = tree.nodeAfter(startPos);
		pos = this.nextMatchingPosition(original, after, false);
		while (pos != null && pos.getTwinOffset() > startPos) {
			startPos = pos.getTwinOffset();
			if (pos.compareTo(original) >= 0 && !this.isHidden(pos)) {
				next = pos;
				break;
			}
			pos = this.nextMatchingPosition(original, after, false);
		}

		if (next != null) {
			startPos = next.getTwinOffset();
			pos = this.nextMatchingPosition(original, after, false);
			while (pos != null && pos.getTwinOffset() > startPos && next.compareTo(pos) > 0) {
				if (!this.isHidden(pos)) {
					next = pos;
				}
				startPos = pos.getTwinOffset();
				pos = this.nextMatchingPosition(original, after, false);
			}
			return next;
		}

		return null;
	}

	/**
	 * Finds the previous matching position given the position value of the current cursor position.
	 *
	 * @param pos the original position
	 * @return BoxPosition the previous position
	 */
	public BoxPosition previousPosition(BoxPosition pos) {
		final AbstractTextSequence tree = (AbstractTextSequence) this.getContext().getStyleInfo();
		BoxPosition previous = null;
		final BoxPosition original = pos;
		int startPos = pos.getTwinOffset();

		// The search walks backwards: each accepted step must lower the twin offset. The first
		// non-hidden position not after the original wins.
		pos = this.nextMatchingPosition(original, tree.nodeBefore(startPos - 1), true);
		while (pos != null && pos.getTwinOffset() < startPos) {
			startPos = pos.getTwinOffset();
			if (original.compareTo(pos) >= 0 && !this.isHidden(pos)) {
				previous = pos;
				break;
			}
			pos = this.nextMatchingPosition(original, tree.nodeAfter(startPos - 2), true);
		}

		return previous;
	}

	/**
	 * A position counts as hidden when its box has content and its first child box is absolutely
	 * positioned.
	 */
	public boolean isHidden(final BoxPosition pos) {
		final LayoutBox box = pos.getBox();
		LayoutBox firstChild;
		if (box.hasContent() && (firstChild = box.findFirstChildBox()) != null && firstChild.isAbsolutelyPositioned()) {
			return true;
		}
		return false;
	}

	/**
	 * Positions whose formatting roots are not distinct are returned unchanged. Otherwise the
	 * search hops over the absolutely positioned or page-float area until it reaches a position
	 * outside such an area. It returns null when no position remains.
	 */
	public BoxPosition nextMatchingPosition(final BoxPosition original, BoxPosition pos, final boolean next) {
		if (original == null || pos == null ) {
			return pos;
		}
		// only positions that lead into a distinct area need further search
		final LayoutBox fromArea = original.getBox().findFormattingRoot();
		final LayoutBox toArea = pos.getBox().findFormattingRoot();
		if (!this.areDistinctBlocks(fromArea, toArea)) {
			return pos;
		}

		// find a position that is not in a distinct area
		BoxPosition dest = this.findOppositePosition(fromArea, toArea, original, next);
		while (dest != null) {
			final LayoutBox destArea = dest.getBox().findFormattingRoot();
			if (!this.areDistinctBlocks(fromArea, destArea)) {
				return dest;
			}
			dest = this.findOppositePosition(fromArea, destArea, original, next);
		}
		return null;
	}
	
	/**
	 * Identical or null areas are never distinct. Two different areas are distinct only when one
	 * of them is absolutely positioned or a page float.
	 */
	private boolean areDistinctBlocks(final LayoutBox fromArea, final LayoutBox toArea) {
		if (fromArea == null || toArea == null || fromArea == toArea) {
			return false;
		}
		if (fromArea.isAbsolutelyPositioned()
				|| toArea.isAbsolutelyPositioned()
				|| fromArea.isPageFloat()
				|| toArea.isPageFloat()) {
			return true;
		}
		return false;
	}

	/**
	 * Only an area that is an ancestor of the origin's area is left. Every other case yields null.
	 */
	private BoxPosition findOppositePosition(final LayoutBox fromArea, final LayoutBox toArea, final BoxPosition original, final boolean next) {
		final AbstractTextSequence tree = (AbstractTextSequence) this.getContext().getStyleInfo();
		if (toArea.isAncestorOf(fromArea)) {
			if (next) {
				// Moving forward takes the position just before the area's start. If that position
				// sits in the same row as the original, it steps one position further back.
				final int dest = tree.offsetOf(toArea.getPositionDirect(true));
				BoxPosition destPos = tree.nodeBefore(dest - 1);
				if (destPos.getBox().findFormattingRoot() != toArea && !this.isSameRow(destPos, original)) {
					return destPos;
				} else {
					destPos = tree.nodeBefore(dest - 2);
					if (destPos.getBox().findFormattingRoot() != toArea) {
						return destPos;
					}
				}
			} else {
				// Moving backward takes the position before the area's end. If that position
				// shares the original's row, the position after it is used instead.
				final int dest = tree.offsetOf(toArea.getPositionDirect(false));
				BoxPosition destPos = tree.nodeBefore(dest);
				if (destPos.getBox().findFormattingRoot() != toArea && !this.isSameRow(original, destPos)) {
					return destPos;
				} else {
					destPos = tree.nodeAfter(dest);
					if (destPos.getBox().findFormattingRoot() != toArea) {
						return destPos;
					}
				}
			}
		}
		return null;
	}

	/**
	 * True only for two inline boxes that are adjacent visible siblings on the same non-null line.
	 */
	private boolean isSameRow(final BoxPosition oldPos, final BoxPosition nextPos) {
		final LayoutBox lpBox = oldPos.getBox();
		final LayoutBox rpBox = nextPos.getBox();
		if (lpBox.isInline() && rpBox.isInline() && lpBox.getNextVisibleSibling() == rpBox) {
			final LineBox lpBoxState = ((InlineTextBox)lpBox).getLineBreakState();
			final LineBox rpBoxState = ((InlineTextBox)rpBox).getLineBreakState();
			return lpBoxState != null && lpBoxState == rpBoxState;
		}
		return false;
	}


	/**
	 * <p>Finds the next position to the left or the right.</p>
	 * <p>This method can be called iteratively when implementing left and right keys.</p>
	 * @param pos
	 * @param nextToRight if true, retrieves the position to the right of this one, otherwise retrieves the position to the left.
	 * @return BoxPosition the next position
	 */
	public BoxPosition findAdjacentPosition(final BoxPosition pos, final boolean nextToRight) {
		LayoutBox box = pos.getBox();
		final InlineTextBox inlineBox = box.isInline() ? (InlineTextBox) box : this.findAdjacentRun(box, nextToRight);
		BoxPosition best = null;

		if (inlineBox != null) {
			LineBox lineState = this.pickRow(pos, inlineBox);
			if (lineState != null) {
				// Moving right starts from the line's left box, and moving left from its right
				// box. Runs whose owner is not in flow are skipped.
				com.dallator.xml.core.view.inline.LayoutBox round = nextToRight ? lineState.getLeftBox() : lineState.getRightBox();
				do {
					if (round == null || round.getOwner().isInFlow()) {
						break;
					}
					round = nextToRight ? round.getNextBox() : lineState.getRightBoxBefore(round);
				} while (true);
				if (round != null) {
					// hasForcedBreak is true for non-null break options other than FORCED. Such a
					// run yields its start position even when moving left.
					if (nextToRight || hasForcedBreak(round)) {
						best = startPosition(round);
					} else {
						best = endPosition(round);
					}
				}
			}
		} else {
			if (box.isCollapsibleSpace()) {
				best = nextToRight ? startPositionOf(box) : endPositionOf(box);
			}
		}

		return best;
	}

	/**
	 * <p>Determines whether the run has break options other than a forced break.</p>
	 * @param box
	 * @return true if break options are set and are not forced.
	 */
	private boolean hasForcedBreak(final com.dallator.xml.core.view.inline.LayoutBox box) {
		// Null break options and FORCED both give false.
		return box.getBreakOptions() != null && box.getBreakOptions() != com.dallator.xml.core.view.inline.LayoutBox.BreakKind.FORCED;
	}

	/**
	 * <p>Finds the nearest position in the adjacent line, searching the lines of the current
	 * block first and then the neighbouring blocks and table cells.</p>
	 * @param pos
	 * @param forward the search direction
	 * @return the nearest position
	 */
	public BoxPosition nearestPosition(final BoxPosition pos, final boolean forward) {
		// Lines of the current block are tried first, in the given direction. When they run out,
		// neighbouring cells or blocks are searched until one supplies a line or a
		// collapsible-space position.
		final LayoutBox box = pos.getBox();
		final Point2D.Float point = pos.getAdjustedPoint();
		LineBox lineState = box.isInline() ? this.pickRow(pos, (InlineTextBox) box) : null;
		LayoutBox node = box.findScrollBoxWithin(true);
		if (lineState != null) {
			lineState = lineState.getOppositeLine(forward);
		}
		if (node == null) {
			node = box;
		}
		do {
			while (lineState != null) {
				final BoxPosition p = this.positionInRow(lineState, Math.round(point.x), Math.round(point.y));
				if (p != null) {
					return p;
				} else {
					lineState = lineState.getOppositeLine(forward);
				}
			}
			do {
				node = findCellNeighbor(node, forward, Math.round(point.x));
				if (node != null) {
					if (node.isCollapsibleSpace()) {
						// A collapsible-space box yields whichever of its first and last sequence
						// positions lies closer to the point.
						final AbstractTextSequence seq = (AbstractTextSequence) node.getStyleInfo();
						BoxPosition first = seq.nodeBefore(0);
						if (first != null) {
							BoxPosition last = seq.nodeBefore(seq.length());
							if (last != null) {
								first = closerPosition(first, last, Math.round(point.x), Math.round(point.y));
							}
							return first;
						} 
					}
					if (node.isInline2()) {
						lineState = this.findNextLine(node, forward);
					}
				}
			} while (node != null && lineState == null);
		} while (lineState != null);
		return null;
	}

	/**
	 * Determines the first or last line of the given block, descending into a nested block
	 * at the edge of that line.
	 * @param node the nearest block with inline layout
	 * @param closerSimilar true if determining the last, false if determining the first line
	 * @return the line box, or null
	 */
	private LineBox findNextLine(final LayoutBox node, final boolean closerSimilar) {
		// With closerSimilar the last line and its last run are used, otherwise the first line and
		// its first run. An owner with children at that edge is descended into recursively.
		final LineContext formattingData = node.getInlineFormattingData();
		LineBox lineState = closerSimilar ? formattingData.getLastBox() : formattingData.getFirstBox();
		if (lineState != null) {
			com.dallator.xml.core.view.inline.LayoutBox firstRun = closerSimilar ? lineState.getLastBox() : lineState.getFirstBox();
			if (firstRun != null) {
				InlineTextBox firstBox = firstRun.getOwner();
				if (firstBox != null && firstBox.hasChildren()) {
					LineBox childLine = this.findNextLine(closerSimilar ? firstBox.getLastChild() : firstBox.getFirstChild(), closerSimilar);
					if (childLine != null) {
						lineState = childLine;
					}
				}
			}
		}
		return lineState;
	}

	private LayoutBox findCellNeighbor(final LayoutBox middle, final boolean followDown, final int x) {
		if (middle.hasChildren()) {
			if (middle.isTableRow2()) {
				// find cell in given row
				final TableRow row = (TableRow) middle;
				final TableBox table = row.getTableGrid();
				final ColumnBox column = table.findRowAtY(x);
				if (column != null) {
					TableRow pRow = row;
					while (pRow != null) {
						TableCell2 dCell = pRow.getSpanningCell(column.getIndex());
						if (dCell != null) {
							return findCellInBox(dCell, followDown, x);
						}
						pRow = pRow.findRow(!followDown, true);
					}
				}
				// A row without a cell at that column continues with the table's sibling.
				return findSiblingCell(table, followDown, x);
			}
			for (LayoutBox pCell = middle.getEdgeChild(!followDown); pCell != null; pCell = pCell.getSibling(!followDown)) {
				if (!isBlockLike(pCell)) {
					return findCellInBox(pCell, followDown, x);
				}
			}
		}
		return findSiblingCell(middle, followDown, x);
	}

	private LayoutBox findSiblingCell(final LayoutBox node, final boolean followDown, final int x) {
		if (node.isTableCell()) {
			final TableCell2 cell = (TableCell2) node;
			// Moving down leaves the cell by its own row, and moving up by the last row it spans.
			final TableRow row = followDown ? cell.getBox() : cell.getLastSpannedBox();
			final TableRow siblingRow = row == null ? null : row.findRow(!followDown, true);
			if (siblingRow != null) {
				return findCellNeighbor(siblingRow, followDown, x);
			}
			return findSiblingCell(cell.getTableGrid(), followDown, x);
		}
		// find through sibling for any block level box.
		LayoutBox pCell = node;
		// Absolutely positioned and page-float siblings are skipped.
		do {
			pCell = pCell.getSibling(!followDown);
		} while (pCell != null && isBlockLike(pCell));
		if (pCell != null) {
			return findCellInBox(pCell, followDown, x);
		}
		final LayoutBox parent = node.getParent();
		if (parent != null && !parent.isViewRoot()) {
			// A block-like parent continues in its twin; without a twin the search ends with null.
			if (isBlockLike(parent)) {
				final LayoutBox twin = parent.getTwin(!followDown);
				if (twin != null) {
					return findCellNeighbor(twin, followDown, x);
				}
				return null;
			}
			return findSiblingCell(parent, followDown, x);
		}
		return null;
	}

	private LayoutBox findCellInBox(final LayoutBox cell, final boolean followDown, final int x) {
		if (cell.isInline2() && !cell.hasContent()) {
			return cell;
		}
		return findCellNeighbor(cell, followDown, x);
	}

	private boolean isBlockLike(final LayoutBox pCell) {
		return pCell != null && (pCell.isAbsolutelyPositioned() || pCell.isPageFloat());
	}

	private BoxPosition startPosition(final com.dallator.xml.core.view.inline.LayoutBox run) {
		final com.dallator.xml.core.view.inline.LayoutBox box = TextHelper.unwrap(run);
		if (box instanceof AbstractLayoutBox) {
			return box.isLtrDirection() ? this.runStartPosition(box) : this.runEndPosition(box);
		}
		return (BoxPosition) this.rangeOfOpposite((InlineTextBox) box, true, true);
	}

	private BoxPosition startPositionOf(final LayoutBox box) {
		return (BoxPosition) this.rangeOfOpposite(box, true, true);
	}

	private BoxPosition endPosition(final com.dallator.xml.core.view.inline.LayoutBox run) {
		final com.dallator.xml.core.view.inline.LayoutBox box = TextHelper.unwrap(run);
		if (box instanceof AbstractLayoutBox) {
			return box.isLtrDirection() ? this.runEndPosition(box) : this.runStartPosition(box);
		}
		return (BoxPosition) this.rangeOfOpposite((InlineTextBox) box, false, true);
	}

	private BoxPosition endPositionOf(final LayoutBox layoutBox) {
		return (BoxPosition) this.rangeOfOpposite(layoutBox, false, true);
	}

	private BoxPosition runStartPosition(final com.dallator.xml.core.view.inline.LayoutBox run) {
		final com.dallator.xml.core.view.inline.LayoutBox box = TextHelper.unwrap(run);
		if (box instanceof AbstractLayoutBox) {
			final InlineTextBox owner = box.getOwner();
			if (owner.getFirstFragment() == box) {
				return this.lastPositionOf(owner);
			}
			final AbstractLayoutBox segment = (AbstractLayoutBox) box;
			return this.makePosition(segment, 0, this.segmentCaret(segment));
		}
		return (BoxPosition) this.rangeOf((InlineTextBox) box, true, true);
	}

	public BoxPosition lastPositionOf(final LayoutBox box) {
		return (BoxPosition) this.rangeOf(box, true, true);
	}

	/**
	 * A run whose full text counts gets the opposite-caret edge. A run shortened by getSpanLength
	 * is placed through positionAtOffset.
	 */
	private BoxPosition runEndPosition(final com.dallator.xml.core.view.inline.LayoutBox run) {
		final com.dallator.xml.core.view.inline.LayoutBox box = TextHelper.unwrap(run);
		if (box instanceof AbstractLayoutBox) {
			final int length = this.getSpanLength(box);
			final AbstractLayoutBox segment = (AbstractLayoutBox) box;
			if (length == box.getText().length()) {
				return this.makePosition(segment, length, this.segmentOppositeCaret(segment));
			}
			return this.positionAtOffset(box, length);
		}
		return (BoxPosition) this.rangeOf((InlineTextBox) box, false, true);
	}

	/**
	 * Gets the end position of the given box.
	 * @param box
	 * @return BoxPosition the end position of the box.
	 */
	public BoxPosition lineEndPositionOf(final LayoutBox box) {
		return (BoxPosition) this.rangeOf(box, false, true);
	}

	public final BoxPosition positionOfRange(final DomPosition textPosition) {
		if (textPosition == null) {
			return null;
		}
		int index = getContext().getStyleInfo().offsetOf(textPosition);
		BoxPosition result = index < 0 ? null : ((AbstractTextSequence)getContext().getStyleInfo()).nodeAfter(index - 1);
		if (result != null && textPosition instanceof BoxPosition) {
			final BoxPosition second = (BoxPosition) textPosition;
			if (result.equals(textPosition)) {
				result = second;
			} else {
				result.setAdjustedPoint(second.getAdjustedPoint());
			}
		}
		return result;
	}

	/**
	 * Finds the nearest text position of the object at the given point, starting from the given box.
	 *
	 * @param rootBox   start point for hit test
	 * @param xParam           left point
	 * @param yParam           top point
	 * @return nearest position to the given point
	 */
	public final BoxPosition hitTest(final LayoutBox rootBox, final int xParam, final int yParam) {
		if (rootBox.isViewRoot()) {
			BoxPosition first = hitTestLeaf(xParam, yParam);
			if (first != null) {
				return first;
			}
			LayoutBox hit = findBoxAtPointIn(rootBox, xParam, yParam, true);
			if (hit != null) {
				first = hitTestNode(hit, xParam, yParam);
				if (first != null) {
					return first;
				}
			}

			final LayoutBox firstCd = rootBox.getFirstChild();
			if (firstCd != null) {
				BoxPosition best = null;
				LayoutBox cd = firstCd;
				do {
					BoxPosition next = hitTest(cd, xParam, yParam);
					best = closerPosition(best, next, xParam, yParam);
					cd = cd.getNextSibling();
				} while (cd != null);
				return best;
			}
			return null;
		}
		
		if (!rootBox.isInline()) {
			return hitTestBox(rootBox, xParam, yParam);
		} else if (rootBox.getNode() != null && rootBox.isInPaginationFlow()) {
			BoxPosition firstChar = this.lastPositionOf(rootBox);
			BoxPosition lastChar = this.lineEndPositionOf(rootBox);
			firstChar = closerPosition(firstChar, lastChar, xParam, yParam);
			BoxPosition best = hitTestBox(rootBox, xParam, yParam);
			return closerPosition(firstChar, best, xParam, yParam);
		} else {
			return hitTestBox(rootBox, xParam, yParam);
		}
	}

	/**
	 * Finds the box hit at the given point in the view and returns the cursor position
	 * closest to the point within the chosen box.
	 * @param pX the horizontal coordinate
	 * @param pY the vertical coordinate
	 * @return the closest cursor position, or null
	 */
	private BoxPosition hitTestLeaf(final int pX, final int pY) {
		final LayoutBox hit = getHitTester().hitTest(pX, pY);
		if (hit != null) {
			LayoutBox fallback = null;
			if (hit.hasShape()) {
				fallback = isSelectable(hit) ? hit : findBoxAtPointIn(hit, pX, pY, false);
			} else {
				// look for an enclosing layout context or float
				boolean hasPageContext = false;
				for (LayoutBox parent = hit.getParent(); parent != null; parent = parent.getParent()) {
					if (parent.hasLayoutContent() || parent.isPageFloat()) {
						hasPageContext = true;
						fallback = findBoxAtPointIn(parent, pX, pY, false);
						break;
					}
				}
				if (!hasPageContext) {
					if (hit.isTable() || hit.isTableRowGroup2() || hit.isTableRow2() || hit.isTableCell()) {
						fallback = findBoxAtPointIn(hit, pX, pY, true);
					} else if (hit.isBreakable() || hit.isInline()) {
						if (!hit.hasChildren()) {
							fallback = hit;
						} else {
							fallback = findBoxAtPointIn(hit, pX, pY, true);
						}
					}
				}
			}
			if (fallback != null) {
				return hitTestNode(fallback, pX, pY);
			}
		}
		return null;
	}

	private BoxPosition hitTestBox(final LayoutBox root, final int pX, final int pY) {
		LayoutBox fallback = isSelectable(root) ? root : findBoxAtPoint(root, pX, pY);
		if (fallback == null) {
			fallback = root;
		}
		return hitTestNode(fallback, pX, pY);
	}

	private BoxPosition hitTestNode(final LayoutBox fallback, final int pX, final int pY) {
		// empty or separate area
		if (fallback.isEmpty()) {
			return new BoxPosition(fallback, fallback.findNode(), 0, this.getStartPoint(fallback));
		} else if (fallback.isPage()) {
			final LayoutBox cd = ((PageBox) fallback).getFirstChildBox();
			if (cd != null) {
				return hitTest(cd, pX, pY);
			}
			return null;
		} else if (fallback.isTextBox()) {
			final InlineTextBox textBox = (InlineTextBox) fallback;
			// The first fragment is tried first. Then a fragment whose content contains the point,
			// and otherwise the closest position over all fragments.
			final com.dallator.xml.core.view.inline.LayoutBox box = !textBox.isLineSplitted() ? textBox : textBox.getFirstFragment();
			if (box == null) {
				return null;
			}
			BoxPosition first = hitTestRun(box, pX, pY);
			if (box.getContentRectCopy().contains(pX, pY)) {
				return first;
			}
			if (textBox.isLineSplitted()) {
				AbstractLayoutBox pBox = ((AbstractLayoutBox) box).getNextFragment();
				while (pBox != null) {
					if (pBox.getContentRectCopy().contains(pX, pY)) {
						return hitTestRun(pBox, pX, pY);
					}
					pBox = pBox.getNextFragment();
				}
				pBox = ((AbstractLayoutBox) box).getNextFragment();
				while (pBox != null) {
					BoxPosition next = hitTestRun(pBox, pX, pY);
					first = closerPosition(first, next, pX, pY);
					pBox = pBox.getNextFragment();
				}
			}
			return first;
		}
		// Selectable boxes try their own start, end or line at y first. The children are searched
		// only when that gives nothing.
		LayoutBox c = this.isSelectable(fallback) ? fallback : null;
		BoxPosition root2 = null;
		if (c != null) {
			if (c.isCollapsibleSpace()) {
				final BoxPosition start1 = lastPositionOf(fallback);
				final BoxPosition end = lineEndPositionOf(fallback);
				root2 = closerPosition(start1, end, pX, pY);
			} else {
				final LineBox line = fallback.getInlineFormattingData().findBoxAt(pY);
				if (line != null) {
					root2 = this.positionInRow(line, pX, pY);
				}
			}
		}
		if (root2 == null) {
			for (LayoutBox cd = fallback.getFirstChild(); cd != null; cd = cd.getNextSibling()) {
				final BoxPosition c1 = hitTest(cd, pX, pY);
				root2 = closerPosition(root2, c1, pX, pY);
			}
		}
		return root2;
	}

	/**
	 * Runs whose owner is out of flow never produce a position. Replaced elements and owners with
	 * pseudo-classes only offer their start or end, whichever is closer.
	 */
	private BoxPosition hitTestRun(com.dallator.xml.core.view.inline.LayoutBox fragment, final int pX, final int pY) {
		fragment = TextHelper.unwrap(fragment);
		final InlineTextBox owner = fragment.getOwner();
		if (!owner.isInFlow()) {
			return null;
		}
		if (owner.isReplacedElement() || owner.hasAnyPseudoClass()) {
			BoxPosition before = this.lastPositionOf(owner);
			final BoxPosition after = this.lineEndPositionOf(owner);
			return closerPosition(before, after, pX, pY);
		}
		final Point2D.Float point = boxPoint(owner, fragment);
		final AttributedTextBuilder run = fragment.getOffsetMapping();

		final int charOffset = run != null ? this.charIndexAt(run, pX - point.x, getContext().getFontRenderContext()) : 0;
		// An offset after the break is pinned to the run's end, so the caret never lands past a
		// line break inside the run.
		if (owner.isAfterBreakOffset(charOffset)) {
			// position only at end of line boxes
			return this.runEndPosition(fragment);
		}

		return positionAtOffset(fragment, charOffset);
	}

	/**
	 * Gets the caret position at the specified letter of the given run.
	 * @param run
	 * @param letter
	 * @return the caret position.
	 */
	public BoxPosition positionAtOffset(final com.dallator.xml.core.view.inline.LayoutBox run, final int letter) {
		final com.dallator.xml.core.view.inline.LayoutBox trueBox = TextHelper.unwrap(run);
		if (trueBox instanceof AbstractLayoutBox) {
			return this.makePosition((AbstractLayoutBox) trueBox, letter, this.pointInText(trueBox, letter));
		}
		return (BoxPosition) this.rangeForOffset((InlineTextBox) trueBox, trueBox.getStartOffset() + letter, true, false);
	}

	/**
	 * An owner with content always yields its end position. Otherwise the run start plus letter is
	 * mapped to the new offset. For example, a run starting at 4 with letter 2 maps old offset 6.
	 */
	private BoxPosition makePosition(final AbstractLayoutBox run, int letter, final Point2D.Float point) {
		final InlineTextBox owner = run.getOwner();
		if (owner.hasContent()) {
			return this.lineEndPositionOf(owner);
		}
		letter = owner.getPseudoContent().getOffsetMap().toNewOffset(run.getStartOffset() + letter);
		return new BoxPosition(owner, owner.getPseudoContent().getCharacterData(), letter, point);
	}

	/**
	 * The DOM position comes from the logical start or end. The point comes from the edge chosen
	 * by isStartAdjusted, which may differ in right-to-left content. A null DOM position gives
	 * null.
	 */
	private BoxPosition makePositionFor(final LayoutBox box, final boolean start, final boolean isStartAdjusted) {
		final DomPosition point = box.getPosition(start);
		if (point != null) {
			return new BoxPosition(box, point.getNode(), point.getOffset(), point.isPreferEnd(), this.pointOfEdge(box, isStartAdjusted));
		}
		return null;
	}

	/**
	 * Determines the closest box nested inside the given box.
	 * @param root the root of the tree
	 * @param pX the horizontal point
	 * @param pY the vertical point
	 * @return the layout box closest to the specified point, or null
	 */
	private LayoutBox findBoxAtPoint(final LayoutBox root, final int pX, final int pY) {
		return findBoxAtPointIn(root, pX, pY, false);
	}

	/**
	 * Finds the closest box to the given coordinates nested inside this box.
	 * @param root
	 * @param pX
	 * @param pY
	 * @param isLogicalCoordinates
	 * @return the layout box closest to the specified point, or null
	 */
	private LayoutBox findBoxAtPointIn(final LayoutBox root, final int pX, final int pY, final boolean isLogicalCoordinates) {
		if (root.isPage2()) {
			final LayoutBox first1 = ((PageBox) root).getFirstChildBox();
			if (first1 != null) {
				return findBoxAtPointIn(first1, pX, pY, isLogicalCoordinates);
			}
			return null;
		}
		if (root.isViewRoot() && ((ViewRoot) root).isPaginated()) {
			// get nearest page
			final LayoutBox first1 = closestLeafBox(pX, pY);
			if (first1 != null) {
				return findBoxAtPointIn(first1, pX, pY, isLogicalCoordinates);
			}
			return null;
		}

		LayoutBox root1 = null;
		LayoutBox child = root.getFirstChild();
		LayoutBox last = null;
		double lastYDiff = Double.NaN;
		double lastXDiff = Double.NaN;
		while (child != null) {
			if (child.isTableRow2()) {
				child = closestCell(pX, pY, (TableRow) child);
				if (child != null) {
					return findBoxAtPointIn(child, pX, pY, isLogicalCoordinates);
				}
				return null;
			}

			boolean isBlockLike = isBlockLike(child);
			// A selectable, non-block-like child is first recorded as a candidate and not advanced
			// past. On the next pass child equals last, so its content is searched too.
			if (child != last && isSelectable(child) && !isBlockLike) {
				last = child;
			} else if (isLogicalCoordinates && isBlockLike) {
				if (gapToRight(pY, child) == 0 && this.gapToLeft(pX, child) == 0) {
					last = isSelectable(child) ? child : this.findBoxAtPointIn(child, pX, pY, isLogicalCoordinates);
				}
			} else {
				last = findBoxAtPointIn(child, pX, pY, isLogicalCoordinates);
			}
			if (last != null) {
				if (root1 == null) {
					root1 = last;
				} else {
					// The gaps of the current best box are computed lazily, only once a second
					// candidate needs comparing.
					if (Double.isNaN(lastYDiff)) {
						lastYDiff = this.gapToRight(pY, root1);
					}
					if (Double.isNaN(lastXDiff)) {
						lastXDiff = this.gapToLeft(pX, root1);
					}

					// The vertical gap decides first. On an equal vertical gap, the smaller
					// horizontal gap wins. A nested box found below also wins a tie on the
					// horizontal gap.
					final Candidate candidate = this.evaluateCandidate(last, lastXDiff, lastYDiff, pX, pY, false);
					if (candidate.isValid()) {
						root1 = last;
						lastYDiff = candidate.getOffset();
						lastXDiff = candidate.getDistance();
						// check child box for better match.
						final LayoutBox found = this.findBoxAtPointIn(child, pX, pY, isLogicalCoordinates);
						if (found != null) {
							final Candidate candidate2 = this.evaluateCandidate(found, lastXDiff, lastYDiff, pX, pY, true);
							if (candidate2.isValid()) {
								root1 = found;
								lastYDiff = candidate2.getOffset();
								lastXDiff = candidate2.getDistance();
							}
						}
					}
				}
			}
			// a selectable child is visited a second time to search its content
			if (child != last || isBlockLike) {
				child = child.getNextSibling();
			}
		}
		return root1;
	}

	/**
	 * <p>Gets the nearest page box that has content.</p>
	 * @param x
	 * @param y
	 * @return page box
	 */
	private LayoutBox closestLeafBox(final int x, final int y) {
		// Only pages with a first child box count. Each child of the view root is treated as a
		// page.
		double d = Double.MAX_VALUE;
		LayoutBox result = null;
		for (LayoutBox pa = this.getContext().getFirstChild(); pa != null; pa = pa.getNextSibling()) {
			final double t = this.distanceToRect(x, y, pa.getContentRectCopy().getBounds());
			if (t < d && ((PageBox) pa).getFirstChildBox() != null) {
				d = t;
				result = pa;
			}
		}
		return result;
	}
	
	/**
	 * Rows are scanned from the given row to the end. Only cells in the pagination flow count.
	 */
	private LayoutBox closestCell(final int x, final int y, final TableRow body) {
		TableCell2 selected = null;
		double mindist = Double.MAX_VALUE;
		TableRow row = body;
		do {
			for (int i = 0, endRow = row.getCellCount(); i < endRow; ++i) {
				TableCell2 cell = row.getCell(i);
				final double t = this.distanceToRect(x, y, cell.getContentRectCopy().getBounds());
				if (t < mindist && cell.isInPaginationFlow()) {
					selected = cell;
					mindist = t;
				}
			}
			row = row.nextRow(false);
		} while (row != null);
		return selected;
	}

	/**
	 * Measures along the horizontal axis, using content X and width.
	 */
	private float gapToLeft(final float pX, final LayoutBox child) {
		return this.gapOutside(pX, child.getContentX(), child.getContentWidth());
	}

	/**
	 * Measures along the vertical axis, using content Y and height.
	 */
	private float gapToRight(final float pY, final LayoutBox child) {
		return this.gapOutside(pY, child.getContentY(), child.getContentHeight());
	}

	/**
	 * Distance from lhs to the interval [rhs, rhs + width], and 0 inside it. For the interval
	 * 10..30: 5 gives 5, 20 gives 0, 34 gives 4.
	 */
	private float gapOutside(final float lhs, final float rhs, final float width) {
		if (lhs < rhs) {
			return Math.abs(rhs - lhs);
		} else if (lhs <= rhs + width) {
			return 0;
		}
		return Math.abs(lhs - rhs - width);
	}

	public InlineTextBox findAdjacentRun(final LayoutBox box, final boolean nextToRight) {
		// Find the first inline box without content among the descendants,
		// in traversal direction.
		if (box == null) {
			return null;
		}
		// Depth-first walk in the given direction, never leaving box. It returns the first inline
		// descendant without content, or null.
		LayoutBox pCurrent = box.getEdgeChild(nextToRight);
		while (pCurrent != null && pCurrent != box) {
			if (pCurrent.isInline() && !pCurrent.hasContent()) {
				return (InlineTextBox) pCurrent;
			} else {
				LayoutBox edge = pCurrent.getEdgeChild(nextToRight);
				if (edge != null) {
					pCurrent = edge;
					continue;
				}
				edge = pCurrent.getSibling(nextToRight);
				if (edge != null) {
					pCurrent = edge;
					continue;
				}
				pCurrent = pCurrent.getParent();
				while (pCurrent != null && pCurrent != box) {
					edge = pCurrent.getSibling(nextToRight);
					if (edge != null) {
						pCurrent = edge;
						break;
					}
					pCurrent = pCurrent.getParent();
				}
			}
		}
		return null;
	}

	public DomRange rangeBetween(final TableRow current, final TableRow buffer) {
		if (current == null || buffer == null) {
			return null;
		}
		// The range always runs from the earlier row's start to the later row's end.
		if (current.getStartPosition().compareTo(buffer.getStartPosition()) > 0) {
			return new DomRange(buffer.getStartPosition().asRangeStart(), current.getEndPosition().asRangeEnd());
		}
		return new DomRange(current.getStartPosition().asRangeStart(), buffer.getEndPosition().asRangeEnd());
	}

	public DomRange[] cellRangeBetween(final TableBox table, final TableCell2 current, final TableCell2 buffer) {
		if (current == null || buffer == null) {
			return null;
		}
		TableCell2 firstCell = current;
		TableCell2 secondCell = buffer;
		// Cells are ordered first. End columns are exclusive, hence the -1. Cells spanning columns
		// 1..2 (end 3) and column 4 (end 5) give columns 1..4.
		if (firstCell.compareTo(secondCell) > 0) {
			TableCell2 tmpCell = firstCell;
			firstCell = secondCell;
			secondCell = tmpCell;
		}
		return this.cellRangesInRows(table, firstCell.getBox(), secondCell.getLastSpannedBox(), 
				Math.min(firstCell.getStartColumn(), secondCell.getStartColumn()),
				Math.max(firstCell.getCellEndColumn() - 1, secondCell.getCellEndColumn() - 1));
	}

	public DomRange[] cellRangeBetweenCells(final TableBox table, final ColumnBox current, final ColumnBox buffer) {
		if (current == null || buffer == null) {
			return null;
		}
		int coll1 = current.getIndex();
		int coll2 = buffer.getIndex();
		if (coll1 > coll2) {
			int tmpCol = coll2;
			coll2 = coll1;
			coll1 = tmpCol;
		}

		return this.cellRangesInRows(table, table.getFirstCell(true), null, coll1, coll2);
	}

	private DomRange[] cellRangesInRows(final TableBox table, final TableRow row, final TableRow lastRow, final int firstCol, final int lastCol) {
		// Ranges are always built from the table for which isFirstTwin holds, reached through
		// getTwinHead2.
		if (!table.isFirstTwin()) {
			return this.cellRangesInRows((TableBox) table.getTwinHead(), row, lastRow, firstCol, lastCol);
		}
		final DomRange[] results;
		TableRow firstRow = row != null ? row : table.getFirstCell(true);
		// Collect DOM positions.
		final LinkedHashSet<DomRange> positions = new LinkedHashSet<>();
		TableRow currentCell = firstRow;
		while (currentCell != null) {
			// Find first cell after previous start
			TableCell2 start = currentCell.getFirstCell();
			// Cells ending at or before firstCol are skipped, because the end column is exclusive.
			while (start != null && start.getCellEndColumn() <= firstCol) {
				start = start.getNextCell();
			}
			if (start != null && start.getStartColumn() <= lastCol) {
				// Find last cell before next end
				final TableCell2 startCell = start;
				TableCell2 endCellExcl;
				// The range covers all consecutive cells starting at or before lastCol, from
				// before the first cell's element to after the last one's.
				do {
					endCellExcl = start;
					start = start.getNextCell();
				} while (start != null && start.getStartColumn() <= lastCol);
				DomRange ordinaryRange = new DomRange(DomPosition.before(startCell.findElementAncestor()), 
						DomPosition.after(endCellExcl.findElementAncestor()));
				if (ordinaryRange.isNonEmpty()) {
					positions.add(ordinaryRange);
				}
			}
			// Advance
			if (currentCell == lastRow) {
				currentCell = null;
			} else {
				currentCell = currentCell.nextRow(true);
			}
		}
		// No non-empty range gives null, not an empty array.
		if (!positions.isEmpty()) {
			results = positions.toArray(new DomRange[0]);
		} else {
			results = null;
		}
		return results;
	}

	/**
	 * For a split box, the line of the first fragment is the default. A later, different line
	 * replaces it only when isRowHit accepts the position there. Consecutive fragments on the same
	 * line are looked at once.
	 */
	private LineBox pickRow(final BoxPosition pos, final InlineTextBox run) {
		LineBox lineState;
		if (run.isLineSplitted()) {
			lineState = null;
			LineBox bestState = null;
			for (AbstractLayoutBox pSeg = run.getFirstFragment(); pSeg != null; pSeg = pSeg.getNextFragment()) {
				LineBox pState = pSeg.getLineBreakState();
				if (bestState == pState) {
					continue;
				}
				if (bestState == null) {
					bestState = pState;
				} else {
					lineState = this.isRowHit(pos, pState);
					if (lineState != null) {
						bestState = lineState;
					}
				}
			}
			lineState = bestState;
		} else {
			lineState = run.getLineBreakState();
		}
		return lineState;
	}

	/**
	 * Returns the line when the position lies between its first and last run. A position exactly
	 * at the line start and right of the first run's start point moves to the previous line, which
	 * may be null.
	 */
	private LineBox isRowHit(final BoxPosition pos, final LineBox pState) {
		final DomPosition startPos = this.rangeAtStart(pState.getFirstBox());
		final com.dallator.xml.core.view.inline.LayoutBox lastBox = pState.getLastBox();
		final DomPosition endPos = lastBox.getText() != null ? this.rangeInNode(pState.getLastBox(), lastBox.getText().length()) :
			this.runEndPosition(pState.getLastBox());
		if (DomTextUtil.rangeContains(new DomRange(startPos, endPos), pos)) {
			if (startPos.equals(pos)) {
				Point2D.Float point = runStartPosition(pState.getFirstBox()).getPoint();
				if (pos.getPoint().x > point.x) {
					// prefer the previous line.
					return pState.getPrevLine();
				}
			}
			return pState;
		}
		return null;
	}

	/**
	 * The first box of the line is tested, then every box reached through getNextLogicalBox. The
	 * closest hit wins.
	 */
	private BoxPosition positionInRow(final LineBox pState, final int xParam, final int yParam) {
		BoxPosition minim;
		final com.dallator.xml.core.view.inline.LayoutBox lBox = pState.getFirstBox();
		if (lBox == null) {
			return null;
		}
		minim = hitTestRun(lBox, xParam, yParam);
		com.dallator.xml.core.view.inline.LayoutBox pNext = lBox.getNextLogicalBox();
		while (pNext != null) {
			minim = closerPosition(minim, hitTestRun(pNext, xParam, yParam), xParam, yParam);
			pNext = pNext.getNextLogicalBox();
		}
		return minim;
	}

	private double distanceTo(final BoxPosition pos, final int xParam, final int yParam) {
		final Point2D.Float point = pos.getPoint();
		if (point != null) {
			return this.squaredDistance(point.x, point.y, xParam, yParam);
		}
		return Double.MAX_VALUE;
	}

	/**
	 * Returns the position closer to the given point; on a tie, the one whose box comes
	 * first in the tree.
	 * @param one
	 * @param two
	 * @param xParam
	 * @param yParam
	 * @return the closest position.
	 */
	BoxPosition closerPosition(final BoxPosition one, final BoxPosition two, final int xParam, final int yParam) {
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}
		final double diff1 = this.distanceTo(one, xParam, yParam);
		final double diff2 = this.distanceTo(two, xParam, yParam);
		if (diff1 < diff2) {
			return one;
		} else if (diff1 > diff2) {
			return two;
		}
		// A point-less position counts as infinitely far, through distanceTo.
		return one.getBox().getTreeIndex() <= two.getBox().getTreeIndex() ? one : two;
	}

	private double distanceToRect(final int pX, final int pY, final Rectangle rc) {
		return this.distanceToBox(pX, pY, rc.x, (rc.x + rc.width), rc.y, (rc.y + rc.height));
	}

	/**
	 * Squared distance from the point to the rectangle l..t1 by t..t2. The result is 0 inside, the
	 * squared gap to the nearer edge when inside one band, and otherwise the squared distance to
	 * the nearest corner. For a rectangle 0..10 by 0..10, (5, 14) gives 16 and (13, 14) gives 25.
	 */
	private double distanceToBox(final int xParam, final int yParam, final int l, final int t1, final int t, final int t2) {
		if (xParam >= l && xParam <= t1) {
			if (yParam >= t && yParam <= t2) {
				return 0;
			}
			final double c = Math.min(Math.abs(yParam - t), Math.abs(yParam - t2));
			return c * c;
		} else if (yParam >= t && yParam <= t2) {
			final double c = Math.min(Math.abs(xParam - l), Math.abs(xParam - t1));
			return c * c;
		}
		int x, y;
		if (xParam < l) {
			x = l;
			if (yParam < t) {
				y = t;
			} else {
				y = t2;
			}
		} else {
			x = t1;
			if (yParam < t) {
				y = t;
			} else {
				y = t2;
			}
		}
		return this.squaredDistance(xParam, yParam, x, y);
	}

	private double squaredDistance(final double startX, final double startY, final double xParam, final double yParam) {
		final double dx = startX - xParam;
		final double dy = startY - yParam;
		return dx * dx + dy * dy;
	}

	/**
	 * <p>Determines the x offset of the letter at offset offset in the text.</p>
	 * @param run the text run
	 * @param offset character index of the line
	 * @param frc font render context
	 * @return the caret position relative to the text position.
	 */
	private float caretOffsetX(final AttributedTextBuilder run, final int offset, final FontRenderContext frc) {
		// For offset > 0 the caret sits on the trailing edge of the previous character, so offset
		// 3 is placed after character 2. Offset 0 uses the leading edge of character 0.
		TextHitInfo info;
		if (offset > 0) {
			info = TextHitInfo.trailing(offset - 1);
		} else {
			info = TextHitInfo.leading(offset);
		}
		// A new TextLayout is built on every call. Element 0 of the caret info is the caret's
		// position along the baseline.
		return layoutOf(run, frc).getCaretInfo(info)[0];
	}

	/**
	 * <p>Determines the character at the provided horizontal offset in the text box.</p>
	 * @param run the line
	 * @param x horizontal offset
	 * @param frc font render context
	 * @return the character offset
	 */
	private int charIndexAt(final AttributedTextBuilder run, final float x, final FontRenderContext frc) {
		// Only x is hit-tested, at y = 0. The insertion index is the offset the caret goes to.
		TextHitInfo info = layoutOf(run, frc).hitTestChar(x, 0);
		return info.getInsertionIndex();
	}

	/**
	 * @param run the attributed text builder
	 * @param frc the font render context
	 * @return the text layout of the text
	 */
	private static TextLayout layoutOf(final AttributedTextBuilder run, final FontRenderContext frc) {
		final TextLayout layout = new TextLayout(
				new FontAttributeIterator(run.getAttributedString().getIterator()), frc);
		return layout;
	}


	/**
	 * Only boxes without content qualify: inline2 boxes, or collapsible-space boxes other than the
	 * view root.
	 */
	private boolean isSelectable(final LayoutBox pSelection) {
		return !pSelection.hasContent() && (pSelection.isInline2() || (pSelection.isCollapsibleSpace() && !pSelection.isViewRoot()));
	}

	/**
	 * <p>Finds the next visible sibling of the given box or of its inline ancestors.</p>
	 * @param box
	 * @return the found box, or else the next twin of the box.
	 */
	private LayoutBox firstContentBlock(final InlineTextBox box) {
		LayoutBox relative = null;
		LayoutBox node = box;
		while (relative == null && node != null && node.isInline()) {
			relative = node.getNextVisibleSibling();
			node = node.getParent();
		}
		if (relative != null) {
			return relative;
		}
		return box.getNextTwin();
	}

	/**
	 * <p>Finds the previous visible inline sibling of the given box or of its inline ancestors,
	 * if its last run has no break options; otherwise the previous twin of the box.</p>
	 * @param box
	 * @return the proposed line.
	 */
	private InlineTextBox findSiblingLine(final InlineTextBox box) {
		LayoutBox relative = null;
		LayoutBox node = box;
		while (relative == null && node != null && node.isInline()) {
			relative = node.getPrevVisibleSibling();
			node = node.getParent();
		}
		if (relative != null && relative.isInline()) {
			final InlineTextBox sibling = (InlineTextBox) relative;
			final com.dallator.xml.core.view.inline.LayoutBox lastRun = sibling.isLineSplitted() ? sibling.getLastFragment() : sibling;
			if (!lastRun.hasBreakOptions()) {
				return sibling;
			}
		}
		return (InlineTextBox) (box.getPrevTwin2());
	}

	/**
	 * diffOld1 is the previous horizontal gap and diffOld2 the previous vertical gap. The returned
	 * candidate holds the horizontal gap as distance and the vertical gap as offset.
	 */
	private Candidate evaluateCandidate(final LayoutBox last, final double diffOld1, final double diffOld2, final int pX, final int pY, final boolean isChild) {
		boolean accepted;
		final double diff1 = this.gapToRight(pY, last);
		final double diff2 = this.gapToLeft(pX, last);
		accepted = diff1 < diffOld2;
		if (!accepted) {
			if (isChild) {
				accepted = diff1 == diffOld2 && diff2 <= diffOld1;
			} else {
				accepted = diff1 == diffOld2 && diff2 < diffOld1;
			}
		}

		return new Candidate(accepted, diff2, diff1);
	}

	/**
	 * Result of one evaluateCandidate call: whether the box wins, and its horizontal (distance)
	 * and vertical (offset) gaps.
	 */
	private class Candidate
	{
		private boolean valid;
		private double distance;
		private double offset;

		public Candidate(final boolean valid, final double distance, final double offset)
		{
			this.valid = valid;
			this.distance = distance;
			this.offset = offset;
		}

		public boolean isValid()
		{
			return valid;
		}

		public double getDistance()
		{
			return distance;
		}

		public double getOffset()
		{
			return offset;
		}
	}

}
