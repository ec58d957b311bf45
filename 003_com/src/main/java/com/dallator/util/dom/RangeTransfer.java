/*
 * Copies a list of positions and ranges from one DOM subtree to another: each boundary is recorded
 * as a NodePath relative to the source node, and that path is then resolved below the target node.
 * transferRanges loops over the source list and appends one result per item, which transferItem
 * builds separately for DomPosition, LazyRange and other Range items. One NodePath and two
 * DomPosition scratch objects belong to each instance and are reset after every call, so calls on
 * one instance must not overlap.
 */
package com.dallator.util.dom;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

public class RangeTransfer {

    /**
     * Scratch objects reused for every item; the start and end positions are kept apart because a
     * range needs both at once.
     */
    private NodePath path;
    private DomPosition startPos;
    private DomPosition endPos;

    public RangeTransfer() {
        path = new NodePath();
        startPos = new DomPosition();
        endPos = new DomPosition();
    }

    /**
     * Maps positions and ranges relative to a source node onto the same
     * paths below a target node.
     */
    public void transferRanges(Node aSourceNode, Node aTargetNode,
            List aSourceRangeSet, List aTargetRangeSet, boolean aClearFlag) {
        // A null or empty source list, or a null target, does nothing, not even the clear.
        if ((aSourceRangeSet != null) && !aSourceRangeSet.isEmpty() && (aTargetRangeSet != null)) {
            if (aClearFlag) {
                aTargetRangeSet.clear();
            }
            try {
                for (int i = 0, count = aSourceRangeSet.size(); i < count; i++) {
                    // Every item adds exactly one entry, null when it can't be mapped, so with
                    // aClearFlag set the target matches the source index for index.
                    aTargetRangeSet.add(transferItem(aSourceRangeSet.get(i), aSourceNode, aTargetNode));
                }    
            } finally {
                // Resets the scratch path and positions even when an item throws.
                path.clear();
                startPos.clear();
                endPos.clear();
            }
        }
    }

    private Object transferItem(Object aSourceRangeItem, Node aSourceNode, Node aTargetNode) {
        // A DomPosition item gets a new DomPosition from locate rather than a scratch object,
        // because the result stays in the target list.
        if (aSourceRangeItem instanceof DomPosition) {
            path.setPathFromRange(aSourceNode, (DomPosition)aSourceRangeItem);
            return path.locate(aTargetNode);
        } else if (aSourceRangeItem instanceof LazyRange) {
            LazyRange sourceRange = (LazyRange)aSourceRangeItem;
            path.setPathWithOffset(aSourceNode, sourceRange.getStartContainer(), sourceRange.getStartOffset());
            // The end is mapped only when the start resolves; if either fails, the item becomes
            // null.
            DomPosition startPoint = path.locateInto(aTargetNode, startPos);
            if (startPoint != null) {
                path.setPathWithOffset(aSourceNode, sourceRange.getEndContainer(), sourceRange.getEndOffset());
                DomPosition endPoint = path.locateInto(aTargetNode, endPos);
                if (endPoint != null) {
                    return new LazyRange(startPoint, endPoint);
                }
            }
        } else if (aSourceRangeItem instanceof Range) {
            // A plain Range needs the target's DocumentRange to create the new range; without one,
            // the item maps to null.
            DocumentRange targetDocument = NodeUtils.getDocumentRange(aTargetNode);
            if (targetDocument != null) {
                Range sourceRange = (Range)aSourceRangeItem;
                path.setPathWithOffset(aSourceNode, sourceRange.getStartContainer(), sourceRange.getStartOffset());
                DomPosition startPoint = path.locateInto(aTargetNode, startPos);
                if (startPoint != null) {
                    path.setPathWithOffset(aSourceNode, sourceRange.getEndContainer(), sourceRange.getEndOffset());
                    DomPosition endPoint = path.locateInto(aTargetNode, endPos);
                    if (endPoint != null) {
                        Range targetRange = targetDocument.createRange();
                        // Start is set before end. Under DOM Range rules, a start placed past the
                        // current end collapses the range there, and the following setEnd then
                        // widens it.
                        targetRange.setStart(startPoint.getContainer(), startPoint.getOffset());
                        targetRange.setEnd(endPoint.getContainer(), endPoint.getOffset());
                        return targetRange;
                    }
                }
            }
        }
        return null;
    }

}
