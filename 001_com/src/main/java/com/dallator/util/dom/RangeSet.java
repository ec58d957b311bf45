package com.dallator.util.dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An ordered set of DOM ranges.
 */
public class RangeSet {
    /**
     * Constant describing that two BoundaryPoints are not related. This value equals Integer.MIN_VALUE.
     */
    public static final int NOT_RELATED = Integer.MIN_VALUE;
    /**
     * Ranges kept in document order and disjoint; the binary searches below rely on that order, so
     * entries must only be inserted at the position found by findNext and findPrevious.
     */
    private ArrayListExt ranges = new ArrayListExt();

    /**
     * Creates an empty RangeSet.
     */
    public RangeSet() {
        super();
    }


    /**
     * Creates an RangeSet with a given range.
     *
     * @param range the range to be contained in this rangeset
     */
    public RangeSet(Range range) {
        add(range);
    }


    /**
     * Creates an RangeSet with a given array of ranges.
     *
     * @param ranges an array of ranges to be contained in this rangeset
     */
    public RangeSet(Range[] ranges) {
        addAll(ranges);
    }


    /**
     * Adds a range to this rangeset as specified by the start parent, start offset, end parent, and end offset parameters.
     *
     * @param startParent the parent of the range's starting boundary-point
     * @param startOffset the starting offset of the range
     * @param endParent the parent of the range's ending boundary-point
     * @param endOffset the ending offset of the range
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean add(Node startParent, int startOffset, Node endParent, int endOffset) {
        return insertRange(startParent, startOffset, endParent, endOffset, null);
    }


    /**
     * Adds a range to this rangeset. The range must be copied in order to ensure safe usage of the rangeset. Copying occurs implicitly.
     *
     * @param r the range to add to this rangeset.
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean add(Range r) {
        if (r != null) {
            return insertRange(r.getStartContainer(), r.getStartOffset(), r.getEndContainer(), r.getEndOffset(), null);
        } else {
            return false;
        }
    }


    /**
     * Adds a range to this rangeset, optionally using the above range instance without copying.
     *
     * @param r the range to add to this rangeset.
     * @param doNotCopy if true, the above range will be used without copying, otherwise it will be copied
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean add(Range r, boolean doNotCopy) {
        if (r != null) {
            return insertRange(r.getStartContainer(), r.getStartOffset(), r.getEndContainer(), r.getEndOffset(), doNotCopy ? r : null);
        } else {
            return false;
        }
    }


    /**
     * Merges the new span into the set. With the spans in order, findNext gives the first stored
     * range that reaches the new start and findPrevious the last one that starts at or before the
     * new end. Adjacent ranges count as touching because excludeNeighbours is false, so they are
     * merged instead of stored side by side.
     */
    private boolean insertRange(Node startParent, int startOffset, Node endParent, int endOffset, Range rangeToAdd) {
        boolean modified = false;
        // Integer.MIN_VALUE means the start cannot be ordered against a stored range, for example
        // when the nodes are in different trees; the set is then left unchanged.
        int posOfStart = findNext(startParent, startOffset, false);
        if (posOfStart == Integer.MIN_VALUE) {
            // Not related or illegal argument
            return modified;
        }
        int posOfEnd = findPrevious(endParent, endOffset, false);
        if (posOfEnd == Integer.MIN_VALUE) {
            // Not related or illegal argument
            return modified;
        }
        // If the start of the new range is contained by an existing range and its end is contained by the same range or another range
        if (posOfStart != -1 && posOfEnd != -1 && posOfStart <= posOfEnd) {
            // If the start and the end of the new range information dwell in the range
            if (posOfStart == posOfEnd) {
                // Starting and ending point are contained by the same range
                Range posOfStartRange = (Range)ranges.get(posOfStart);
                // compareBoundaryPoints returns -32768 for boundary points that are not related
                short startOfStartRange = BoundaryPoint.compareBoundaryPoints(posOfStartRange.getStartContainer(), posOfStartRange.getStartOffset(), startParent, startOffset);
                // -32768 is Short.MIN_VALUE, the result compareBoundaryPoints gives for points it
                // cannot order.
                if (startOfStartRange == -32768) {
                    return modified;
                }
                short endOfStartRange = BoundaryPoint.compareBoundaryPoints(endParent, endOffset, posOfStartRange.getEndContainer(), posOfStartRange.getEndOffset());
                if (endOfStartRange == -32768) {
                    return modified;
                }
                // A positive result means the stored start lies after the new start, so the stored
                // range grows to the left; a new span lying fully inside it changes nothing and
                // returns false.
                if (startOfStartRange > 0) {
                    // The start of the new range is outside the existing range before... start of the existing range should be moved left
                    posOfStartRange.setStart(startParent, startOffset);
                    modified = true;
                }
                if (endOfStartRange > 0) {
                    // The end of the new range is outside the existing range after... end of the existing range should be moved right
                    posOfStartRange.setEnd(endParent, endOffset);
                    modified = true;
                }
                return modified;
            } else {
                // Starting and ending point of the range are contained in different ranges
                Range posOfStartRange = (Range)ranges.get(posOfStart);
                // The range at posOfStart is kept and widened; the ranges after it up to posOfEnd
                // are merged into it and then dropped.
                short startOfStartRange = BoundaryPoint.compareBoundaryPoints(posOfStartRange.getStartContainer(), posOfStartRange.getStartOffset(), startParent, startOffset);
                if (startOfStartRange == -32768) {
                    return modified;
                }
                Range posOfEndRange = (Range) ranges.get(posOfEnd);
                short endOfEndRange = BoundaryPoint.compareBoundaryPoints(endParent, endOffset, posOfEndRange.getEndContainer(), posOfEndRange.getEndOffset());
                if (endOfEndRange == -32768) {
                    return modified;
                }
                // Move range 1 start (if necessary) ...
                if (startOfStartRange > 0) {
                    // The start of the new range is outside the existing range before... start of the existing range should be moved left
                    posOfStartRange.setStart(startParent, startOffset);
                }
                // Move range 1 end ...
                if (endOfEndRange >= 0) {
                    // The end of the new range is outside the existing range after a wipe out of all other range... end of the existing range should be moved right
                    posOfStartRange.setEnd(endParent, endOffset);
                } else {
                    // The end of the new range is inside the range that could be deleted => The end must be reset to the end of that range
                    posOfStartRange.setEnd(posOfEndRange.getEndContainer(), posOfEndRange.getEndOffset());
                }
                // Remove all ranges between the found ranges
                ranges.removeRange(posOfStart + 1, posOfEnd + 1);
                // Example: stored [0,2] [4,6] [8,10], adding [1,9] gives posOfStart 0 and posOfEnd
                // 2; the first range becomes [0,10] and indexes 1..2 are removed.
                modified = true;
                return modified;
            }
        } else {
            // The range is not contained, neither by its beginning nor its ending
            if (startParent == endParent && startOffset == endOffset) {
                // Cannot be added, empty ranges are always ignored
                return modified;
            }
            // Only possible while the set is empty, as findNext and findPrevious both report -1
            // only when there is no stored range.
            if (posOfStart == -1 && posOfEnd == -1) {
                // The new range lies outside all existing ranges
                if (rangeToAdd != null) {
                    // With doNotCopy the caller's Range object itself is stored, so later changes
                    // to it through the caller change this set, and merges change the caller's
                    // object.
                    ranges.add(rangeToAdd);
                } else {
                    ranges.add(createNewRange(startParent, startOffset, endParent, endOffset));
                }
                modified = true;
                return modified;
            } else if (posOfStart == -1) {
                // The new range lies right of all existing ranges
                if (rangeToAdd != null) {
                    ranges.add(rangeToAdd);
                } else {
                    ranges.add(createNewRange(startParent, startOffset, endParent, endOffset));
                }
                modified = true;
                return modified;
            } else if (posOfEnd == -1) {
                // The new range lies left of all existing ranges
                if (rangeToAdd != null) {
                    ranges.add(0, rangeToAdd);
                } else {
                    ranges.add(0, createNewRange(startParent, startOffset, endParent, endOffset));
                }
                modified = true;
                return modified;
            } else {
                // The new range lies between two existing ranges
                if (rangeToAdd != null) {
                    ranges.add(posOfStart, rangeToAdd);
                } else {
                    ranges.add(posOfStart, createNewRange(startParent, startOffset, endParent, endOffset));
                }
                modified = true;
                return modified;
            }
        }
    }


