/*
 * Lays out the children of a block box from top to bottom, advancing a running used height through
 * margin collapsing, clearance past floats and each child's own layout. The pass stops when a
 * child is rejected, a forced page break is met or the view root is aborted. When the children run
 * out, findNextChild may build a continuation box and return it, so the same loop goes on there.
 * Page breaks before and after a child are carried out through PageBreakLayout, and the lastBottom
 * field keeps the end of this pass for the next continuation lookup. The final used height and
 * width become the box's content size.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.util.styles.properties.ClearProperty;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ComponentHost;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floats.FloatFilters;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.ContinuationBuilder;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.fragmentation.PageBreakInfo;
import com.dallator.xml.core.view.css.fragmentation.PageBreakLayout;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;
import com.dallator.xml.core.view.css.traverse.NodeCursor;

import java.awt.Rectangle;

/**
 * Lays out the children of a block box, taking floats and page breaks into account.
 */
public class BlockFlowLayouter extends FlowLayouter {

    public BlockFlowLayouter(BoxView box) {
        super(box);
    }

    /**
     * See FlowLayouter.
     */
    @Override
    void layoutBlockContent(int maxChildrenWidth, int maxHeight) {
        // usedHeight is the running top for the next child; lastTop remembers where the current
        // child started, so the child can be laid out again from there or dropped without leaving
        // a gap.
        int usedHeight;
        int usedWidth;
        int lastTop;
        short layoutState;

        // Holds the child handled in the previous iteration; if findNextChild hands back that same
        // box, layout restarts at lastTop instead of after it.
        ComponentHost formatted = null;
        usedHeight = 0;
        lastTop = 0;
        usedWidth = maxChildrenWidth;
        
        BoxView box = getBox();

        ViewRoot root = box.getViewRoot();

        ComponentHost child = (ComponentHost) box.getFirstLayoutedChild();

        Rectangle contentRect = box.getContent();
        // The content width is the available width while children are placed, and is replaced by
        // usedWidth after the loop.
        contentRect.width = maxChildrenWidth;
        box.setHasBeenSplitted(false);
        setLayoutStatus((short) 0);
		// layoutState carries the last child's own status; a nonzero value at the end of the
		// children makes the pass end with status 2 instead of looking for a continuation.
		layoutState = 0;  
        // Each iteration places one child; the loop also ends on abort, on a break or rejection,
        // or when neither a sibling nor a continuation is left.
        while (!root.isAborted()) {
            if (child == null) {
                if (layoutState != 0) {
                    setLayoutStatus((short) 2);
                    break;
                }
                else if (getLayoutStatus() != 0) {
                    break;
                } else if (isLayoutSuspended()) {
                    break;
                }
                // A continuation is built only when the box has a next twin or a container
                // continuation; lastBottom from the previous pass goes to the pagination toolkit
                // to place it.
                child = findNextChild(maxHeight, usedHeight, lastBottom);
                if (child == null) {
                    setLayoutStatus((short) 0);
                    break;
                }
                if (child == formatted) {
                    // The same child comes again: lay it out from its previous top
                    usedHeight = lastTop;
                }
            }
            lastTop = usedHeight;
            // Read before the child is moved, so shouldBreak sees the child's original offset.
            int childOffsetStart = child.getBoxOffset().y;

            // layout child
            if (child.getFloatType(true) == 0) {
                // Only children of float type 0 compute used values here; type 1 children are
                // placed by layoutFloat below.
                child.computeUsedValues();
            }
            // The collapsed margin adjustment is added before positioning, so the child's relative
            // y already includes it.
            usedHeight += MarginCollapser.getCollapsedAdjustment(box, child);
            child.setRelativePosition(0, usedHeight);

            FloatFormatter floatFormatter = box.getFloatFormatter();
            if (child.isNormalFlow() && floatFormatter != null) {
				assert child.isBlock();
                short positioning = child.getClear();
                PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
                // An unhandled, non-ignored break before the child is executed. If the child is
                // not the first and the enclosing container is dividable, the loop just ends.
                // Otherwise the box itself is rejected with status 1.
                if (paginationToolkit.hasBreaks(child)) {
                    PageBreakInfo breakInfo = paginationToolkit.getBreakInfo(child, true);
                    if (breakInfo != null && !breakInfo.isHandled()
                        && !PaginationToolkit.isIgnoredBreak(breakInfo.getBreakType())) {
                        // Break before element
                        PageBreakLayout layout = new PageBreakLayout(box.getViewRoot());
                        layout.setBreakInfo(breakInfo);
                        layout.execute();
                        if (child != box.getFirstLayoutedChild()
                            && box.getViewRoot().getCSSLayouter().isDividable(
                                box.getUndividableContainer((short) 0))) {
                            break;
                        }
                        setAccepted(false);
                        setLayoutStatus((short) 1);
                        break;
                    }
                    // A clearing child must also move when a float it clears continues in a next
                    // twin; findSplitFloat then gives a break before the child.
                    PageBreakInfo splitFloat = findSplitFloat(child, positioning);
                    if (splitFloat != null) {
                        PageBreakLayout layout = new PageBreakLayout(child.getViewRoot());
                        layout.setBreakInfo(splitFloat);
                        layout.execute();
                    }
                }
                // For these three clear codes usedHeight is pushed down to the float formatter's
                // clear position, never raised.
                switch (positioning) {
                case 160:
                case 162:
                case 184:
                    usedHeight = Math.max(usedHeight, floatFormatter.getClearPosition(child, positioning));
                    break;
                }
            }
            switch (child.getFloatType(true)) {
            case 0: {
                int shift = maxChildrenWidth;
                int shiftLeft = 0;
                int shiftRight = maxChildrenWidth;

                // Tables, replaced elements and block formatting contexts are fitted between the
                // floats. Example: width 600 with clearance left 100 and right 450 gives
                // 600-100-450=50. If the child's minimum width exceeds 50, it drops to the float
                // bottom with shiftLeft 0 and the full width 600.
                if (child.isTableBoxSemantic() || child.isReplacedElement()
                            || (child.isNormalFlow() && child.isBlockFormattingContext())) {
                    // Place the box between the floats on the left and on the right
                    FloatFormatter.Clearance clearance =
                        floatFormatter.getClearance(box, child, usedHeight);
                    shiftLeft = clearance.getLeft();
                    shiftRight = clearance.getRight();

                    shift -= shiftLeft;

                    if (shiftLeft > 0 && maxChildrenWidth > shiftRight
                        && maxChildrenWidth - shiftLeft - shiftRight < child.computeMinWidth(maxChildrenWidth)) {
                        // Contents of block don't fit in narrowed width next to floats
                        int newUsedHeight = floatFormatter.getFloatBottom(child, true);
                        shiftLeft = 0;
                        usedHeight = Math.max(usedHeight, newUsedHeight);
                        shift = maxChildrenWidth;
                    }
                }

                if (!child.isAbsolutePositioned()) {
                    PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
                    // When the toolkit asks for a break, the next column context is laid out
                    // through NextTwinLayout. Without such a context, a child that already has a
                    // next twin is marked with state 1 throughout its subtree.
                    if (paginationToolkit.shouldBreak(usedHeight, childOffsetStart, maxHeight, maxHeight)) {
                        ColumnBoxContext context = paginationToolkit.getNextContext(child, box);
                        if (context != null) {
                            NextTwinLayout nextLayout = new NextTwinLayout(box.getViewRoot());
                            nextLayout.setView(context);
                            nextLayout.execute();
                        } else if (child.hasNextTwin()) {
                            child.setLayoutStateInSubtree((short) 1);
                        }
                    }

                    if (child.getBottom() > getMaxBottom(maxHeight)) {
                        // Child extends below the available height
                        child.setLayoutStateInSubtree((short) 1);
                    }

                    // The child is placed at (shiftLeft, usedHeight) with width shift; its height
                    // limit maxHeight + usedHeight is measured in this box's coordinates.
                    getChildLayouter().layoutChild(child, shiftLeft, usedHeight, shift, maxHeight
                        + usedHeight);
                    layoutState = child.getFormatter().getLayoutStatus();
                }
                break;
            }
            case 1:
                // Floats are placed by the float formatter at the current height and never stop
                // the flow, so layoutState is reset to 0.
                floatFormatter.layoutFloat((FloatBox) child, usedHeight, maxChildrenWidth, maxChildrenWidth, maxHeight);
                layoutState = 0;
                break;
            default:
                break;
            }
            // Child status 1 becomes 1 for a direct child or an undividable container, else 2;
            // statuses 2 and 3 become 2; anything else becomes 0.
            switch (layoutState) {
            case 1:
                if (child.getParent() == box) {
                    setLayoutStatus((short) 1);
                } else {
                    ContainerBox node = box.getUndividableContainer((short) 0);
                    if (!box.getViewRoot().getCSSLayouter().isDividable(node)) {
                        setLayoutStatus((short) 1);
                    } else {
                        setLayoutStatus((short) 2);
                    }
                }
                break;
            case 2:
            case 3:
                setLayoutStatus((short) 2);
                break;
            default:
                setLayoutStatus((short) 0);
            }

            if (getLayoutStatus() == 1) {
                break;
            }

            // A child that lost its view root during layout skips the stop check, the size update
            // and the break-after check.
            if (child.getViewRoot() != null) {

                if (shouldStopLayout(child, maxHeight)) {
                    break;
                }

                // Only normal-flow children advance usedHeight and usedWidth; usedWidth is the
                // larger of the available width and the widest such child.
                if (child.isNormalFlow()) {
                    usedHeight = child.getBottom();
                    usedWidth = Math.max(usedWidth, child.getWidth());
                }

                PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
                // A pending break after the child is executed and ends the pass with status 3.
                if (paginationToolkit.hasBreaks(child)) {
                    PageBreakInfo breakInfo = paginationToolkit.getBreakInfo(child, false);
                    if (breakInfo != null && !breakInfo.isHandled()) {
                        // Break after element
                        PageBreakLayout layout = new PageBreakLayout(box.getViewRoot());
                        layout.setBreakInfo(breakInfo);
                        layout.execute();
						assert child.getNextLayoutedSibling() == null;
                        setLayoutStatus((short) 3);
                        break;
                    }

                }
            }

            formatted = child;
            // An empty fragment of a split box is detached and its height given back by resetting
            // usedHeight to lastTop. The next sibling is read first so the walk can go on.
            if (isEmptyFragment(child)) {
                ComponentHost current = child;
                child = ((ComponentHost) child.getNextLayoutedSibling());
                current.detachSingle();
                usedHeight = lastTop;
            } else {
                child = ((ComponentHost) child.getNextLayoutedSibling());
            }

        }

        contentRect.width = usedWidth;

        // set content height
        setContentHeight(usedHeight);
        // Saved for the next pass's continuation lookup in findNextChild.
        lastBottom = maxHeight + usedHeight;
    }

