/*
 * Lays out a region container's children in three groups: the boxes before its first run of
 * RegionFlowContent children, that run itself, and every box after it. Each box is stacked below
 * the previous margin box. The used height, which region content boxes read as their available
 * height, is the remaining container height clamped to the container's max-height or height. When
 * the content is taller than that and the boxes after the regions added height, the regions are
 * laid out a second time with a larger bottom offset and forced relayout. The boxes after them are
 * then laid out again.
 */
package com.dallator.xml.core.view.css.regions;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BoxLayouter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory;

public class RegionFormatter extends BaseFormatter {

    private float usedHeight = 0;

    public RegionFormatter(BlockBox box) {
        super(box);
    }

    @Override
    public FormatterFactory.FormatterType getType() {
        return FormatterFactory.FormatterType.REGION;
    }

    @Override
    public void layout(float availableHeight) {
        // Starts complete and unsplit; laying out the children may change the break position that
        // is read below.
        setLayoutComplete(true);
        setBreakPosition(BreakPosition.SPLIT_NONE);
        float viewportWidth = getBox().getWidth();
        float topOffset = 0;
        float bottomOffset = 0;
        // these tmp vars are used for second region content
        final float firstRegionEnd;
        final float beforeRegionsHeight;
        float afterRegionsHeight;

        usedHeight = clampToMaxHeight(getRemainingContainerHeight(availableHeight));
        BoxLayouter layouter = getCSSLayouter2();
        beforeRegionsHeight = layoutBeforeRegions(layouter, topOffset, viewportWidth, bottomOffset);
        firstRegionEnd = layoutRegions(layouter, beforeRegionsHeight, viewportWidth, bottomOffset, false);
        // If region layout left a SPLIT_BEFORE break position, the pass stops before the following
        // boxes and the content height are touched.
        if (getBreakPosition() == BreakPosition.SPLIT_BEFORE) return;
        afterRegionsHeight = layoutAfterRegions(layouter, firstRegionEnd, viewportWidth, bottomOffset, false);
        BlockBox box = getBox();
        box.updateContentHeight(afterRegionsHeight);
        if (usedHeight < box.getContentBoxHeight()) {
            if (firstRegionEnd < afterRegionsHeight) {
                // when we have more content after the first layout pass we lay out the region area again with the bottom offset increased by the full diff height
                float secondRegionEnd = layoutRegions(layouter, beforeRegionsHeight, viewportWidth, bottomOffset + (afterRegionsHeight - firstRegionEnd), true);
                if (getBreakPosition() == BreakPosition.SPLIT_BEFORE) return;
                afterRegionsHeight = layoutAfterRegions(layouter, secondRegionEnd, viewportWidth, availableHeight, true);
                // From here the used height holds the excess of content over the clamped height: a
                // clamped height of 500 and content of 620 give 120.
                usedHeight = box.getContentBoxHeight() - usedHeight;
                box.updateContentHeight(afterRegionsHeight);
            }
        }
    }

    private float layoutBeforeRegions(BoxLayouter layouter, float topOffset, float contentWidth, float bottomOffset) {
        BlockBox child = getBox().getFirstChild();
        // Stops at the first region content child; if the first child is one, the given top offset
        // is returned unchanged.
        while (child != null && !child.isRegionFlowContentBox()) {
            layouter.layoutBox(child, 0, topOffset, contentWidth, topOffset + bottomOffset);
            topOffset = child.getBoxOffsetY() + child.getMarginBoxHeight();
            child = child.getNextSibling();
        }
        return topOffset;
    }


    private float layoutRegions(BoxLayouter layouter, float topOffset, float contentWidth, float bottomOffset, boolean force) {
        boolean done = false;
        float offsetY = topOffset;
        BlockBox child = getBox().getFirstChild();
        while (child != null && !child.isRegionFlowContentBox()) {
            child = child.getNextSibling();
        }
        if (child != null) {
            // stop after the first region content that breaks
            while (!done && child != null && child.isRegionFlowContentBox()) {
                if (force) {
                    // Forcing marks the whole subtree as needing layout for the second pass.
                    child.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
                }
                layouter.layoutBox(child, 0, offsetY, contentWidth, offsetY + bottomOffset);
                offsetY = child.getBoxOffsetY() + child.getMarginBoxHeight();
                done = child.getFormatter().getBreakPosition() != BreakPosition.SPLIT_NONE;
                child = child.getNextSibling();
            }
        }
        return offsetY;
    }

    private float layoutAfterRegions(BoxLayouter layouter, float topOffset, float contentWidth, float bottomOffset, boolean force) {
        float offsetY = topOffset;
        BlockBox child = getBox().getFirstChild();
        while (child != null && !child.isRegionFlowContentBox()) {
            child = child.getNextSibling();
        }
        while (child != null && child.isRegionFlowContentBox()) {
            child = child.getNextSibling();
        }
        if (child != null) {
            // Every remaining sibling is laid out, including any later region content box; forcing
            // marks only the box itself, not its subtree.
            while (child != null) {
                if (force) {
                    child.setLayoutState(UpdateLevel.NEED_LAYOUT);
                }
                layouter.layoutBox(child, 0, offsetY, contentWidth, offsetY + bottomOffset);
                offsetY = child.getBoxOffsetY() + child.getMarginBoxHeight();
                child = child.getNextSibling();
            }
        }
        return offsetY;
    }

    public float getUsedHeight() {
        return usedHeight;
    }

    private float clampToMaxHeight(float height) {
        BlockBox regionParent = getBox();
        float regionParentMaxHeight;
        // Max-height takes precedence over height, and an auto height without max-height leaves
        // the value as it is. A height of 800 with a max-height of 600 clamps to 600.
        if(regionParent.hasMaxHeight()) {
            regionParentMaxHeight = regionParent.getMaxHeight();
        } else if(regionParent.getHeightLength().isAuto()) {
            return height;
        } else {
            regionParentMaxHeight = regionParent.getHeight();
        }
        if(height > regionParentMaxHeight) {
            return regionParentMaxHeight;
        }
        return height;
    }
}