    /**
     * Adds the complete range of a node.
     *
     * @param node the node whose range is to be included
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean addNodeRange(Node node) {
        // A node is covered by the span from its index to index+1 in its parent; a node without a
        // parent has no such span and is skipped.
        if (node != null) {
            Node parent = node.getParentNode();
            if (parent != null) {
                int pos = DOMToolkit.indexOf(node);
                return add(parent, pos, parent, pos + 1);
            } else {
                // The node has no parent...
                return false;
            }
        } else {
            // Cannot add null range...
            return false;
        }
    }


    /**
     * Adds the node ranges of all nodes in the given collection.
     *
     * @param nodes a collection holding a set of nodes whose ranges are to be added
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean addNodeRanges(Collection nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            boolean modified = false;
            // Lists are read by index to avoid an iterator; elements that are not Nodes are
            // ignored in both paths.
            if (nodes instanceof List) {
                List l = (List)nodes;
                for (int i = 0, count = l.size(); i < count; i++) {
                    Object obj = l.get(i);
                    if (obj instanceof Node) {
                        if (addNodeRange((Node)obj)) {
                            modified = true;
                        }
                    }
                }
            } else {
                for (Iterator it = nodes.iterator(); it.hasNext();) {
                    Object obj = it.next();
                    if (obj instanceof Node) {
                        if (addNodeRange((Node)obj)) {
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        } else {
            // No nodes
            return false;
        }
    }


    /**
     * Adds the complete content range of a node.
     *
     * @param node the node whose content range is to be included
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean addNodeContentRange(Node node) {
        if (node != null) {
            // Covers the children or characters of the node itself, from offset 0 up to
            // BoundaryPoint.getMaxOffset.
            return add(node, 0, node, BoundaryPoint.getMaxOffset(node));
        } else {
            // Cannot add null range...
            return false;
        }
    }


    /**
     * Adds all ranges in the given array to this rangeset.
     *
     * @param ranges a array holding a set of ranges
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean addAll(Range[] ranges) {
        if (ranges != null) {
            boolean modified = false;
            for (int i = 0; i < ranges.length; i++) {
                if (add(ranges[i])) {
                    modified = true;
                }
            }
            return modified;
        } else {
            return false;
        }
    }


    /**
     * Adds all ranges in the given collection.
     *
     * @param ranges a collection holding a set of ranges
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean addAll(Collection ranges) {
        if (ranges != null && !ranges.isEmpty()) {
            boolean modified = false;
            if (ranges instanceof List) {
                List l = (List)ranges;
                for (int i = 0, count = l.size(); i < count; i++) {
                    Object obj = l.get(i);
                    if (obj instanceof Range) {
                        if (add((Range)obj)) {
                            modified = true;
                        }
                    }
                }
            } else {
                for (Iterator it = ranges.iterator(); it.hasNext();) {
                    Object obj = it.next();
                    if (obj instanceof Range) {
                        if (add((Range)obj)) {
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        } else {
            return false;
        }
    }


    /**
     * Adds all ranges in the given rangeset.
     *
     * @param ranges a rangeset holding a set of ranges
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean addAll(RangeSet ranges) {
        // Adding a set to itself is refused; it could not change anything, and it would read the
        // list while it is being merged.
        if (ranges != null && ranges != this) {
            boolean modified = false;
            for (int i = 0, count = ranges.size(); i < count; i++) {
                if (add(ranges.getRange(i))) {
                    modified = true;
                }
            }
            return modified;
        } else {
            return false;
        }
    }


    /**
     * Removes the range as specified by the start parent, start offset, end parent, and end offset parameters.
     *
     * @param startParent the parent of the range's starting boundary-point
     * @param startOffset the starting offset of the range
     * @param endParent the parent of the range's ending boundary-point
     * @param endOffset the ending offset of the range
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean sub(Node startParent, int startOffset, Node endParent, int endOffset) {
        // Cuts the span out of the stored ranges. Unlike insertRange, an unordered result from
        // findNext or findPrevious is negative and therefore simply makes nothing happen.
        boolean modified = false;
        int posOfStart = findNext(startParent, startOffset, false);
        int posOfEnd = findPrevious(endParent, endOffset, false);
        if (posOfStart >= 0 && posOfEnd >= 0) {
            int posCount = posOfEnd - posOfStart;
            if (posCount == 0) {
                // Only one range involved
                Range oldRange = (Range)ranges.get(posOfStart);
                // g > 0 means the cut starts after the stored start; l >= 0 means the cut ends at
                // or after the stored end.
                short g = BoundaryPoint.compareBoundaryPoints(startParent, startOffset, oldRange.getStartContainer(), oldRange.getStartOffset());
                short l = BoundaryPoint.compareBoundaryPoints(endParent, endOffset, oldRange.getEndContainer(), oldRange.getEndOffset());
                if (g > 0) {
                    // Old range's start is lower than start + end
                    if (l >= 0) {
                        // Old range's end is higher than start + end => Old range's end should move left to start
                        if (startParent != endParent || startOffset != endOffset) {
                            // ... unless start and end are equal...
                            oldRange.setEnd(startParent, startOffset);
                            modified = true;
                        }
                    } else if (l != -32768) {
                        // Old range's end is higher than start and lower than end => Old range must be split
                        if (startParent != endParent || startOffset != endOffset) {
                            // ... unless start and end are equal...
                            Range copy = createNewRange(endParent, endOffset, oldRange.getEndContainer(), oldRange.getEndOffset());
                            oldRange.setEnd(startParent, startOffset);
                            ranges.add(posOfStart + 1, copy);
                            modified = true;
                        }
                    }
                } else if (g != -32768) {
                    // Old range's start is higher or equal than start + end
                    if (l >= 0) {
                        // Old range's end is also higher or equal than start + end. Old range is removed.
                        ranges.remove(posOfStart);
                        modified = true;
                    } else if (l != -32768) {
                        // Old range's end is lower than start + end
                        // Unless old range's start equals end...
                        if (startParent != endParent || startOffset != endOffset) {
                            oldRange.setStart(endParent, endOffset);
                            modified = true;
                        }
                    }
                }
            } else if (posCount > 0) {
                // Two ore more ranges involved
                Range oldRange = (Range)ranges.get(posOfStart);
                Range oldRange2 = (Range)ranges.get(posOfEnd);
                // g refers to the first affected range and l to the last; each end is trimmed or
                // removed on its own.
                short g = BoundaryPoint.compareBoundaryPoints(startParent, startOffset, oldRange.getStartContainer(), oldRange.getStartOffset());
                short l = BoundaryPoint.compareBoundaryPoints(endParent, endOffset, oldRange2.getEndContainer(), oldRange2.getEndOffset());
                if (g != -32768 && l != -32768) {
                    // Start and end are related to the existing range
                    if  (l >= 0) {
                        // Old range end is lower than the end of the last existing range => the last range should be removed
                        ranges.remove(posOfEnd);
                    } else {
                        // Old range end is higher than the end of the last existing range => the last range's start should be set.
                        oldRange2.setStart(endParent, endOffset);
                    }
                    // Always remove all ranges between range one and the cut range
                    if (posOfEnd > posOfStart + 1) {
                        // Only the entries strictly between the two ends are removed; the first is
                        // still at posOfStart afterwards.
                        ranges.removeRange(posOfStart + 1, posOfEnd);
                    }
                    if (g <= 0) {
                        // Old range's start is lower than or equal to start + end should be removed
                        ranges.remove(posOfStart);
                    } else {
                        // Old range's start is higher than start + end => The old range's end position should be reset
                        oldRange.setEnd(startParent, startOffset);
                    }
                    modified = true;
                }
            }
        }
        return modified;
    }


    /**
     * Removes the given range.
     *
     * @param r the range to remove from this rangeset.
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean sub(Range r) {
        if (r != null) {
            return sub(r.getStartContainer(), r.getStartOffset(), r.getEndContainer(), r.getEndOffset());
        } else {
            return false;
        }
    }


    /**
     * Removes the complete range of a node.
     *
     * @param node the node whose range is to be removed
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean subNodeRange(Node node) {
        if (node != null) {
            Node parent = node.getParentNode();
            if (parent != null) {
                int pos = DOMToolkit.indexOf(node);
                return sub(parent, pos, parent, pos + 1);
            } else {
                // The node has no parent...
                return false;
            }
        } else {
            // Cannot remove null range...
            return false;
        }
    }


    /**
     * Removes the node ranges of all nodes in the given collection.
     *
     * @param nodes a collection holding a set of nodes whose ranges are to be removed
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean subNodeRanges(Collection nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            boolean modified = false;
            if (nodes instanceof List) {
                List l = (List)nodes;
                for (int i = 0, count = l.size(); i < count; i++) {
                    Object obj = l.get(i);
                    if (obj instanceof Node) {
                        if (subNodeRange((Node)obj)) {
                            modified = true;
                        }
                    }
                }
            } else {
                for (Iterator it = nodes.iterator(); it.hasNext();) {
                    Object obj = it.next();
                    if (obj instanceof Node) {
                        if (subNodeRange((Node)obj)) {
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        } else {
            // No nodes
            return false;
        }
    }


    /**
     * Removes the complete content range of a node.
     *
     * @param node the node whose content range is to be removed
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean subNodeContentRange(Node node) {
        if (node != null) {
            return sub(node, 0, node, BoundaryPoint.getMaxOffset(node));
        } else {
            // Cannot remove null range...
            return false;
        }
    }


    /**
     * Removes all ranges in the given array from this rangeset.
     *
     * @param ranges a array holding a set of ranges to be removed
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean subAll(Range[] ranges) {
        if (ranges != null) {
            boolean modified = false;
            for (int i = 0; i < ranges.length; i++) {
                if (sub(ranges[i])) {
                    modified = true;
                }
            }
            return modified;
        } else {
            return false;
        }
    }


    /**
     * Removes all ranges in the given collection.
     *
     * @param ranges a collection holding a set of ranges to be removed
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean subAll(Collection ranges) {
        if (ranges != null && !ranges.isEmpty()) {
            boolean modified = false;
            if (ranges instanceof List) {
                List l = (List)ranges;
                for (int i = 0, count = l.size(); i < count; i++) {
                    Object obj = l.get(i);
                    if (obj instanceof Range) {
                        if (sub((Range)obj)) {
                            modified = true;
                        }
                    }
                }
            } else {
                for (Iterator it = ranges.iterator(); it.hasNext();) {
                    Object obj = it.next();
                    if (obj instanceof Range) {
                        if (sub((Range)obj)) {
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        } else {
            return false;
        }
    }


    /**
     * Removes all ranges in the given rangeset.
     *
     * @param ranges a rangeset holding a set of ranges to be removed
     *
     * @return true if this rangeset has been modified by this call
     */
    public boolean subAll(RangeSet ranges) {
        // Subtracting a set from itself is refused, so clear() has to be used to empty a set.
        if (ranges != null && ranges != this) {
            boolean modified = false;
            for (int i = 0, count = ranges.size(); i < count; i++) {
                if (sub(ranges.getRange(i))) {
                    modified = true;
                }
            }
            return modified;
        } else {
            return false;
        }
    }