	/**
	 * The height comes from the bottom-most laid-out child plus MarginCollapser's top offset, or 0
	 * with no children. An auto height takes that value unless the box is a column box.
	 */
	private void setContentHeight(int usedHeight) {
        int childrenHeight;
        BoxView box = getBox();
        BoxView lastChild = box.getBottomLayoutedChild();
        Rectangle contentRect = box.getContent();
        if (lastChild == null) {
            childrenHeight = 0;
        } else {
            childrenHeight = lastChild.getBottom();
            childrenHeight += MarginCollapser.getTopOffset(box, lastChild);
        }
        contentRect.height = childrenHeight;
		if (box.getHeightComputedValue().isAuto() && !box.isColumnBox()) {
            box.getHeightComputedValue().setValue(contentRect.height);
        }
    }

    /**
     * Decides after a child's layout whether the pass must end, setting this box's status as it
     * goes. It returns true when the box was detached, the child was rejected, a type 0 child has
     * a break pending, a float lies in a non-dividable container, or a found break is handled.
     * Otherwise it sets status 0 and returns false.
     */
    protected final boolean shouldStopLayout(BoxView child, int maxHeight) {
        BoxView box = getBox();
        if (box.getViewRoot() == null) {
            // Box has been detached
            setAccepted(false);
            setLayoutStatus((short) 1);
            return true;
        }
        // A rejected direct child gives status 1 unless the box is inside a laid-out undividable
        // container; a rejected deeper descendant gives status 2.
        if (!child.getFormatter().isAccepted()) {
	        if (child.getParent() == box) {
	            if (!getBox().isInsideLayoutedUndividableContainer((short) 0)) {
	                setLayoutStatus((short) 1);
	            }
            } else {
                setLayoutStatus((short) 2);
            }
            return true;
        }


        ContainerBox divisibleNode = box.getUndividableContainer((short) 0);
        boolean layoutDividableRows = box.getViewRoot().getCSSLayouter().isDividable(divisibleNode);

        // Conditions depending on the float type of the child
        switch (child.getFloatType(true)) {
        case 0:
            if (child.getFormatter().isBreakPending()) {
                setLayoutStatus((short) 2);
                return true;
            }
            break;
        case 1:
            if (divisibleNode != null && !layoutDividableRows) {
                setAccepted(false);
                setLayoutStatus((short) 1);
                return true;
            }
            break;
        default:
            break;
        }

        PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
        // A break inside the child is split here only for a direct child in a dividable container;
        // any other case reports status 2.
        if (paginationToolkit.hasBreaks(child)) {
            if (child.getParent() != box || !layoutDividableRows) {
                setLayoutStatus((short) 2);
                return true;
            }
			assert child.isInsideLayoutedUndividableContainer((short) 0);
            if (handleBreak(child, paginationToolkit.findBreak(box, child, maxHeight))) {
                return true;
            }
        }
        setLayoutStatus((short) 0);
        return false;
    }

