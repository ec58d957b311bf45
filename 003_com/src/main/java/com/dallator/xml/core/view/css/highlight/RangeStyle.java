/*
 * Computes, for each block box under a view root, a short relation code between a list of DOM
 * ranges and the box's DOM range, stores it in that box's per-style slot array, and uses it to
 * paint highlights and style text. setRanges and attach trigger restyle, which walks the box tree
 * top-down through applyStyle and computeRelation; the paint and text methods later read the
 * stored code through getRelation. Subclasses supply colors, modes and text styles through
 * overridable hooks. RangeStyleSet assigns the slot and calls these methods per box.
 */
package com.dallator.xml.core.view.css.highlight;

import com.dallator.util.awt.PaintHelper;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.RangeUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.StyledText;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.layout.SequenceAligner;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

public class RangeStyle {
	
	/**
	 * Relations 1 and 2; paintBorderBox always filters on these, and paintBackground does so
	 * unless getApplicableRelations is overridden.
	 */
	private static final short[] defaultRelations = {1, 2};
	
	private ViewRoot layoutBox;
	/**
	 * This style's index into each box's relation array; -1 while detached.
	 */
	private int rangeSlot = -1;
	private ListModel<Range> ranges;
	/**
	 * Package-visible so RangeIterator can ask it for candidate windows; null until the first
	 * setRanges call.
	 */
	RangeIndex rangeIndex;
	/**
	 * Reused by every findSpan call from computeRelation, so a span is read before the next call
	 * overwrites it.
	 */
	private final int[] scratchIndices = new int[2];
	
	private final RangeIterator rangeIterator = new RangeIterator(this);

	/**
	 * Restyles only when the owner or the slot changes; RangeStyleSet calls this again with
	 * shifted slots after inserting at the front or removing, so relations are recomputed into the
	 * new slot.
	 */
	final void attach( ViewRoot layoutBox, int rangeSlot ) {
		if ( (this.layoutBox != layoutBox) || (this.rangeSlot != rangeSlot) ) {
			this.layoutBox = layoutBox;
			this.rangeSlot = rangeSlot;
			restyle();
		}
	}
	
	public final ViewRoot getLayoutBox() {
		return layoutBox;
	}
	
	final int getRangeSlot() {
		return rangeSlot;
	}
	
	/**
	 * The index is active only while restyle runs, so its lazily built runs reflect this list; the
	 * finally block turns it off even if styling throws, and later findSpan calls fall back to the
	 * whole list.
	 */
	public final void setRanges( ListModel<Range> ranges ) {
		this.ranges = ranges;
		rangeIndex = new RangeIndex(ranges);
		rangeIndex.setActive(true);
		try {
			restyle();
		} finally {
			rangeIndex.setActive(false);	
		}
	}
	
	/**
	 * Sets the ranges from an array, in its order; null clears them.
	 */
	public final void setRanges( Range[] ranges ) {
		javax.swing.DefaultListModel<Range> model = null;
		if ( ranges != null ) {
			model = new javax.swing.DefaultListModel<>();
			for ( Range range : ranges ) {
				model.addElement(range);
			}
		}
		setRanges(model);
	}

	public final ListModel<Range> getRanges() {
		return ranges;
	}

	/**
	 * Does nothing while detached or while the root's layout state is NEED_LAYOUT.
	 */
	private void restyle() {
		if ( layoutBox != null && layoutBox.getLayoutState() != UpdateLevel.NEED_LAYOUT ) {
			styleTree(layoutBox);
		}
	}

	/**
	 * Parents are styled before their children, so computeRelation can reuse a parent's stored
	 * relation; subtrees of page margins and footnote areas are not walked, though such a box
	 * itself is styled if stylable.
	 */
	private void styleTree( BlockBox box ) {
		if ( isStylableBox(box) ) {
			applyStyle(box);
		}
		if ( box.hasChildren() && !isMarginOrFootnote(box) ) {
			for ( BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling() ) {
				styleTree(child);
			}
		}
	}

	/**
	 * The old relation is read before storing, so a box whose relation was 0 and stays 0 skips
	 * updateAnnotations.
	 */
	final void applyStyle( BlockBox box ) {
		short prevRelation = getRelation(box);
		short relation = computeRelation(box);
		storeRelation(box, relation);
		if ( relation != 0 || prevRelation != 0 ) {
			box.updateAnnotations();
		}
	}