    /**
     * Determines if this Rangeset is empty,
     * i.e. contains no ranges.
     *
     * @return true, iff this Rangeset contains no ranges
     */
    public boolean isEmpty() {
        return ranges.isEmpty();
    }


    /**
     * Determines if this Rangeset has content
     * , i.e. contains at least one range.
     *
     * @return true, iff this Rangeset has content
     */
    public boolean hasContent() {
        return !ranges.isEmpty();
    }


    /**
     * Returns the number of ranges contained by this rangeset.
     *
     * @return the number of ranges
     */
    public int size() {
        return ranges.size();
    }


    /**
     * Returns the range of this rangeset as indicated by the given index.
     *
     * @param pos the index of the range to return
     *
     * @return the range as indicated by the index, or null if the index is out of bounds
     */
    public Range getRange(int pos) {
        // Out-of-range indexes give null instead of an exception, unlike remove and removeRange,
        // which pass the index straight to the list.
        if (pos >= 0 && pos < ranges.size()) {
            return (Range)ranges.get(pos);
        } else {
            return null;
        }
    }


    /**
     * Returns the first range of this rangeset as specified by getRange(0).
     *
     * @return getRange(0)
     */
    public Range getFirstRange() {
        if (this.ranges.size() > 0) {
            return (Range)ranges.get(0);
        } else {
            return null;
        }
    }


