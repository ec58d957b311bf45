/*
 * Shared layout sequence for boxes whose content is laid out by a subclass. layout prepares the
 * box (list marker measurement, first-letter styling on the first fragment of an inline formatting
 * context, float invalidation), sets the split and complete flags, and calls layoutContent. It
 * then finishes the floats if the box owns the float formatter. If the box is still attached, it
 * updates the block formatting height and lays out the leading children that lie in a laid-out
 * undividable container, which are mostly absolutely positioned boxes placed against page-relative
 * heights.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;

public abstract class ContainerFormatter extends BaseFormatter {

	public ContainerFormatter(BlockBox box) {
		super(box);
	}

	@Override
	public void layout(float containingHeight) {
        BlockBox box = getBox();
        final ViewRoot viewRoot = box.getViewRoot();
        
        float containingWidth = box.getWidth();

        final ListItemMarker lm = box.getListItemMarker();
        if (lm != null)
        {
            lm.measure();
        }
        // First-letter styling is applied only to the first fragment, one with no previous twin.
        if (box.isInlineFormattingContext() && (box.getPreviousTwin() == null))
        {
            viewRoot.getPseudoElementToolkit().applyFirstLetter(box);
        }

        final FloatFormatter floatFormatter = box.getFloatFormatter();
        if (floatFormatter != null)
        {
            // Floats are invalidated before content layout so layoutContent places them again for
            // the given size.
            floatFormatter.invalidateFloats(box, containingWidth, containingHeight);
        }

        // Both flags are set again on every pass; layoutContent may clear them.
        setSplitEnabled(true);
        setLayoutComplete(true);
        layoutContent(containingWidth, containingHeight);
        // Only the box that owns the float formatter finishes it; nested boxes that share it do
        // not.
        if ((floatFormatter != null) && (floatFormatter.getContainer() == box))
        {
            floatFormatter.finishLayout();
        }

		// layoutContent can detach the box; nothing further applies then.
		if (box.getViewRoot() == null)
		{
			return;
		}

		viewRoot.getBoxSizeToolkit().updateBlockFormattingHeight(box);
        layoutLeadingChildren(getBox(), containingWidth, containingHeight);
	}

	abstract void layoutContent(float containerWidth, float containerHeight);

    /**
     * Lays out the leading children of <code>layoutBox</code> that are inside
     * a layouted undividable container.
     *
     * @param containerWidth
     * @param containerHeight
     */
    private void layoutLeadingChildren(BlockBox layoutBox, float containerWidth,
            float containerHeight) {

    	// Layout state before this walk, used to lower the state of a recursed inline box
    	// afterwards.
    	UpdateLevel layoutState = layoutBox.getLayoutState();
        BlockBox child = layoutBox.getFirstChild();
        boolean blocked = false;

        // Walks only the leading run of children in a laid-out undividable container and stops at
        // the first child outside one.
        while ((child != null) && child.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT))
        {
            layoutPositionedChild(child, containerWidth,
                    containerHeight);

            // SPLIT_BEFORE of a direct child blocks the walk unless the box is itself inside such
            // a container; a deeper descendant falls through and, like SPLIT_AFTER and
            // SPLIT_INSIDE, marks the box SPLIT_INSIDE.
            switch (child.getFormatter().getBreakPosition())
            {
            case SPLIT_BEFORE:
                if (child.getParent() == getBox())
                {
                    if (!getBox().isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT))
                    {
                        setBreakPosition(BreakPosition.SPLIT_BEFORE);
                        blocked = true;
                    }
                    break;
                }
            case SPLIT_AFTER:
            case SPLIT_INSIDE:
            	setBreakPosition(BreakPosition.SPLIT_INSIDE);
                blocked = false;
                break;
            default:
                break;
            }
            if (blocked)
            {
                break;
            }

            child = child.getNextSibling();
        }

		if (layoutBox.isAbsolutelyPositioned())
			return;

        // check if layout state could be decreased
        if (!blocked && (layoutBox != getBox()) &&
                (layoutBox.getLayoutState() != layoutState))
        {
            // Applies only to inline boxes reached by recursion, never to the formatter's own box,
            // and only when no child blocked the walk.
            layoutBox.decreaseLayoutState(layoutState);
        }
    }

    /**
     * Places an absolutely positioned child. The result depends on the positioning
     * scheme of the child which differ with regards to the containing block to be
     * used.
     *
     * @param child
     *            absolutely positioned block to be placed
     * @param containerWidth
     *            width of the current containing block
     * @param containerHeight
     *            height of the current containing block
     */
    private void layoutPositionedChild(BlockBox child, float containerWidth,
            float containerHeight)
    {
        if (child.isAbsolutelyPositioned())
        {
            // In paged media the height passed to the layouter is rebuilt from the child's
            // position origin; otherwise the caller's height is passed unchanged.
            if (getBox().getViewRoot().isPagedMedia())
            {
                BlockBox lineBox;
                final BlockBox cb = child.getContainingBlockBox();
                getViewRoot3().getBoxSizeToolkit().layoutBox(child);

                // Build the "effective" containing block for pseudo-static layout
                if (child.getPositionOrigin() == 6)
                {
                	// For this origin the height starts from the containing block's last consumed
                	// height plus its vertical margins and borders. Walking up to an undividable
                	// container, it subtracts each ancestor's bottom surrounding area, or takes an
                	// absolutely positioned ancestor's last consumed height and stops.
                	containerHeight = cb.getLastConsumedHeight();
                	containerHeight += cb.getMarginTop();
                	containerHeight += cb.getBorderTopWidth();
                	containerHeight += cb.getMarginBottom();
                	containerHeight += cb.getBorderBottomWidth();
                    for (lineBox = cb; (lineBox != null) &&
                            !lineBox.isUndividableContainerBox();
                            lineBox = lineBox.getParent())
                    {
                        // check if we're nested into an absolutely positioned box
                        if (lineBox.isAbsolutelyPositioned())
                        {
                        	containerHeight = (lineBox.getLastConsumedHeight());
                            break;
                        }
                        containerHeight -= lineBox.getSurroundingAreaBottom();
                    }
                }
                else
                {
                    // Other origins start from 0 and add page box areas by fall-through: 187 adds
                    // padding, border, margin and both bleed distances, 186 starts at border, 185
                    // at margin, 575 adds only the bleed distances, and 576 only sheet-to-bleed.
                    containerHeight = 0;

                    // Calculate the necessary addition to the reference height
                    // to adjust to the outer dimensions.
                    final PageBox pb = child.getPageBox();
                    switch (child.getPositionOrigin())
                    {
                        case 187:
                        	containerHeight += pb.getPaddingTop() + pb.getPaddingBottom();
                        case 186:
                        	containerHeight += pb.getBorderTopWidth() + pb.getBorderBottomWidth();
                        case 185:
                        	containerHeight += pb.getMarginTop() + pb.getMarginBottom();
                        case 575:
                            // trim to bleed
                        	containerHeight += pb.getBleedToTrimDistance(false, true) + pb.getBleedToTrimDistance(false, false);
                            // bleed to sheet
                            containerHeight += pb.getSheetToBleedDistance(false, true) + pb.getSheetToBleedDistance(false, false);
                            break;

                        case 576:
                            // bleed to sheet
                        	containerHeight += pb.getSheetToBleedDistance(false, true) + pb.getSheetToBleedDistance(false, false);
                            break;
                        default:
                            break;
                    }
                }


                final boolean topAuto = child.getTopLength().isAuto();
                final boolean bottomAuto = child.getBottomLength().isAuto();

                // Non-auto top and bottom offsets are added; with both auto, top is added anyway.
                if (!topAuto)
                {
                    containerHeight += child.getTop();
                }
                if (!bottomAuto)
                {
                	containerHeight += child.getBottom();
                }
                if (bottomAuto && topAuto)
                {
                    containerHeight += child.getTop();
                }
                final BubbleData bubble = child.getBubbleData();
                if (bubble != null)
                {
                	// A bubble's size enlarges the reference height as well.
                	containerHeight += bubble.getSize();
                }
            }

            getCSSLayouter2().layoutBox(child, containerWidth, containerHeight);
        }
        else if (child.isInline() && !child.isIndependentInline())
        {
            // A non-independent inline child is searched recursively for its own leading children.
            layoutLeadingChildren(child, containerWidth, containerHeight);
        }
    }
	
}