    /**
     * See BoxLayouter2.
     */
    @Override
    public BoxLayouter2 createFormatter(BoxView box) {
        // Each box gets its own layouter instance, so lastBottom is kept per box.
        box.setFormatter(new BlockFlowLayouter(box));
        return box.getFormatter();
    }

    /**
     * Walks the floats selected by the clear code's filter from the child. It returns a break
     * before the child at the first float with a next twin. It returns null when the root has no
     * floats, the code does not clear, or no float qualifies.
     */
    private PageBreakInfo findSplitFloat(BoxView parent, short positioning) {
        BoxView box = getBox();
        if (box.getViewRoot().hasFloats()
                && ClearProperty.isClearingFloat(positioning)) {
            NodeCursor nodeCursor = box.getFloatFormatter()
                    .createCursor(parent, (short) -1, FloatFilters.forCode(positioning));

            FloatBox floatBox = (FloatBox) FloatFormatter.nextFloat(nodeCursor, parent, true);
            while (floatBox != null) {
                if (floatBox.hasNextTwin()) {
                    return new PageBreakInfo(parent, (short) 0);
                }
                floatBox = (FloatBox) FloatFormatter.nextFloat(nodeCursor, parent, true);
            }            
        }
        return null;
    }

    /**
     * A fragment is empty when it has no children but is part of a split, having a previous or
     * next twin. A table cell is kept while this box's parent still has a next twin.
     */
    private boolean isEmptyFragment(Box parent) {
        if (parent == null || parent.hasChildren() || !(parent.hasPreviousTwin() || parent.hasNextTwin())) {
            return false;
        } else if (parent.isTableCell() && getBox().getParent().hasNextTwin()) {
            return false;
        } else {
            return true; 
        }
    }

