/*
 * Lays out the inline content of a box as a doubly linked chain of line boxes kept in its
 * InlineData, placing floats beside the lines and giving fragments bidi levels.
 * updateListItemMarker caches text-align, text-indent, unicode-bidi, the minimum line height and,
 * for paged media, orphans and widows, and layoutContents reads those cached values.
 * layoutContents walks the normal-flow children, asks each inline box for line fragments sized to
 * the room left in the current line box, and opens a new line box when a fragment forces one or
 * the next one does not fit. Floats met along the way go into the current line box or wait in
 * pendingFloats for the next one. Afterwards a break line is chosen from orphans, widows and
 * footnotes and the view tree is split there, and the remaining helpers find line boxes by y
 * position or compute min/max widths.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.xml.core.view.css.boxData.InlineData;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeOperation;
import com.dallator.xml.core.view.css.text.BoxViewSuperCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

public class InlineFormatter extends FloatLayoutingFormatter {

	private static final boolean traceEnabled = false;

	private static final boolean dumpLayout = false;

	/**
	 * Fallbacks used by getIntegerProperty when orphans or widows is not a non-negative number.
	 */
	private static final int defaultOrphans = ComputedCSSStyleDeclarationStatics.getDefaultInitialIntValue("orphans", (short) 1); //$NON-NLS-1$

	private static final int defaultWidows = ComputedCSSStyleDeclarationStatics.getDefaultInitialIntValue("widows", (short) 1); //$NON-NLS-1$

	private static final boolean checkLineBoxes = false;

	private static final Color controlColor1 = new Color(200, 100, 100, 100);

	// Floats that could not be placed in the current line box.
	private LinkedList pendingFloats;

	// layoutContents private members

	int availableWidth;

	/**
	 * Footnote-call fragments of the current layout pass, in layout order; set to null when
	 * layoutContents starts and cleared when it ends, and removeFootnotesFrom relies on the order.
	 */
	private ArrayListExt footnoteFragments;

	public InlineFormatter(BoxView view) {
		super(view);
	}

	/**
	 * Stores the CSS-derived values that layoutContents, createLineBox and findBreakLine later
	 * read from InlineData, so it must have run before a layout pass.
	 */
	void updateListItemMarker() {
		super.updateListItemMarker();

		BoxView view = getView();
		InlineData inlineData = view.getInlineData();

		short ctv = view.getCSSNumericalStringValue("text-align");
		inlineData.setTextAlignVal(ctv);

		LengthProperty data = new LengthProperty(view.getComputedStyle(),
				"text-indent", (int) view.viewRoot.getCssPixelResolution(), view.viewRoot
						.getPixelConversionFactor());
		// A zero indent is stored as null, so getIndentWidth and layoutContents skip it.
		if (data.getValue() == 0)
			data = null;
		inlineData.setTextIndentVal(data);

		ctv = view.getCSSNumericalStringValue("unicode-bidi");
		inlineData.setUnicodeBidiVal(ctv);

		assert view.getDisplayValue() != 207;
		if (view.getDisplayValue() == 207)
			view.logException(new RuntimeException("Expected display value of 'block' for box " + view)); //$NON-NLS-1$

		int lineHeight = inlineData.getMinLineHeight();

		// Block, table-cell and display 217 or 207 boxes use their declared line-height when it is
		// a positive number or absolute length; otherwise the normal height applies only if a list
		// item marker is found, else 0.
		if (view.isBlock() || view.isTableCell()
				|| view.getDisplayValue() == 217
				|| view.getDisplayValue() == 207) {
			// line-height property is inherited for all block-elements,
			// inline-table and table-cell elements

			CSSValueImpl invalue = view.getCSSValue("line-height");
			short ptype = invalue.getPrimitiveType();

			assert !invalue.isRelativeLengthOrPercentage();

			if ((ptype == 1 || invalue.isAbsoluteLength())
					&& invalue.getFloatValue(ptype) > 0) {
				LengthProperty prop = new LengthProperty(invalue, (int) view.viewRoot
						.getCssPixelResolution(), view.viewRoot.getPixelConversionFactor());

				// Primitive type 1 is taken as a multiplier of the font size: 1.5 with a 16px font
				// gives round(24.0) = 24.
				if (ptype == 1) {
					lineHeight = Math.round(prop.getValue() * getFontSize());
				} else {
					lineHeight = Math.round(prop.pixel
							* view.viewRoot.getFontSizeMultiplier());
				}
			} else if (findListItemMarker()!=null) {
				lineHeight = Math.round(getFontSize()
						* view.viewRoot.getLineHeightNormalValue());
			} else
				lineHeight = 0;
		} else {
			// Other boxes use the normal line height of their own font.
			lineHeight = Math.round(getFontSize()
					* view.viewRoot.getLineHeightNormalValue());
		}

		inlineData.setMinLineHeight(lineHeight);

		// Orphans and widows are only read for paged media; otherwise InlineData keeps whatever it
		// already held.
		if (view.viewRoot.pagedMedia) {
			inlineData.setOrphans(getIntegerProperty("orphans",
					defaultOrphans));
			inlineData.setWidows(getIntegerProperty("widows",
					defaultWidows));
		}
	}

	/**
	 * Returns the value rounded to an int only when both the value type and primitive type are 1
	 * and the result is not negative; 2.4 gives 2, while -1 or a keyword gives defaultValue.
	 */
	private final int getIntegerProperty(String name, int defaultValue) {
		CSSValueImpl value = getView().getCSSValue(name);
		if (value.getCssValueType() == 1
				&& value.getPrimitiveType() == 1) {
			int count = Math.round(value.getFloatValue((short) 1));
			if (count >= 0)
				return count;
		}

		return defaultValue;
	}

	/**
	 * True when the cached text-align value is 342; the flag is handed to every fragment
	 * computation in layoutContents.
	 */
	final boolean isTextAlignCustom() {
		return getView().getInlineData().getTextAlignVal() == 342;
	}

	// Get the listItemMarker in scanning the left hand side
	// of an inline hierarchy.
	private ListItemMarker findListItemMarker() {
		ListItemMarker lim = getListItemMarker();

		if (lim != null)
			return lim;

		BoxViewNode view = getView();

		// Climbs while each box is the first normal-flow child and has no marker of its own,
		// stopping at the view root, then returns the marker of the box where it stopped, which
		// may be null.
		while (view != null && !view.isViewRoot()
				&& view.isFirstNormalFlowChild()
				&& view.getFormatter().getListItemMarker() == null) {
			view = view.getParent();
		}

		return (view != null && view.getFormatter() != null) ? view
				.getFormatter().getListItemMarker() : null;
	}

	/**
	 * Falls back to 1 when the view is not a BlockBoxView; layoutContents ignores right-side
	 * floats only when this returns 157.
	 */
	private short getBlockClearValue() {
		BoxView parent = getView();
		if (parent != null && parent.isBlockBoxView())
			return ((BlockBoxView) parent).getClearValue();

		return 1;
	}

	// Width taken by the text indent and an outside list item marker.
	final int getIndentWidth() {
		LengthProperty textIndent = getView().getInlineData().getTextIndentVal();
		int result = 0;
		if (textIndent != null) {
			result += textIndent.pixel;
		}

		ListItemMarker lim = findListItemMarker();

		// Only an outside marker adds width: an indent of 20 and an outside marker 12 wide give
		// 32.
		if (lim != null && lim.isOutsidePosition())
			result += lim.getWidth();

		return result;
	}

	/**
	 * Rebuilds all line boxes from scratch for the given container size, then paginates and
	 * computes used values of inline descendants.
	 */
	void layoutContents(final int containerWidth, final int containerHeight) {

		BoxView areaRoot = getView();
		InlineData inlineData = getView().getInlineData();

		footnoteFragments = null;
		// layoutContents private members

		this.availableWidth = containerWidth;

		BidiLayouter bidiLayouter = null;
		int bidiLayouterState = -1;
		BidiProcessor bidiProcessor = getView().getViewRoot()
				.getBidiProcessor();

		// A bidi layouter is only made when a processor exists and the box is right-to-left or its
		// unicode-bidi value is not 351; a negative result from prepareBidiRuns drops it, and that
		// -1 is then passed to fragments as the run length.
		if (bidiProcessor != null
				&& (!areaRoot.isLeftToRightDirection() || inlineData
						.getUnicodeBidiVal() != 351)) {
			bidiLayouter = new BidiLayouter(bidiProcessor);
			bidiLayouterState = bidiLayouter.prepareBidiRuns();

			if (bidiLayouterState < 0)
				bidiLayouter = null;
		}

		LineFragment fragment = null;

		BoxViewNode view = areaRoot.getFirstChild();

		// With no children the content box gets zero height and the full container width, and no
		// line boxes are made.
		if (view == null) {
			Rectangle contentBox = getContentBounds();
			contentBox.height = 0;
			contentBox.width = containerWidth;
			return;
		}

		{
			// The indent is resolved against the container width before createLineBox subtracts it
			// from the first line.
			LengthProperty textIndent = inlineData.getTextIndentVal();
			if (textIndent != null)
				textIndent.computeAbsolute(containerWidth);
		}

		// Leading floats are placed before any line exists; a null result means no normal-flow
		// child is left or a float was split, and a split area root is then marked incomplete.
		view = skipFloatedNodes(view, containerWidth, containerHeight);

		if (view == null) {
			if (areaRoot.hasBeenSplitted((short) 0)) {
				setLayoutComplete(false);
			}

			return;
		}

		int initialWidth = containerWidth;

		final FloatFormatter.FloatedWidths widths = getFloatedWidths(areaRoot, (BoxView) view, 0);
		int leftWidth = widths.getLeftWidth();
		int rightWidth = 0;
		int yFloatShift = 0;
		boolean isTextAlignCustom = isTextAlignCustom();
		short clear = getBlockClearValue();

		// Right floats are ignored when the clear value is 157.
		if (clear != 157)
			rightWidth = widths.getRightWidth();

		FloatFormatter frmt = areaRoot.getFloatFormatter();

		// Check if a floated box comes across the current one.
		if (rightWidth >= containerWidth || leftWidth >= containerWidth) {
			// The first line is shifted down to the float extent and the float widths are measured
			// again at that height.
			yFloatShift = frmt.getFloatExtent((BoxView) view, true);
			final FloatFormatter.FloatedWidths _widths = getFloatedWidths(areaRoot, (BoxView) view, yFloatShift);
			leftWidth = _widths.getLeftWidth();
			if (clear != 157)
				rightWidth = _widths.getRightWidth();
		}

		// firstLineBox creation
		clearLineBoxes();

		// A 500 container with a 120 left float and an 80 right float leaves 300, clamped at 0.
		int availableWidth = Math.max(0, containerWidth - leftWidth
				- rightWidth);
		createLineBox(leftWidth, availableWidth, containerWidth, view, containerHeight);

		LineBox lineBox = inlineData.getLastLineBox();
		assert lineBox.getConsumedWidth() == 0;

		// Re-read because createLineBox may have narrowed the box for the indent or pending
		// floats.
		availableWidth = (int) lineBox.getWidth();
		lineBox.setYFloatShift(yFloatShift);

		// First line fragment
		if (view.isInline()) {
			// Tries successive normal-flow siblings, laying out floats between them, until one
			// yields a first fragment; each is cast to InlineBoxView.
			final byte runLevel = runLevelOf(bidiLayouter);
			fragment = computeFirstFragment(view, isTextAlignCustom,
					bidiLayouterState, runLevel);
			while (fragment == null && view != null) {
				view = checkForNonNormalFlowBoxes(view.getNextSibling(), true);
				availableWidth = (int) lineBox.getWidth();
				if (view != null) {
					fragment = ((InlineBoxView) view)
							.computeFirstLineFragment(
									availableWidth, isTextAlignCustom,
									bidiLayouterState, runLevel);
				}
			}
		}

		if (bidiLayouter != null)
			bidiLayouter.applyBidiLevel(fragment);

		while (fragment != null) {

			// Footnote calls are collected for every fragment, including empty ones, before any
			// break decision.
			collectFootnotes(fragment);

			if (fragment.isNotEmptyFragment()) {

				// The minimum width of the following fragment decides both whether the line is
				// pushed below floats and whether a new line starts.
				final int nextFragmentMinWidth = fragment
						.nextFragmentMinSize();

				// Update the width and x position of the line box for the floats.
				availableWidth = adjustWidthForFloats(areaRoot,
						nextFragmentMinWidth, (int) lineBox.getWidth(),
						containerWidth, leftWidth, rightWidth);
				// The right width is the rest: container 500, available 300 and left 120 give a
				// right width of 80.
				leftWidth = lineBox.getXFloatShift();
				rightWidth = containerWidth - availableWidth - leftWidth;

				lineBox.add(fragment);

				// Create a new LineBox if necessary.
				if (fragment.getForcesNewLine()
						|| fragment.getAddHyphen()
						|| (
						// The next LineFragment doesn't fit into this line box
								lineBox.getConsumedWidth() > 0
										&& nextFragmentMinWidth > 0
										&& nextFragmentMinWidth > lineBox
										.getAvailableWidth() && (
								// and a line-break is allowed here.
										fragment.allowsLineBreakAfter() || fragment
										.nextFragmentAllowsLineBreakBefore()))) {

					// The finished line is aligned before the next is appended, because
					// appendLineBox stacks the new box at this box's yPos plus its height.
					alignLine(lineBox, containerHeight, false, bidiProcessor);

					final InlineBoxView ibv = fragment
							.getLeafInlineBoxView();

					// Float widths for the new line are measured at the bottom of the finished
					// one.
					final FloatFormatter.FloatedWidths _widths = getFloatedWidths(
							areaRoot, ibv, lineBox.yPos
									+ (int) lineBox.getHeight());
					leftWidth = _widths.getLeftWidth();
					rightWidth = _widths.getRightWidth();

					availableWidth = Math.max(0, containerWidth
							- leftWidth - rightWidth);

					boolean repositioned = createLineBox(
							leftWidth, availableWidth,
							containerWidth, view, containerHeight);

					lineBox = inlineData.getLastLineBox();

					// When pending floats went into the new box, its width is adjusted and the
					// float widths are measured again below it.
					if (repositioned) {
						lineBox
								.adjustWidthForFloats(containerHeight);

						FloatFormatter.FloatedWidths widths2 = getFloatedWidths(
								areaRoot, ibv,
								(int) lineBox.yPos + (int) lineBox.getHeight());

						leftWidth = widths2.getLeftWidth();

						rightWidth = widths2.getRightWidth();

						availableWidth = Math.max(0,
								containerWidth - leftWidth
										- rightWidth);

					}

					// Not enough room beside the floats: place the new
					// line box below them with the full width.
					if (availableWidth < nextFragmentMinWidth
							&& nextFragmentMinWidth <= containerWidth) {

						// The extent found here becomes the y shift, and the line gets the whole
						// container width at x 0.
						yFloatShift = frmt.getFloatExtent(ibv,
								true);

						availableWidth = setSingleLineWidth(
								containerWidth, yFloatShift);

					}
				}
			}
			// The run advances after every fragment, using the character count applyBidiLevel
			// recorded.
			if (bidiLayouter != null)
				bidiLayouterState = bidiLayouter.advanceRun();

			final byte runLevel = runLevelOf(bidiLayouter);

			// Compute next LineFragments

			fragment = fragment.computeNextLineFragment(lineBox
					.getWidth()
					- (int) lineBox.getConsumedWidth(), isTextAlignCustom,
					bidiLayouterState, runLevel);

			final PaginationToolkit ptk = areaRoot.getViewRoot()
					.getPaginationToolkit();

			// When the pagination toolkit allows merging the next sibling with this line, the
			// merge is performed and its result replaces the sibling.
			final MasterMergeOperation msmo = new MasterMergeOperation(
					areaRoot.getViewRoot());

			// When the current child has no more fragments, layout moves on to later normal-flow
			// siblings.
			while (fragment == null && view != null) {
				view = checkForNonNormalFlowBoxes(view
						.getNextSibling(), true);

				final MergeAnalysisResult couldBeMerged = ptk
						.isMergeAllowed(areaRoot, view, lineBox);
				if (couldBeMerged != null) {
					msmo.setAnalysisResult(couldBeMerged);
					msmo.perform();

					view = msmo.getResult();
				}

				// A sibling without a parent yields no fragment, so the loop moves on to its next
				// sibling.
				if (view != null && view.getParent() != null)
					fragment = computeFirstFragment(view, isTextAlignCustom,
							bidiLayouterState, runLevel);
			}

			if (bidiLayouter != null)
				bidiLayouter.applyBidiLevel(fragment);

			// Non-flow boxes at the current position are laid out before the next iteration.
			view = checkForNonNormalFlowBoxes(view, true);
		}

		// Place pending floats in the last line box.
		int floatExtent = Integer.MIN_VALUE;

		// Floats left over go into the last line box at its y, and each placement sets the box's
		// new width; queueFloatedBox adds at the front, so removeLast takes them in arrival order.
		if (pendingFloats != null && !pendingFloats.isEmpty()) {
			do {
				final FloatedBoxView fbv = (FloatedBoxView) pendingFloats
						.removeLast();

				int fbvWidth = frmt.placeFloat(fbv, (int) lineBox.yPos,
						lineBox.getWidth(), containerWidth, containerHeight);

				lineBox.setWidth(fbvWidth);
			} while (!pendingFloats.isEmpty());
		}

		lineBox.adjustWidthForFloats(containerHeight);

		// floatExtent stays at Integer.MIN_VALUE when the last line has no fragment, so the
		// following check fails.
		if (lineBox.lastLineFragment != null) {
			InlineBoxView ibv = lineBox.lastLineFragment
					.getLeafInlineBoxView();

			floatExtent = frmt.getFloatExtent(ibv, true);

			final FloatFormatter.FloatedWidths lastWidths = getFloatedWidths(areaRoot, ibv, (int) lineBox.yPos);
			leftWidth = lastWidths.getLeftWidth();
			rightWidth = lastWidths.getRightWidth();
		}

		if (lineBox == inlineData.getFirstLineBox() && lineBox.yPos <= floatExtent
				&& (leftWidth > 0 || rightWidth > 0) && availableWidth < containerWidth
				&& lineBox.getConsumedWidth() > availableWidth) {

			// The available width took into account that the first
			// line was beside a float, but its content is wider than
			// that width - so the line is placed below the float.
			lineBox.setYFloatShift(floatExtent);
			lineBox.setXFloatShift(0);
		}

		// The last line box must align its fragments regarding the
		// text-align property.
		alignLine(lineBox, containerHeight, !areaRoot.hasNextTwin(), bidiProcessor);

		boolean hasFootnotes = footnoteFragments != null
				&& !footnoteFragments.isEmpty();

		// Collected footnotes force the break check even when all lines fit.
		handleLinePagination(containerHeight, hasFootnotes);
		computeUsedValuesRecursive((BoxView) areaRoot.firstChild);

		// The list is emptied once pagination has used it.
		if (footnoteFragments != null)
			footnoteFragments.clear();
	}

	/**
	 * Moves the last line box down to yFloatShift at x 0 with the full container width and returns
	 * that width.
	 */
	private int setSingleLineWidth(int containerWidth, 
			int yFloatShift) {
		final LineBox clb = getView().getInlineData().getLastLineBox();

		clb.setYFloatShift(yFloatShift);

		clb.setXFloatShift(0);

		int newWidth = containerWidth;

		clb.setWidth(newWidth);

		return containerWidth;
	}

	/**
	 * Level 0 is used when no bidi layouter is active.
	 */
	private final static byte runLevelOf(BidiLayouter bidiLayouter) {
		return bidiLayouter != null ? bidiLayouter.getCurrentRunLevel()
				: (byte) 0;
	}

	/**
	 * Sets layout result 2 after splitting behind a line, 1 when the whole box moves on because no
	 * line stays, and 0 when no break is needed.
	 */
	private void handleLinePagination(int containerHeight, boolean forcePageBreakBeforeNextContainer) {
		BoxView areaRoot = getView();
		UndividableContainerBox ubox = areaRoot
				.getUndividableContainer((short) 0);
		LineBox breakLine = findBreakLine(ubox, containerHeight, forcePageBreakBeforeNextContainer);

		if (breakLine != null) {
			// The break line is the first line that leaves; the split goes after the line before
			// it.
			LineBox chosenSplitLine = breakLine.getPrevLine();

			if (chosenSplitLine != null) {
				trimLineBoxesAfter(chosenSplitLine);

				chosenSplitLine.lastLineFragment
						.splitViewTreeAfter(ubox.getContainerType());

				// The content ends at the bottom of the kept line and the bottom edge is zeroed,
				// since the box continues.
				getContentBounds().height = chosenSplitLine.yPos
						+ (int) chosenSplitLine.getHeight();

				areaRoot.boxEdges.bottom.setPixelValue(0);

				// The next twin is invalidated so it is laid out again with the rest of the
				// content.
				if (areaRoot.hasNextTwin()) {
					BoxViewNode nextTwin = areaRoot.getNextTwin();

					nextTwin.invalidate((short) 1);
					nextTwin.setLayoutStateInSubtree((short) 1);
				}

				setSplitLayout(true);
				setLayoutResult((short) 2);
			} else {
				// Prevent empty fragments.
				SplitViewTreeBeforeOperation stbop = new SplitViewTreeBeforeOperation(
						areaRoot.getViewRoot());
				stbop.setBox(areaRoot);
				stbop.setContainerType(ubox.getContainerType());
				stbop.perform();

				setLayoutComplete(false);
				setLayoutResult((short) 1);
			}
		} else
			setLayoutResult((short) 0);
	}

	/**
	 * Returns the first line box that must move to the next container, or null when no break is
	 * needed or none is allowed.
	 */
	private LineBox findBreakLine(UndividableContainerBox ubox, int containerHeight,
			boolean forcePageBreakBeforeNextContainer) {
		BoxView areaRoot = getView();

		if (ubox == null || !ubox.isCurrentLayoutedUndividableContainer())
			return null;

		LineBox lastLineBox = getLastLineBox();

		// Nothing to do when the last line fits and no footnote forces a break.
		if (fitsWithinHeight(lastLineBox, containerHeight)
				&& !forcePageBreakBeforeNextContainer) {
			return null;
		}

		boolean breakInsideAvoidInLayout = areaRoot.getViewRoot()
				.getPaginationToolkit().isBreakInsideAvoidInLayout(areaRoot);

		if (breakInsideAvoidInLayout && !forcePageBreakBeforeNextContainer) {
			return null;
		}

		// With pageBreakInside 297 the box is kept whole if all lines fit in the next container's
		// content height.
		if (areaRoot.pageBreakInside == 297
				&& !forcePageBreakBeforeNextContainer
				&& fitsNextContainerHeight(lastLineBox, ubox)) {
			return null;
		}
		
		// Footnotes are handed to the page's footnote area before the fit checks below.
		if(forcePageBreakBeforeNextContainer) {
			addFootnotesForContainer(ubox, containerHeight);
		}

		if (!breakInsideAvoidInLayout) {
			if (fitsWithinHeight(lastLineBox, containerHeight))
				return null;

			InlineData data = areaRoot.getInlineData();

			LineBox firstLineBoxAboveLine = data.getFirstLineBox();
			// Advances orphans-1 lines from the first: with orphans 2 it stops on the second line,
			// the lowest line that must stay; with too few lines it becomes null.
			for (int orphansCount = data.getOrphans() - 1; firstLineBoxAboveLine != null
					&& orphansCount > 0; firstLineBoxAboveLine = firstLineBoxAboveLine
					.getNextLine()) {
				orphansCount--;
			}

			LineBox topLineBelow = getLastLineBox();

			if (firstLineBoxAboveLine != null) {
				// Step back over the lines kept together as widows.
				int widowsCount = data.getWidows() - 1;
				while (topLineBelow != firstLineBoxAboveLine && topLineBelow != null
						&& widowsCount > 0) {
					topLineBelow = topLineBelow.getPrevLine();
					widowsCount--;
				}
			}

			// Check if there was a fitting LineBox.
			// If so, firstLineBoxAboveLine != topLineBelow
			// If not firstLineBoxAboveLine is null or
			// firstLineBoxAboveLine == topLineBelow
			if (firstLineBoxAboveLine == null
					|| firstLineBoxAboveLine == topLineBelow
					|| !fitsWithinHeight(firstLineBoxAboveLine,
							containerHeight)) {

				// An inner container gives up here, and removing from the first line takes all
				// collected footnotes back out of the footnote area.
				if (!areaRoot.isOutMostBox(ubox.getContainerType(), true)) {
					removeFootnotesFrom(getFirstLineBox());

					return null;
				}
				// While processing the outmost container, the
				// orphans and widows checks are ignored.
				firstLineBoxAboveLine = getFirstLineBox();
				topLineBelow = getLastLineBox();

				if (firstLineBoxAboveLine == topLineBelow)
					return null;
			}

			// Breaking at the widows line is chosen when its top still lies within the remaining
			// height.
			if (fitsAboveBottom(topLineBelow, containerHeight)) {
				removeFootnotesFrom(topLineBelow);

				return topLineBelow;
			}

			// Find the first line box within
			// (firstLineBoxAboveLine, topLineBelow) that doesn't fit.
			for (LineBox next = firstLineBoxAboveLine.getNextLine(); next != null
					&& next != topLineBelow; next = next.getNextLine()) {
				if (!fitsWithinHeight(next, containerHeight)) {
					removeFootnotesFrom(next);

					return next;
				}
			}

		}
		return null;
	}

	/**
	 * Checks the fragment and then each nested sub-fragment of its delegate chain.
	 */
	private void collectFootnotes(LineFragment fragment) {
		addFootnoteFragment(fragment);

		for (LineFragment subFrag = nextDelegateFragment(fragment); subFrag != null;
		subFrag = nextDelegateFragment(subFrag)) {
			addFootnoteFragment(subFrag);
		}
	}

	private void addFootnoteFragment(LineFragment fragment) {
		// Only the first view fragment of a footnote-call pseudo element counts, so a call spread
		// over lines is added once.
		if (fragment.getInlineBoxView()
				.isDOMGeneratedFootnoteCallPseudoElement()
				&& fragment.isFirstViewFragment()) {
			if (footnoteFragments == null)
				footnoteFragments = new ArrayListExt();

			footnoteFragments.add(fragment);
		}
	}

	private void addFootnotesForContainer(UndividableContainerBox container,
			int containerHeight) {
		if (footnoteFragments != null) {
			PageBox pageBox = getView().getPageBox();

			if (pageBox != null) {
				PageNoteBoxManager fam = pageBox.getFootnoteArea();
				int size = footnoteFragments.size();

				for (int i = 0; i < size; i++) {
					LineFragment lfrag = (LineFragment) footnoteFragments
							.get(i);
					LineBox lbox = lfrag.getLineBox();
					// posY is the remaining height below the line holding the call: remaining 700,
					// yPos 300 and height 20 give 380.
					int posY = getRemainingContentHeight(containerHeight)
							- ((int) lbox.yPos + (int) lbox.getHeight());
					fam.addFootnote(lbox, lfrag.getInlineBoxView(), posY);
				}
			}
		}
	}

	/**
	 * Drops the entries before the first fragment on lineBox and takes the rest out of the page
	 * footnote area; if lineBox holds none, the list is emptied and nothing is removed.
	 */
	private void removeFootnotesFrom(LineBox lineBox) {
		if (footnoteFragments != null) {
			int size = footnoteFragments.size();
			int start = 0;

			while (start < size
					&& ((LineFragment) footnoteFragments.get(start))
							.getLineBox() != lineBox)
				start++;

			footnoteFragments.removeRange(0, start);

			PageBox pageBox = getView().getPageBox();

			if (pageBox != null)
				pageBox.getFootnoteArea().removeFloatedBoxes(footnoteFragments);
		}
	}

	private LineFragment nextDelegateFragment(LineFragment frag) {
		if (frag instanceof InlineDelegateFragment)
			return ((InlineDelegateFragment) frag).getSubFragment();

		return null;
	}

	/**
	 * Appends a new line box, subtracting the indent only for the first line of a box with no
	 * previous twin, and returns true when pending floats were placed in it.
	 */
	private boolean createLineBox(int leftWidth, int availableWidth,
			int containerWidth, BoxViewNode currentView, int containerHeight) {
		boolean repositioned = false;

		if (!hasLineBoxes() && !getView().hasPreviousTwin())
			availableWidth -= getIndentWidth();
		InlineData inlineData = getView().getInlineData();

		LineBox _lineBox = new LineBox(this, leftWidth, availableWidth, 
				containerWidth, inlineData.getMinLineHeight());

		appendLineBox(_lineBox);

		// Place the pending floating boxes in the new LineBox.
		if (pendingFloats != null && !pendingFloats.isEmpty()) {
			repositioned = true;

			do {
				final FloatedBoxView fbv = (FloatedBoxView) pendingFloats
						.removeLast();

				LineBox _currentLineBox = inlineData.getLastLineBox();

				// Passing 0 as minimum size and -1 as width makes 0 > -1, so the box is pushed
				// below at least one earlier float when floats lie on either side.
				if (!_currentLineBox.canFitFloatedBox(fbv)) {
					availableWidth = adjustWidthForFloats((BoxView) currentView, 0,
							-1, containerWidth, leftWidth, containerWidth
									- availableWidth - leftWidth);

					leftWidth = _currentLineBox.getXFloatShift();
				}

				_currentLineBox.addFloatedBox(fbv);
			} while (!pendingFloats.isEmpty());
		}

		return repositioned;
	}

	/**
	 * Places each float of type 1 at y 0, narrowing the width for the next, skips other non-flow
	 * boxes, and returns the first normal-flow node or null if a float split.
	 */
	private BoxViewNode skipFloatedNodes(BoxViewNode view, int availableWidth,
			int containerHeight) {
		int availableWidthInitial = availableWidth;
		FloatFormatter floatManager = getView().getFloatFormatter();

		// Place all the left floats that come before the first
		// normal flow box.
		while (view != null && !view.isNormalFlow()) {
			if (view.getFloatType(true) == 1) {
				((FloatedBoxView) view).lineBox = null;
				availableWidth = floatManager.placeFloat(
						(FloatedBoxView) view, 0, availableWidth,
						availableWidthInitial, containerHeight);

				if (view.hasBeenSplitted((short) 0)) {
					return null;
				}
			}

			BoxViewNode next = view.getNextSibling();

			view = next;
		}

		return view;
	}

	/**
	 * Skips non-flow siblings and returns the first normal-flow one or null; floated boxes among
	 * them are laid out only when layoutFloats is true.
	 */
	public BoxViewNode checkForNonNormalFlowBoxes(BoxViewNode view, boolean layoutFloats) {
		BoxViewNode next;

		while (view != null && !view.isNormalFlow()) {
			next = view.nextSibling;

			if (layoutFloats && view.isFloatedBoxView())
				next = layoutNonFlowNode(view);

			view = next;
		}

		return view;
	}

	/**
	 * Lays out the line with the cached text-align, widens the content box to the widest line, and
	 * sets its height to this line's bottom.
	 */
	private void alignLine(final LineBox currentLastLineBox,
			int containerHeight, boolean last, BidiProcessor bidiProcessor) {
		BoxView view = getView();
		InlineData data = view.getInlineData();

		currentLastLineBox.layout(data.getTextAlignVal(), containerHeight, last, bidiProcessor);

		Rectangle cb = getContentBounds();
		cb.width = Math.max(cb.width, (int) currentLastLineBox.getConsumedWidth());
		cb.height = (int) currentLastLineBox.yPos + (int) currentLastLineBox.getHeight();
	}

	private LineFragment computeFirstFragment(BoxViewNode view,
			boolean isTextAlignCustom, int runLength, byte levelOfFirstRun) {
		InlineData data = getView().getInlineData();
		LineBox currentLastLineBox = data.getLastLineBox();

		return ((InlineBoxView) view).computeFirstLineFragment(
				(int) currentLastLineBox.getAvailableWidth(), isTextAlignCustom,
				runLength, levelOfFirstRun);
	}

	/**
	 * Checks only the top of the line, whereas fitsWithinHeight checks its bottom.
	 */
	private final boolean fitsAboveBottom(LineBox currentLastLineBox,
			int containerHeight) {
		return currentLastLineBox.yPos <= getRemainingContentHeight(containerHeight);
	}

	private final boolean fitsWithinHeight(LineBox currentLastLineBox,
			int containerHeight) {
		return currentLastLineBox.yPos + currentLastLineBox.getHeight() <= getRemainingContentHeight(containerHeight);
	}

	private final boolean fitsNextContainerHeight(LineBox currentLastLineBox,
			BoxViewNode nextContainer) {
		UndividableContainerBox ubox = (UndividableContainerBox) nextContainer;
		return currentLastLineBox.yPos + currentLastLineBox.getHeight() <= ubox
				.getNextContainerContentHeight();
	}

	/**
	 * Leaves the width unchanged when it is 0 or nothing floats beside the line; otherwise it
	 * steps back through earlier floats, moving the last line box to each float's height and
	 * measuring the widths there, until the next fragment fits or no float is left.
	 */
	private int adjustWidthForFloats(BoxView view,
			final int nextFragmentMinSize, int currentWidth, int availableWidth,
			int availableLeftExtend, int availableRightExtend) {
		if (currentWidth != 0
				&& (availableLeftExtend > 0 || availableRightExtend > 0)) {

			if (nextFragmentMinSize > currentWidth) {
				// Move the line box below the preceding floats until
				// the next fragment fits.
				BoxView _view = view;
				FloatFormatter fm = getView().getFloatFormatter();

				do {
					FloatedBoxView fbview = (FloatedBoxView) fm
							.iterateFloats(_view, (short) -1,
									new FloatFormatter.BackWardFloatFilter(_view,
											(short) 159)).getNext();

					if (fbview == null)
						return currentWidth;

					FloatFormatter.FloatedWidths fw = getFloatedWidths(getView(), view,
							fbview.getHeight());
					int xFloatShift;
					{
						xFloatShift = fw.getLeftWidth();
						currentWidth = Math.max(0, availableWidth - xFloatShift
								- fw.getRightWidth());
					}

					LineBox lbox = getView().getInlineData().getLastLineBox();

					_view = fbview;

					lbox.setWidth(currentWidth);
					lbox.setXFloatShift(xFloatShift);
					lbox.setYFloatShift(fbview.getHeight());


				} while (nextFragmentMinSize > currentWidth);
			}

			return currentWidth;
		}

		return currentWidth;
	}

	/**
	 * @param view
	 *            The floated view to be placed or re-layed.
	 * @return the next sibling of the view
	 */
	private BoxViewNode layoutNonFlowNode(BoxViewNode view) {
		// The next sibling is read before the float is handled, and it is what the method returns.
		BoxViewNode next = view.nextSibling;

		// Float type 1 is queued into the line boxes; any other box is laid out again at its
		// current width.
		switch (view.getFloatType(true)) {
			case 1:
				queueFloatedBox((FloatedBoxView) view);
				break;
			default:
				view.relayout(view.getBoxRectangle().width);
				break;
		}

		return next;
	}

	/**
	 * Adds the floated box to the last line box, or queues it if it
	 * doesn't fit there.
	 */
	private void queueFloatedBox(FloatedBoxView fbview) {
		InlineData data = getView().getInlineData();
		LineBox lastLineBox = data.getLastLineBox();

		// A float that fits joins the last line box; otherwise it waits at the front of
		// pendingFloats for the next line box.
		if (lastLineBox.canFitFloatedBox(fbview))
			lastLineBox.addFloatedBox(fbview);
		else {
			if (pendingFloats == null)
				pendingFloats = new LinkedList();

			pendingFloats.addFirst(fbview);
		}
	}

	/**
	 * Walks the whole subtree depth-first, computing used values only for inline boxes.
	 */
	private void computeUsedValuesRecursive(BoxView subTree) {
		if (subTree == null)
			return;

		if (subTree.isInline()) {
			subTree.computeUsedValues();
		}

		subTree = (BoxView) subTree.firstChild;
		while (subTree != null) {
			computeUsedValuesRecursive(subTree);

			subTree = (BoxView) subTree.nextSibling;
		}
	}

	/**
	 * A box that is itself a float of type 1 sees no floated widths.
	 */
	private FloatFormatter.FloatedWidths getFloatedWidths(BoxView mainFloatMan,
			BoxView view, int y) {
		if (getView().getFloatType(true) == 1)
			return FloatFormatter.EMPTY_WIDTHS;
		else {
			return getView().getFloatFormatter().computeFloatWidths(mainFloatMan, view, y,
					getView().getInlineData().getMinLineHeight());
		}
	}

	/**
	 * Compute the min/max-widths for this gathering area.
	 */
	void computeMinMaxWidth(int[] result, int availableWidthProposition,
			int orientation) {
		// The width of an outside marker is the base for every result, measured first when the
		// layout state is at least 1.
		int extraWidth = 0;

		ListItemMarker lim = findListItemMarker();
		BoxView view = getView();

		if (lim != null && lim.isOutsidePosition()) {
			if (view.getLayoutState() >= 1)
				lim.measure();

			extraWidth = (int) lim.getWidth();
		}

		computeMinMaxWidthsOf(result, view, availableWidthProposition,
				extraWidth, orientation);

	}

	/**
	 * Orientation bit 1 requests min, 2 preferred and 4 proportional widths; min and preferred
	 * take the largest child value, proportional sums them, all starting at extraWidth; extra 10
	 * and children min 40 and 60 give 60.
	 */
	static void computeMinMaxWidthsOf(int[] result, BoxView gatheringCellBox,
			int availableWidthPropostion, int extraWidth, int orientation) {
		boolean minMaxWanted = (orientation & 1) > 0;
		boolean prefWanted = (orientation & 2) > 0;
		boolean propWanted = (orientation & 4) > 0;
		int min = extraWidth;
		int max = extraWidth;
		int prop = extraWidth;

		assert extraWidth >= 0;

		followOutsideSubtree: {
			BoxView cb = gatheringCellBox;

			BoxView view = (BoxView) cb.getFirstChild();

			followSubtree: for (;;) {
				if (view == null) {
					// The walk continues once into the next twin's children; children that are
					// absolutely positioned or have a previous twin are skipped, and result is
					// reused as scratch by each child.
					if (cb.continuesInNextTwin()) {
						assert !cb.hasPreviousTwin();

						if ((view = (BoxView) cb.getNextTwin()) != null) {
							cb = view;
							view = (BoxView) cb.getFirstChild();
						}
					}

					if (view == null)
						break followOutsideSubtree;

				}

				{
					if (view.isAbsolutePositioned() || view.hasPreviousTwin())
						view = (BoxView) view.getNextSibling();
					else {
						view
								.computeMinMaxWidthInternal(result,
										availableWidthPropostion, orientation);

						if (minMaxWanted)
							min = Math.max(min, result[0]);

						if (prefWanted)
							max = Math.max(max, result[1]);

						if (propWanted)
							prop += result[2];

						view = (BoxView) view.getNextSibling();
					}
				}
			}// followSubtree
		}// followOutsideSubtree

		result[0] = min;
		result[1] = max;
		result[2] = prop;
	}

	public final LineBox getFirstLineBox() {
		InlineData data = getView().getInlineData();

		return data.getFirstLineBox();
	}

	public final LineBox getLastLineBox() {
		InlineData data = getView().getInlineData();

		return data.getLastLineBox();
	}

	public final boolean hasLineBoxes() {
		InlineData data = getView().getInlineData();

		return data.getFirstLineBox() != null;
	}

	/**
	 * The first box keeps its own y; later boxes are stacked below the current last box and linked
	 * both ways.
	 */
	private void appendLineBox(LineBox lineBox) {
		InlineData data = getView().getInlineData();

		if (data.getFirstLineBox() == null) {
			data.setFirstLineBox(lineBox);
			data.setLastLineBox(lineBox);
		} else {
			LineBox currentLastLineBox = data.getLastLineBox();

			lineBox.setYPos(currentLastLineBox.getYPos()
					+ currentLastLineBox.getHeight());

			lineBox.setPrevLine(currentLastLineBox);

			currentLastLineBox.setNextLine(lineBox);

			data.setLastLineBox(lineBox);
		}

	}

	private void clearLineBoxes() {
		InlineData data = getView().getInlineData();

		if (data.getFirstLineBox() != null) {
			data.setFirstLineBox(null);
			data.setLastLineBox(null);
		}
	}

	/**
	 * Line boxes of another formatter are ignored; the tail is unlinked and lineBox becomes the
	 * last.
	 */
	void trimLineBoxesAfter(final LineBox lineBox) {
		if (lineBox.inlineFormatter != this)
			return;

		if (lineBox.getNextLine() != null) {
			lineBox.getNextLine().setPrevLine(null);
		}

		lineBox.setNextLine(null);

		InlineData data = getView().getInlineData();
		data.setLastLineBox(lineBox);
	}

	/**
	 * Find the LineBox at some specific y-pos.
	 * 
	 * @param direction
	 *            The direction determining the policy for tie breaking in the
	 *            case where more than one LineBox spans the specified
	 *            y-coordinate.
	 *  
	 */
	LineBox findLineBoxAt(int direction, long yofs, long ypos) {
		// Negative direction picks the line ending before ypos, positive the one starting after
		// it, zero the one spanning it.
		LineBox lineBox;

		if (direction < 0)
			lineBox = findLineBoxBefore(ypos);
		else if (direction > 0)
			lineBox = findLineBoxAfter(ypos);
		else
			lineBox = findLineBoxNear(ypos);

		return lineBox;
	}

	/**
	 * Find the LineBox that spans some specific y-pos.
	 *  
	 */
	LineBox findLineBoxNear(long ypos) {
		// First and last boxes are checked first; then boxes are searched upward from the bottom,
		// skipping empty ones, with the first box as fallback.
		LineBox lineBox = getFirstLineBox();

		if (lineBox != null && lineBox.isTopBelow((int) ypos)
				&& !lineBox.hasNoChildren())
			return lineBox;

		lineBox = getLastLineBox();

		if (lineBox != null && lineBox.isBottomAbove((int) ypos)
				&& !lineBox.hasNoChildren())
			return lineBox;

		while (lineBox != null) {
			if (lineBox.isWithin(ypos) && !lineBox.hasNoChildren())
				return lineBox;

			lineBox = lineBox.getPrevLine();

		}

		// if nothing was found: return the first lineBox
		return getFirstLineBox();
	}

	/**
	 * Find the last LineBox that ends before some specific y-pos.
	 *  
	 */
	private LineBox findLineBoxBefore(long ypos) {
		// Walks down from the top and returns the last non-empty box seen before one that does not
		// end above ypos.
		LineBox lineBox = getLastLineBox();

		if (lineBox != null && lineBox.isBottomAbove((int) ypos)
				&& !lineBox.hasNoChildren())
			return lineBox;

		LineBox previous = null;
		lineBox = getFirstLineBox();

		while (lineBox != null) {
			if (!lineBox.isBottomAbove((int) ypos))
				return previous;
			if (!lineBox.hasNoChildren())
				previous = lineBox;

			lineBox = lineBox.getNextLine();
		}

		return previous;
	}

	/**
	 * Find the first LineBox that starts after some specific y-pos.
	 *  
	 */
	private LineBox findLineBoxAfter(long ypos) {
		// Walks up from the bottom and returns the highest non-empty box that still starts below
		// ypos.
		LineBox lineBox = getFirstLineBox();

		if (lineBox != null && lineBox.isTopBelow((int) ypos)
				&& !lineBox.hasNoChildren())
			return lineBox;

		LineBox next = null;
		lineBox = getLastLineBox();

		while (lineBox != null) {
			if (lineBox.isTopBelow((int) ypos)) {
				if (!lineBox.hasNoChildren())
					next = lineBox;

				lineBox = lineBox.getPrevLine();
			} else {
				return next;
			}
		}

		return next;
	}

	public boolean isInlineFormatter() {
		return true;
	}

	public Formatter cloneFormatter(BoxView newView) {
		// The new formatter starts without line boxes or pending floats and is attached to
		// newView.
		InlineFormatter ret = new InlineFormatter(newView);
		newView.attachFormatter(ret);
		return ret;
	}

	public void paint(Graphics2D g) {
		super.paint(g);
	}

	static final class ArrayListExt extends ArrayList {

		/**
		 * Makes the protected ArrayList.removeRange callable from removeFootnotesFrom.
		 */
		public void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}
	}

	/**
	 * Tracks bidi runs over the box text: runLimits hold character limits without inserted control
	 * characters, and consumedChars counts text already laid out.
	 */
	class BidiLayouter {
		private BoxView boxView = InlineFormatter.this.getView();

		private final BidiProcessor processor;

		private final ViewCharSequence charSequence;

		private int[] runLimits;

		private byte[] runLevels;

		private int currentRun;

		private int consumedChars;

		public BidiLayouter(BidiProcessor processor) {
			super();
			this.currentRun = 0;
			this.consumedChars = 0;
			this.processor = processor;
			charSequence = boxView.getViewCharSequence();
		}

		/**
		 * Returns the limit of the first run, or -1 when there is no text, all of it is
		 * left-to-right, or the processor fails.
		 */
		int prepareBidiRuns() {
			String bidiString = null;
			ArrayList bidiPoints = null;

			if (charSequence != null
					&& charSequence instanceof BoxViewSuperCharSequence) {
				StringBuffer boxText = new StringBuffer(charSequence.length()
						+ 16);
				bidiPoints = new ArrayList();

				if (!boxView.isLeftToRightDirection() && 
						InlineFormatter.this.getView().getInlineData().getUnicodeBidiVal() == 351) {
					// bidiPoints records where inserted control characters sit in boxText.
					bidiPoints.add(new Integer(0));
					// right-to-left override
					boxText.append('\u202e');
				}

				((BoxViewSuperCharSequence) charSequence).appendBidi(boxText,
						bidiPoints);

				if (boxText.length() > 0)
					bidiString = boxText.toString();
			}

			if (bidiString != null) {
				try {
					processor.setText(bidiString, InlineFormatter.this.getView()
							.isLeftToRightDirection());

					if (processor.isLeftToRight()) {
						return -1;
					}

					int bidiPointsCount = bidiPoints.size();

					int runCount = processor.getRunCount();
					runLevels = new byte[runCount];
					runLimits = new int[runCount];

					for (int i = 0; i < runCount; i++) {
						runLevels[i] = processor.getRunLevel(i);

						int runEnd = processor.getRunLimit(i);

						// Inserted bidi characters before the run end
						// don't count as text.
						int bidiAdjustment = 0;

						// Control characters before the run end are subtracted: points [0] and a
						// run end of 10 give a limit of 9.
						while (bidiAdjustment < bidiPointsCount
								&& ((Integer) bidiPoints
										.get(bidiAdjustment)).intValue() < runEnd) {
							++bidiAdjustment;
						}

						runLimits[i] = runEnd - bidiAdjustment;
					}

					return runLimits[0];

				} catch (Throwable processorFailure) {
					String message = "disabling support for RTL text"; //$NON-NLS-1$
					// Any failure turns off bidi for the whole root and logs the message with
					// every cause.
					InlineFormatter.this.getView().getViewRoot().setBidiProcessor(null);

					StringBuffer msg = new StringBuffer(message);
					Throwable t = processorFailure;

					while (t != null) {
						msg.append(", ").append(t.toString()); //$NON-NLS-1$
						t = t.getCause();
					}

					InlineFormatter.this.getView().getViewRoot().getLog().warning(msg.toString());
				}
			}

			return -1;
		}

		byte getCurrentRunLevel() {
			return runLevels[currentRun];
		}

		/**
		 * Finds the first run from the current one whose limit exceeds consumedChars, falls back
		 * to the last run, and returns the characters left in it; limits [5, 12] with 7 consumed
		 * give run 1 and 5.
		 */
		int advanceRun() {
			int i = Math.max(0, currentRun);
			currentRun = -1;

			while (i < runLimits.length && currentRun < 0) {
				if (runLimits[i] > consumedChars) {
					currentRun = i;
				}

				++i;
			}

			if (currentRun < 0)
				currentRun = runLimits.length - 1;

			return runLimits[currentRun] - consumedChars;
		}

		void applyBidiLevel(LineFragment fragment) {
			if (fragment != null) {
				fragment.setBidiLevel(runLevels[currentRun]);

				consumedChars = countFragmentChars(fragment, charSequence,
						consumedChars);
			}
		}

		private int countFragmentChars(LineFragment lf,
				ViewCharSequence vseq, int oldConsumedChars) {
			assert vseq != null;
			// A fragment without raw text counts as one character.
			return oldConsumedChars
					+ (lf.getRawFragmentText() != null ? lf
							.getRawFragmentText().length() : 1);
		}

	}

}
