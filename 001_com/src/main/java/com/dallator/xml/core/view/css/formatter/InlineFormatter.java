/*
 * Breaks the in-flow inline children of a block box into a doubly linked chain of line boxes held
 * in the box's InlineData, narrowing or moving lines around floated boxes and cutting the chain at
 * page or container breaks. layoutContent drives one run. It skips leading out-of-flow children
 * and sizes the first line against floats. It then asks the current inline node for fragment after
 * fragment, adds each to the last line box, and opens a new line through prepareNextLine on a
 * forced break, a hyphen or a lack of room. Floats met inside the flow join the current line or
 * wait in pendingFloats until a later line accepts them. After the last line,
 * applyUndividableBreak may truncate the chain, honoring orphans and widows and moving footnote
 * calls into the page's footnote area. When right-to-left text is present, a BidiLayouter supplies
 * the run offset and embedding level passed into every fragment computation.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageNoteBoxManager;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.boxData.InlineData;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeOperation;
import com.dallator.xml.core.view.css.text.BoxViewSuperCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Holds per-run state in its fields; fullWidth and footnoteFragments are reset at the start of
 * each layoutContent call, while pendingFloats is emptied by the code that consumes it.
 */
public class InlineFormatter extends FloatLayoutingFormatter {

	/**
	 * Floats that the current last line refused; addFloatToLine pushes at the front and consumers
	 * pop from the back, so floats are handed out in the order they were met.
	 */
	private LinkedList<FloatedBoxView> pendingFloats;
	/**
	 * Set to the scroll width at the start of every layoutContent call.
	 */
	private int fullWidth;
	/**
	 * First fragments of footnote-call pseudo elements, in flow order; filled while fragments are
	 * added, trimmed by removeFootnotesBefore and cleared when layoutContent ends.
	 */
	private ArrayListExt footnoteFragments;

	public InlineFormatter(BoxView root) {
		super(root);
	}

	/**
	 * Compares the block's text-align value with the constant 349; the result is passed into every
	 * first and next fragment computation.
	 */
	final boolean isJustified() {
		return getView().getInlineData().getTextAlign() == 349;
	}

	/**
	 * Falls back to 1 when there is no view or the view is not a block box; layoutContent ignores
	 * right-float widths when the result equals 157.
	 */
	private short getBlockClearValue() {
		BoxView blockRoot = getView();
		if (blockRoot == null)
			return 1;
		else if(blockRoot.isBlockBoxView())
			return ((BlockBoxView)blockRoot).getClearValue();
		else {
			return 1;
		}
	}

	/**
	 * Returns the width to be reserved at the beginning of the first line.
	 * This may be due to text indent or list marker when displayed inside.
	 */
	public final int getStartLineIndent() {
		// The text-indent pixel value must already be resolved; layoutContent calls
		// computeAbsolute on it first. Example: a 20px indent plus an inside marker 12px wide
		// gives 32.
		int indent = 0;
		LengthProperty textIndent = getView().getInlineData().getTextIndent();
		if (textIndent != null) {
			indent += textIndent.pixel;
		}
		ListItemMarker marker = getView().getLocalListItem();
		if (marker != null) {
			if (marker.isInsidePosition())
				indent += marker.getWidth();
		}
		return indent;
	}


	/**
	 * Set from the scroll width in layoutContent, so it reflects the width before any float
	 * subtraction.
	 */
	public int getFullWidth() {
		return fullWidth; // not the width consumed by float objects, it's the whole line width available
	}
	