    /**
     * Builds at most one continuation: hasContinuation needs prev to be null, so the loop ends
     * once a box is created. The result is null when no context is available.
     */
    private ComponentHost findNextChild(int maxHeight, int usedHeight, int lastBottom) {
        ComponentHost prev = null;
        BoxView box = getBox();

        PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();

        while (hasContinuation(box, prev)) {
            ColumnBoxContext context = paginationToolkit.getContinuationContext(box, maxHeight, usedHeight, lastBottom);
            if (context != null) {
                prev = (ComponentHost) createContinuation(box.getViewRoot(), context);
            } else {
                return prev;
            }
        }
    	return prev;
    }

    private boolean hasContinuation(Box box, Box prev) {
        return prev == null && (box.getNextTwin() != null || (box.isUndividableContainerBox() && ((ContainerBox) box).getContinuation() != null));
    }

    /**
     * Runs a ContinuationBuilder for the given context and returns the box it produced.
     */
    private Box createContinuation(ViewRoot root, ColumnBoxContext context) {
    	ContinuationBuilder nextLayout = new ContinuationBuilder(root);
        nextLayout.setContext(context);
        nextLayout.execute();
        
    	return nextLayout.getResult();
    }

    /**
     * Maximum height plus the used height of the last layout pass.
     */
    private int lastBottom = Integer.MAX_VALUE;
}
