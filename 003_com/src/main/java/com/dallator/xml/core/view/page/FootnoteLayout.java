/*
 * Lays out footnote bodies for a container (page, column, region flow or continuous container)
 * into that container's footnote area, based on the footnote calls found in its content.
 * layoutFootnoteBlock collects the calls, places their bodies one by one or in batches, re-lays
 * out the container content after each change, and checks whether any call has been pushed out of
 * the container or the area overflows. If a footnote does not fit, it is trimmed, split by
 * searching for an area height with a reused bisector, or moved as a whole to the next container.
 * Helper passes remove stale bodies and detach empty areas, re-lay out the affected areas in
 * document order, and report calls left without a body. prepareFootnoteLayout resets the
 * per-container counters that layoutFootnoteBlock prints.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxTreeBuilder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutComparators;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Bisector.FloatBisector;
import com.dallator.xml.core.view.page.Bisector.IndexBisector;
import com.dallator.xml.core.view.page.FootnoteArea.DisplayType;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.w3c.dom.Element;

/**
 * The bisector fields and the four counters are instance state, so one instance should lay out one
 * container at a time.
 */
public final class FootnoteLayout extends BoxContextHolder {

	/**
	 * The same property is read on the root element by isFragmentationOff and on single anchors by
	 * isFragmentationOffFor; only the ident none switches fragmentation off.
	 */
	public static final CssProperty fragmentationProperty = CssProperty.RO_FOOTNOTE_FRAGMENTATION;
	public static final CssKeyword autoValue = CssKeyword.AUTO;
	public static final CssKeyword noneValue = CssKeyword.NONE;

	/**
	 * These are static and shared by every instance; when the flag is set, layoutFootnoteBlock
	 * prints the global totals after each container.
	 */
	static boolean countingEnabled = false;
	static final AtomicInteger placeCounter = new AtomicInteger();
	static final AtomicInteger areaCounter = new AtomicInteger();

	/**
	 * Chooses which area ensureArea fills and whether an adjacent area that already holds footnote
	 * bodies counts as an error.
	 */
	private enum PlacementMode {
		CURRENT_NO_NEXT,
		NEXT_NO_CURRENT,
		NEXT_OR_CURRENT
	}

	/**
	 * Reused by selectSplitRange, which resets and returns one of these two, so only one split
	 * search can be active per instance.
	 */
	private final FloatBisector singleRange = new FloatBisector();
	private final IndexBisector splitRange = new IndexBisector();

	/**
	 * Read only in validateFootnotes.
	 */
	private boolean validateLayout = true;
	/**
	 * When set, layoutFootnoteBlock prints the four per-container counters for containers where
	 * any of them is non-zero.
	 */
	private boolean traceEnabled;
	/**
	 * Counted by fragmentArea, by setFootnoteState (deferred and final relayouts) and by
	 * layoutAreaAt; all four are reset in prepareFootnoteLayout.
	 */
	private int moveCount;
	private int deferCount;
	private int layoutCount;
	private int finalCount;

	public FootnoteLayout(ViewRoot layoutContext) {
		super(layoutContext);
	}

	/**
	 * Returns false when there is no document element, and true only when the computed value
	 * exists and is the ident none.
	 */
	public boolean isFragmentationOff() {
		Element rootElement = getContext().getDocumentElement3();
		if (rootElement == null) {
			return false;
		}
		ComputedValue fragmentationValue = getLayoutContext().getComputedStyle2(rootElement).getValue(fragmentationProperty);
		return fragmentationValue != null && fragmentationValue.isIdentValue(noneValue);
	}

	public boolean isFragmentationOffFor(LayoutBox anchor) {
		return anchor != null && anchor.hasIdentValue(fragmentationProperty, noneValue);
	}