	/**
	 * The steps run in a fixed order: bidi setup, empty-content exits, float-aware first line, the
	 * fragment loop, float polishing of the last line, and finally the pagination break and the
	 * used values.
	 */
	@Override
	void layoutContent(int scrollWidth, int clipHeight) {
		int realWidth = scrollWidth;

		BoxView blockRoot = getView();
		InlineData blockData = getView().getInlineData();

		// Footnote calls are gathered afresh for each run, because applyUndividableBreak decides
		// from this list whether a break is forced.
		footnoteFragments = null; 
		this.fullWidth = scrollWidth;

		// prepare bidi algorithm
		BidiLayouter bidi = null;
		// pos stays -1 without bidi; otherwise it carries the number of characters left in the
		// current bidi run.
		int pos = -1;
		BidiProcessor bidiProcessor = getView().getViewRoot().getBidiProcessor();
		// Bidi analysis starts only when a processor exists and either the block is right-to-left
		// or its unicode-bidi value differs from 358; a negative result from prepareBidi means no
		// RTL runs or a failure, and the layouter is dropped.
		if (bidiProcessor != null && (!blockRoot.isLeftToRightDirection() || blockData.getUnicodeBidiVal() != 358)) {
			bidi = new BidiLayouter(bidiProcessor);
			// prepare the bidi algorithm
			pos = bidi.prepareBidi();
			if(pos < 0)
				bidi = null;
		}

		LineFragment fragment = null;
		BoxViewNode node = blockRoot.getFirstChild();

		// A block without children gets no lines, zero content height and the full scroll width.
		if (node == null) {
			// no content - freeze current lines
			resetLineBoxes();
			Rectangle content = blockRoot.getContent();
			content.height = 0;
			content.width = scrollWidth;
			return;
		}

		LengthProperty textIndent = blockData.getTextIndent();

		// Resolved against the available width here so getStartLineIndent can read the pixel value
		// when the first line is added.
		if (textIndent != null)
			textIndent.computeAbsolute(realWidth);

		// Leading floats are positioned at y 0; null comes back when no in-flow child follows or a
		// float had been split.
		node = skipNonFlowBoxes(node, realWidth, clipHeight);

		if (node == null) {
			resetLineBoxes(); // no content - freeze current lines
			adjustListMarkerHeight();
			// When this block was split, the run is marked incomplete even though no line was
			// produced.
			if(blockRoot.hasBeenSplitted((short) 0))
				setLayoutComplete(false);
			return;
		}

		// Declarations:
		// ------------------------------------
		int lineWidth = realWidth;
		// total width consumed for left floats
		int leftFloatedWidth = 0;
		// total width consumed for right floats
		int rightFloatedWidth = 0;
		// vertical shift of the first line below the floats
		int yFloatShift = 0;
		boolean isJustified = isJustified();
		// Widths taken by floats at y 0 next to the first in-flow node.
		FloatFormatter.FloatedWidths floatWidths = getFloatWidths(blockRoot, (BoxView) node, 0);
		leftFloatedWidth = floatWidths.getLeftWidth();
		short clearValue = getBlockClearValue();
		// With a clear value of 157 the right floats are not subtracted from the line width.
		if (clearValue != 157)
			rightFloatedWidth = floatWidths.getRightWidth();
		FloatFormatter floatFormatter = blockRoot.getFloatFormatter();
		// no room beside the floats: move the first line below them
		if (rightFloatedWidth >= realWidth || leftFloatedWidth >= realWidth) {
			// computeFloatClearance gives the y below the floats, and the widths are measured
			// again at that offset.
			yFloatShift = floatFormatter.computeFloatClearance((BoxView) node, true);
			floatWidths = getFloatWidths(blockRoot, (BoxView) node, yFloatShift);
			leftFloatedWidth = floatWidths.getLeftWidth();
			if (clearValue != 157)
				rightFloatedWidth = floatWidths.getRightWidth();
		}
		// Example: realWidth 500 with 120 taken on the left and 80 on the right leaves 300; the
		// result never drops below zero.
		int startWidth = Math.max(0, realWidth - leftFloatedWidth - rightFloatedWidth);
		// initialize for the first line
		// since there is no previous line, firstLineBox==lastLineBox
		resetLineBoxes();
		// addLineBox also subtracts the start indent, so the line width can be smaller than
		// startWidth.
		addLineBox(leftFloatedWidth, startWidth, realWidth, node, clipHeight);
		LineBox line = blockData.getLastLineBox();
		assert line.getConsumedWidth() == 0;
		int currentWidth = line.getWidth();
		// needed for later intersection of the main flow line boxes with respect to the float lines.
		line.setYFloatShift(yFloatShift);

		// When the first node yields no fragment, the loop walks the following siblings;
		// checkForNonNormalFlowBoxes attaches floats to the line on the way, until a fragment is
		// produced or the children run out.
		if (node.isInline()) {
			byte embeddingLevel = getBidiLevel(bidi);
			fragment = computeFirstFragment(node, isJustified, pos, embeddingLevel);
			while (fragment == null && node != null) {
				node = node.getNextSibling();
				//todo: shall we check for DOM-generated suppression rule here?
				node = checkForNonNormalFlowBoxes(node, true);
				currentWidth = line.getWidth();
				if (node != null)
					fragment = ((InlineBoxView)node).computeFirstLineFragment(currentWidth, isJustified,pos,embeddingLevel );
			}
		}
		// Moves the bidi character offset past the first fragment's text.
		if(bidi != null)
			bidi.advanceRunPosition(fragment);
        
		// Bundles the state that prepareNextLine and mergeToFragment update in place, so the loop
		// always sees their latest width, node and fragment.
		LayoutRunData td = new LayoutRunData();
		td.fragment = fragment;
        td.node = node;
		td.width = currentWidth;
		td.widths = floatWidths;
		td.leftWidth = leftFloatedWidth;
		td.rightWidth = rightFloatedWidth;
		td.startLeft = leftFloatedWidth;

		boolean needsBreak = false;

		// overall layout run for a fragment
		while (td.fragment != null) {

			// mergeToFragment already moved td.node to a new sibling whose first fragment did not
			// fit; the current line is closed, a new one opened, and the fragment recomputed
			// against the new line's remaining width.
			if (needsBreak) {
				prepareNextLine(td, ((InlineBoxView)td.node).firstFragmentMinSize(),floatFormatter, td.fragment.getLeafInlineBoxView(),scrollWidth, clipHeight);
				line = blockData.getLastLineBox();
				byte embeddingLevel = getBidiLevel(bidi);
				td.setFragChild( computeFirstFragment(td.node, isJustified, pos, embeddingLevel) );
				needsBreak = false;

			} else {
				// Footnote calls are recorded even for empty fragments so the list keeps flow
				// order.
				collectFootnoteFragments(td.fragment);

				if (td.fragment.isNotEmptyFragment()) {
					int nextFragmentMinSize = td.fragment.nextFragmentMinSize();
					// recompute line width by floats
					td.width = adjustWidthForFloats(blockRoot, nextFragmentMinSize, line.getWidth(), realWidth, td.leftWidth, td.rightWidth);
					td.leftWidth = line.getXFloatShift();
					// Right width is what remains of realWidth. Example: 500 total, 300 line width
					// and 120 left gives 80.
					td.rightWidth = realWidth - td.width - td.leftWidth;
					// add the fragment to the line box
					line.add(td.fragment);
					// Breaks after this fragment on a forced break, an added hyphen, or when a
					// non-empty line cannot hold the next fragment's minimum size and a break is
					// allowed at this boundary. Example: 40 remaining and a minimum of 55 opens a
					// new line.
					if (td.fragment.isForcesNewLine() || td.fragment.getAddHyphen() ||
                        (line.getConsumedWidth() > 0 && nextFragmentMinSize > 0 && nextFragmentMinSize > line.getRemainingWidth() && 
                        		( td.fragment.allowsLineBreakAfter() || td.fragment.nextFragmentAllowsLineBreakBefore()))) {
						// remember split position after appending fragment
						prepareNextLine(td, nextFragmentMinSize, floatFormatter, td.fragment.getLeafInlineBoxView(), scrollWidth, clipHeight);
						line = blockData.getLastLineBox();
                      }
                  }
				// prepare for the next run
				if (bidi != null)
					pos = bidi.nextRunOffset();
				byte embeddingLevel = getBidiLevel(bidi);

				// Continues the same node with the width left on the possibly new line; null means
				// the node is exhausted.
				td.setFragChild( td.fragment.computeNextLineFragment(line.getWidth() - line.getConsumedWidth(), isJustified, pos, embeddingLevel) );
				// A null fragment makes mergeToFragment move on to the next in-flow sibling and
				// report whether its first fragment needs a new line.
				needsBreak = mergeToFragment(td, isJustified, pos, embeddingLevel, floatFormatter, scrollWidth, clipHeight);					
			}
			// In the break case, the bidi offset and the node check wait until the recomputed
			// fragment is placed on the new line.
			if (!needsBreak) {
				if (bidi != null)
					bidi.advanceRunPosition(td.fragment);
				// check for the next node element to be whether normalized or not
				td.node = checkForNonNormalFlowBoxes(td.node, true);
			}
		}

        
		// Copies the run state back into locals for the float polishing and last-line steps.
		LineFragment lastFragment = td.fragment;
		node = td.node;
		currentWidth = td.width;
		floatWidths = td.widths;
		leftFloatedWidth = td.leftWidth;
		rightFloatedWidth = td.rightWidth;
		int startLeft = td.startLeft;
		// Partly Layout the Line Box
		// Float Polishing
		//--------------------------------
		// since the last line box may not have float objects lying on it,
		// any float followed by an inline content throws it to the next line
		// even if it fitted on the previous line before the document end was reached
		int cy = Integer.MIN_VALUE;
		// eliminate float overlaps with inline objects in the main flow
		if(pendingFloats != null && !pendingFloats.isEmpty())
			do {
				line.setWidth(floatFormatter.positionFloat(pendingFloats.removeLast(), line.getYPos(), line.getWidth(), realWidth, clipHeight));
			} while(!pendingFloats.isEmpty());

		line.positionFloats(clipHeight);
		LineFragment lastFrag = line.getLastLineFragment();
		if(lastFrag != null) {
			InlineBoxView inBox = lastFrag.getLeafInlineBoxView();
			cy = floatFormatter.computeFloatClearance(inBox, true);
			floatWidths = getFloatWidths(blockRoot, inBox, line.getYPos());
			leftFloatedWidth = floatWidths.getLeftWidth();
			rightFloatedWidth = floatWidths.getRightWidth();
		}
		// there are float lines in block parent box
		if (line == blockData.getFirstLineBox() && line.getYPos() <= cy && 
				((leftFloatedWidth > 0) || (rightFloatedWidth > 0)) && currentWidth < realWidth
				&& line.getConsumedWidth() > currentWidth) {
			// The main flow content was split by a float intersection that wasn't taken into consideration,
			// so the line is moved below the floats and laid out left shifted.
			line.setYFloatShift(cy);
			line.setXFloatShift(0);
		}
		// Layout the latest line box
		layoutLine(line, clipHeight, !blockRoot.hasNextTwin(), bidiProcessor);
		// Continue with finishing processes
		// ---------------------------------
		applyUndividableBreak(clipHeight, footnoteFragments != null && !footnoteFragments.isEmpty()); // split content on container content height if necessary
		BoxView firstChild = (BoxView) blockRoot.getFirstChild();
		// Starts from the first child, so the block itself is not passed to computeUsedValues
		// here.
		computeUsedValuesRecursive(firstChild);
		// The list is cleared after use, so a later run cannot re-add the same notes.
		if(footnoteFragments != null) footnoteFragments.clear();
	}
	