	/**
	 * A stylable parent that doesn't need style and holds relation 0 or 1 passes that value on
	 * without consulting the ranges. Otherwise each range in the index window is compared with the
	 * box range and the results merge: 1 returns at once; 3 only fills an empty result; 2 together
	 * with 4 or 5 gives 1; 4 mixed with 5 gives 4. Example: candidates 3, 5, 4 step through 3, 5,
	 * 4; candidates 5, 2 return 1. A null or empty list, a missing box range or no window give 0.
	 */
	private short computeRelation( BlockBox box ) {
		if ( ranges == null )
			return 0;
		if ( ranges.getSize() == 0 )
			return 0;
		BlockBox parent = box.getParent();
		if ( parent != null && isStylableBox(parent) && !parent.needsStyle() ) {
			short parentRelation = getRelation(parent);
			switch (parentRelation) {
			case 0:
			case 1:
				return parentRelation;
			default:
				// continue below
				break;
			}
		}
		LazyRange boxRange = box.getBoxViewRange();
		if ( boxRange != null ) {
			int[] span = rangeIndex.findSpan(boxRange, scratchIndices);
			if ( span != null ) {
				// combine the relations of all candidate ranges to the box range
				short relation = 0;
				short relation2;
				int lastIndex = span[1];
				for ( int i = span[0]; i <= lastIndex; i++ ) {
					relation2 = RangeUtils.compareRanges(ranges.getElementAt(i), boxRange);
					switch (relation2) {
					case 1:
						// relation 1 wins immediately
						return 1;
					case 2:
						switch (relation) {
						case 0:
						case 3:
							relation = relation2;
							break;
						case 4:
						case 5:
							return 1;
						}
						break;
					case 3:
						if ( relation == 0 ) {
							relation = relation2;
						}
						break;
					case 4:
					case 5:
						switch (relation) {
						case 0:
						case 3:
							relation = relation2;
							break;
						default:
							if ( relation != relation2 ) {
								if ( relation == 2 ) {
									return 1;
								} else {
									relation = 4;
								}
							}
							break;
						}
						break;
					}
				}
				return relation;
			}
		}
		return 0;
	}

	private boolean isMarginOrFootnote( BlockBox box ) {
		switch (box.getBoxViewType()) {
		case PAGE_MARGIN:
		case FOOTNOTE_AREA:
			return true;
		default:
			return false;
		}
	}

