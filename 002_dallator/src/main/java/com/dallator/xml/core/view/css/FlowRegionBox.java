/*
 * Represents a flow region box that stores no child boxes of its own. Its first and last children
 * are looked up in the view root's regions manager through the flow head and flow tail. Its child
 * indexes come from the used height of the parent's formatter, so the parent must be a BoxView
 * whose formatter is a RegionFormatter.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.flow.FlowManager;
import com.dallator.xml.core.view.css.floating.RegionFormatter;

public class FlowRegionBox extends ContainerBox {

    public FlowRegionBox(
        final ViewRoot root,
        final PseudoClassCombination pseudoElement) {
        super(null, root, pseudoElement);
    }

    /**
     * FlowRegionBox copy without child boxes
     */
    @Override
    Box copyBox() {
        FlowRegionBox copy =
            new FlowRegionBox(getViewRoot(), getPseudoElement());
        // Only the parent link is carried over to the copy.
        copy.setParent(getParent());
        return copy;
    }

    /**
     * FlowRegionBoxes use the used height of their parent's formatter as start pos / end pos.
     */
    @Override
    public int getFirstChildIndex() {
        return ((RegionFormatter)((BoxView)getParent()).getFormatter()).getUsedHeight();
    }

    @Override
    public int getLastChildIndex() {

        // Both indexes therefore always return the same used-height value.
        return getFirstChildIndex();
    }

    /**
     * Returns the last index of the last region, or the flow manager's start index when there is none.
     */
    @Override
    public int getEndIndex() {
        // The region returned for the flow tail is cast to FlowRegionBox.
        FlowRegionBox lastRegion = (FlowRegionBox) getLastChildBox();
        if (lastRegion == null) {
            return viewRoot.getRegionsManager().getStartIndex(this);
        }
        return lastRegion.getLastChildIndex();
    }

    @Override
    public short getContainerType() {
        return 4;
    }


    @Override
    public ContainerBox getFirstChildBox() {
        FlowManager fMgr = viewRoot.getRegionsManager();
        BoxView flowHead = fMgr.getFlowHead(this);
        // With no flow head, the box reports no first child.
        return flowHead == null ? null : fMgr.getRegion(flowHead, false);

    }

    @Override
    public ContainerBox getLastChildBox() {
        FlowManager fMgr = viewRoot.getRegionsManager();
        BoxView flowTail = fMgr.getFlowTail(this);
        return flowTail == null ? null : fMgr.getRegion(flowTail, true);
    }

    @Override
    public short getBoxViewType() {
        return 10;
    }

    public boolean isRegionless() {
        // True when the flow manager has no flow tail for this box, in which case getLastChildBox
        // returns null.
        return viewRoot.getRegionsManager().getFlowTail(this) == null;
    }

    public String getFlowName() {
        // The flow name is read from the parent, which is cast to BoxView.
        return ((BoxView) getParent()).getFlowFromName();
    }

}