	/**
	 * True only when the line already holds content, the next fragment needs more than the
	 * remaining width, and a break is allowed before that fragment or after the line's last
	 * fragment.
	 */
	private boolean needsLineBreak(LayoutRunData td, LineBox line, int nextFragmentMinSize) {
		LineFragment lastFrag = line.getLastLineFragment();
		boolean result = line.getConsumedWidth() > 0 && nextFragmentMinSize > 0 && nextFragmentMinSize > line.getRemainingWidth() 
				&& ( td.fragment.allowsLineBreakBefore() ||
						lastFrag != null && lastFrag.allowsLineBreakAfter() );
		return result;
	}

	/**
	 * Closes the current line, measures floats just below it (its y plus height), and opens a new
	 * line between them. When addLineBox attached pending floats, they are positioned and the
	 * widths measured again.
	 */
	private void prepareNextLine(LayoutRunData td, int nextFragmentMinSize, FloatFormatter floatFormatter, InlineBoxView inBox, int realWidth, int clipHeight) {
		BoxView blockRoot = getView();
		InlineData blockData = getView().getInlineData();
		LineBox line = blockData.getLastLineBox();
		// finish previous line
		layoutLine(line, clipHeight, false, blockRoot.getViewRoot().getBidiProcessor());
		td.widths = getFloatWidths(blockRoot, inBox, line.getYPos()+line.getHeight());
		td.leftWidth = td.widths.getLeftWidth();
		td.rightWidth = td.widths.getRightWidth();
		td.width = Math.max(0, realWidth - td.leftWidth - td.rightWidth);
		td.startLeft = td.leftWidth;
        
		boolean addedFloats = addLineBox(td.startLeft,  td.width, realWidth, td.node, clipHeight);
		line = blockData.getLastLineBox();
		if(addedFloats) {
			line.positionFloats(clipHeight);
			td.widths = getFloatWidths(blockRoot, inBox, line.getYPos()+line.getHeight());
			td.leftWidth = td.widths.getLeftWidth();
			td.rightWidth = td.widths.getRightWidth();
			td.width = Math.max(0, realWidth - td.leftWidth - td.rightWidth);
		}
		// Example: a 100-wide slot cannot hold a 150 minimum, but 150 fits within 500, so the line
		// moves below the floats at full width. A 600 minimum would stay in the narrow slot
		// because clearing would not help.
		if (td.width < nextFragmentMinSize && nextFragmentMinSize <= realWidth) {
			// set absolute line width for left space cleared from floats
			td.width = setLineWidth(realWidth, floatFormatter.computeFloatClearance(inBox, true));
		}
	}

