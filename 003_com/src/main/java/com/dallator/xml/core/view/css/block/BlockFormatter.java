/*
 * Lays out the block-level children of one box from top to bottom with a vertical cursor, and
 * reports through the inherited break position whether the box fits, must move as a whole
 * (SPLIT_BEFORE) or was broken inside (SPLIT_INSIDE). layoutContent, which
 * ContainerFormatter.layout calls, first lays out the box's end continuation marker, then walks
 * the children: it styles and sizes each one, applies clearance, float avoidance and page-break
 * decisions, and lays it out through the CSS layouter. After the loop it sets the content height
 * and places or drops the marker. It then stores the consumed height in consumedHeight, which the
 * next pass reads to decide whether children may be pulled back from the next twin.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.pagination.FirstChildFinder;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.LayoutTask;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

public class BlockFormatter extends ContainerFormatter {

	public BlockFormatter(BlockBox layoutBox) {
		super(layoutBox);
	}
	
	@Override
	public FormatterFactory.FormatterType getType() {
		return FormatterFactory.FormatterType.BLOCK;
	}
	
    /**
     * Height consumed (containerHeight plus final cursor) by the previous layoutContent pass;
     * findNextChild pulls a child from the next twin only while the current pass stays below it.
     * Starts at, and is reset to, Integer.MAX_VALUE, which never blocks a pull.
     */
    private float consumedHeight = Integer.MAX_VALUE;

	@Override
	void layoutContent(float containerWidth, float containerHeight) {
        // currentY is the cursor in the box's content coordinates; lastY keeps its value from
        // before the current child so it can be restored when that child is re-laid or detached.
        float currentY = 0;
        float lastY = 0;
        float maxContentWidth = containerWidth;
        BlockBox child = null;
        
        BlockBox conMark = null;
        BlockBox box = getBox();
        final ViewRoot viewRoot = box.getViewRoot();
        
        // The end marker is laid out before any child, and its margin-box height is added to
        // containerHeight; that height is taken back out if the marker is detached at the end.
        conMark = viewRoot.getContinuationMarkersManager().getEndMarker(box);
        if (conMark != null)
        {
            if (conMark.getParent() != box)
            {
                box.insertInDomOrder(conMark, false);
            }            
            getCSSLayouter2().layoutBox(conMark, containerWidth);
            containerHeight += conMark.getMarginBoxHeight();
        }

        // Starts after a leading continuation marker, so the marker never takes part in child
        // layout.
        child = firstChildAfterMarker(box);
        
        BlockBox lastNormalFlow = null;
        final PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();
        // Computed once for the box; when true, no child gets break-before, break-after or
        // clearance break resolution.
        boolean breaksBlocked = paginationToolkit.isBreakBlocked(box);

        // A positive bottom margin that may adjoin a break is kept out of the available height,
        // e.g. containerHeight 500 and margin-bottom 20 leave 480.
        if ((box.getMarginBottom() > 0.0f) &&
                box.canMarginBottomAdjoinBreak())
        {
            containerHeight -= box.getMarginBottom();
        }
        
        // Clears the split flag and break position so they describe only this pass; later steps
        // set them again.
        box.updateContentWidth(containerWidth);
        box.setHasBeenSplit(false);
    	setBreakPosition(BreakPosition.SPLIT_NONE);
        
        // Break position reported by the child handled in the latest iteration, as opposed to the
        // box's own one.
        BreakPosition breakPosition = BreakPosition.SPLIT_NONE;
        
        // Ends on abort, when the box is detached from the view root, or at any break below.
        while (!viewRoot.isAborted() && (box.getViewRoot() != null))
        {
            // No current child: this pass ran out of siblings, so try to continue or finish.
            if (child == null)
            {
                // The last child reported a break, so the box itself is broken inside.
                if (breakPosition != BreakPosition.SPLIT_NONE)
                {
                	setBreakPosition(BreakPosition.SPLIT_INSIDE);
                	break;
                }
            	else if (getBreakPosition() != BreakPosition.SPLIT_NONE)
                {
                    // A break position was already set for the box, so nothing more is pulled in.
                    break;
                }
                
                // A floated last child that broke means its continuation lives in the next twin;
                // no child is pulled and the box reports SPLIT_INSIDE.
                boolean floatSplit = lastNormalFlow != null && lastNormalFlow.isFloatedBox() && lastNormalFlow.getFormatter().getBreakPosition() != BreakPosition.SPLIT_NONE;
                if (!floatSplit)
                {
                	// May pull the next twin's first child into this box; null when nothing may be
                	// pulled.
                	child = findNextChild(box, containerHeight, currentY, consumedHeight);
                }

                if (child == null)
                {
                	setBreakPosition(lastNormalFlow != null && floatSplit ? BreakPosition.SPLIT_INSIDE : BreakPosition.SPLIT_NONE);
                	break;
                }
                
                // The pulled child is the one just handled, so the cursor goes back to where that
                // child started.
                if (child == lastNormalFlow)
                {
                    // Restore the position the previous child was placed at.
                    currentY = lastY;
                }
                else if (child.isFloatedBox() &&
                        (child.getNextSibling() != null))
                {
                    // For a floated sibling the layout restarts with the first child.
                    child = firstChildAfterMarker(box);
                    // Pulling a floated child that has following siblings restarts the whole pass
                    // at the top with the cursor at 0.
                    currentY = 0f;
                    maxContentWidth = containerWidth;
                }

                // Reset an auto sized page box when the child starts it.
                BlockBox section = box;
                // Walks upward while each node is the first child of its parent; the first PageBox
                // with size "auto" on that chain is reset. Example: child is box's first child and
                // box is a first child of an auto PageBox, so that page box is reset.
                for (BlockBox sectionChild = child; (section != null) && sectionChild.isFirstChild();
                        sectionChild = section, section = section.getParent())
                {
                    if ((section.isPageBox()) && ((PageBox) section).getSizeValue().equals("auto")) {
                        ((PageBox) section).resetSize();
                        break;
                    }
                }
            }
            
            // Remembered so the cursor can be restored if this child is detached as empty.
            lastY = currentY;

            // Read before setBoxOffset overwrites it; hasSizeChange compares against this previous
            // offset.
            float outerHeight = child.getBoxOffsetY();
            // Only in-flow and absolute children are restyled and sized here; floats are sized by
            // placeFloat.
            if (!child.isFloatedBox())
            {
                child.updateStyle();
                viewRoot.getBoxSizeToolkit().layoutBox(child);
                child.clearBoxDecorationBottom();
            }
            
            // Adds the adjustment MarginUtil derives from the box and the child's top margin
            // before the child is positioned.
            currentY += MarginUtil.getTopMarginAdjust(box, child);

            if (!child.isAbsolutelyPositioned())
            {
                // Absolutely positioned children keep their own offset; others are moved to the
                // cursor, and a child overlapped by floats there is marked for a fresh layout.
                child.setBoxOffset(0.0f, currentY);
                if (child.isInfluencedByFloats(0.0f, currentY))
                {
                    child.setLayoutState(UpdateLevel.NEED_LAYOUT);
                }
            }
            final FloatFormatter floatFormatter = box.getFloatFormatter();
            // Break resolution and clearance apply only to normal-flow children of a box that has
            // a float formatter.
            if (child.isNormalFlow() && (floatFormatter != null))
            {
                short clearValue = ((BlockBoxView) child).getClearValue();
                if (!breaksBlocked && paginationToolkit.isBreakAllowed(child))
                {
                    // First check for break before
                    final BreakResult breakResult =
                        paginationToolkit.resolveBreak(child, true);
                    // A result that is not a must-break and has no break barrier is applied
                    // through PageBoxUpdater, after which the loop ends before this child.
                    if ((breakResult != null) &&
                            !breakResult.isMustBreak() &&
                             !PageBreakResolver.hasBreakBarrier(breakResult.getBreakBox()))
                    {
                        PageBoxUpdater task = new PageBoxUpdater(viewRoot);
                        task.setAnalysisResult(breakResult);
                        task.run();

                        // Inside an undividable container, any child but the first stops the loop
                        // with the break position left as it stands.
                        if ((child != box.getFirstChild()) &&
                                viewRoot.getCSSLayouter().isInsideUndividable(box))
                        {
                            break;
                        }
                        // Otherwise the box cannot split and moves as a whole.
                        setSplitEnabled(false);
                        setBreakPosition(BreakPosition.SPLIT_BEFORE);
                        break;
                    }

                    // A child that must clear a float gets a NEXT break applied at it, but layout
                    // of the child still continues below.
                    final BreakResult clearanceResult = findFloatClearance(child, clearValue);
                    if (clearanceResult != null)
                    {
                        PageBoxUpdater task = new PageBoxUpdater(viewRoot);
                        task.setAnalysisResult(clearanceResult);
                        task.run();
                    }
                }

                // clear values that need a clearance
                switch (clearValue)
                {
                    // Only these three clear values shift the cursor, by the clearance beyond the
                    // child's top margin: clearance 30 with margin-top 10 adds 20, clearance 5
                    // with margin-top 10 adds 0.
                    case 164:
                    case 166:
                    case 203:
                        final float clearance = floatFormatter.getSideClearance(child, clearValue);
                        currentY += Math.max(0.0f, clearance - child.getMarginTop());
                        break;
                    default:
                        break;
                }
                // The page box updates above can move the child to another parent; the box then
                // counts as broken inside, and the null child keeps the final pending-child check
                // from running.
                if (box != child.getParent())
                {
                	setBreakPosition(BreakPosition.SPLIT_INSIDE);
                	child = null;
                	break;
                }
            }

            // Resets the containing-block start to 0 and the percentage reference width to -1;
            // both are set again further down when floats narrow the space.
            applyPercentageReferences(child, 0.0f, -1.0f);

            if (child.isFloatedBox())
            {
                    // The float formatter places the float at the cursor; a float split inside
                    // maps to SPLIT_INSIDE, one pushed to the next page or fragment to
                    // SPLIT_BEFORE, else SPLIT_NONE.
                    floatFormatter.placeFloat((FloatBox) child, currentY,
                            containerWidth, containerWidth, containerHeight);
                    breakPosition = child.hasBeenSplit() ? BreakPosition.SPLIT_INSIDE :
                        child.hasBeenSplitted(PageContainerBox.BreakType.NEXT) ? BreakPosition.SPLIT_BEFORE : BreakPosition.SPLIT_NONE;
            }
            else
            {
                // Full width unless floats beside the child reduce it below.
                float availableContentWidth = containerWidth;

                float leftPos = 0.0f;
                    // Floats can be present, so avoiding intersection of
                    // the floats with these boxes may be necessary.
                    if (viewRoot.hasFloats() &&
                            (child.isTableWrapper() ||
                             child.isFlexContainer() ||
                             child.isGridContainer() ||
                             child.isReplacedElement() ||
                             (child.isNormalFlow() && child.isBlockFormattingContextRoot())))
                    {
                        // Float space is measured at the child's top margin edge, not at its
                        // border edge.
                        float adjustedY = currentY + child.getMarginTop();
                        FloatFormatter.FloatSpace fp =
                            floatFormatter.getFloatSpaceAt(box, child, currentY + child.getMarginTop());

                        if (fp.hasLeftFloat() || fp.hasRightFloat())
                        {
                            // Minimum margin-box width the child needs beside the floats.
                            float minWidth = viewRoot.getMinMaxWidthToolkit().
                                computeWidth(child, containerWidth, true, BlockBox.BoxArea.MARGIN_BOX);
                            float actualLeft = fp.getLeftSpace() + fp.getRightSpace();

                            // Moves down past float bottoms until floats plus minimum width fit,
                            // e.g. container 400 with floats 150 + 100 and minimum 200 gives 450,
                            // so it moves down; it stops when getFloatBottomAt returns the same Y.
                            while (FloatUtils.isSignificantlyGreater(actualLeft + minWidth, containerWidth))
                            {
                                BlockBox floatContainer = floatFormatter.getContainer();
                                // Float bottoms are measured in the float container's coordinates,
                                // so the box's offset within that container is passed along.
                                float floatContainerY = (box == floatContainer)? 0 :
                                    box.getYOffsetRelativeTo(floatContainer, true);
                                float awayY = floatFormatter.getFloatBottomAt(
                                        adjustedY, floatContainerY);

                                if (awayY == adjustedY)
                                {
                                    break;
                                }
                                adjustedY = Math.max(adjustedY, awayY);
                                fp = floatFormatter.
                                    getFloatSpaceAt(box, child, adjustedY);
                                actualLeft = fp.getLeftSpace() + fp.getRightSpace();
                            }
                            // Converts the margin-edge Y found by the loop back into the child's
                            // cursor position.
                            currentY = adjustedY - child.getMarginTop();
                            if (fp.hasLeftFloat() || fp.hasRightFloat())
                            {
                                // A non-auto left margin overlaps the left float space, never
                                // below 0: space 150 with margin-left 20 gives 130.
                                if (fp.hasLeftFloat())
                                {
                                    leftPos = fp.getLeftSpace();
                                    if (!child.getMarginLeftLength().isAuto()) {
                                        leftPos = Math.max(0.0f, leftPos - child.getMarginLeft());
                                    }
                                }
                                // Example: container 400, leftPos 130 and right space 100 leave
                                // 170 of content width.
                                availableContentWidth -= (leftPos + fp.getRightSpace());
                                applyPercentageReferences(child, leftPos, containerWidth);
                            }
                        }
                    }

                if (!child.isAbsolutelyPositioned()) {
                    final PageBreakResolver toolkit =
                        viewRoot.getPaginationToolkit();
                    // On a size change against the earlier offset, the child may be split into
                    // twins and relaid; without twins an existing next twin forces the child's
                    // subtree to be laid out again.
                    if (toolkit.hasSizeChange(currentY, outerHeight, containerHeight, containerHeight))
                    {
                        final BreakTwins twins = toolkit.createFragment(child,
                                box);
                        if (twins != null) {
                            LayoutTask task = new LayoutTask(viewRoot);
                            task.setPositionInfo(twins);
                            task.run();
                        } else if (child.hasNextTwin()) {
                            child.setLayoutStateInSubtree(UpdateLevel
                                    .NEED_LAYOUT);
                        }
                    }

                    // A child reaching past the remaining height is marked for a full subtree
                    // layout before being laid out.
                    if (FloatUtils.isSignificantlyGreater(
                            child.getBoxOffsetY() + child.getMarginBoxHeight(),
                            getRemainingContainerHeight(containerHeight)))
                    {
                        child.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
                    }

                    // The offset is the width taken by floats, e.g. 400 - 170 = 230.
                    if (child.isBlockBoxView())
                    {
                        ((BlockBoxView) child).setOffset(containerWidth - availableContentWidth);
                    }
                    // The height argument includes the cursor, so the child sees the height
                    // consumed above it.
                    getCSSLayouter2().layoutBox(child, leftPos, currentY, availableContentWidth, containerHeight + currentY);

                    // Read back from the child's formatter after its layout.
                    breakPosition = child.getFormatter().getBreakPosition();
                }
            }

            // Maps the child's break onto the box: SPLIT_BEFORE stays SPLIT_BEFORE for a direct
            // child or a box outside an undividable container, otherwise it falls through to
            // SPLIT_INSIDE like SPLIT_AFTER.
            switch (breakPosition)
            {
                case SPLIT_BEFORE:
                	if ((child.getParent() == box) || !viewRoot.getCSSLayouter().isInsideUndividable(box))
                	{
                    setBreakPosition(BreakPosition.SPLIT_BEFORE);
                    break;
                	}
                case SPLIT_AFTER:
                case SPLIT_INSIDE:
                    setBreakPosition(BreakPosition.SPLIT_INSIDE);
                    break;
                default:
                	setBreakPosition(BreakPosition.SPLIT_NONE);
                    break;
            }
            // The child moves to the next fragment, so the loop ends without advancing the cursor
            // past it.
            if (getBreakPosition() == BreakPosition.SPLIT_BEFORE)
            {
            	break;
            }

            // Layout of the child can detach it; the boundary, cursor and break-after steps then
            // do not run.
            if (child.getViewRoot() != null) {
                if (shouldStopAtBoundary(child, containerHeight))
                {
                    break;
                }
            
                if (child.isNormalFlow())
                {
                    // Only normal-flow children move the cursor, to their margin-box bottom.
                    currentY = child.getBoxOffsetY() + child.getMarginBoxHeight();
                    maxContentWidth = Math.max(maxContentWidth, child.
                            getMarginBoxWidth());
                }
            
                if (!breaksBlocked && paginationToolkit.isBreakAllowed(child))
                {
                    // check for a break after the child
                    final BreakResult breakResult =
                        paginationToolkit.resolveBreak(child, false);
                    if ((breakResult != null) && !breakResult.isMustBreak())
                    {
                        PageBoxUpdater task = new PageBoxUpdater(viewRoot);
                        task.setAnalysisResult(breakResult);
                        task.run();

                        // A break after a child leaves later children for the next fragment, so
                        // the box is broken inside.
                        setBreakPosition(BreakPosition.SPLIT_INSIDE);
                        break;
                    }
                }
            }
            // Records the last child handled, floated or not, for the float-split and restore
            // checks.
            lastNormalFlow = child;

            child.clearBoxDecorationBottom();
            
            // An empty childless fragment is removed and the cursor restored, so it takes no
            // space.
            if (isEmptyDetachable(child))
            {
                BlockBox nextChild = child.getNextSibling();
                child.detachSingle();
                child = nextChild;    
                currentY = lastY;
            }
            else
            {
                child = child.getNextSibling();
            }

            // A continuation marker among the siblings is skipped, as at the start.
            if ((child != null) && child.isContinuationMarkerGeneratedContent(false))
            {
                child = child.getNextSibling();
            }
        }

        // The box was detached during the loop, so no heights are written.
        if (box.getViewRoot() == null) {
            return;
        }

        // Content height comes from the children's positions, before the marker adds to it.
        adjustContentHeight();

        if (conMark != null)
        {
            // Check if it is necessary to place the continuation
            // marker at the end of the main box. Otherwise we
            // keep it at the beginning.
            if (box.hasNextTwin())
            {
                // The box continues in a next twin, so the marker moves below the content and its
                // height is added to both cursor and content height.
                conMark.setBoxOffset(conMark.getBoxOffsetX(),
                        box.getContentBoxHeight());
                currentY += conMark.getMarginBoxHeight();
                box.updateContentHeight(box.getContentBoxHeight() +
                        conMark.getMarginBoxHeight());
            }
            else
            {
                // Without a next twin the marker is removed and its height, added at the start, is
                // taken back out.
                conMark.detachSingle();
                containerHeight -= conMark.getMarginBoxHeight();
            }
        }
        
        // Stored for the next pass's findNextChild.
        consumedHeight = containerHeight + currentY;
        // A pending child that a break may precede makes the next pass free to pull again.
        if ((child != null) && viewRoot.getPaginationToolkit().isBreakPossible(child, false))
        {
        	// a break is possible before the pending child, so the consumed height is unbounded
        	consumedHeight = Integer.MAX_VALUE;
        }
    }

    /**
     * The box's first child, or the one after it when the first is a continuation marker.
     */
    private static BlockBox firstChildAfterMarker(BlockBox box) {
        BlockBox child = box.getFirstChild();
        if ((child != null) && child.isContinuationMarkerGeneratedContent(false))
        {
            child = child.getNextSibling();
        }
        return child;
    }

    /**
     * Finds the child to continue with once this pass has run out of children: when the box
     * continues in a next twin and this pass has more room than the previous pass had, i.e. it
     * stands above the height the previous pass consumed (containerHeight is the height consumed
     * above this box's content, so containerHeight + currentY is the height consumed so far), the
     * first child of the next twin is pulled into this box and returned; otherwise null. Nothing
     * is pulled across a break after this box's last child.
     */
    private BlockBox findNextChild(BlockBox box, float containerHeight, float currentY, float consumedHeight) {
        // A pull needs a next twin and more room than the last pass consumed; on the first pass
        // consumedHeight is MAX_VALUE.
        if (!box.hasNextTwin() || containerHeight + currentY >= consumedHeight) {
            return null;
        }
        final BlockBox last = box.getLastNormalFlowChild();
        // A resolved break after the last normal-flow child would push the pulled content out
        // again.
        if ((last != null) && (box.getViewRoot().getPaginationToolkit().resolveBreak(last, false) != null)) {
            return null;
        }
        // nor a block that clears a float going on in the next twin: its clearance would break it
        // there again, while the pull merged the float's continuation back, left unlaid out
        final BlockBox first = box.getNextTwin().getFirstNormalFlowChild();
        if ((first != null) && (box.getFloatFormatter() != null) && (box.getFloatFormatter().findClearanceTarget(first, ((BlockBoxView) first).getClearValue()) != null)) {
            return null;
        }
        // FirstChildFinder moves the next twin's first child into this box; its result can be
        // null.
        final FirstChildFinder finder = new FirstChildFinder(box.getViewRoot());
        finder.setSourceBox(box);
        finder.run();
        return finder.getResult();
    }

    /**
     * Content height is the margin-box bottom of the last normal-flow child plus MarginUtil's
     * bottom adjustment, skipping a trailing marker, or 0 without such a child: offset 300, height
     * 40 and adjustment 0 give 340.
     */
    private void adjustContentHeight() {
        float height = 0.0f;
        final BlockBox rootBox = getBox();
        BlockBox lastNormalFlow = rootBox.getLastNormalFlowChild();
        if ((lastNormalFlow != null) && lastNormalFlow.isContinuationMarkerGeneratedContent(
                false))
        {
            lastNormalFlow = lastNormalFlow.getPreviousSibling();
        }

        if (lastNormalFlow != null)
        {
            height += (lastNormalFlow.getBoxOffsetY() +
                    lastNormalFlow.getMarginBoxHeight()) +
                    MarginUtil.getBottomMarginAdjust(rootBox, lastNormalFlow);
        }
        rootBox.updateContentHeight(height);
    }

	/**
	 * Returns true when this box's layout must stop after currentChild, and sets the break
	 * position that explains why. A break that computeSplitBreak finds is applied by splitBefore.
	 */
	protected final boolean shouldStopAtBoundary(final BlockBox currentChild, float containerHeight) {
		BlockBox box = getBox();
		// A detached box stops at once, cannot split and reports SPLIT_BEFORE.
		if (box.getViewRoot() == null) {
			setSplitEnabled(false);
			setBreakPosition(BreakPosition.SPLIT_BEFORE);
			return true;
		}
		// A child that may not split always stops the box: a direct child sets SPLIT_BEFORE unless
		// the box is inside a laid-out undividable container, leaving the position as it stands; a
		// deeper descendant sets SPLIT_INSIDE.
		if (!currentChild.getFormatter().isSplitEnabled()) {
			if (currentChild.getParent() == box)
			{
	            if (!box.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT))
	            {
	                setBreakPosition(BreakPosition.SPLIT_BEFORE);
	            }
			}
    		else
    		{
    			setBreakPosition(BreakPosition.SPLIT_INSIDE);
    		}
            return true;
		}

		// Read once and used both for floated children and for the break test below.
		boolean roomFor = box.getViewRoot().getCSSLayouter().isInsideUndividable(box);
		if (currentChild.isFloatedBox()) {
			// A floated child in a box that has an undividable container stops it with
			// SPLIT_BEFORE and splitting disabled, unless roomFor is true.
			if ((box.getUndividableContainer(PageContainerBox.BreakType.NEXT) != null) && !roomFor) {
				setSplitEnabled(false);
				setBreakPosition(BreakPosition.SPLIT_BEFORE);
				return true;
			}
		} else {
			// if child is layout blocked don't layout us further.
			if (!currentChild.getFormatter().isComplete()) {
				setBreakPosition(BreakPosition.SPLIT_INSIDE);
				return true;
			}
		}
		
		final PageBreakResolver toolkit = box.getViewRoot().getPaginationToolkit();
		if (!toolkit.isBreakBlocked(box) && 
		        toolkit.isBreakAllowed(currentChild)) {

			// With breaks allowed, roomFor false moves the whole box, a child with another parent
			// means a break inside, and only a direct child reaches computeSplitBreak.
			if (!roomFor) {
				setBreakPosition(BreakPosition.SPLIT_BEFORE);
				return true;
			}
			if (currentChild.getParent() != box) {
				setBreakPosition(BreakPosition.SPLIT_INSIDE);
				return true;
			}
			if (splitBefore(currentChild, toolkit.computeSplitBreak(box, currentChild, containerHeight))) {
				return true;
			}
		}

		// No reason to stop was found, so the box is not broken at this child.
		setBreakPosition(BreakPosition.SPLIT_NONE);
		return false;
	}

    private BreakResult findFloatClearance(BlockBox child, short clear) {
        BlockBox box = getBox();
        // Without floats in the view root there is nothing to clear.
        if (!box.getViewRoot().hasFloats())
        {
            return null;
        }
        
        if (box.getFloatFormatter().findClearanceTarget(child, clear) != null)
        {
            // The result is a NEXT-type break at the child itself, which the caller applies via
            // PageBoxUpdater.
            return new BreakResult(child, PageContainerBox.BreakType.NEXT);
        }
        return null;
    }

    private void applyPercentageReferences(BlockBox child, float leftPos, float containerWidth) {
        // Tables are left unchanged; a table wrapper hands the reference width to its captioned
        // content, which may be null.
        if (child.isTable())
        {
            return;
        }

        child.setCBStartPos(leftPos);
        BlockBox captionedContent = child.isTableWrapper() ? child.getCaptionedContent() : child;

        if (captionedContent != null)
        {
            captionedContent.setPercentageReferenceWidth(containerWidth);
        }
    	
    }

    /**
     * Detachable means childless, not replaced, not a non-empty fast table or grid context, and
     * part of a twin chain; a table cell is kept while the box's parent has a next twin.
     */
    private boolean isEmptyDetachable(BlockBox box) {
        if ((box == null) || box.hasChildren() ||
                box.isReplacedElement() ||
                (box.isNonEmptyFastTableFormattingContext() ||
                box.isGridFormattingContext()) ||
                !(box.hasPreviousTwin() || box.hasNextTwin()))
        {
            return false;
        }

        else if (box.isTableCell() && getBox().getParent().hasNextTwin())
        {
            return false;
        }
        return true;
    }

}