    /**
     * Returns the last range of this rangeset as specified by getRange(size() - 1).
     *
     * @return getRange(size() - 1)
     */
    public Range getLastRange() {
        int count = this.ranges.size();
        if (count > 0) {
            return (Range)ranges.get(count - 1);
        } else {
            return null;
        }
    }


    /**
     * Removes a specified range from this rangeset.
     *
     * @param pos the index of the range to remove.
     */
    public void remove(int pos) {
        ranges.remove(pos);
    }


    /**
     * Removes all ranges from this rangeset whose index is in the given interval.
     *
     * @param fromIndex The index to start with (inclusively).
     * @param toIndex The index to end with (exclusively).
     */
    public void removeRange(int fromIndex, int toIndex) {
        ranges.removeRange(fromIndex, toIndex);
    }


    /**
     * Clears this rangeset.
     */
    public void clear() {
        ranges.clear();
    }


    /**
     * Determines the range holding the specified boundary point in this rangeset.
     *
     * @param boundaryPoint the boundary point to get the range at.
     *
     * @return the range holding the specified boundary point, or null.
     */
    public Range rangeAt(BoundaryPoint boundaryPoint) {
        if (boundaryPoint != null) {
            return rangeAt(boundaryPoint.getContainer(), boundaryPoint.getOffset());
        } else {
            return null;
        }
    }