	/**
	 * Walks forward while the current node yields no fragment. The pagination toolkit may merge
	 * the next sibling into this block, and the merge result replaces td.node. Nodes without a
	 * parent are skipped without computing a fragment. Returns whether the fragment found needs a
	 * new line first.
	 */
	private boolean mergeToFragment(LayoutRunData td, boolean isJustified, int pos, byte embeddingLevel, FloatFormatter floatFormatter, int realWidth, int clipHeight) {
		BoxView blockRoot = getView();
		LineBox line = blockRoot.getInlineData().getLastLineBox();
		PaginationToolkit toolkit = blockRoot.getViewRoot().getPaginationToolkit();
		MasterMergeOperation mastermerger = new MasterMergeOperation(blockRoot.getViewRoot());
        boolean needsBreak = false;            

        //Check if a merge is necessary between blockRoot and the succeeding 
        //sibling of the current node and move that sibling accordingly if this is the case
        while (td.fragment == null && td.node != null) {
            td.node = td.node.getNextSibling();
            //todo: shall we check for DOM-generated suppression rule here?
            td.node = checkForNonNormalFlowBoxes(td.node, true);
            MergeAnalysisResult result = toolkit.isMergeAllowed(blockRoot, td.node, line);
            if (result != null) {
                mastermerger.setAnalysisResult(result);
                mastermerger.perform();
                td.node = mastermerger.getResult();
            }
            if (td.node != null && td.node.getParent() != null) {
                td.setFragChild( computeFirstFragment(td.node, isJustified, pos, embeddingLevel) );
                if (td.fragment != null) {
                    needsBreak = needsLineBreak(td, line, ((InlineBoxView)td.node).firstFragmentMinSize());
                }
            }
        }
		return needsBreak;
	}

	/**
	 * Only called when the block has no in-flow content, so the marker alone decides the minimum
	 * height.
	 */
	private void adjustListMarkerHeight() {
		// Make sure that the content box is at least as high as the marker height
		BoxView root = getView();
		ListItemMarker listItemMarker = root.getListItemMarker();
		if (listItemMarker != null) {
			Rectangle content = root.getContent();
			if (content.height < listItemMarker.getHeight())
				content.height = listItemMarker.getHeight();
		}
	}

	/**
	 * Moves the last line to y cy with no left shift and the full width; the width is returned so
	 * the caller can store it.
	 */
	private int setLineWidth(int availableWidth, int cy) {
		LineBox line = getView().getInlineData().getLastLineBox();
		line.setYFloatShift(cy);
		line.setXFloatShift(0);
		line.setWidth(availableWidth);
		return availableWidth;
	}

	/**
	 * Level 0 is used whenever no bidi analysis is active.
	 */
	private static final byte getBidiLevel(BidiLayouter bidi) {
		return bidi != null ? bidi.getCurrentRunLevel() : 0;
	}

	/**
	 * Sets layout result 0 when no break line is found, 2 when the chain is cut between lines, and
	 * 1 when the break falls before the first line and the whole block is split before itself.
	 */
	private void applyUndividableBreak(int clipHeight, boolean hasFootnotes) {
		BoxView blockRoot = getView();
		UndividableContainerBox undividable = blockRoot.getUndividableContainer((short) 0);
		LineBox line = findBreakLineBox(undividable, clipHeight, hasFootnotes);

		// No break is applied when the break line's last fragment lies inside a bubble according
		// to PaginationToolkit.
		if (line != null && !PaginationToolkit.isInsideBubble(line.getLastLineFragment().getInlineBoxView())) {
			LineBox lastInSegment = line.getPreviousLineBox(); //go ahead with layout of next segment, usually page.
			if(lastInSegment != null) {
				// Cuts the chain after the last kept line; the following lines lose their back
				// link.
				relinkLastLineBox(lastInSegment);
				lastInSegment.getLastLineFragment().splitViewTreeAfter(undividable.getContainerType()); // split inline content
				Rectangle content = blockRoot.getContent();
				// The content now ends at the bottom of the last kept line.
				content.height = lastInSegment.getYPos() + lastInSegment.getHeight();

				if (blockRoot.hasNextTwin()) {
					BoxViewNode twin = blockRoot.getNextTwin();
					// The twin receiving the rest of the content is invalidated so it is laid out
					// again.
					twin.invalidate((short) 1);
					twin.setLayoutStateInSubtree((short) 1);
				}
				setSplitLayout(true);
				setLayoutResult((short) 2);
			} else { // lastInSegment == null : need to go ahead with inner boxes first!
				SplitViewTreeBeforeOperation split = new SplitViewTreeBeforeOperation(blockRoot.getViewRoot());
				split.setBox(blockRoot);
				split.setContainerType(undividable.getContainerType());
				split.perform();
				// Content above this box may move, so the run cannot be complete.
				setLayoutComplete(false); // don't know what happens above current content!
				setLayoutResult((short) 1);
			}
		} else {
			setLayoutResult((short) 0);
		}
	}