	private boolean isStylableBox( BlockBox box ) {
		switch (box.getBoxViewType()) {
		case VIEW_ROOT:
		case PAGE:
		case CONTINUOUS:
		case COLUMN:
		case REGION_FLOW_CONTENT:
			return false;
		default:
			if ( box.isUndividableContainerContent() ) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Grows the box's array to rangeSlot+1, copying earlier slots, only when a non-zero relation
	 * must be stored; clearing never allocates. Example: slot 2 with an array of length 1 gets a
	 * new array of length 3 set on the box. The box is repainted only when the value changes.
	 */
	private void storeRelation( BlockBox box, short relation ) {
		if ( box == null ) {
			return;
		}
		short oldRelation = 0;
		short[] styleRanges = box.getStyleRangeRelations();
		if ( relation == 0 ) {
			// clear relation
			if ( styleRanges != null && styleRanges.length > rangeSlot ) {
				oldRelation = styleRanges[rangeSlot];
				styleRanges[rangeSlot] = relation;
			}
		} else {
			if ( styleRanges != null ) {
				int length = styleRanges.length;
				if ( length <= rangeSlot ) {
					short[] copy = new short[rangeSlot + 1];
					for ( int i = 0; i < length; i++ ) {
						copy[i] = styleRanges[i];
					}
					styleRanges = copy;
					box.setStyleRangeRelations(styleRanges);
				} else {
					oldRelation = styleRanges[rangeSlot];
				}
			} else {
				styleRanges = new short[rangeSlot + 1];
				box.setStyleRangeRelations(styleRanges);
			}
			styleRanges[rangeSlot] = relation;
		}
		if ( relation != oldRelation ) {
			box.repaint();
		}
	}
	
	/**
	 * Returns the ranges of this style that meet the box's DOM range, or null if the box has no
	 * relation to this style.
	 */
	public final Range[] getRangesAt( BlockBox box ) {
		// Scans the whole list rather than the index, and returns an empty array instead of null
		// when the box has a relation but no DOM range.
		if ( getRelation(box) == 0 || ranges == null ) {
			return null;
		}
		LazyRange boxRange = box.getBoxViewRange();
		java.util.ArrayList<Range> result = new java.util.ArrayList<>();
		if ( boxRange != null ) {
			int size = ranges.getSize();
			for ( int i = 0; i < size; i++ ) {
				Range range = ranges.getElementAt(i);
				if ( RangeUtils.compareRanges(range, boxRange) != RangeUtils.NO_OVERLAP ) {
					result.add(range);
				}
			}
		}
		return result.toArray(new Range[result.size()]);
	}

	/**
	 * A null box, a missing array or a slot outside it all read as relation 0.
	 */
	public final short getRelation( BlockBox box ) {
		if ( box != null ) {
			short[] relations = box.getStyleRangeRelations();
			if ( relations != null ) {
				if ( rangeSlot >= 0 && rangeSlot < relations.length ) {
					return relations[rangeSlot];
				}
			}
		}
		return 0;
	}
	
	/**
	 * A null filter accepts any non-zero relation; relation 0 never matches.
	 */
	private boolean matchesRelation( BlockBox box, short[] relations ) {
		short relation = getRelation(box);
		if ( relation != 0 ) {
			if ( relations == null ) {
				return true;
			} else {
				for ( short rel : relations ) {
					if ( relation == rel ) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/*
	 * Override getBackgroundColor2 to define the text background color.
	 */

	public Color getBackgroundColor2(BlockBox box) {
		return null;
	}

	public Color getStyleColor(BlockBox box) {
		return null;
	}
	
	/**
	 * Null unless the color is visible and the box's relation passes the filter, so
	 * RangeStyleSet.getStyleColor moves on to earlier styles.
	 */
	final Color getStyleColorFor(BlockBox box, short[] relations) {
		Color color = getStyleColor(box);
		if ( PaintHelper.isVisible(color) && matchesRelation(box, relations) ) {
			return color;
		} else {
			return null;
		}
	}
	
	/**
	 * 0 is neutral: RangeStyleSet.getExtraWidth takes the last positive width.
	 */
	public float getExtraWidth(BlockBox box) {
		return 0.0f;
	}
	
	/**
	 * 1 is the neutral mode that RangeStyleSet.getMode passes over.
	 */
	public short getMode(BlockBox box) {
		return 1;
	}
	
	public Color getOutlineColor(BlockBox box) {
		return null;
	}
	
	/**
	 * Relations for which paintBackground() paints the highlight.
	 */
	protected short[] getApplicableRelations(BlockBox box) {
		return defaultRelations;
	}
	
	protected Color getHighlightColor(BlockBox box) {
		// override to define a highlight color
		// used by paintBackground and paintBorderBox
		return null;
	}

	/*
	 * Returns the text style for the given box and range, or null for none.
	 */
	public TextStyle createSpan(BlockBox box, Range spanRange) {
		return null;
	}

	final void applyToText( AttributedString layoutText, BlockBox box, Range spanRange ) {
		// createSpan is asked only for boxes with a non-zero relation.
		short relation = getRelation(box);
		if ( relation != 0 ) {
			TextStyle ts = createSpan(box, spanRange);
			if ( ts != null ) {
				ts.apply(layoutText);
			}
		}
	}
	
	/**
	 * Applies the text style of this range style to the given lines.
	 * For relations 1 and 2 the style is applied to the whole text;
	 * for relations 3 to 5 it is applied only to the parts of the text
	 * covered by the intersecting DOM ranges.
	 */
	final void applyToLines(StyledText lines, BlockBox box) {
		if ( !isApplicable(box) )
			return;
		
		switch ( getRelation(box) ) {
		case 1:
		case 2:
			lines.applyTo(createSpan(box, null));
			break;
		case 3:
		case 4:
		case 5:
			if ( box.hasEditableContent() ) {
				Range domRange = box.getBoxViewRange();
				// The iterator yields only ranges that strictly overlap the box range; collapsed
				// ones are skipped below because they cover no text.
				if ( rangeIterator.startIteration(domRange) ) {
					// One default style from createSpan(box, null) is applied to every covered
					// part; if it is null, nothing is styled.
					TextStyle ts = createSpan(box, null); // get the default style
					if ( ts != null ) {
						Range range;
						// A second box-range object serves as the comparison reference in
						// applyToRange.
						LazyRange domPosition = box.getBoxViewRange();
						while ( rangeIterator.hasNext() ) {
							range = rangeIterator.current();
							if ( !range.getCollapsed() ) {
								applyToRange(lines, range, ts, box, domPosition);
							}
							rangeIterator.next();
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
		
	private void applyToRange( 
			StyledText lines, 
			Range range, 
			TextStyle ts,
			BlockBox box,
			Range boxRange
	) {
		// Short.MIN_VALUE from either comparison means the positions are incomparable and drops
		// the range. A range starting at or before the box start takes the leading branch even
		// when it also reaches past the box end.
		short cmpStart = DomPosition.compare(
				range.getStartContainer(), 
				range.getStartOffset(), 
				boxRange.getStartContainer(), 
				boxRange.getStartOffset());
		if ( cmpStart == Short.MIN_VALUE )
			return;
		short cmpEnd = DomPosition.compare(
				range.getEndContainer(),
				range.getEndOffset(), 
				boxRange.getEndContainer(), 
				boxRange.getEndOffset());
		if ( cmpEnd == Short.MIN_VALUE )
			return;

		if ( cmpStart > 0 && cmpEnd < 0 ) {
			// totally inside
			applyInnerPart(box, lines, range, ts);
		} else if ( cmpStart <= 0 ) {
			// range starts at or before the box
			// -> highlight up to the range end
			applyLeadingPart(box, lines, range, ts);
		} else if ( cmpEnd >= 0 ) {
			// range ends at or after the box
			// -> highlight from the range start
			applyTrailingPart(box, lines, range, ts);
		}
	}
		
	private void applyLeadingPart(
			BlockBox box, 
			StyledText lines, 
			Range range,
			TextStyle ts
	) {
		// Only the range's end offset is used: it is mapped through the box's aligner from new to
		// old text positions, then made relative to the text offset of this group of lines.
		// Example: text offset 100 and a mapped end of 112 style 0..12; a mapped end at or before
		// 100 styles nothing.
		BoxLayoutInfo l = lines.getOwner();
		SequenceAligner aligner = box.getTextData().getAligner();
		int baseOffset = l.getTextOffset();
		int end = aligner.mapNewToOldChecked(range.getEndOffset());
		if ( end > baseOffset ) {
			lines.applyRangeTo(ts, 0, end - baseOffset);
		}
	}

	private void applyTrailingPart(
			BlockBox box, 
			StyledText lines, 
			Range range,
			TextStyle ts
	) {
		// Example: text offset 100, text length 40 and mapped start 130 style 30..40; a start at
		// 140 or later lies past this text and is skipped.
		BoxLayoutInfo l = lines.getOwner();
		SequenceAligner aligner = box.getTextData().getAligner();
		int baseOffset = l.getTextOffset();
		int end = l.getText().length();
		int start = aligner.mapNewToOldChecked(range.getStartOffset()); 
		if ( start < baseOffset + end  ) {
			lines.applyRangeTo(ts, start - baseOffset, end);
		}
	}
		
	private void applyInnerPart(
			BlockBox box, 
			StyledText lines, 
			Range range, 
			TextStyle ts
	) {
		// Both ends are mapped; the start must not lie past the text, the end must not lie before
		// it, and a span with start at or after end is skipped.
		BoxLayoutInfo l = lines.getOwner();
		SequenceAligner aligner = box.getTextData().getAligner();
		int baseOffset = l.getTextOffset();
		int end = l.getText().length();
		int start = aligner.mapNewToOldChecked(range.getStartOffset()); 
		if ( start <= baseOffset + end ) {
			end = aligner.mapNewToOldChecked(range.getEndOffset());
			if ( end >= baseOffset && start < end ) {
				lines.applyRangeTo(ts, start - baseOffset, end - baseOffset);
			}
		}
	}

	protected boolean isApplicable(BlockBox box) {
		return true;
	}

	/***************************************************************************
	 * 
	 * Default element border box highlighting
	 * 
	 **************************************************************************/

	/**
	 * Fills the border box of the given box with a translucent highlight color.
	 */
	public final void paintBackground(Graphics2D g, BlockBox box) {
		if ( matchesRelation(box, getApplicableRelations(box)) ) {
			Color color = getHighlightColor(box);
			if ( color != null ) { 
				// Adding 0x7f000000 to getRGB() changes only the alpha byte: an opaque color's
				// 0xff wraps to 0x7e, giving alpha 126 of 255 with the RGB kept.
				g.setColor(new Color(0x7f000000 + color.getRGB(), true));
				g.fill(box.getBorderBox());
			}
		}
	}
	
	/**
	 * Fills the border box, extended vertically to the margin box,
	 * with a translucent highlight color.
	 */
	public final void paintBorderBox(Graphics2D g, BlockBox box) {
		if ( matchesRelation(box, defaultRelations) ) {
			Color color = getHighlightColor(box);
			// do not paint overlay on top of a positioned box
			if ( !box.isPositioned() && PaintHelper.isVisible(color) ) {
				// Positioned boxes and invisible colors are skipped before this point.
				BoxRect border = box.getBorderBox();
				float my = box.getMarginBoxY();
				float mh = box.getMarginBoxHeight();
				// Example: border y 10 with height 20 and margin y 5 with height 30 give a fill
				// from 5 to 35.
				if ( my < border.y || my + mh > border.y + border.height ) {
					// make sure the additional area is colored
					float min = Math.min(my,  border.y);
					float max = Math.max(my + mh, border.y + border.height);
					border = new BoxRect(border.x, min, border.width, max - min);
				}
				g.setColor(new Color(0x7f000000 + color.getRGB(), true));
				g.fill(border);
			}
		}
	}
	
}