	/**
	 * Returns COLUMN or REGION only when the box has that kind of ancestor container; for example,
	 * a column reference on a box with no column ancestor gives null, as does any other value.
	 */
	public CssKeyword getFloatTarget(InlineTextBox box) {
		if (box != null) {
			CascadedStyle style = getElementStyle(box);
			if (style != null) {
				ComputedValue value = style.getValue(CssProperty.RO_FLOAT_REFERENCE);
				if (value != null) {
					if (value.isIdentValue(CssKeyword.COLUMN)) {
						return box.getColumnAncestor() != null ? CssKeyword.COLUMN : null;
					} else if (value.isIdentValue(CssKeyword.REGION)) {
						return box.getRegionFlowContainer() != null ? CssKeyword.REGION : null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Falls back to BLOCK when there is no container, no footnote style, or a display other than
	 * flex or grid.
	 */
	public DisplayType getDisplayType(Container2 container) {
		if (container != null) {
			CascadedStyle style = container.getFootnoteStyle();
			if (style != null) {
				CssKeyword identValue = style.getValue(CssProperty.RO_DISPLAY).getIdentValue();
				if (identValue == CssKeyword.FLEX) {
					return DisplayType.FLEX;
				} else if (identValue == CssKeyword.GRID) {
					return DisplayType.GRID;
				}
			}
		}
		return DisplayType.BLOCK;
	}

	/**
	 * Only block-level containers with a footnote style whose content is not none need a footnote
	 * area.
	 */
	private boolean hasContent(Container2 container) {
		if (container != null && container.isBlockLevelContainer()) {
			CascadedStyle style = container.getFootnoteStyle();
			return style != null && !style.getValue(CssProperty.CONTENT).isIdentValue(CssKeyword.NONE);
		}
		return false;
	}

	private CascadedStyle getElementStyle(InlineTextBox box) {
		if (box != null) {
			Element element = box.getElement();
			if (element != null) {
				return getLayoutContext().getComputedStyle2(element);
			}
		}
		return null;
	}

	public void flushFootnotes() {
		flushPendingFootnotes();
	}

	/**
	 * The order matters: bodies whose calls now sit in this or a later container are removed
	 * first, then the area is created or dropped to match the style, and only then is the
	 * remaining area laid out.
	 */
	public void prepareFootnoteLayout(Container2 container) {
		moveCount = 0;
		deferCount = 0;
		layoutCount = 0;
		finalCount = 0;
		layoutMatchingFootnotes(container);
		refreshFootnote(container);
		refreshFootnoteArea(container);
	}

	/**
	 * Used for columns, where bodies whose calls sit in this or a later column of the same column
	 * box are removed.
	 */
	public void layoutFootnote(ColumnBox column) {
		layoutBodyFootnotes(column);
	}

	/**
	 * Nothing happens when footnote layout is disabled or the container lacks flag T. With no
	 * calls, the area is only re-laid out; footnote-or-content containers take all bodies at once,
	 * block-level containers place them one by one, and all others may split a footnote.
	 */
	public void layoutFootnoteBlock(Container2 container, float size) {
		if (container == null || !getContext().isFootnoteLayoutEnabled() || !container.isFlagT()) {
			return;
		}
		ArrayList<FootnoteHolder> footnotes = collectFootnotes(container, container, null);
		if (footnotes == null || footnotes.isEmpty()) {
			relayoutFootnote(container);
		} else if (container.isFootnoteOrContent()) {
			layoutCurrentFirst(container, footnotes, size);
		} else if (container.isBlockLevel()) {
			layoutNextFirst(container, footnotes, size);
		} else {
			placeFootnotesLayout(container, footnotes, size);
		}
		if (traceEnabled) {
			// Prints the 1-based sibling index followed by the move, defer, layout and final
			// counts.
			if (moveCount > 0 || deferCount > 0 || layoutCount > 0 || finalCount > 0) {
				System.out.println((container.getSiblingIndex() + 1) + ": " + moveCount + " " + deferCount + " " + layoutCount + " " + finalCount + " " + getContext().getBaseUri());
			}
		}
		if (countingEnabled) {
			System.out.println(placeCounter.get() + " " + areaCounter.get());
		}
	}

	/**
	 * All bodies are placed in one batch and content is re-laid out without recursive
	 * invalidation, because setFootnoteState ignores the dirty flag for footnote-or-content
	 * containers.
	 */
	private void layoutCurrentFirst(Container2 container, ArrayList<FootnoteHolder> footnotes, float size) {
		placeFootnotes(footnotes, container, true, PlacementMode.CURRENT_NO_NEXT);
		setFootnoteState(container, size, false, false);
	}

	/**
	 * After placing, bodies whose call container differs from the area's container are removed and
	 * their areas re-laid out.
	 */
	private void layoutNextFirst(Container2 container, ArrayList<FootnoteHolder> footnotes, float size) {
		layoutFootnoteList(container, footnotes, size);
		relayoutFootnotes(container, true);
	}

	private void layoutFootnoteList(Container2 container, ArrayList<FootnoteHolder> footnotes, float size) {
		// If the area already overflows, every unplaced footnote is added without per-footnote
		// checks.
		if (isFootnoteOverflowing(container)) {
			ArrayList<FootnoteHolder> unplaced = collectUnplaced(container, footnotes, 0);
			placeFootnotes(unplaced, container, true, PlacementMode.CURRENT_NO_NEXT);
		} else {
			for (int index = 0; index < footnotes.size(); index++) {
				FootnoteHolder holder = footnotes.get(index);
				// A call that is no longer inside the container was pushed out by an earlier
				// relayout; the remaining unplaced calls still inside are placed together and the
				// loop stops.
				if (!container.isAncestorOf(holder.getSource())) {
					int next = index + 1;
					ArrayList<FootnoteHolder> unplaced = collectUnplaced(container, footnotes, next);
					placeFootnotes(unplaced, container, true, PlacementMode.CURRENT_NO_NEXT);
					break;
				}
				placeFootnote(holder, container, true, PlacementMode.CURRENT_NO_NEXT);
				// The body's own references also trigger the recheck, since their text may change
				// once the content is re-laid out.
				if (isFootnoteOverflowing(container) || hasOverflowingChild(holder)) {
					boolean trimmed = trimFootnote(container, holder);
					setFootnoteState(container, size, true, false);
					if (trimmed) {
						FootnoteArea area = container.getFootnoteArea();
						if (area != null) {
							area.invalidateLayoutSelf();
							fragmentArea(area);
						}
					}
					// Checks calls 0 to index; for example, at index 3, if call 2 was pushed out,
					// first is 2, bodies 3 and 2 are removed, and the unplaced calls from 2 that
					// are still inside are placed again.
					int first = findFirstNonFitting(footnotes, index + 1, container);
					if (first < index + 1) {
						ArrayList<LayoutBox> remove = new ArrayList<LayoutBox>();
						for (int i = index; i >= first; i--) {
							FootnoteHolder footnote = footnotes.get(i);
							remove.add(footnote.getOwnerBox());
						}
						flushFootnoteBoxes(remove, false, true);
						// assign all footnotes unplaced
						ArrayList<FootnoteHolder> unplaced = collectUnplaced(container, footnotes, first);
						placeFootnotes(unplaced, container, true, PlacementMode.CURRENT_NO_NEXT);
						break;
					}
				} else {
					setFootnoteState(container, size, false, false);
				}
			}
		}
	}

	/**
	 * Shrinks the area so it ends at the overflow limit; for example, with a limit of 300, an
	 * outer height of 350 and a second outer height of 20, the computed height becomes 280.
	 * Returns false when there is no limit or the area already fits.
	 */
	private boolean trimFootnote(Container2 container, FootnoteHolder holder) {
		float footnoteOverflow = computeFootnoteOverflow(container, holder);
		if (footnoteOverflow >= 0) {
			FootnoteArea area = container.getFootnoteArea();
			// The area exists here because the footnote was just placed into this container.
			if (area.getOuterHeight() > footnoteOverflow) {
				area.setComputedHeight(Math.max(0, footnoteOverflow - area.getOuterHeight2()));
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when the call's scroll box lies on side class A of the container and the call is
	 * on the first line or has no line, so there is nothing above it to trim against. Otherwise it
	 * returns the width minus the spacing down to the call's line; for example, 800 - (100 + 250)
	 * = 450.
	 */
	private float computeFootnoteOverflow(Container2 container, FootnoteHolder holder) {
		InlineTextBox source = holder.getSource();
		LayoutBox scrollBox = source.findNearestScrollBox();
		LineBox currentLine = getContentBounds(source);
		if (scrollBox.isAtSideClassA(container.getBoxKind()) && (currentLine == null || currentLine.getPrevLine() == null)) {
			return -1;
		}
		float maxSize = scrollBox.getSpacingTo(container.getFirstChildBox(), true);
		if (currentLine != null) {
			maxSize += currentLine.getYPos();
		}
		return container.getWidth() - maxSize;
	}

	/**
	 * Finds the first footnote that does not fit, places the rest, and then either splits that
	 * footnote over a height range or lays the area out at the available height.
	 */
	private void placeFootnotesLayout(Container2 container, ArrayList<FootnoteHolder> footnotes, float size) {
		boolean fragmentable = isFragmentable(container);
		FitResult result = findPlacement(container, footnotes, size);
		if (result != null) {
			// Only the first footnote may be moved whole to the next container; a later one keeps
			// the container non-fragmentable.
			if (result.index > 0) {
				fragmentable = false;
			}
			float maxWidth = container.getAvailableWidth(true, true, false);
			SpanRange range = result.needsSplit ? computeSpanRange(container, footnotes, maxWidth, result) : null;
			ArrayList<FootnoteHolder> unplaced = collectUnplaced(container, footnotes, result.index);
			if (unplaced != null && !unplaced.isEmpty()) {
				placeFootnotes(unplaced, container, false, PlacementMode.CURRENT_NO_NEXT);
				if (range != null) {
					layoutSplitFootnote(container, footnotes, result, range, size, fragmentable);
				} else {
					applyFootnoteFit(container, footnotes, result, maxWidth, fragmentable);
				}
			}
		}
		relayoutFootnotes(container, false);
	}

	/**
	 * Returns null when every call stays inside and the area never overflows. Otherwise the result
	 * holds the index of the failing footnote, with needsSplit set only for a movable body.
	 */
	private FitResult findPlacement(Container2 container, ArrayList<FootnoteHolder> footnotes, float size) {
		if (isFootnoteOverflowing(container)) {
			// An already full area fails at index 0 with no split.
			return new FitResult(false, 0, 0, 0, null, null);
		}
		for (int index = 0; index < footnotes.size(); index++) {
			FootnoteHolder holder = footnotes.get(index);
			if (!container.isAncestorOf(holder.getSource())) {
				// A call pushed out by an earlier relayout fails at its own index with no split.
				return new FitResult(false, 0, 0, index, null, null);
			}
			float startPos = container.getFootnoteBottomSpace();
			placeFootnote(holder, container, true, PlacementMode.CURRENT_NO_NEXT);
			if (isFootnoteOverflowing(container) || hasOverflowingChild(holder)) {
				setFootnoteState(container, size, true, false);
				int first = findFirstNonFitting(footnotes, index + 1, container);
				// A fit is rejected when some call up to this one left the container, or the area
				// still overflows.
				if (first <= index || isFootnoteOverflowing(container)) {
					LayoutBox anchor = holder.getOwnerBox();
					float optimum = container.getFootnoteBottomSpace();
					// Splitting is considered only if adding the body moved the area's end and the
					// body can break.
					boolean movable = FloatTolerance.isGreaterThan(optimum, startPos) && isMovable(anchor);
					RegionFit regionFit;
					ColumnFit columnFit;
					if (movable) {
						regionFit = computeRegionFit(anchor, startPos, optimum);
						columnFit = computeColumnFit(anchor, startPos, optimum);
					} else {
						regionFit = null;
						columnFit = null;
					}
					// The body is removed and the content re-laid out before returning, so the
					// caller sees the layout without this footnote.
					flushFootnoteBox(anchor, true, true);
					setFootnoteState(container, size, true, false);
					return new FitResult(movable, startPos, optimum, index, regionFit, columnFit);
				}
			} else {
				setFootnoteState(container, size, false, false);
			}
		}
		return null;
	}

	/**
	 * The lower bound is the larger of the available height and the start position plus the
	 * leading rows that must stay together. The upper bound is the smallest of the end position
	 * minus the trailing rows, the container width and the space below the call. For example,
	 * start 500 plus leading 40 against an available 520 gives 540, and min(700 - 30, 800, 650)
	 * gives 650.
	 */
	private SpanRange computeSpanRange(Container2 container, ArrayList<FootnoteHolder> footnotes, float maxWidth, FitResult result) {
		RegionFit regionFit = result.regionFit;
		ColumnFit columnFit = result.columnFit;
		float low = regionFit != null ? regionFit.leadingSize : (columnFit != null ? columnFit.leading : 0);
		low = Math.max(maxWidth, result.startPos + low);
		float high = regionFit != null ? regionFit.trailingSize : (columnFit != null ? columnFit.trailing : 0);
		high = Math.min(Math.min(result.endPos - high, container.getWidth()), computeFootnoteSpace(container, footnotes.get(result.index).getSource()));
		// An empty range is accepted only when both bounds are equal and lie above the start
		// position.
		if (FloatTolerance.isGreaterThan(high, low) || (FloatTolerance.isEqual(high, low) && FloatTolerance.isGreaterThan(low, result.startPos))) {
			return new SpanRange(low, high);
		}
		return null;
	}

	/**
	 * A call inside a column measures from the column, so the space covers the whole column;
	 * otherwise it measures from below the call's line.
	 */
	private float computeFootnoteSpace(Container2 container, InlineTextBox footnote) {
		LayoutBox scrollBox = footnote.findNearestScrollBox();
		ColumnBox column = (ColumnBox)scrollBox.findAncestorWithin(ancestor -> ancestor.isColumn(), container);
		if (column != null) {
			float maxSize = column.getSpacingTo(container.getFirstChildBox(), true);
			return container.getWidth() - maxSize;
		}
		float maxSize = scrollBox.getSpacingTo(container.getFirstChildBox(), true);
		LineBox currentLine = getContentBounds(footnote);
		if (currentLine != null) {
			maxSize += currentLine.getBottomY();
		}
		return container.getWidth() - maxSize;
	}

	/**
	 * Tries up to 18 area heights from the bisector. It keeps the last height at which every call
	 * up to the split footnote stays inside without overflow, then places the remaining footnotes
	 * after it.
	 */
	private void layoutSplitFootnote(Container2 container, ArrayList<FootnoteHolder> footnotes, FitResult result, SpanRange range, float size, boolean fragmentable) {
		boolean defined = false;
		boolean collapsed = false;
		float footnoteSize = 0;
		float previousPos = result.startPos;
		FootnoteHolder holder = footnotes.get(result.index);
		// narrow the split range one step for each iteration
		Bisector test = selectSplitRange(range, result);
		for (int counter = 0; counter < 18; counter++) {
			float maxWidth = test.getValue();
			// A non-finite or non-positive trial height ends the search with whatever fit was
			// recorded.
			if (!Float.isFinite(maxWidth) || FloatTolerance.isNotGreaterThan(maxWidth, 0)) {
				break;
			}
			FootnoteArea area = container.getFootnoteArea();
			layoutAreaAt(area, maxWidth, holder.getOwnerBox());
			float endPos = container.getFootnoteBottomSpace();
			// The content is re-laid out only when the trial changed where the area ends, which
			// saves a full relayout per step.
			if (FloatTolerance.isNotEqual(endPos, previousPos)) {
				previousPos = endPos;
				setFootnoteState(container, size, true, true);
			}
			boolean fits = findFirstNonFitting(footnotes, footnotes.size(), container) > result.index && !isFootnoteOverflowing(container);
			if (fits) {
				collapsed = true;
				defined = true;
				footnoteSize = maxWidth;
				// A fitting trial ends the search when the body has no more room to grow on this
				// side.
				if (!canMoveBack(holder.getOwnerBox(), result)) {
					break;
				}
			} else {
				collapsed = false;
				if (!canMoveForward(holder.getOwnerBox(), result)) {
					break;
				}
			}
			test.narrow(collapsed);
		}
		if (defined) {
			// The last trial failed, so the area is laid out again at the last height that fit.
			if (!collapsed) {
				layoutAreaAt(container.getFootnoteArea(), footnoteSize, holder.getOwnerBox());
				setFootnoteState(container, size, true, true);
			}
			// Footnotes after the split one may join an adjacent area that already holds bodies,
			// and the area is laid out again at the chosen height around the first of them.
			ArrayList<FootnoteHolder> overflow = collectUnplaced(container, footnotes, result.index + 1);
			if (overflow != null && !overflow.isEmpty()) {
				placeFootnotes(overflow, container, false, PlacementMode.NEXT_OR_CURRENT);
				FootnoteHolder splitHolder = overflow.get(0);
				LayoutBox anchor = splitHolder.getOwnerBox();
				layoutAreaAt(container.getFootnoteArea(), footnoteSize, anchor);
			}
		} else if (fragmentable) {
			// move fully to next container
			transferFootnote(container, footnotes);
			setFootnoteState(container, size, true, true);
		}
	}

	/**
	 * In the normal case, the bisector works on the continuous range. When the low bound exceeds
	 * the high bound, it works on the precomputed break offsets instead: scanning from the end for
	 * the first offset not above minWidth, then moving down past offsets above maxWidth, but never
	 * below index 0.
	 */
	private Bisector selectSplitRange(SpanRange range, FitResult result) {
		float maxWidth = range.high;
		float minWidth = range.low;
		if (FloatTolerance.isGreaterThan(minWidth, maxWidth)) {
			// find last row that fits
			float[] widths = null;
			if (result.regionFit != null) {
				widths = result.regionFit.offsets;
			} else if (result.columnFit != null) {
				widths = result.columnFit.offsets;
			}
			if (widths != null) {
				for (int first = widths.length - 1; first >= 0; first--) {
					if (FloatTolerance.isNotGreaterThan(widths[first], minWidth)) {
						int last;
						for (last = first; last > 0 && FloatTolerance.isGreaterThan(widths[last], maxWidth); last--);
						splitRange.reset(widths, last, first);
						return splitRange;
					}
				}
			}
		}
		singleRange.reset(maxWidth, minWidth);
		return singleRange;
	}

	/**
	 * A null body cannot move. For a region fit, the inline body must have fewer lines than the
	 * count minus the rows field; for a column fit, the block body must have fewer children than
	 * the count minus one. Other bodies always may.
	 */
	private boolean canMoveBack(LayoutBox box, FitResult result) {
		if (box == null) {
			return false;
		}
		if (result.regionFit != null && box.isInline2()) {
			return box.getInlineFormattingData().countBoxes() < result.regionFit.count - result.regionFit.rows;
		}
		if (result.columnFit != null && box.isBlock2()) {
			return box.getChildCount() < result.columnFit.count - 1;
		}
		return true;
	}

	/**
	 * For a region fit, the body needs more lines than the columns field, which holds the orphan
	 * minimum; for a column fit, more than one child. A null body cannot move.
	 */
	private boolean canMoveForward(LayoutBox box, FitResult result) {
		if (box == null) {
			return false;
		}
		if (result.regionFit != null && box.isInline2()) {
			return box.getInlineFormattingData().countBoxes() > result.regionFit.columns;
		}
		if (result.columnFit != null && box.isBlock2()) {
			return box.getChildCount() > 1;
		}
		return true;
	}

	/**
	 * Lays the area out at the available height around the failing footnote. Nothing happens if
	 * the container has no area.
	 */
	private void applyFootnoteFit(Container2 container, ArrayList<FootnoteHolder> footnotes, FitResult result, float maxWidth, boolean fragmentable) {
		FootnoteArea area = container.getFootnoteArea();
		if (area == null) {
			return;
		}
		layoutAreaAt(area, maxWidth, footnotes.get(result.index).getOwnerBox());
		// move fully to next container if not complete
		if (!FloatTolerance.isNotGreaterThan(area.getMaxContentHeight(), maxWidth) && fragmentable) {
			transferFootnote(container, footnotes);
		}
	}

	/**
	 * With dirty set, and the container not a footnote-or-content one, the first child is
	 * invalidated recursively and counted as final or deferred; otherwise only the child itself is
	 * invalidated. The layout node must be an UndividableFootnote, or the cast fails.
	 */
	private void setFootnoteState(Container2 container, float size, boolean dirty, boolean settled) {
		LayoutBox child = container.getFirstChildBox();
		if (child != null) {
			if (dirty && !container.isFootnoteOrContent()) {
				child.invalidateLayoutRecursive();
				if (settled) {
					finalCount++;
				} else {
					deferCount++;
				}
				if (countingEnabled) {
					placeCounter.incrementAndGet();
				}
			} else {
				child.invalidateLayoutSelf();
			}
		}
		((UndividableFootnote)container.getLayoutNode()).placeContent(size);
	}

	/**
	 * Null anchors and anchors with no legal break inside are not movable.
	 */
	private boolean isMovable(LayoutBox anchor) {
		return anchor != null && !isUnbreakable(anchor);
	}

	/**
	 * Only splittable boxes and table cells are examined. An inline box is unbreakable when
	 * skipping orphans + widows - 1 lines finds nothing; for example, with 2 and 2, it skips 3
	 * lines. A block is unbreakable with no child, or with one child that is breakable and itself
	 * unbreakable. Replaced elements are unbreakable. A table is unbreakable when it has one row
	 * group with one row whose cells are all unbreakable. Anything else counts as breakable.
	 */
	private boolean isUnbreakable(LayoutBox anchor) {
		if (isSplittable(anchor) || anchor.isTableCell()) {
			if (anchor.isInline2()) {
				LineContext context = anchor.getInlineFormattingData();
				return context.skipBoxes(Math.max(1, context.getOrphans()) + Math.max(1, context.getWidows()) - 1, true) == null;
			} else if (anchor.isBlock2()) {
				if (anchor.getChildCount() > 1) {
					return false;
				}
				LayoutBox firstChild = anchor.getFirstChild();
				return firstChild == null || firstChild.isBreakable() && isUnbreakable(firstChild);
			} else if (anchor.isReplacedElement()) {
				return true;
			} else if (anchor.isTable2()) {
				// check rows
				if (anchor.getChildCount() > 1) {
					return false;
				}
				LayoutBox rowGroup = anchor.getFirstChild();
				if (rowGroup == null) {
					return true;
				}
				if (rowGroup.isTableRowGroup2()) {
					if (rowGroup.getChildCount() > 1) {
						return false;
					}
					LayoutBox row = rowGroup.getFirstChild();
					if (row == null) {
						return true;
					}
					if (row.isTableRow2()) {
						for (TableCell2 cell = ((TableRow)row).getFirstCell(); cell != null; cell = cell.getNextCell()) {
							if (!isUnbreakable(cell)) {
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Needs at least orphans + widows lines, each minimum raised to 1. Leading sums the first
	 * orphans lines and trailing the last widows lines. There is one offset per legal break; for
	 * example, 6 lines with 2 and 2 give 3 offsets.
	 */
	private RegionFit computeRegionFit(LayoutBox box, float startPos, float optimum) {
		if (box != null && isSplittable(box) && box.isInline2()) {
			LineContext lineData = box.getInlineFormattingData();
			int orphans = Math.max(1, lineData.getOrphans());
			int widows = Math.max(1, lineData.getWidows());
			int count = lineData.countBoxes();
			if (count >= orphans + widows) {
				float leading = 0;
				float trailing = 0;
				LineBox firstLine = lineData.getFirstBox();
				for (int i = 0; i < orphans; i++) {
					leading += Math.max(0, firstLine.getHeight());
					firstLine = firstLine.getNextLine();
				}
				LineBox lastLine = lineData.getLastBox();
				for (int i = 0; i < widows; i++) {
					trailing += Math.max(0, lastLine.getHeight());
					lastLine = lastLine.getPrevLine();
				}
				float maxSize = Math.max(0, optimum - startPos);
				float minSize = trailing;
				// A visible decoration break keeps the end margin and bottom padding with the
				// trailing part.
				if (box.isDecorationBreakVisible()) {
					minSize += box.getEndMargin() + box.getPaddingBottom();
				}
				minSize = Math.min(maxSize, Math.max(0, minSize));
				float[] offsets = new float[count - orphans - widows + 1];
				lastLine = lineData.skipBoxes(widows - 1, false);
				// Offsets are filled from the last break backward, each time adding the height of
				// the line before it, and are capped at the size the footnote added.
				for (int i = offsets.length - 1; i >= 0; i--) {
					offsets[i] = optimum - minSize;
					lastLine = lastLine.getPrevLine();
					minSize = Math.min(maxSize, minSize + Math.max(0, lastLine.getHeight()));
				}
				return new RegionFit(count, orphans, widows, leading, trailing, offsets);
			}
		}
		return null;
	}

	/**
	 * Gives up unless the body has at least two children and every child is unbreakable. The
	 * result has one offset for each gap between children.
	 */
	private ColumnFit computeColumnFit(LayoutBox box, float startPos, float optimum) {
		if (box != null && isSplittable(box) && box.isBlock2()) {
			int count = 0;
			for (LayoutBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!isUnbreakable(child)) {
					return null;
				}
				count++;
			}
			if (count < 2) {
				return null;
			}
			float leading = getFootnoteHeight(box.getFirstChild());
			float trailing = getFootnoteHeight(box.getLastChild());
			boolean decorated = FloatTolerance.isGreaterThan(box.getEndMargin(), 0) || FloatTolerance.isGreaterThan(box.getPaddingBottom(), 0);
			float maxSize = Math.max(0, optimum - startPos);
			float minSize = 0;
			if (box.isDecorationBreakVisible()) {
				minSize = box.getEndMargin() + box.getPaddingBottom();
			}
			float[] offsets = new float[count - 1];
			LayoutBox first = box.getFirstChild();
			for (int i = 0; i < offsets.length; i++) {
				// Each gap is clamped by the previous one, so maxSize never grows and the offsets
				// never decrease from first to last.
				maxSize = Math.max(0, Math.min(maxSize, getGapBetween(box, first, decorated) + minSize));
				offsets[i] = optimum - maxSize;
				first = first.getNextSibling();
			}
			return new ColumnFit(count, leading, trailing, offsets);
		}
		return null;
	}

	private boolean isSplittable(LayoutBox box) {
		return box.isBreakable() && !box.isAbsolutelyPositioned();
	}

	/**
	 * Negative margins are folded into the margin box height, and the result is floored at 0; for
	 * example, 100 with margins -10 and 5 gives 90.
	 */
	private float getFootnoteHeight(LayoutBox row) {
		float top = Math.min(0, row.getMarginTopValue());
		float bottom = Math.min(0, row.getMarginBottomValue());
		return Math.max(0, row.getMarginBoxHeight() + top + bottom);
	}

	/**
	 * The content height minus the bottom of the child. Without decoration, a positive bottom
	 * margin is excluded; for example, 400 - (150 + 60 - 10) = 200.
	 */
	private float getGapBetween(LayoutBox box, LayoutBox next, boolean decorated) {
		float fullSize = box.getContentHeight();
		float nextOffset = next.getVerticalOffset() + next.getOuterHeight();
		if (!decorated) {
			float verticalMargin = next.getMarginBottomValue();
			if (verticalMargin > 0) {
				nextOffset -= verticalMargin;
			}
		}
		return Math.max(0, fullSize - nextOffset);
	}

	/**
	 * Returns the first index below count whose call is outside the container, or count if none
	 * is.
	 */
	private int findFirstNonFitting(ArrayList<FootnoteHolder> footnotes, int count, Container2 container) {
		for (int i = 0; i < count; i++) {
			if (!container.isAncestorOf(footnotes.get(i).getSource())) {
				return i;
			}
		}
		return count;
	}

	/**
	 * Overflow uses a float tolerance, so tiny rounding differences do not count.
	 */
	private boolean isFootnoteOverflowing(Container2 container) {
		return FloatTolerance.isGreaterThan(container.getFootnoteBottomSpace(), container.getAvailableWidth(true, true, false));
	}

	/**
	 * This walks the owner box and all its later twins.
	 */
	private boolean hasOverflowingChild(FootnoteHolder holder) {
		for (LayoutBox box = holder.getOwnerBox(); box != null; box = box.getNextTwin()) {
			if (box.findDescendant(FootnoteLayout::matchesFootnoteCandidate, true, true) != null) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesFootnoteCandidate(LayoutBox descendant) {
		ViewRoot context = descendant.getLayoutContext();
		// generated text with target-text() (the content-ref manager's resolver) or target-counter()
		// (the page counter manager's resolver) references
		return context.getTargetTextResolver().matches(descendant) || context.getCounterReferenceResolver().matches(descendant);
	}

	/**
	 * Returns null instead of an empty list when nothing from index onward is both inside the
	 * container and without a body.
	 */
	private ArrayList<FootnoteHolder> collectUnplaced(Container2 container, ArrayList<FootnoteHolder> footnotes, int index) {
		ArrayList<FootnoteHolder> result = null;
		for (int i = index; i < footnotes.size(); i++) {
			FootnoteHolder footnote = footnotes.get(i);
			if (container.isAncestorOf(footnote.getSource()) && footnote.getOwnerBox() == null) {
				if (result == null) {
					result = new ArrayList<FootnoteHolder>();
				}
				result.add(footnote);
			}
		}
		return result;
	}

	/**
	 * A call split over lines is measured from its first fragment's line.
	 */
	private LineBox getContentBounds(InlineTextBox box) {
		if (box.isLineSplitted()) {
			return box.getFirstFragment().getLineBreakState();
		}
		return box.getLineBreakState();
	}

	/**
	 * Moving whole footnotes is allowed only when the container has no area of its own, has no
	 * adjacent area, and is not block-level.
	 */
	private boolean isFragmentable(Container2 container) {
		return container != null && !container.hasFootnoteArea() && container.getAdjacentFootnoteArea(true) == null && !container.isBlockLevel();
	}

	/**
	 * Needs both the container's area and a next container. Both areas are detached by force
	 * before every footnote is placed into the next container.
	 */
	private void transferFootnote(Container2 container, ArrayList<FootnoteHolder> footnotes) {
		if (container == null || !container.hasFootnoteArea() || footnotes == null || footnotes.isEmpty()) {
			return;
		}
		Container2 overflow = getBoxTreeBuilder().findNextContainer(container);
		if (overflow == null) {
			return;
		}
		settleArea(overflow.getFootnoteArea(), true, false);
		settleArea(container.getFootnoteArea(), true, false);
		placeFootnotes(footnotes, overflow, false, PlacementMode.NEXT_NO_CURRENT);
	}

	public boolean needsSpecialLayout(PageBox container) {
		return isExcludedBlock(container) || isFlexOrGridBlock(container);
	}

	private boolean isExcludedBlock(PageBox container) {
		return false;
	}

	/**
	 * True only when the area is laid out as a block but the footnote style asks for flex or grid.
	 */
	private boolean isFlexOrGridBlock(PageBox container) {
		if (container == null) {
			return false;
		}
		FootnoteArea area = container.getFootnoteArea();
		if (area == null || area.getDisplayType2() != DisplayType.BLOCK) {
			return false;
		}
		DisplayType displayType = getDisplayType(container);
		return displayType == DisplayType.FLEX || displayType == DisplayType.GRID;
	}

	/**
	 * True when the area holds a body whose call comes before the container in document order.
	 */
	public boolean hasMatchingFootnote(PageBox container) {
		if (container == null) {
			return false;
		}
		FootnoteArea area = container.getFootnoteArea();
		if (area == null || !area.hasChildren()) {
			return false;
		}
		return area.findFootnoteBox(true, true, true, box-> isAfter(box, container)) != null;
	}

	/**
	 * The area is laid out after the move and then marked dirty again, so a later pass lays it out
	 * in its new place.
	 */
	public void moveAreaTo(PageBox container, PageBox target) {
		FootnoteArea area = container.getFootnoteArea();
		if (area == null) {
			return;
		}
		area.removeFromParent(false);
		target.addChild(area);
		area.invalidateStyleTree();
		area.layout();
		area.invalidateLayoutRecursive();
	}

	public FootnoteArea getOrCreateArea(Container2 container, DisplayType displayType) {
		if (container == null) {
			return null;
		}
		FootnoteArea area = container.getFootnoteArea();
		if (area != null) {
			return area;
		}
		// Reached only when the container has no area yet.
		return getBoxTreeBuilder().createArea(container, displayType);
	}

	/**
	 * An area without footnote bodies is dropped when the style says no content; a missing area is
	 * created when the style asks for one.
	 */
	private void refreshFootnote(Container2 container) {
		if (container == null) {
			return;
		}
		if (container.hasFootnoteArea()) {
			if (!hasContent(container)) {
				// remove footnote area
				FootnoteArea area = container.getFootnoteArea();
				if (area != null && !area.hasFootnoteChildren()) {
					settleArea(area, true, false);
				}
			}
		} else {
			if (hasContent(container)) {
				getOrCreateArea(container, null);
			}
		}
	}

	/**
	 * Unless forced, an area that still holds footnote bodies is kept.
	 */
	private void settleArea(FootnoteArea area, boolean force, boolean invalidate) {
		if (area == null || (!force && area.hasFootnoteChildren())) {
			return;
		}
		if (invalidate) {
			LayoutBox parent = area.getParent();
			if (parent != null) {
				parent.invalidateLayoutSelf();
			}
		}
		area.detachFromParent();
	}

	/**
	 * Only the last area that received a body is laid out, which covers the batch when all bodies
	 * go into one area.
	 */
	private void placeFootnotes(ArrayList<FootnoteHolder> footnotes, Container2 container, boolean fragment, PlacementMode mode) {
		if (footnotes == null || footnotes.isEmpty() || container == null) {
			return;
		}
		FootnoteArea lastArea = null;
		for (FootnoteHolder footnote : footnotes) {
			FootnoteArea area = createFootnoteArea(footnote, container, mode);
			if (area != null) {
				lastArea = area;
			}
		}
		if (lastArea != null && fragment) {
			fragmentArea(lastArea);
		}
	}

	private void placeFootnote(FootnoteHolder footnote, Container2 container, boolean fragment, PlacementMode mode) {
		FootnoteArea area = createFootnoteArea(footnote, container, mode);
		if (area != null && fragment) {
			fragmentArea(area);
		}
	}

	/**
	 * Bodyless calls get no area. A call that already owns a body is an error, so callers must
	 * remove old bodies first. The new body is linked to the call in both directions and laid out
	 * at once.
	 */
	private FootnoteArea createFootnoteArea(FootnoteHolder footnote, Container2 container, PlacementMode mode) {
		if (footnote == null || container == null || footnote.getSource().isBodylessFootnoteCall()) {
			return null;
		}
		if (footnote.getOwnerBox() != null) {
			throw new IllegalStateException("invalid footnote detected");
		}
		FootnoteArea area = ensureArea(container, mode);
		LayoutBox body = getBoxTreeBuilder().createBox(footnote.getSource().getElement(), area.getFirstChildBox(), BoxTreeBuilder.appendLinker);
		if (body == null) {
			throw new IllegalStateException("footnote body could not be created");
		}
		body.markFootnoteBody();
		BoxLink bodyData = body.getOrCreateFootnoteBodyData();
		bodyData.setBoxLink(footnote);
		footnote.setOwner(bodyData);
		area.invalidateLayoutDepth(2);
		getBoxTreeBuilder().relayoutFootnoteBody(area.getFirstChildBox());
		getContext().setLayoutInvalid(true);
		area.getFirstChildBox().layoutChildren();
		body.layout();
		return area;
	}

	/**
	 * NEXT_NO_CURRENT rejects a non-adjacent neighbour that already holds bodies, CURRENT_NO_NEXT
	 * rejects such an adjacent area, and NEXT_OR_CURRENT reuses it. Each mode otherwise falls back
	 * to the container's own area, creating one if needed.
	 */
	private FootnoteArea ensureArea(Container2 container, PlacementMode mode) {
		FootnoteArea area;
		switch (mode) {
			case NEXT_NO_CURRENT: {
				area = container.getAdjacentFootnoteArea(false);
				if (area != null && area.hasFootnoteChildren()) {
					throw new IllegalStateException("invalid footnote area detected");
				}
				area = container.getFootnoteArea();
				break;
			}
			case NEXT_OR_CURRENT: {
				area = container.getAdjacentFootnoteArea(true);
				if (area != null && area.hasFootnoteChildren()) {
					break;
				}
				area = container.getFootnoteArea();
				break;
			}
			case CURRENT_NO_NEXT: {
				area = container.getAdjacentFootnoteArea(true);
				if (area != null && area.hasFootnoteChildren()) {
					throw new IllegalStateException("invalid footnote area detected");
				}
				area = container.getFootnoteArea();
				break;
			}
			default: throw new IllegalArgumentException("unknown mode");
		}
		return area != null ? area : getOrCreateArea(container, null);
	}

	/**
	 * Runs only when a layout is requested. It removes every body in the areas of generated
	 * containers, then detaches any area still attached and invalidates its parent.
	 */
	private void flushPendingFootnotes() {
		if (!getContext().isLayoutRequested()) {
			return;
		}
		PendingFootnotes pending = new PendingFootnotes();
		collectPending(getContext(), pending);
		if (!pending.boxes.isEmpty()) {
			flushFootnoteBoxes(pending.boxes, true, false);
		}
		if (!pending.areas.isEmpty()) {
			for (FootnoteArea area : pending.areas) {
				if (!area.isDetached()) {
					settleArea(area, true, true);
				}
			}
		}
	}

	private void layoutMatchingFootnotes(Container2 container) {
		applyToFootnotes(container, box -> isOrderedBefore(box, container), false);
	}

	private void layoutBodyFootnotes(ColumnBox column) {
		if (column != null && getContext().isLayoutRequested()) {
			applyToFootnotes(column, box -> isOrderedBefore(box, column), false);
		}
	}

	private void relayoutFootnotes(Container2 container, boolean rebuild) {
		if (container != null && getContext().isLayoutRequested() && !container.isContinuous()) {
			applyToFootnotes(container, box -> needsRelayout(box, rebuild), true);
		}
	}

	/**
	 * Removes the matching bodies, then, if requested, lays the affected areas out again.
	 */
	private void applyToFootnotes(Container2 container, Predicate<LayoutBox> filter, boolean layout) {
		flushFootnoteBoxes(collectMatchingFootnotes(container, filter, null), true, layout);
	}

	/**
	 * Areas are gathered without duplicates across all boxes. Only areas left with no footnote
	 * bodies are detached, and the rest are laid out in document order when requested.
	 */
	private void flushFootnoteBoxes(ArrayList<LayoutBox> boxes, boolean visible, boolean layout) {
		if (boxes == null || boxes.isEmpty()) {
			return;
		}
		LinkedHashSet<FootnoteArea> areas = null;
		for (LayoutBox box : boxes) {
			areas = collectAreas(box, visible, areas);
		}
		if (areas != null) {
			for (FootnoteArea area : areas) {
				settleArea(area, false, visible);
			}
			if (layout) {
				sortAndLayoutAreas(areas);
			}
		}
	}

	private void flushFootnoteBox(LayoutBox anchor, boolean visible, boolean layout) {
		if (anchor == null) {
			return;
		}
		LinkedHashSet<FootnoteArea> areas = collectAreas(anchor, visible, null);
		if (areas != null) {
			for (FootnoteArea area : areas) {
				settleArea(area, false, visible);
			}
			if (layout) {
				sortAndLayoutAreas(areas);
			}
		}
	}

	/**
	 * Handles every box of the anchor's element, skipping those with the ol pseudo, and detaches
	 * the ones that sit in a footnote area or have no parent. When visible is set, the call
	 * fragments are also invalidated so they are laid out again.
	 */
	private LinkedHashSet<FootnoteArea> collectAreas(LayoutBox anchor, boolean visible, LinkedHashSet<FootnoteArea> areas) {
		List<LayoutBox> boxes = getContext().getBoxes(anchor.getElement(), HitIndex.Scope.ALL);
		if (boxes == null || boxes.isEmpty()) {
			return areas;
		}
		if (visible) {
			for (InlineTextBox child = anchor.getFootnoteBodyContent(); child != null; child = (InlineTextBox)child.getNextTwin()) {
				child.invalidateLayoutSelf();
			}
		}
		ArrayList<LayoutBox> remove = new ArrayList<>();
		for (LayoutBox box : boxes) {
			if (!box.hasOlPseudo()) {
				LayoutBox parent = box.getParent();
				if (parent != null) {
					parent.invalidateLayoutSelf();
					FootnoteArea area = parent.findFootnoteArea(false);
					if (area != null) {
						if (areas == null) {
							areas = new LinkedHashSet<>();
						}
						areas.add(area);
						remove.add(box);
					}
				} else {
					remove.add(box);
				}
			}
		}
		// detach after loop done
		for (LayoutBox box : remove) {
			if (!box.isDetached()) {
				box.detachFromParent();
			}
		}
		return areas;
	}

	/**
	 * The area is laid out again unless it is already laid out, the container has no first child
	 * and no page float area, and the area is not block-level.
	 */
	private void refreshFootnoteArea(Container2 container) {
		FootnoteArea area = container.getFootnoteArea();
		if (area == null) {
			return;
		}
		if (!area.isLayouted() || container.getFirstChildBox() != null || container.getPageFloatArea() != null || area.isBlockLevel()) {
			fragmentArea(area);
		}
	}

	/**
	 * Block-level areas are skipped. Other areas are laid out again when not laid out, continued,
	 * taller than the available height, or ending with a full footnote.
	 */
	private void relayoutFootnote(Container2 container) {
		FootnoteArea area = container.getFootnoteArea();
		if (area != null && !area.isBlockLevel()) {
			float maxWidth = container.getAvailableWidth(true, true, false);
			if (!area.isLayouted() || area.getNextContainer() != null || FloatTolerance.isGreaterThan(area.getMaxContentHeight(), maxWidth) || area.isLastFootnoteFull()) {
				if (container.isFootnoteOrContent()) {
					fragmentArea(area);
				} else {
					layoutAreaAt(area, maxWidth, null);
				}
			}
		}
	}

	/**
	 * Detached areas are skipped, and the rest are laid out in forward document order.
	 */
	private void sortAndLayoutAreas(Set<FootnoteArea> areas) {
		if (areas == null || areas.isEmpty()) {
			return;
		}
		ArrayList<FootnoteArea> sortedAreas = null;
		for (FootnoteArea area : areas) {
			if (!area.isDetached()) {
				if (sortedAreas == null) {
					sortedAreas = new ArrayList<>();
				}
				sortedAreas.add(area);
			}
		}
		if (sortedAreas == null) {
			return;
		}
		sortedAreas.sort(LayoutComparators.forwardOrder);
		for (FootnoteArea area : sortedAreas) {
			fragmentArea(area);
		}
	}

	/**
	 * Lays the area out at its container's content width; each call is counted in moveCount.
	 */
	private void fragmentArea(FootnoteArea area) {
		if (area == null) {
			return;
		}
		Container2 container = area.getParentBox2();
		if (container == null) {
			return;
		}
		moveCount++;
		if (area.isFlagF()) {
			area.invalidateLayoutRecursive();
		}
		getLayoutEngine().layoutBox(area, container.getContentWidth(), 0);
	}

	/**
	 * The height is fixed only for this one layout. The finally block always clears it, and a
	 * nested call on an area already fixed throws. Block-level areas cannot take a fixed height.
	 */
	private void layoutAreaAt(FootnoteArea area, float maxWidth, LayoutBox anchor) {
		Container2 container = area.getParentBox2();
		if (container == null) {
			return;
		}
		if (area.isBlockLevel()) {
			throw new IllegalStateException("footnote fragmentation is disabled");
		}
		if (area.isFixedHeight()) {
			throw new IllegalStateException("footnote area is already in layout");
		}
		layoutCount++;
		if (countingEnabled) {
			areaCounter.incrementAndGet();
		}
		try {
			area.setFixedHeight(true);
			area.setFixedHeightValue(maxWidth);
			if (anchor != null) {
				// When the anchor contains the area, its recursive invalidation already covers the
				// area; otherwise only two levels of the area are marked.
				if (anchor.isAncestorOf(area)) {
					anchor.invalidateLayoutRecursive();
				} else {
					area.invalidateLayoutDepth(2);
				}
			} else {
				area.invalidateLayoutRecursive();
			}
			getLayoutEngine().layoutBox(area, container.getContentWidth(), 0);
		} finally {
			area.setFixedHeight(false);
			area.setFixedHeightValue(0);
		}
	}

	/**
	 * Positions the footnote area of the container using the container's content height.
	 */
	public void adjustFootnoteHeight(Container2 container) {
		if (container == null || !container.hasFootnoteArea()) {
			return;
		}
		// Region flow containers report their height through the second content height.
		float contentHeight = !container.isRegionFlowContent() ? container.getContentHeight() : ((RegionBox)container).getContentHeight2();
		applyFootnoteSize(container, contentHeight);
	}

	/**
	 * Sets the vertical offset of the footnote area from the given content height.
	 */
	public void applyFootnoteSize(Container2 container, float contentHeight) {
		if (container == null) {
			return;
		}
		FootnoteArea area = container.getFootnoteArea();
		if (area == null) {
			return;
		}
		// For example, a content height of 900, a footnote bottom space of 200 and a float top of
		// 50 give an offset of 650.
		area.setVerticalOffset(contentHeight - container.getFootnoteBottomSpace() - container.getFloatTop());
	}

	/**
	 * Only boxes with flag Y are searched. A split call is recorded once, on its first twin. A null
	 * container collects calls from all containers.
	 */
	private ArrayList<FootnoteHolder> collectFootnotes(Container2 container, LayoutBox anchor, ArrayList<FootnoteHolder> holders) {
		if (!anchor.isFlagY()) {
			return holders;
		}
		if (anchor.isFootnoteCall()) {
			if (!anchor.isBodylessFootnoteCall() && anchor.isFirstTwin()) {
				if (container == null || anchor.getCallFootnoteContainer() == container) {
					if (holders == null) {
						holders = new ArrayList<FootnoteHolder>();
					}
					holders.add(((InlineTextBox)anchor).getOrCreateFootnoteCallData());
				}
			}
			return holders;
		}
		// A page float anchor with no children is searched through its float box instead.
		if (anchor.isPageFloatAnchor() && !anchor.hasChildren()) {
			anchor = ((PageFloatAnchor)anchor).getPageFloat();
			if (anchor == null) {
				return holders;
			}
		}
		for (LayoutBox child = anchor.getFirstChild(); child != null; child = child.getNextSibling()) {
			holders = collectFootnotes(container, child, holders);
		}
		return holders;
	}

	/**
	 * Walks the whole tree; generated boxes are cast to Container2, so they must be containers.
	 */
	private void collectPending(LayoutBox container, PendingFootnotes pending) {
		if (container.isGenerated()) {
			FootnoteArea area = ((Container2)container).getFootnoteArea();
			if (area != null) {
				pending.areas.add(area);
				area.collectBoxes(pending.boxes, null);
			}
		}
		for (LayoutBox child = container.getFirstChild(); child != null; child = child.getNextSibling()) {
			collectPending(child, pending);
		}
	}

	/**
	 * Pages and regions also search the next container. A column searches all following sibling
	 * columns, plus the columns of the next twin of its column box.
	 */
	private ArrayList<LayoutBox> collectMatchingFootnotes(Container2 container, Predicate<LayoutBox> filter, ArrayList<LayoutBox> partial) {
		// Other container kinds collect nothing and return partial unchanged.
		if (container == null) {
			return partial;
		}
		if (container.isPage2()) {
			ArrayList<LayoutBox> boxes = collectFromArea(container, filter, partial);
			partial = collectFromArea(container.getNextContainer(), filter, boxes);
		} else if (container.isColumn()) {
			ColumnBox column = (ColumnBox)container;
			for (ColumnBox current = column; current != null; current = current.getNextSibling2()) {
				partial = collectFromArea(current, filter, partial);
			}
			LayoutBox root = column.getBox();
			if (root != null) {
				LayoutBox next = root.getNextTwin();
				if (next != null) {
					for (ColumnBox current = (ColumnBox)next.getFirstChild(); current != null; current = current.getNextSibling2()) {
						partial = collectFromArea(current, filter, partial);
					}
				}
			}
		} else if (container.isRegionFlowContent()) {
			RegionBox region = (RegionBox)container;
			ArrayList<LayoutBox> boxes = collectFromArea(region, filter, partial);
			partial = collectFromArea(region.getNextContainer(), filter, boxes);
		} else if (container.isContinuous()) {
			partial = collectFromArea(container, filter, partial);
		}
		return partial;
	}

	private ArrayList<LayoutBox> collectFromArea(Container2 container, Predicate<LayoutBox> filter, ArrayList<LayoutBox> result) {
		if (container != null) {
			FootnoteArea area = container.getFootnoteArea();
			if (area != null) {
				result = area.collectBoxes(result, filter);
			}
		}
		return result;
	}

	/**
	 * Null call lists and calls without a body add nothing; the list is created on first use.
	 */
	private ArrayList<LayoutBox> addBodies(ArrayList<InlineTextBox> footnoteCalls, ArrayList<LayoutBox> partial) {
		if (footnoteCalls != null) {
			for (InlineTextBox footnoteCall : footnoteCalls) {
				LayoutBox body = footnoteCall.getFootnoteCallBox();
				if (body != null) {
					if (partial == null) {
						partial = new ArrayList<LayoutBox>();
					}
					partial.add(body);
				}
			}
		}
		return partial;
	}

	/**
	 * True when the call's container is of the same kind and at or after this container in forward
	 * order. Columns must share the twin head of their column box, and regions must come from the
	 * same flow name; continuous containers match any continuous call container.
	 */
	private boolean isOrderedBefore(LayoutBox body, Container2 container) {
		if (body == null || container == null) {
			return false;
		}
		InlineTextBox content = body.getFootnoteBodyContent();
		if (content == null) {
			return false;
		}
		if (container.isPage2()) {
			Container2 current = content.getCallFootnoteContainer();
			if (current == null || !current.isPage2()) {
				return false;
			}
			return LayoutComparators.forwardOrder.compare(current, container) >= 0;
		} else if (container.isColumn()) {
			LayoutBox root = ((ColumnBox)container).getBox();
			if (root == null) {
				return false;
			}
			Container2 current = content.getCallFootnoteContainer();
			if (current == null || !current.isColumn()) {
				return false;
			}
			LayoutBox currentRoot = ((ColumnBox)current).getBox();
			if (currentRoot == null || currentRoot.getTwinHead() != root.getTwinHead()) {
				return false;
			}
			return LayoutComparators.forwardOrder.compare(current, container) >= 0;
		} else if (container.isRegionFlowContent()) {
			LayoutBox root = ((RegionBox)container).getParent();
			if (root == null) {
				return false;
			}
			Container2 current = content.getCallFootnoteContainer();
			if (current == null || !current.isRegionFlowContent()) {
				return false;
			}
			LayoutBox currentRoot = ((RegionBox)current).getParent();
			if (currentRoot == null) {
				return false;
			}
			String currentFlow = root.getFlowFromName();
			String newFlow = currentRoot.getFlowFromName();
			if (currentFlow == null || newFlow == null || !newFlow.equals(currentFlow)) {
				return false;
			}
			return LayoutComparators.forwardOrder.compare(current, container) >= 0;
		} else if (container.isContinuous()) {
			Container2 current = content.getCallFootnoteContainer();
			if (current == null || !current.isContinuous()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * With children set, any body whose call container is not the area's container matches;
	 * otherwise only bodies whose call container comes after the area's container.
	 */
	private boolean needsRelayout(LayoutBox box, boolean children) {
		if (box == null) {
			return false;
		}
		InlineTextBox content = box.getFootnoteBodyContent();
		if (content == null) {
			return false;
		}
		Container2 container = content.getCallFootnoteContainer();
		if (container == null) {
			return false;
		}
		FootnoteArea area = box.getFootnoteArea();
		if (area == null) {
			return false;
		}
		Container2 areaContainer = area.getParentBox2();
		if (areaContainer == null) {
			return false;
		}
		if (children) {
			return container != areaContainer;
		} else {
			return LayoutComparators.forwardOrder.compare(container, areaContainer) > 0;
		}
	}

	/**
	 * True when the container comes after the body's call in forward order.
	 */
	private boolean isAfter(LayoutBox body, Container2 container) {
		if (body == null || container == null) {
			return false;
		}
		InlineTextBox content = body.getFootnoteBodyContent();
		return content != null ? LayoutComparators.forwardOrder.compare(container, content) > 0 : false;
	}

	/**
	 * A column or region reference that finds no such ancestor falls back to the plain container,
	 * and containers without flag T give null.
	 */
	public Container2 getFootnoteFor(InlineTextBox box) {
		if (box == null) {
			return null;
		}
		Container2 result = null;
		CssKeyword target = box.getFootnoteReference();
		if (target == CssKeyword.COLUMN) {
			result = box.getColumnAncestor();
		} else if (target == CssKeyword.REGION) {
			result = box.getRegionFlowContainer();
		}
		if (result == null) {
			result = box.getContainer();
		}
		return result != null && result.isFlagT() ? result : null;
	}

	/**
	 * Needs the ul pseudo. It first looks for an enclosing footnote body below the footnote area;
	 * otherwise it climbs to the top of the ul pseudo chain and descends through first children
	 * from the next sibling. A body is returned only if it, or its earlier twin, has the same
	 * element.
	 */
	public LayoutBox findFootnoteAnchor(LayoutBox current) {
		if (current == null || !current.hasUlPseudo()) {
			return null;
		}
		LayoutBox result = current.findAncestorBefore(ancestor->ancestor.isFootnoteBody(), true, ancestor->ancestor.isFootnoteArea());
		if (result != null) {
			return result;
		}
		LayoutBox root = current;
		LayoutBox parent = current.getParent();
		while (parent != null && parent.hasUlPseudo()) {
			root = parent;
			parent = parent.getParent();
		}
		Element element = root.getElement();
		if (element == null) {
			return null;
		}
		LayoutBox child = root.getNextSibling();
		while (true) {
			if (child == null) {
				return null;
			} else if (child.isFootnoteBody()) {
				LayoutBox twin = child.getPrevTwin();
				if (twin != null && twin.isFootnoteBody()) {
					return twin.getElement() == element ? twin : null;
				}
				return child.getElement() == element ? child : null;
			}
			child = child.getFirstChild();
		}
	}

	// reports the first footnote that has no laid out body
	public void validateFootnotes() {
		// Runs only when validation is on and footnote layout is enabled; the scan covers calls
		// from every container.
		if (!validateLayout || !getContext().isFootnoteLayoutEnabled()) {
			return;
		}
		ArrayList<FootnoteHolder> footnotes = collectFootnotes(null, getContext(), null);
		if (footnotes == null || footnotes.isEmpty()) {
			return;
		}
		for (FootnoteHolder holder : footnotes) {
			if (holder.getOwnerBox() == null) {
				String contextInfo = ViewUtils.describeView(holder.getSource());
				getContext().reportError(new DallaTorException("Could not layout footnote" + contextInfo));
				break;
			}
		}
	}

	/**
	 * Filled by collectPending and consumed by flushPendingFootnotes.
	 */
	static final class PendingFootnotes {
		final ArrayList<FootnoteArea> areas;
		final ArrayList<LayoutBox> boxes;
		PendingFootnotes() {
			areas = new ArrayList<FootnoteArea>();
			boxes = new ArrayList<LayoutBox>();
		}
	}

	/**
	 * The index of the failing footnote, the area end before and after adding it, and the break
	 * data for a movable body.
	 */
	static final class FitResult {
		final boolean needsSplit;
		final float startPos;
		final float endPos;
		final int index;
		final RegionFit regionFit;
		final ColumnFit columnFit;
		public FitResult(boolean needsSplit, float startPos, float endPos, int index, RegionFit regionFit, ColumnFit columnFit) {
			this.needsSplit = needsSplit;
			this.startPos = startPos;
			this.endPos = endPos;
			this.index = index;
			this.regionFit = regionFit;
			this.columnFit = columnFit;
		}
	}

	/**
	 * As built by computeRegionFit, columns holds the orphan minimum and rows holds the widow
	 * minimum.
	 */
	static final class RegionFit {
		final int count;
		final int columns;
		final int rows;
		final float leadingSize;
		final float trailingSize;
		final float[] offsets;
		public RegionFit(int count, int columns, int rows, float leadingSize, float trailingSize, float[] offsets) {
			this.count = count;
			this.columns = columns;
			this.rows = rows;
			this.leadingSize = leadingSize;
			this.trailingSize = trailingSize;
			this.offsets = offsets;
		}
	}

	/**
	 * The child count, the heights of the first and last child, and one offset for each gap
	 * between children.
	 */
	static final class ColumnFit {
		final int count;
		final float leading;
		final float trailing;
		final float[] offsets;
		public ColumnFit(int count, float leading, float trailing, float[] offsets) {
			this.count = count;
			this.leading = leading;
			this.trailing = trailing;
			this.offsets = offsets;
		}
	}

	/**
	 * The two height bounds the split search is allowed to try.
	 */
	static final class SpanRange {
		final float high;
		final float low;
		public SpanRange(float high, float low) {
			this.high = high;
			this.low = low;
		}
	}

}