	/**
	 * Returns the line that must begin the next segment, or null to keep every line. It is only
	 * active while the given container is the one currently being laid out.
	 */
	private LineBox findBreakLineBox(UndividableContainerBox box, int clipHeight, boolean forceBreak) {
		BoxView blockRoot = getView();
		if (box == null || !blockRoot.getViewRoot().getCSSLayouter().isCurrentLayoutedUndividableContainer(box))
			return null;

		LineBox firstLine;
		LineBox lastLine;
		LineBox line;
		InlineData inlineData;

		line = blockRoot.getInlineData().getLastLineBox();
		// Without forced footnotes, a chain that already fits needs no break.
		if (fitsWithinContent(line, clipHeight) && !forceBreak) // not a forced break and fits onto clip 
			return null;

        boolean canSplit = !blockRoot.getViewRoot().getPaginationToolkit().isBreakInsideAvoidInLayout(blockRoot);
        
		// not a forced break and box doesn't fit onto clip
		if (!canSplit && !forceBreak)
			return null;
		// With page-break-inside equal to 304, a chain that fits in the next container is not
		// split.
		if (blockRoot.getPageBreakInside() == 304 && !forceBreak && fitsInContainer(line, box)) {
			return null;
		}
		if(forceBreak)
			addFootnotesToArea(box, clipHeight);
			
		if(canSplit) {
			// try to find a break at the clip height
			if (fitsWithinContent(line, clipHeight))
				return null;
            
			inlineData = blockRoot.getInlineData();

			firstLine = inlineData.getFirstLineBox();
			// Orphans: firstLine moves forward orphans-1 lines and becomes the last line that must
			// stay. Example: orphans 2 selects the second line.
			int orphans = inlineData.getOrphans()-1;
			while(firstLine != null && orphans > 0) {
				firstLine = firstLine.getNextLineBox();
				orphans--;
			}

			lastLine = inlineData.getLastLineBox();
			if (firstLine != null) {
				// Widows: lastLine moves back widows-1 lines, never past firstLine. Example:
				// widows 2 on five lines selects the fourth.
				int widowLines = inlineData.getWidows()-1;
				while(lastLine != firstLine && (lastLine != null) && widowLines > 0) {
					lastLine = lastLine.getPreviousLineBox();
					widowLines--;
				}
			}

			// When orphans and widows cannot both be met or the kept lines overflow, an inner box
			// gives up and lets an outer box break. The outermost box ignores both rules and uses
			// the whole chain; a single line cannot be split.
			if (firstLine == null || firstLine == lastLine || !fitsWithinContent(firstLine, clipHeight)) {
				short containerType = box.getContainerType();

				BoxView layoutRoot = getView();
				InlineData idata = layoutRoot.getInlineData();
				boolean isOutMostBox = blockRoot.isOutMostBox(containerType, true);

				if (!isOutMostBox) {
					removeFootnotesBefore(idata.getFirstLineBox());
					return null;
				}
				firstLine = idata.getFirstLineBox();
				lastLine = idata.getLastLineBox();
				if (firstLine == lastLine)
					return null;
			}

			// last line starts within the clip height but doesn't fit => break before it
			if (startsWithinContent(lastLine, clipHeight)) {
				removeFootnotesBefore(lastLine);
				return lastLine;
			}

			// check linebox before
			line = firstLine.getNextLineBox();
			for (; line != null; line = line.getNextLineBox()) {
				if (line == lastLine)
					break;
				if (!fitsWithinContent(line, clipHeight)) {
					removeFootnotesBefore(line);
					return line;
				}
			}
		} 
 		return null;
	}
	
	/**
	 * Walks the delegate chain, since a delegate fragment wraps sub-fragments that may carry
	 * footnote calls.
	 */
	private void collectFootnoteFragments(LineFragment frag) {
		collectFootnoteFragment(frag);
		frag = nextDelegateFragment(frag);
		while(frag != null) {
			collectFootnoteFragment(frag);
			frag = nextDelegateFragment(frag);
		}
	}
	
	private void collectFootnoteFragment(LineFragment frag) {
		// Only fragments of footnote-call pseudo elements flagged as the first view fragment are
		// recorded.
		if(frag.getInlineBoxView().isDOMGeneratedFootnoteCallPseudoElement() && frag.isFirstViewFragment()) {
			if(footnoteFragments == null)
				footnoteFragments = new ArrayListExt();
			footnoteFragments.add(frag);
		}
	}
	
	private void addFootnotesToArea(UndividableContainerBox box, int clipHeight) {
		if(footnoteFragments != null) {
			PageBox page = getView().getPageBox();
			if(page != null) {
				PageNoteBoxManager manager = page.getFootnoteArea();
				LineFragment frag;
				int size = footnoteFragments.size();
				LineBox fLineBox;
				for(int i = 0; i < size; i++) {
					frag = (LineFragment) footnoteFragments.get(i);
					fLineBox = frag.getLineBox();
					// Distance from the call's line bottom to the remaining content height.
					// Example: 700 remaining and a line ending at 640 gives 60.
					int boxOffset = this.getRemainingContentHeight(clipHeight) - (fLineBox.getYPos() + fLineBox.getHeight());
					manager.addFootnote(fLineBox, frag.getInlineBoxView(), boxOffset);
				}
			}
		}
	}
	
	/**
	 * Drops entries before the first fragment on the given line. The remaining entries, for that
	 * line and later ones, are removed from the page's footnote area. If no entry sits on that
	 * line, the list is emptied.
	 */
	private void removeFootnotesBefore(LineBox box) {
		if(footnoteFragments != null) {
			int size = footnoteFragments.size();
			int i = 0;
			while(i < size && ((LineFragment) footnoteFragments.get(i)).getLineBox() != box) i++;

			footnoteFragments.removeRange(0, i);
			PageBox page = getView().getPageBox();
			if(page != null) {
				page.getFootnoteArea().removeFloatedBoxes(footnoteFragments);
			}
		}
	}

	/**
	 * Returns null for any fragment that is not a delegate, which ends the walk in
	 * collectFootnoteFragments.
	 */
	private LineFragment nextDelegateFragment(LineFragment frag) {
		return frag instanceof InlineDelegateFragment ? ((InlineDelegateFragment)frag).getSubFragment() : null;
	}

