/*
 * Acts as the page container for a region's share of a named flow, so flowed content breaks across
 * regions the way it breaks across pages. Heights come from the parent's RegionFormatter, less the
 * space footnotes take. The next and previous pages are the first region content boxes of the
 * neighbouring regions, which RegionsManager finds.
 */
package com.dallator.xml.core.view.css.regions;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class RegionFlowContent extends PageContainerBox {

    public RegionFlowContent(ViewRoot viewRoot, PseudoClassCombination combination) {
        super(null, viewRoot, combination);
    }

    @Override
    public float getFootnoteFreeHeight() {
        // The parent's formatter must be a RegionFormatter, and the value reflects the used height
        // from its last layout, minus the space footnotes take.
        return ((RegionFormatter) getParent().getFormatter()).getUsedHeight() - this.getTotalFootnoteOffset();
    }

    @Override
    public float getAvailableHeight() {
        return getFootnoteFreeHeight();
    }

    @Override
    public float getPageAreaHeight() {
        RegionFlowContent next = (RegionFlowContent) getNextPage();
        if (next != null) {
            return next.getAvailableHeight();
        } else {
            BlockBox regionBox = this.getViewRoot().getRegionsManager().adjacentFlowBox(this);
            if (regionBox != null) {
                // Starts from Integer.MAX_VALUE as the cap. Max-height wins over height, and an
                // auto height with no max-height returns the cap; otherwise the smaller value is
                // returned, so a max-height of 300 gives 300.
                float result = Integer.MAX_VALUE;
                final float height;
                if(regionBox.hasMaxHeight()) {
                    height = regionBox.getMaxHeight();
                } else if(regionBox.getHeightLength().isAuto()) {
                    return result;
                } else {
                    height = regionBox.getHeight();
                }
                return result > height ? height : result;
            }
            // With no following region, the page area has no height.
            return 0;
        }
    }

    @Override
    public BreakType getBreakType() {
        return BreakType.REGION_FLOW_CONTENT;
    }

    @Override
    public PageContainerBox getNextPage() {
        RegionsManager regionsManager = this.getViewRoot().getRegionsManager();
        BlockBox nextFlowBox = regionsManager.nextFlowBox(this);
        // The next page is the first region content child of the next region box, or null at the
        // end of the flow.
        return nextFlowBox != null ? regionsManager.firstRegionContent(nextFlowBox) : null;
    }

    @Override
    public PageContainerBox getPreviousPage() {
        RegionsManager regionsManager = this.getViewRoot().getRegionsManager();
        BlockBox prevFlowBox = regionsManager.previousFlowBox(this);
        return prevFlowBox != null ? regionsManager.firstRegionContent(prevFlowBox) : null;
    }

    @Override
    public BlockBox.BoxType getBoxViewType() {
        return BlockBox.BoxType.REGION_FLOW_CONTENT;
    }

    /**
     * The first region is the one with no previous flow box, matching the page order above.
     */
    public boolean isFirstRegion() {
        return getViewRoot().getRegionsManager().previousFlowBox(this) == null;
    }

    public String getFlowName() {
        return getParent().getFlowFromName();
    }

}