    /**
     * Determines the range holding the specified position in this rangeset.
     *
     * @param startContainer the node of the position
     * @param startOffset the offset of the position
     *
     * @return the range holding the specified position, or null.
     */
    public Range rangeAt(Node startContainer, int startOffset) {
        Range range = searchRangeAt(0, ranges.size() - 1, startContainer, startOffset);
        return range;
    }


    /**
     * Binary search for the stored range holding the point, ends included. Any unordered
     * comparison makes the whole lookup return null.
     */
    private Range searchRangeAt(int s, int e, Node startContainer, int startOffset) {
        int m;
        Range range;
        while (s <= e) {
            short comp;
            m = (s + e) / 2;
            range = (Range)ranges.get(m);
            comp = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getEndContainer(), range.getEndOffset());
            // A positive result means the point lies after this range's end, so the search moves
            // right.
            if (comp > 0) {
                // Too far right
                s = m + 1;
            } else if (comp >= 0) {
                // Is range's end => return this range
                return range;
            } else if (comp != -32768) {
                comp = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getStartContainer(), range.getStartOffset());
                if (comp >= 0) {
                    // Lies within this range
                    return range;
                } else if (comp != -32768) {
                    // Lies before this range's start and should be left of this range
                    e = m - 1;
                } else {
                    // Not related
                    return null;
                }
            } else {
                // Not related
                return null;
            }
        }
        return null;
    }


    /**
     * Determines if this rangeset contains the given range.
     *
     * @param r the range
     *
     * @return true if this rangeset contains the given range
     */
    public boolean contains(Range r) {
        if (r != null) {
            return contains(r.getStartContainer(), r.getStartOffset(), r.getEndContainer(), r.getEndOffset());
        } else {
            return false;
        }
    }


    /**
     * Determines if this rangeset contains the range as specified by the given boundary points.
     *
     * @param startParent the parent of the range's starting boundary-point
     * @param startOffset the starting offset of the range
     * @param endParent the parent of the range's ending boundary-point
     * @param endOffset the ending offset of the range
     *
     * @return true if a range of this rangeset contains the specified range
     */
    public boolean contains(Node startParent, int startOffset, Node endParent, int endOffset) {
        // The end check only looks at the range holding the start; as stored ranges never touch, a
        // span that also reaches into a later range is not contained.
        Range range = rangeAt(startParent, startOffset);
        return range != null && BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(), endParent, endOffset) >= 0;
    }


    /**
     * Determines if this rangeset contains the given range, optionally tests for identity to be equality.
     *
     * @param r the range
     * @param identity if true, this method returns true on identity of the ranges, i.e. rangeAt(r.getStart) == r. If false this method returns true, if the range at the given range's start equals the given range.
     *
     * @return true if this rangeset contains the given range
     */
    public boolean contains(Range r, boolean identity) {
        if (r != null) {
            Range isRange = rangeAt(r.getStartContainer(), r.getStartOffset());
            if (isRange != null) {
                if (identity) {
                    return (isRange == r);
                } else {
                    // Relies on the equals of the stored Range class; for default entries that is
                    // BoundaryContainer.
                    return isRange.equals(r);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Determines if this rangeset contains a range representing the entire given node.
     *
     * @param node the node
     *
     * @return true if this rangeset contains a range representing the entire given node
     */
    public boolean containsNode(Node node) {
        // node must not be null; a node without a parent gives a null container, and the result
        // then depends on how compareBoundaryPoints treats null.
        Node parent = node.getParentNode();
        int pos = DOMToolkit.indexOf(node);
        return contains(parent, pos, parent, pos + 1);
    }


    /**
     * Determines if this rangeset contains a range representing the entire content of the given node.
     *
     * @param node the node
     *
     * @return true if this rangeset contains a range representing the entire content of the given node
     */
    public boolean containsNodeContent(Node node) {
        return contains(node, 0, node, BoundaryPoint.getMaxOffset(node));
    }


    /**
     * Determines if this rangeset contains the specified boundary point.
     *
     * @param boundaryPoint the boundary point to test for.
     *
     * @return true if this rangeset contains the specified boundary point
     */
    public boolean contains(BoundaryPoint boundaryPoint) {
        return rangeAt(boundaryPoint) != null;
    }


    /**
     * Determines if this rangeset contains the specified position.
     *
     * @param startContainer the node of the position
     * @param startOffset the offset of the position
     *
     * @return true if this rangeset contains the specified position
     */
    public boolean contains(Node startContainer, int startOffset) {
        return rangeAt(startContainer, startOffset) != null;
    }


    /**
     * Determines if this rangeset contains or intersects the given range.
     *
     * @param r the range
     *
     * @return true if this rangeset contains or intersects the given range
     */
    public boolean intersects(Range r) {
        if (r != null) {
            int ns = findNext(r.getStartContainer(), r.getStartOffset(), true);
            int ne = findPrevious(r.getEndContainer(), r.getEndOffset(), true);
            // With excludeNeighbours true, a range that only touches the edge of r does not count,
            // so ranges that only share a boundary point do not intersect.
            return ns >= 0 && ne >= 0 && ns <= ne;
        } else {
            return false;
        }
    }


    /**
     * Determines the range at or after the given position.
     *
     * @param startContainer the node of the position
     * @param startOffset the offset of the position
     * @param excludeNeighbours if true, the edge is excluded
     *
     * @return the range at or after the given position, or null
     *
     * @see #findPrevious
     */
    public Range findNextRange(Node startContainer, int startOffset, boolean excludeNeighbours) {
        int pos = findNext(startContainer, startOffset, excludeNeighbours);
        // Both -1 and Integer.MIN_VALUE are negative, so either gives null.
        if (pos >= 0) {
            return (Range)ranges.get(pos);
        } else {
            return null;
        }
    }


    /**
     * Finds the index of the range at or after the given position.
     *
     * @param startContainer the node of the position
     * @param startOffset the offset of the position
     * @param excludeNeighbours if true, the edge is excluded
     *
     * @return the index of the range at or after the given position, -1 if there is none, or Integer.MIN_VALUE if not related
     *
     * @see #findNext
     */
    public int findNext(Node startContainer, int startOffset, boolean excludeNeighbours) {
        return searchNext(0, ranges.size() - 1, startContainer, startOffset, excludeNeighbours);
    }


    /**
     * Binary search for the first range whose end is at or after the point; with excludeNeighbours
     * a range ending exactly at the point is passed over. Returns -1 when all ranges lie before
     * the point.
     */
    private int searchNext(int s, int e, Node startContainer, int startOffset, boolean excludeNeighbours) {
        int m;
        Range range;
        short g;
        short l;
        while (s <= e) {
            m = (s + e) / 2;
            range = (Range)ranges.get(m);
            l = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getEndContainer(), range.getEndOffset());
            // The point is not past this range's end, so it is inside this range or to the left of
            // it.
            if (!(l > 0 || (l == 0 && excludeNeighbours))) {
                if (l >= 0) {
                    return m;
                } else if (l != -32768) {
                    g = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getStartContainer(), range.getStartOffset());
                    if (g >= 0) {
                        return m;
                    } else {
                        if (g != -32768) {
                            // The point lies before this range's start; if the previous range also
                            // ends before the point, this range is the next one, otherwise search
                            // on the left.
                            if (m > 0) {
                                range = (Range)ranges.get(m - 1);
                                g = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getEndContainer(), range.getEndOffset());
                                if (!(g > 0 || (g == 0 && excludeNeighbours))) {
                                    if (g != -32768) {
                                        e = m - 1;
                                    } else {
                                        return Integer.MIN_VALUE;
                                    }
                                } else {
                                    return m;
                                }
                            } else {
                                // Before the first range, so the first range is the next one.
                                return 0;
                            }
                        } else {
                            return Integer.MIN_VALUE;
                        }
                    }
                } else {
                    return Integer.MIN_VALUE;
                }
            } else if (m < ranges.size() - 1) {
                range = (Range)ranges.get(m + 1);
                g = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getStartContainer(), range.getStartOffset());
                if (g <= 0) {
                    if (g != -32768) {
                        return m + 1;
                    } else {
                        return Integer.MIN_VALUE;
                    }
                } else {
                    s = m + 1;
                }
            } else {
                // Past the end of the last range, so nothing follows; the -1 below is returned.
                break;
            }
        }
        return -1;
    }


    /**
     * Determines the range at or before the given position.
     *
     * @param startContainer the node of the position
     * @param startOffset the offset of the position
     * @param excludeNeighbours if true, the edge is excluded
     *
     * @return the range at or before the given position, or null
     *
     * @see #findPrevious
     */
    public Range findPreviousRange(Node startContainer, int startOffset, boolean excludeNeighbours) {
        int pos = findPrevious(startContainer, startOffset, excludeNeighbours);
        // Both -1 and Integer.MIN_VALUE are negative, so either gives null.
        if (pos >= 0) {
            return (Range)ranges.get(pos);
        } else {
            return null;
        }
    }


    /**
     * Finds the index of the range at or before the given position.
     *
     * @param startContainer the node of the position
     * @param startOffset the offset of the position
     * @param excludeNeighbours if true, the edge is excluded
     *
     * @return the index of the range at or before the given position, -1 if there is none, or Integer.MIN_VALUE if not related
     *
     * @see #findNext
     */
    public int findPrevious(Node startContainer, int startOffset, boolean excludeNeighbours) {
        return searchPrevious(0, ranges.size() - 1, startContainer, startOffset, excludeNeighbours);
    }


    /**
     * Mirror of searchNext: the last range whose start is at or before the point, where with
     * excludeNeighbours a range starting exactly at the point does not count. Returns -1 when all
     * ranges lie after the point.
     */
    private int searchPrevious(int s, int e, Node startContainer, int startOffset, boolean excludeNeighbours) {
        int m;
        Range range;
        short g;
        short l;
        while (s <= e) {
            m = (s + e) / 2;
            range = (Range)ranges.get(m);
            g = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getEndContainer(), range.getEndOffset());
            // g <= 0: the point is not after this range's end, so it is in it or further left.
            if (g <= 0) {
                // Here g is exactly 0, the point being this range's end.
                if (g >= 0) {
                    return m;
                } else if (g != -32768) {
                    l = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getStartContainer(), range.getStartOffset());
                    if (!(l < 0 || (l == 0 && excludeNeighbours))) {
                        return m;
                    } else {
                        if (l != -32768) {
                            if (m > 0) {
                                range = (Range)ranges.get(m - 1);
                                l = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getEndContainer(), range.getEndOffset());
                                // The previous range reaches the point, so it is the answer;
                                // otherwise the point lies in the gap to its left or further, and
                                // the search goes on in the left half.
                                if (l >= 0) {
                                    return m - 1;
                                } else if (l != -32768) {
                                    e = m - 1;
                                } else {
                                    return Integer.MIN_VALUE;
                                }
                            } else {
                                // Before the first range there is nothing before the point.
                                return -1;
                            }
                        } else {
                            return Integer.MIN_VALUE;
                        }
                    }
                } else {
                    return Integer.MIN_VALUE;
                }
            } else if (m < ranges.size() - 1) {
                range = (Range)ranges.get(m + 1);
                g = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getStartContainer(), range.getStartOffset());
                // The following range also starts at or before the point, so the answer lies
                // further right.
                if (!(g < 0 || (g == 0 && excludeNeighbours))) {
                    s = m + 1;
                } else {
                    if (g != -32768) {
                        return m;
                    } else {
                        return Integer.MIN_VALUE;
                    }
                }
            } else {
                // After the end of the last range, so the last range is the previous one.
                return ranges.size() - 1;
            }
        }
        return -1;
    }


    /**
     * Creates a new range for element creation. Subclasses may override this method. By default, a new BoundaryContainer instance is returned.
     *
     * @return a new <code>Range</code> instance
     */
    protected Range createNewRange(Node startContainer, int startOffset, Node endContainer, int endOffset) {
        return new BoundaryContainer(startContainer, startOffset, endContainer, endOffset);
    }


    /**
     * Converts this rangeset to an array of ranges.
     *
     * @return an array of ranges equals to this rangeset, or null if it is empty.
     */
    public Range[] toArray() {
        int count = ranges.size();
        if (count > 0) {
            // Note that an empty set gives null, not an empty array.
            return (Range[])ranges.toArray(new Range[count]);
        } else {
            return null;
        }
    }


    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof RangeSet) {
            // Equal when the stored ranges are pairwise equal in order, so the result depends on
            // the equals of the stored Range class.
            return ranges.equals(((RangeSet)o).ranges);
        } else {
            return false;
        }
    }


    public int hashCode() {
        return ranges.hashCode();
    }


    public String toString() {
        return ranges.toString();
    }


    // Exposes the protected ArrayList.removeRange
    static class ArrayListExt extends ArrayList {
        /**
         * ArrayList.removeRange is protected; making it public here lets RangeSet drop several
         * stored ranges with one call.
         */
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }
}