	/**
	 * The start indent is subtracted only for the very first line of the first twin. Queued floats
	 * are attached oldest first; when the line refuses one, its width is recomputed around the
	 * floats first. Returns whether any float was attached.
	 */
	private boolean addLineBox(int leftFloatedWidth, int startWidth, int realWidth, BoxViewNode node, int clipHeight) {
		if (!hasLineBoxes() && !getView().hasPreviousTwin())
			startWidth -= getStartLineIndent();

		InlineData inlineData = getView().getInlineData();
		// create new line
		LineBox line = new LineBox(this, leftFloatedWidth, startWidth, realWidth, inlineData.getLineHeight());
		appendLineBox(line);
		boolean floatAdded = false;
		if(pendingFloats != null && !pendingFloats.isEmpty()) do {
			FloatedBoxView pendingFloat = pendingFloats.removeLast();
			line = inlineData.getLastLineBox();
			if(!line.allowsFloat(pendingFloat)) {
				// Passing -1 as the remaining width bypasses the zero-width shortcut in
				// adjustWidthForFloats.
				startWidth = adjustWidthForFloats((BoxView) node, 0, -1, realWidth, leftFloatedWidth, realWidth - startWidth - leftFloatedWidth);
				leftFloatedWidth = line.getXFloatShift();
			}
			line.addFloat(pendingFloat);
			floatAdded = true;
		} while(!pendingFloats.isEmpty());

		return floatAdded;
	}

	/**
	 * Content width grows to the widest consumed line width, while the height always ends at this
	 * line's bottom.
	 */
	private void layoutLine(LineBox line, int clipHeight, boolean isLastLine, BidiProcessor bidiProcessor) {
		line.layoutLine(getView().getInlineData().getTextAlign(), clipHeight, isLastLine, bidiProcessor);
		Rectangle content = getView().getContent();
		content.width = Math.max(content.width, line.getConsumedWidth());
		content.height = line.getYPos() + line.getHeight();
	}

	private LineFragment computeFirstFragment(BoxViewNode child, boolean isJustified, int pos, byte embeddingLevel) {
		LineBox line = getView().getInlineData().getLastLineBox();
		// Uses the remaining width of the last line, so the fragment is sized to what is still
		// free there.
		return ((InlineBoxView)child).computeFirstLineFragment(line.getRemainingWidth(), isJustified, pos, embeddingLevel );
	}

	/**
	 * Compares only the line's top with the remaining content height.
	 */
	private final boolean startsWithinContent(LineBox line, int clipHeight) {
		return line.getYPos() <= getRemainingContentHeight(clipHeight);
	}

	/**
	 * Compares the line's bottom with the remaining content height.
	 */
	private final boolean fitsWithinContent(LineBox line, int clipHeight) {
		return line.getYPos() + line.getHeight() <= getRemainingContentHeight(clipHeight);
	}

	private final boolean fitsInContainer(LineBox line, BoxViewNode container) {
		return line.getYPos() + line.getHeight() <= ((UndividableContainerBox)container).getNextContainerContentHeight();
	}

	/**
	 * Returns the given width unchanged when it is zero or no floats are present. While the next
	 * fragment is wider, it steps back through floats found from node (filter constant 159). At
	 * each float it measures widths at that float's height and moves the last line down there. It
	 * stops once the fragment fits or no float remains. Example: a 150 minimum in a 100 slot moves
	 * the line below the float blocking it.
	 */
	private int adjustWidthForFloats(BoxView node, int nextFragmentMinSize, int startRemainingWidth, int realWidth, int leftWidth, int rightWidth) {
		int intersectWidth = startRemainingWidth;


		if (startRemainingWidth == 0 || (leftWidth <= 0 && rightWidth <= 0))
			return intersectWidth;

		if (nextFragmentMinSize > intersectWidth) {
			// we now face a new floatBarrier
			BoxView floatBarrier;
			BoxView dummyBox = node;
			FloatFormatter floatFormatter = getView().getFloatFormatter();
			do {// stop only if there is no further float to be analyzed
				floatBarrier = 	(FloatedBoxView) FloatFormatter.selectFloat( floatFormatter.findFloats(dummyBox, (short) -1, 
						new FloatFormatter.BackWardFloatFilter(dummyBox, (short) 159)), dummyBox);

				if(floatBarrier == null)
					break;
				FloatFormatter.FloatedWidths floatConsumption = getFloatWidths(getView(), node, ((FloatedBoxView) floatBarrier).getHeight());
				leftWidth = floatConsumption.getLeftWidth();
				intersectWidth = Math.max(0, realWidth - leftWidth - floatConsumption.getRightWidth());
				LineBox line = getView().getInlineData().getLastLineBox();
				line.setWidth(intersectWidth);
				line.setXFloatShift(leftWidth);
				line.setYFloatShift(((FloatedBoxView) floatBarrier).getHeight());
				dummyBox = floatBarrier;
			} while(nextFragmentMinSize > intersectWidth);
		}
		return intersectWidth;
	}

	/**
	 * Only floats of type 1 are positioned, each narrowing the width passed to the next one; other
	 * out-of-flow children are passed over without layout.
	 */
	private BoxViewNode skipNonFlowBoxes(BoxViewNode child, int scrollWidth, int clipHeight) {
		int availableWidth = scrollWidth;
		FloatedBoxView box;
		FloatFormatter floatFormatter = getView().getFloatFormatter();
		while (child != null && !child.isNormalFlow()) {
			if (child.getFloatType(true) == 1) {
				box = (FloatedBoxView) child;
				box.setLineBox(null);
				availableWidth = floatFormatter.positionFloat(box, 0, availableWidth, scrollWidth, clipHeight);
				// A split float ends the block's content here, so null is returned.
				if(child.hasBeenSplitted((short) 0))
					return null;
			}
			child = child.getNextSibling();
		}
		return child;
	}

