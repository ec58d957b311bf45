/*
 * Walks a list of selection targets and hands each boundary point to processRange in turn. A
 * target can be a CaretRange, Range, BoundaryPoint, array of ranges or nested List. For each
 * boundary, applyEach first makes it current with setTextRange, setRange or setPosition, and then
 * calls processRange. Subclasses read and change the current boundary only through the protected
 * accessors. A range produces two calls, first for its start and then for its end, with atStart
 * telling the accessors which end to use.
 */
package com.dallator.edf.editop;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Base class for the generic processing of the boundary points held by
 * ranges, boundary points, arrays of ranges and (nested) lists of them.
 * Each boundary point is made current in turn and handed to {@link #processRange()}.
 */
public abstract class SelectionTarget {

    //the current selection target
    private CaretRange textRange;
    /**
     * At most one of textRange, range and position is non-null at a time, because each setter
     * clears the other two; the accessors test them in a fixed order and use the first non-null
     * one.
     */
    private Range range;
    private BoundaryPoint position;
    /**
     * Only read when textRange or range is current; setPosition leaves it unchanged because a
     * point has no start or end.
     */
    private boolean atStart = true;


    // ------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------

    private void setTextRange(CaretRange rng, boolean start) {
        textRange = rng;
        this.atStart = start;
        range = null;
        position = null;
    }

    private void setRange(Range rng, boolean start) {
        range = rng;
        this.atStart = start;
        textRange = null;
        position = null;
    }

    /**
     * No start or end flag is taken here, since a BoundaryPoint is a single position.
     */
    private void setPosition(BoundaryPoint pt) {
        position = pt;
        range = null;
        textRange = null;
    }



    // ------------------------------------------------------------------------
    // Property Access
    // ------------------------------------------------------------------------

    protected void setBoundary(Node node, int offset) {
        // For a CaretRange or BoundaryPoint the offset is passed on unchanged, so any limit is
        // left to those classes.
        if (textRange != null) {
            if (atStart) {
                textRange.setStart(node, offset);
            }
            else {
                textRange.setEnd(node, offset);
            }
        }
        else if (position != null) {
            position.setPoint(node, offset);
        }
        else if (range != null) {
            if (atStart) {
                // Only the plain Range branch clamps: Math.min keeps the offset no larger than
                // BoundaryPoint.getMaxOffset for the node, so 10 becomes 4 when that maximum is 4.
                range.setStart(node, Math.min(offset, BoundaryPoint.getMaxOffset(node)));
            }
            else {
                range.setEnd(node, Math.min(offset, BoundaryPoint.getMaxOffset(node)));
            }
        }
    }

    protected void setBoundaryNode(Node node) {
        if (textRange != null) {
            if (atStart) {
                textRange.setStartNode(node);
            }
            else {
                textRange.setEndNode(node);
            }
        }
        else if (position != null) {
            position.setNode(node);
        }
        else if (range != null) {
            if (atStart) {
                // A plain Range has no call that changes only the node, so the current offset is
                // kept and clamped to the maximum offset of the new node.
                range.setStart(node, Math.min(range.getStartOffset(), BoundaryPoint.getMaxOffset(node)));
            }
            else {
                range.setEnd(node, Math.min(range.getEndOffset(), BoundaryPoint.getMaxOffset(node)));
            }
        }
    }

    protected Node getContainer() {
        if (textRange != null) {
            return atStart ? textRange.getStartContainer() : textRange.getEndContainer();
        }
        if (range != null) {
            return atStart ? range.getStartContainer() : range.getEndContainer();
        }
        if (position != null) {
            return position.getNode();
        }
        return null;
    }

    protected void setOffset(int offset) {
        if (textRange != null) {
            if (atStart) {
                textRange.setStartOffset(offset);
            }
            else {
                textRange.setEndOffset(offset);
            }
        }
        else if (position != null) {
            position.setOffset(offset);
        }
        else if (range != null) {
            // The container stays the same, and the new offset is clamped against that container.
            if (atStart) {
                range.setStart(
                    range.getStartContainer(),
                    Math.min(offset, BoundaryPoint.getMaxOffset(range.getStartContainer()))
                );
            }
            else {
                range.setEnd(
                    range.getEndContainer(),
                    Math.min(offset, BoundaryPoint.getMaxOffset(range.getEndContainer()))
                );
            }
        }
    }

    protected int getOffset() {
        if (textRange != null) {
            return atStart ? textRange.getStartOffset() : textRange.getEndOffset();
        }
        if (range != null) {
            return atStart ? range.getStartOffset() : range.getEndOffset();
        }
        if (position != null) {
            return position.getOffset();
        }
        // When there is no current target, for example after a null array entry, this returns 0
        // and getContainer returns null.
        return 0;
    }

    /**
     * A plain Range always reports false, because only CaretRange and BoundaryPoint expose
     * anchoring.
     */
    protected boolean isAnchored() {
        if (textRange != null) {
            return atStart ? textRange.isStartAnchored() : textRange.isEndAnchored();
        }
        if (position != null) {
            return position.isAnchored();
        }
        return false;
    }



    // ------------------------------------------------------------------------
    // Operation
    // ------------------------------------------------------------------------

    public void applyTo(List targets) {
        // A null list is ignored, so processRange is not called at all.
        if (targets != null) {
            applyEach(targets);
        }
    }

    private void applyEach(List targets) {
        for (int index = 0, count = targets.size(); index < count; index++) {
            Object element = targets.get(index);
            // Elements of any other type, including null, match no branch and are skipped without
            // a call.
            if (element instanceof CaretRange) {
                CaretRange rng = (CaretRange) element;
                //set beginning of selection
                setTextRange(rng, true);
                processRange();

                //set end of selection
                setTextRange(rng, false);
                processRange();
            }
            else if (element instanceof BoundaryPoint) {
                //set position
                setPosition((BoundaryPoint) element);
                processRange();
            }
            else if (element instanceof Range) {
                Range rng = (Range) element;
                //set beginning of selection
                setRange(rng, true);
                processRange();

                //set end of selection
                setRange(rng, false);
                processRange();
            }
            else if (element instanceof List) {
                // Nested lists are walked depth first, so their boundaries are processed in place
                // within the outer order.
                applyEach((List) element);
            }
            else if (element instanceof CaretRange[]) {
                // A null entry in the array still leads to two processRange calls, but with no
                // current target.
                CaretRange[] ranges = (CaretRange[]) element;
                for (int n = 0, end = ranges.length; n < end; n++) {
                    CaretRange rng = ranges[n];
                    //set beginning of selection
                    setTextRange(rng, true);
                    processRange();

                    //set end of selection
                    setTextRange(rng, false);
                    processRange();
                }
            }
            else if (element instanceof Range[]) {
                Range[] ranges = (Range[]) element;
                for (int n = 0, end = ranges.length; n < end; n++) {
                    Range rng = ranges[n];
                    // A CaretRange inside a Range array is routed to its own branch, so its start
                    // and end are changed through the CaretRange accessors without clamping.
                    if (rng instanceof CaretRange) {
                        CaretRange tRng = (CaretRange) rng;
                        //set beginning of selection
                        setTextRange(tRng, true);
                        processRange();

                        //set end of selection
                        setTextRange(tRng, false);
                        processRange();
                    }
                    else {
                        //set beginning of selection
                        setRange(ranges[n], true);
                        processRange();

                        //set end of selection
                        setRange(ranges[n], false);
                        processRange();
                    }
                }
            }
        }
    }

    /**
     * Called once per boundary and should act on that boundary through the accessors above; the
     * current target changes again right after each call returns.
     */
    protected abstract void processRange();
}
