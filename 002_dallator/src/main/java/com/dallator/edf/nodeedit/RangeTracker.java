/*
 * Collapses selection boundaries that fall inside range3 onto one of its ends. Callers first set
 * range3's start and end, through the offset setters or the Around variants, then choose the end
 * with setToEnd, then apply the tracker. Containment is decided by DomDisplayUtils.containsPoint.
 */
package com.dallator.edf.nodeedit;

import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Node;

final class RangeTracker extends SelectionTarget {

    // moves a boundary that lies inside the tracked range to the range's start or end
    @Override
    protected void processRange() {
        if(DomDisplayUtils.containsPoint(range3, 
            getContainer(), getOffset())) {
            if(toEnd) {
                setBoundary(range3.getEndContainer(), 
                    range3.getEndOffset());
            } else {
                setBoundary(range3.getStartContainer(), 
                    range3.getStartOffset());
            }
        }
    }




    public void setStart(Node container, int offset) {
        range3.setStart(container, offset);
    }

    /**
     * forward places the start just after node, otherwise just before it; setEndAround does the
     * same for the end.
     */
    public void setStartAround(Node node, boolean forward) {
        if(forward) { range3.setStartAfter(node); }
        else { range3.setStartBefore(node); }
    }


    public void setEnd(Node container, int offset) {
        range3.setEnd(container, offset);
    }
    public void setEndAround(Node node, boolean forward) {
        if(forward) { range3.setEndAfter(node); }
        else { range3.setEndBefore(node); }
    }


    public void setToEnd(boolean flag) { toEnd = flag; }





    /**
     * Public, so callers can also set or read range3 directly.
     */
    public final CaretRange range3 = new CaretRange();
    private boolean toEnd;




}