	/**
	 * With isInline set, floated boxes are laid out on the way; other out-of-flow boxes are
	 * skipped. Returns the first in-flow sibling or null.
	 */
	public BoxViewNode checkForNonNormalFlowBoxes(BoxViewNode child, boolean isInline) {
		while (child != null && !child.isNormalFlow()) {
			BoxViewNode sibling = child.getNextSibling();
			if(isInline && child.isFloatedBoxView())
				sibling = layoutNonNormalFlowBox(child);
			child = sibling;
		}
		return child;
	}

	/**
	 * Type 1 floats join the current line; other types are laid out directly at their containing
	 * block's width.
	 */
	private BoxViewNode layoutNonNormalFlowBox(BoxViewNode float_) {
		BoxViewNode nextSibling = float_.getNextSibling();
		switch (float_.getFloatType(true)) {
			case 1:  addFloatToLine((FloatedBoxView) float_);
			break;
			default:
				BoxView dim = (BoxView)float_;
				getLayouter().layout(dim, dim.getContainingBlock().width);
		}
		return nextSibling;
	}

	/**
	 * Floats refused by the last line wait in pendingFloats for addLineBox or the end of the run.
	 */
	private void addFloatToLine(FloatedBoxView float_) {
		LineBox l = getView().getInlineData().getLastLineBox();
		if(l.allowsFloat(float_))
			l.addFloat(float_);
		else {
			if(pendingFloats == null)
				pendingFloats = new LinkedList<FloatedBoxView>();
			pendingFloats.addFirst(float_);
		}
	}


	/**
	 * Descends into every box depth-first but computes used values only for inline boxes.
	 */
	private void computeUsedValuesRecursive(BoxView node) {
		if (node == null)
			return;
		if (node.isInline())
			node.computeUsedValues();

		BoxView child = (BoxView) node.getFirstChild();
		while (child != null) {
			computeUsedValuesRecursive(child);
			child = (BoxView) child.getNextSibling();
		}
	}

	/**
	 * Identifies the width consumed by floated boxes at a given y offset.
	 */
	private FloatFormatter.FloatedWidths getFloatWidths(BoxView block, BoxView leaf, int yOffset) {
		if (getView().getFloatType(true) == 1)
			return FloatFormatter.NO_FLOATS; // a float never may respect itself
		else
			return getView().getFloatFormatter().getWidthConsumedByFloats(block, leaf, yOffset, getView().getInlineData().getLineHeight());
	}

	private final boolean hasLineBoxes() {
		return getView().getInlineData().getFirstLineBox() != null;
	}

	/**
	 * The first line keeps its own y; each later line starts at the bottom of the previous one and
	 * is linked both ways.
	 */
	private void appendLineBox(LineBox line) {
		InlineData inlineData = getView().getInlineData();

		if (inlineData.getFirstLineBox() == null) {
			inlineData.setFirstLineBox(line);
			inlineData.setLastLineBox(line);
		} else {
			LineBox lastLine = inlineData.getLastLineBox();
			line.setYPos(lastLine.getYPos() + lastLine.getHeight());
			line.setPreviousLineBox(lastLine);
			lastLine.setNextLineBox(line);
			inlineData.setLastLineBox(line);
		}
	}
    
	/**
	 * Only the head and tail references are cleared; the LineBox objects are left as they are.
	 */
	private void resetLineBoxes() {
		InlineData inlineData = getView().getInlineData();
		if (inlineData.getFirstLineBox() != null) {
			inlineData.setFirstLineBox(null);
			inlineData.setLastLineBox(null);
		}
	}
    
	/**
	 * Lines owned by another formatter are ignored; otherwise this line becomes the tail.
	 */
	void relinkLastLineBox(LineBox line) {
		if (line.getInlineFormatter() != this)
			return;
		if(line.getNextLineBox() != null)
			line.getNextLineBox().setPreviousLineBox(null);
		line.setNextLineBox(null);
		getView().getInlineData().setLastLineBox(line);
	}
    
	/**
	 * A negative dir looks above y, a positive dir below y, and zero looks for the line at y.
	 */
	LineBox findLineBoxAt(int dir, long x, long y) {
		if (dir < 0)
			return findLastLineBoxAbove(y);
		else if (dir > 0)
			return findFirstLineBoxBelow(y);
		else
			return getLineBox(y);
	}

	/**
	 * Checks the first and last lines as shortcuts, then walks backward for a non-empty line
	 * containing y. Falls back to the first line, which may be empty or null.
	 */
	public LineBox getLineBox(long y) {
		InlineData inlineData = getView().getInlineData();
		LineBox line = inlineData.getFirstLineBox();
		if(line != null && line.below(y) && !line.isEmpty())
			return line;
		line = inlineData.getLastLineBox();
		if(line != null && line.above(y) && !line.isEmpty())
			return line;

		while (line != null) {
			if (line.inside(y) && !line.isEmpty())
				return line;
			line = line.getPreviousLineBox();
		}
		return inlineData.getFirstLineBox();
	}

	/**
	 * Scans forward while lines are above y and keeps the last non-empty one; null when none
	 * qualifies.
	 */
	private LineBox findLastLineBoxAbove(long y) {
		InlineData inlineData = getView().getInlineData();
		LineBox line = inlineData.getLastLineBox();
		if(line != null && line.above(y) && !line.isEmpty())
			return line;
        
		LineBox pLine = null;
		line = inlineData.getFirstLineBox();
		while (line != null && line.above(y)) {
			if(!line.isEmpty())
				pLine = line;
			line = line.getNextLineBox();
		}
		return pLine;
	}

	/**
	 * Scans backward while lines are below y and keeps the nearest non-empty one.
	 */
	private LineBox findFirstLineBoxBelow(long y) {
		InlineData inlineData = getView().getInlineData();
		LineBox line = inlineData.getFirstLineBox();
		if(line != null && line.below(y) && !line.isEmpty())
			return line;
        
		LineBox pLine = null;
		line = inlineData.getLastLineBox();
		while (line != null && line.below(y)) {
			if(!line.isEmpty())
				pLine = line;
			line = line.getPreviousLineBox();
		}
		return pLine;
	}

	/**
	 * Makes ArrayList's protected removeRange public so removeFootnotesBefore can drop a prefix.
	 */
	static final class ArrayListExt extends ArrayList {
		@Override
		public void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}

	}

	/**
	 * Maps the block's text to bidi runs and tracks which run the current fragment falls into, by
	 * counting characters consumed so far.
	 */
	class BidiLayouter {

        private final BidiProcessor bidiProcessor;

		private final ViewCharSequence charSequence;

		/**
		 * Run limits shifted left by the override characters inserted before them.
		 */
		private int[] runLimits; // in characters (not including override characters!)

		private byte[] runLevels;

		private BoxView rootView;

		private int currentRun = 0;

		/**
		 * Characters consumed by fragments so far; compared with runLimits to find the current
		 * run.
		 */
		private int charOffset = 0;
        
        public BidiLayouter(BidiProcessor processor) {
            this.rootView = (BoxView)InlineFormatter.this.getView();
            bidiProcessor = processor;
            charSequence = rootView.getViewCharSequence();
        }

		/**
		 * Process bidi layout for this formatter.
		 * @return the limit of the first run or -1 if not using RTL text at all
		 */
		int prepareBidi() {
			// Returns -1 when there is no character sequence or it is not a
			// BoxViewSuperCharSequence, the text is empty, the processor finds it all
			// left-to-right, or analysis fails.
			if (charSequence == null)
				return -1;

			if (!(charSequence instanceof BoxViewSuperCharSequence))
				return -1;

			StringBuffer bidiText = new StringBuffer(charSequence.length() + 16);
			ArrayList<Integer> overrideChars = new ArrayList<Integer>();

			// RTL view: RTL override character in front
			if (!rootView.isLeftToRightDirection() && InlineFormatter.this.getView().getInlineData().getUnicodeBidiVal() == 358) {
				overrideChars.add(new Integer(0));
				bidiText.append('\u202e');
			}
			((BoxViewSuperCharSequence)charSequence).appendBidi(bidiText, overrideChars);

			// nothing to be displayed
			if(bidiText.length() <= 0) return -1;

			try {
				bidiProcessor.setText(bidiText.toString(), InlineFormatter.this.getView().isLeftToRightDirection());
				if (bidiProcessor.isLeftToRight())
					return -1;

				int overId = overrideChars.size();
				int length = bidiProcessor.getRunCount();
				runLevels = new byte[length];
				runLimits = new int[length];

				for (int run = 0; run < length; ++run) {
					runLevels[run] = bidiProcessor.getRunLevel(run);
					int bidiLimit = bidiProcessor.getRunLimit(run);
					int j = 0;
					// count the override characters before the run limit
					while (j < overId && overrideChars.get(j).intValue() < bidiLimit) {
						j++;
					}
					// Example: overrides at positions 0 and 10 and a run limit of 15 give 13.
					runLimits[run] = bidiLimit - j;
				}
				return runLimits[0];
			} catch (Throwable e) {
				Throwable cause = e;
				InlineFormatter.this.getView().getViewRoot().setBidiProcessor(null);
				StringBuffer buf = new StringBuffer("disabling support for RTL text");
				while (cause != null) {
					buf.append(", ").append(cause.toString());
					cause = cause.getCause();
				}
				InlineFormatter.this.getView().getViewRoot().getLog().warning(buf.toString());
				return -1;
			}
		}

		byte getCurrentRunLevel() {
			return runLevels[currentRun];
		}

		/**
		 * Finds the first run from the current one whose limit lies past charOffset, clamped to
		 * the last run, and returns the characters left in it. Example: limits {5, 12, 20}, offset
		 * 7 selects run 1 and returns 5.
		 */
		int nextRunOffset() {
			int start = Math.max(0, currentRun);
			currentRun = -1;
			int len = runLimits.length;
			for (int i = start; i < len && currentRun < 0; i++)
				if (runLimits[i] > charOffset)
					currentRun = i;

			if (currentRun < 0)
				currentRun = runLimits.length - 1;
			return runLimits[currentRun] - charOffset;
		}
    
		/**
		 * Stamps the fragment with the current run level and advances the character offset past
		 * it.
		 */
		void advanceRunPosition(LineFragment fragment) {
			if (fragment != null) {
				fragment.setBidiLevel(runLevels[currentRun]);
				charOffset = countFragmentChars(fragment, charSequence, charOffset);
			}
		}

		/**
		 * Fragments without raw text count as one character.
		 */
		private int countFragmentChars(LineFragment fragment, ViewCharSequence vcs, int offset) {
			assert vcs != null;
			// @todo not correct for none-text leaf elements
			return offset + (fragment.getRawFragmentText() != null ? fragment.getRawFragmentText().length() : 1);
		}
	}
    
	/**
	 * Mutable state of one fragment loop, updated in place by layoutContent, prepareNextLine and
	 * mergeToFragment.
	 */
	private class LayoutRunData {

		private LineFragment fragment;

		BoxViewNode node;

		int width;

		FloatFormatter.FloatedWidths widths;

		int leftWidth;

		int rightWidth;

		int startLeft;

		public void setFragChild(LineFragment fch) {
			fragment = fch;
		}

	}


	@Override
	public boolean isInlineFormatter() {
		return true;
	}
	
	@Override
	public Formatter cloneFormatter(BoxView forBox) {
		InlineFormatter formatter = new InlineFormatter(forBox);
		forBox.setFormatter(formatter);
		return formatter;
	}
}
