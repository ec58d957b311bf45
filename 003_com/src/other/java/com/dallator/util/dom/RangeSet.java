/*
 * Keeps a set of DOM ranges as a raw list held in document order, so that every lookup is a binary
 * search built on DomPosition.compare. The code treats a positive compare result as the first
 * position lying after the second, and Short.MIN_VALUE as two positions that cannot be ordered;
 * that result becomes INVALID_INDEX, null or false. insertRange and removeRange locate their span
 * of stored ranges with findIndex on the start boundary and findIndexAt on the end boundary. They
 * then grow, merge, insert, trim, split or drop entries. New entries come from createRange unless
 * a caller asks for its own Range object to be kept.
 */
package com.dallator.util.dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Stores DOM ranges in a way that overlaps and redundancies are removed.
 */
public class RangeSet {
  /**
   * Returned by the index searches when DomPosition.compare cannot order two positions; kept apart
   * from -1, which means no stored range fits. Being negative, it also fails every index >= 0
   * test.
   */
  public static final int INVALID_INDEX = Integer.MIN_VALUE;

  /**
   * Stored in document order, which every binary search below relies on; the list is raw, so each
   * read casts to Range.
   */
  private RangeStore ranges = new RangeStore();

  public RangeSet() {
  }

  /**
   * A null range leaves the set empty, because addRange ignores it.
   */
  public RangeSet(Range range) {
    addRange(range);
  }

  /**
   * A null array adds nothing; null elements are skipped one by one.
   */
  public RangeSet(Range[] rangeArray) {
    addRanges(rangeArray);
  }

  // ---------------------------------------------------------------------- //
  // Range selection
  //

  public boolean addRange(Node startNode, int startOffset, Node endNode, int endOffset) {
    // Boundaries are copied into a new range from createRange when nothing stored is met. Returns
    // true only when the set changed: a new entry, a stored range grown, or several merged into
    // one.
    return insertRange(startNode, startOffset, endNode, endOffset, null);
  }

  public boolean addRange(Range range) {
    if (range != null) {
      // The caller's Range object is never stored here; only its four boundary values are used.
      return insertRange(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), null);
    } else {
      return false;
    }
  }

  public boolean addRangeKeeping(Range range, boolean keepRange) {
    if (range != null) {
      // With keepRange set, the caller's object itself is inserted when it meets no stored range.
      // Later merges and removals then call setStart and setEnd on it, and changes the caller
      // makes to it change the set. When it does meet stored ranges, only its boundaries are
      // merged in.
      return insertRange(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), keepRange ? range : null);
    } else {
      return false;
    }
  }

  private boolean insertRange(Node startNode, int startOffset, Node endNode, int endOffset, Range range) {
    // firstStart is the first stored range whose end is at or after the new start, so a range
    // ending exactly there counts as met. A value of -1 means the new start lies after every
    // stored range.
    int firstStart = findIndex(startNode, startOffset, false);
    if (firstStart == INVALID_INDEX) {
      return false;
    }

    // lastEnd comes from findIndexAt on the new end; -1 means the search ran off the front of the
    // list. Either search failing to order positions makes the add fail with no change.
    int lastEnd = findIndexAt(endNode, endOffset, false);
    if (lastEnd == INVALID_INDEX) {
      return false;
    }

    // firstStart <= lastEnd is treated as the new range meeting stored ranges firstStart..lastEnd,
    // touching included. Example: stored [t:0,t:3] plus [t:3,t:5] gives firstStart 0 (the end
    // equals the start) and lastEnd 0, so that one range grows to [t:0,t:5].
    if (firstStart != -1 && lastEnd != -1 && firstStart <= lastEnd) {
      if (firstStart == lastEnd) {
        Range r = (Range) ranges.get(firstStart);

        // Only one range is met: it grows outward wherever the new range passes it. The result
        // stays false when the new range lies inside it.
        short diff1 = DomPosition.compare(r.getStartContainer(), r.getStartOffset(), startNode, startOffset);
        if (diff1 == Short.MIN_VALUE) {
          return false;
        }

        short diff2 = DomPosition.compare(endNode, endOffset, r.getEndContainer(), r.getEndOffset());
        if (diff2 == Short.MIN_VALUE) {
          return false;
        }

        boolean result = false;
        if (diff1 > 0) {
          r.setStart(startNode, startOffset);
          result = true;
        }
        if (diff2 > 0) {
          r.setEnd(endNode, endOffset);
          result = true;
        }
        return result;
      } else {
        // Overlap: merge ranges
        Range r1 = (Range) ranges.get(firstStart);
        // Several ranges are met: r1 absorbs the new range and everything up to r2, taking the
        // earlier start and the later end.
        short diff1 = DomPosition.compare(r1.getStartContainer(), r1.getStartOffset(), startNode, startOffset);
        if (diff1 == Short.MIN_VALUE) {
          return false;
        }

        Range r2 = (Range) ranges.get(lastEnd);
        short diff2 = DomPosition.compare(endNode, endOffset, r2.getEndContainer(), r2.getEndOffset());
        if (diff2 == Short.MIN_VALUE) {
          return false;
        }

        if (diff1 > 0) {
          r1.setStart(startNode, startOffset);
        }

        // A new end at or beyond r2's end wins; otherwise r2's end is kept, since r2 reaches
        // further.
        if (diff2 >= 0) {
          r1.setEnd(endNode, endOffset);
        } else {
          r1.setEnd(r2.getEndContainer(), r2.getEndOffset());
        }

        // ArrayList.removeRange excludes toIndex, so lastEnd + 1 drops every merged range after r1
        // up to and including r2. Example: firstStart 1 and lastEnd 3 remove indices 2 and 3.
        ranges.removeRange(firstStart + 1, lastEnd + 1);
        return true;
      }
    } else {
      // No stored range is met. A collapsed range is refused here, and the test compares the two
      // nodes by reference.
      if (startNode == endNode && startOffset == endOffset) {
        return false;
      } else {
        // Both searches return -1 on an empty set, where the range becomes the only entry.
        if (firstStart == -1 && lastEnd == -1) {
          if (range != null) {
            ranges.add(range);
          } else {
            ranges.add(createRange(startNode, startOffset, endNode, endOffset));
          }
          return true;
        } else {
          // The new start is after every stored range, so appending keeps document order.
          if (firstStart == -1) {
            if (range != null) {
              ranges.add(range);
            } else {
              ranges.add(createRange(startNode, startOffset, endNode, endOffset));
            }
            return true;
          } else {
            // The new end falls before the stored ranges, so the new range goes to the front.
            if (lastEnd == -1) {
              if (range != null) {
                ranges.add(0, range);
              } else {
                ranges.add(0, createRange(startNode, startOffset, endNode, endOffset));
              }
              return true;
            } else {
              // The range sits in the gap before firstStart. Example: stored [t:0,t:2] and
              // [t:6,t:8] plus [t:3,t:4] gives firstStart 1 and lastEnd 0, so it is inserted at
              // index 1.
              if (range != null) {
                ranges.add(firstStart, range);
              } else {
                ranges.add(firstStart, createRange(startNode, startOffset, endNode, endOffset));
              }
              return true;
            }
          }
        }
      }
    }
  }

  public boolean selectNode(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        // In DOM range terms, (parent, index) to (parent, index + 1) spans the single child at the
        // offset NodeUtils.getIndex returns. A node without a parent cannot be selected.
        int index = NodeUtils.getIndex(node);
        return addRange(parent, index, parent, index + 1);
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean selectNodes(Collection nodes) {
    if (nodes != null && !nodes.isEmpty()) {
      boolean result = false;
      // Lists are read by index and other collections by iterator. Elements that are not Nodes are
      // skipped, and the result is true if any selection changed the set.
      if (nodes instanceof List) {
        List nodeList = (List) nodes;
        int n = nodeList.size();
        for (int i = 0; i < n; i++) {
          Object element = nodeList.get(i);
          if (element instanceof Node) {
            if (selectNode((Node) element)) {
              result = true;
            }
          }
        }
      } else {
        for (Iterator it = nodes.iterator(); it.hasNext();) {
          Object element = it.next();
          if (element instanceof Node) {
            if (selectNode((Node) element)) {
              result = true;
            }
          }
        }
      }
      return result;
    } else {
      return false;
    }
  }

  public boolean selectNodeContents(Node node) {
    if (node != null) {
      // Spans from offset 0 to DomPosition.nodeLength, inside the node itself rather than around
      // it as selectNode does.
      return addRange(node, 0, node, DomPosition.nodeLength(node));
    } else {
      return false;
    }
  }

  public boolean addRanges(Range[] rangeArray) {
    if (rangeArray != null) {
      boolean result = false;
      // Null elements are skipped, because addRange returns false for them.
      for (int i = 0, n = rangeArray.length; i < n; i++) {
        Range range = rangeArray[i];
        if (addRange(range)) {
          result = true;
        }
      }
      return result;
    } else {
      return false;
    }

  }

  public boolean addRangeCollection(Collection ranges) {
    if (ranges != null && !ranges.isEmpty()) {
      boolean result = false;
      // Same walk as selectNodes; elements that are not Ranges are skipped.
      if (ranges instanceof List) {
        List rangeList = (List) ranges;
        int n = rangeList.size();
        for (int i = 0; i < n; i++) {
          Object element = rangeList.get(i);
          if (element instanceof Range) {
            if (addRange((Range) element)) {
              result = true;
            }
          }
        }
      } else {
        for (Iterator it = ranges.iterator(); it.hasNext();) {
          Object element = it.next();
          if (element instanceof Range) {
            if (addRange((Range) element)) {
              result = true;
            }
          }
        }
      }
      return result;
    } else {
      return false;
    }
  }

  public boolean addAllFrom(RangeSet rangeSet) {
    // Adding the set to itself returns false and changes nothing.
    if (rangeSet != null && rangeSet != this) {
      boolean result = false;
      // Ranges are merged in one at a time, so the result can hold fewer entries than the two sets
      // together.
      for (int i = 0, n = rangeSet.size(); i < n; i++) {
        if (addRange(rangeSet.getRange(i))) {
          result = true;
        }
      }
      return result;
    } else {
      return false;
    }
  }

  // ---------------------------------------------------------------------- //
  // Range removal
  //


  public boolean removeRange(Node startNode, int startOffset, Node endNode, int endOffset) {
    // Same span search as insertRange, with boundaries included. INVALID_INDEX is negative and
    // fails the >= 0 test below, so an unorderable position removes nothing.
    int firstStart = findIndex(startNode, startOffset, false);
    int lastEnd = findIndexAt(endNode, endOffset, false);

    if (firstStart >= 0 && lastEnd >= 0) {
      Range r1, r2;
      int diff = lastEnd - firstStart;

      if (diff == 0) {
        // Only intersected one range: we should check if we split it.
        Range r = (Range) ranges.get(firstStart);
        // diff1 > 0 means the removal starts after r's start; diff2 >= 0 means it ends at or after
        // r's end.
        short diff1 = DomPosition.compare(startNode, startOffset, r.getStartContainer(), r.getStartOffset());
        short diff2 = DomPosition.compare(endNode, endOffset, r.getEndContainer(), r.getEndOffset());

        if (diff1 > 0) {
          // start position is in the middle of the range
          if (diff2 >= 0) {
            // we go from the middle of the range to the end of the range,
            // so shorten it to end at start.
            if (startNode != endNode || startOffset != endOffset) {
              // but if we're selecting the precise same interval,
              // we don't want to shorten to zero-length :-)
              r.setEnd(startNode, startOffset);
              return true;
            }
            else {
              return false;
            }
          } else {
            if (diff2 != Short.MIN_VALUE) {
              if (startNode != endNode || startOffset != endOffset) {
                // we will be splitting this range, but only if we're really,
                // really going to delete something.. :-)
                Range r3 = createRange(endNode, endOffset, r.getEndContainer(), r.getEndOffset());
                // r3 was built from r's old end before this call shortens r. Example: r [t:0,t:10]
                // minus [t:3,t:5] leaves [t:0,t:3] and r3 [t:5,t:10].
                r.setEnd(startNode, startOffset);
                // Inserted right after r, so the list stays in document order.
                ranges.add(firstStart + 1, r3);
                return true;
              } else {
                // we're selecting the same precise range,
                // so don't remove anything.
                return false;
              }
            } else {
              return false;
            }
          }
        } else if (diff1 == Short.MIN_VALUE) {
          return false;
        } else {
          // the start position is at the beginning of the range or before.
          if (diff2 >= 0) {
            // we're removing the entire range
            ranges.remove(firstStart);
            return true;
          } else if (diff2 != Short.MIN_VALUE) {
            if (startNode != endNode || startOffset != endOffset) {
              // the range now starts at the end position, but only if
              // something is really removed.
              r.setStart(endNode, endOffset);
              return true;
            } else {
              return false;
            }
          } else {
            return false;
          }
        }
      } else if (diff > 0){
        // The removal meets ranges firstStart..lastEnd. r1 and r2 may be trimmed, and every range
        // between them is dropped.
        r1 = (Range) ranges.get(firstStart);
        r2 = (Range) ranges.get(lastEnd);

        short startDiff = DomPosition.compare(startNode, startOffset, r1.getStartContainer(), r1.getStartOffset());
        short endDiff = DomPosition.compare(endNode, endOffset, r2.getEndContainer(), r2.getEndOffset());

        // Any unorderable comparison leaves the set untouched, since nothing has been changed yet.
        if (startDiff == Short.MIN_VALUE || endDiff == Short.MIN_VALUE) {
          return false;
        }

        // change the endpoint of the last intersected range.
        if (endDiff >= 0) {
          // Work runs from the highest index down, so each removal leaves the lower indices still
          // needed unchanged. Removing r1 first would shift lastEnd.
          ranges.remove(lastEnd);
        } else {
          r2.setStart(endNode, endOffset);
        }

        // remove intermediate ranges.
        if (diff > 1) {
          // toIndex lastEnd is exclusive, so only ranges strictly between r1 and r2 go. Example:
          // firstStart 0 and lastEnd 3 remove indices 1 and 2.
          ranges.removeRange(firstStart + 1, lastEnd);
        }

        // change the end point of the first intersected range.
        if (startDiff > 0) {
          // startDiff > 0 means the removal starts inside r1, so r1 keeps the part before it;
          // otherwise r1 is fully covered and is removed.
          r1.setEnd(startNode, startOffset);
        } else {
          ranges.remove(firstStart);
        }

        return true;
      } else {
        // diff < 0.
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean removeRange(Range range) {
    if (range != null) {
      return removeRange(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
    } else {
      return false;
    }
  }

  public boolean removeNode(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        // Removes the same single-child span that selectNode adds, also when that span has since
        // been merged into a larger range.
        int index = NodeUtils.getIndex(node);
        return removeRange(parent, index, parent, index + 1);
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean removeNodes(Collection nodes) {
    if (nodes != null && !nodes.isEmpty()) {
      boolean result = false;
      // Same walk as selectNodes; elements that are not Nodes are skipped.
      if (nodes instanceof List) {
        List nodeList = (List) nodes;
        int n = nodeList.size();
        for (int i = 0; i < n; i++) {
          Object element = nodeList.get(i);
          if (element instanceof Node) {
            if (removeNode((Node) element)) {
              result = true;
            }
          }
        }
      } else {
        for (Iterator it = nodes.iterator(); it.hasNext();) {
          Object element = it.next();
          if (element instanceof Node) {
            if (removeNode((Node) element)) {
              result = true;
            }
          }
        }
      }
      return result;
    } else {
      return false;
    }
  }

  public boolean removeNodeContents(Node node) {
    if (node != null) {
      // Mirrors selectNodeContents, from offset 0 to DomPosition.nodeLength.
      return removeRange(node, 0, node, DomPosition.nodeLength(node));
    } else {
      return false;
    }
  }

  public boolean removeRanges(Range[] rangeArray) {
    if (rangeArray != null) {
      boolean result = false;
      for (int i = 0, n = rangeArray.length; i < n; i++) {
        Range range = rangeArray[i];
        if (removeRange(range)) {
          result = true;
        }
      }
      return result;
    } else {
      return false;
    }

  }

  public boolean removeRangeCollection(Collection ranges) {
    if (ranges != null && !ranges.isEmpty()) {
      boolean result = false;
      if (ranges instanceof List) {
        List rangeList = (List) ranges;
        int n = rangeList.size();
        for (int i = 0; i < n; i++) {
          Object element = rangeList.get(i);
          if (element instanceof Range) {
            if (removeRange((Range) element)) {
              result = true;
            }
          }
        }
      } else {
        for (Iterator it = ranges.iterator(); it.hasNext();) {
          Object element = it.next();
          if (element instanceof Range) {
            if (removeRange((Range) element)) {
              result = true;
            }
          }
        }
      }
      return result;
    } else {
      return false;
    }
  }

  public boolean removeAllFrom(RangeSet rangeSet) {
    // Removing the set from itself returns false and changes nothing.
    if (rangeSet != null && rangeSet != this) {
      boolean result = false;
      for (int i = 0, n = rangeSet.size(); i < n; i++) {
        if (removeRange(rangeSet.getRange(i))) {
          result = true;
        }
      }
      return result;
    } else {
      return false;
    }
  }

  // ---------------------------------------------------------------------- //
  // Interface
  //

  public int size() {
    // Counts stored ranges after merging and splitting, not the number of ranges added.
    return ranges.size();
  }

  public boolean isEmpty() {
    return ranges.isEmpty();
  }

  public boolean hasRanges() {
    return !ranges.isEmpty();
  }

  public Range getRange(int index) {
    // An out-of-range index gives null rather than an exception.
    if (index >= 0 && index < ranges.size()) {
      return (Range) ranges.get(index);
    } else {
      return null;
    }
  }

  public Range getFirstRange() {
    if (ranges.size() > 0) {
      return (Range) ranges.get(0);
    } else {
      return null;
    }
  }

  public Range getLastRange() {
    int n = ranges.size();
    if (n > 0) {
      return (Range) ranges.get(n - 1);
    } else {
      return null;
    }
  }

  public void removeAt(int index) {
    // Bypasses all merging logic; a bad index throws IndexOutOfBoundsException, unlike getRange.
    ranges.remove(index);
  }

  public void removeSpan(int start, int end) {
    // end is exclusive, as in ArrayList.removeRange.
    ranges.removeRange(start, end);
  }

  public void clear() {
    ranges.clear();
  }

  public Range getRangeAtPosition(DomPosition position) {
    if (position != null) {
      return findRange(position.getContainer(), position.getOffset());
    } else {
      return null;
    }
  }

  public Range findRange(Node node, int offset) {
    // Finds the stored range that contains the point, with both boundaries included, or returns
    // null.
    return searchRange(0, ranges.size() - 1, node, offset);
  }

  private Range searchRange(int firstIndex, int lastIndex, Node node, int offset) {
    while (firstIndex <= lastIndex) {
      int index = (firstIndex + lastIndex) / 2;
      Range r = (Range) ranges.get(index);

      // Past r's end means search right; exactly at r's end means r contains the point.
      short diff = DomPosition.compare(node, offset, r.getEndContainer(), r.getEndOffset());
      if (diff > 0) {
        firstIndex = index + 1;
        continue;
      } else if (diff >= 0) {
        return r;
      } else if (diff == Short.MIN_VALUE) {
        return null;
      }

      diff = DomPosition.compare(node, offset, r.getStartContainer(), r.getStartOffset());
      // Before r's end and at or after its start means inside r; before its start means search
      // left.
      if (diff >= 0) {
        return r;
      } else if (diff == Short.MIN_VALUE) {
        return null;
      }

      lastIndex = index - 1;
    }
    return null;
  }

  public boolean containsRange(Range range) {
    if (range != null) {
      return containsBoundaries(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
    } else {
      return false;
    }
  }

  public boolean containsBoundaries(Node startNode, int startOffset, Node endNode, int endOffset) {
    // The end boundary is checked only against the one range holding the start, so both boundaries
    // must lie in the same stored range.
    Range r = findRange(startNode, startOffset);
    return (r != null) && (DomPosition.compare(r.getEndContainer(), r.getEndOffset(), endNode, endOffset) >= 0);
  }

  public boolean hasSameRange(Range range, boolean okNodesAreIdentical) {
    if (range != null) {
      Range r = findRange(range.getStartContainer(), range.getStartOffset());
      if (r != null) {
        // With okNodesAreIdentical set, only the very object found counts; otherwise the stored
        // Range's equals decides.
        if (okNodesAreIdentical) {
          return (r == range);
        } else {
          return r.equals(range);
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean containsNode(Node node) {
    // Tests the same single-child span that selectNode adds.
    Node parent = node.getParentNode();
    int index = NodeUtils.getIndex(node);
    return containsBoundaries(parent, index, parent, index + 1);
  }

  public boolean containsNodeContents(Node node) {
    return containsBoundaries(node, 0, node, DomPosition.nodeLength(node));
  }

  public boolean containsPosition(DomPosition position) {
    return (getRangeAtPosition(position) != null);
  }

  public boolean containsPoint(Node node, int offset) {
    return (findRange(node, offset) != null);
  }

  public boolean overlapsRange(Range range) {
    if (range != null) {
      // Both searches exclude boundaries, so merely touching does not count. Example: stored
      // [t:0,t:3] and range [t:3,t:5] give start -1, so the result is false.
      int start = findIndex(range.getStartContainer(), range.getStartOffset(), true);
      int end = findIndexAt(range.getEndContainer(), range.getEndOffset(), true);
      return (start >= 0 && end >= 0 && start <= end);
    } else {
      return false;
    }
  }

  public Range getRangeAt(Node node, int offset, boolean boundaryExclusive) {
    // The index may point at the first range after a gap, so the returned range need not contain
    // the position.
    int index = findIndex(node, offset, boundaryExclusive);
    if (index >= 0) {
      return (Range) ranges.get(index);
    } else {
      return null;
    }
  }

  public int findIndex(Node node, int offset, boolean boundaryExclusive) {
    // Returns the first stored range whose end is at or after the position (strictly after when
    // boundaryExclusive): the range containing it, or the next one. Returns -1 when none remains,
    // including on an empty set.
    return searchIndex(0, ranges.size() - 1, node, offset, boundaryExclusive);
  }

  private int searchIndex(int firstIndex, int lastIndex, Node node, int offset, boolean boundaryExclusive) {
    while (firstIndex <= lastIndex) {
      int index = (firstIndex + lastIndex) / 2;
      Range r = (Range) ranges.get(index);

      short diff1 = DomPosition.compare(node, offset, r.getEndContainer(), r.getEndOffset());
      // The position is past r's end, or exactly at it when the boundary is excluded, so the next
      // range decides.
      if (diff1 > 0 || (diff1 == 0 && boundaryExclusive)) {
        if (index < ranges.size() - 1) {
          Range r2 = (Range) ranges.get(index + 1);
          short diff2 = DomPosition.compare(node, offset, r2.getStartContainer(), r2.getStartOffset());
          // Past the next range's start too means keep searching right; otherwise the position
          // lies in the gap or at the next start, so index + 1.
          if (diff2 > 0) {
            firstIndex = index + 1;
            continue;
          } else if (diff2 == Short.MIN_VALUE) {
            return INVALID_INDEX;
          } else {
            return index + 1;  // start of the next range
          }
        } else {
          // Past the last range: no stored range ends after the position.
          return -1;
        }
      } else if (diff1 < 0) {
        if (diff1 == Short.MIN_VALUE) {
          return INVALID_INDEX;
        }

        short diff2 = DomPosition.compare(node, offset, r.getStartContainer(), r.getStartOffset());
        if (diff2 < 0) {
          if (diff2 == Short.MIN_VALUE) {
            return INVALID_INDEX;
          }

          if (index > 0) {
            // can be before this interval: the index is clearly at least less than that of this interval:
            Range r2 = (Range) ranges.get(index - 1);
            // Before r's start: if the previous range still reaches the position, the answer lies
            // further left; otherwise the position sits in the gap just before r.
            short diff3 = DomPosition.compare(node, offset, r2.getEndContainer(), r2.getEndOffset());
            if (diff3 <= 0 && (diff3 != 0 || !boundaryExclusive)) {
              if (diff3 == Short.MIN_VALUE) {
                return INVALID_INDEX;
              } else {
                lastIndex = index - 1;
                continue;
              }
            } else {
              return index;
            }
          } else {
            return 0;
          }
        } else {
          // it is within this interval.
          return index;
        }
      } else {
        // Exactly at r's end, with boundaries included.
        return index;
      }
    }
    return -1;
  }

  public Range findRangeAt(Node node, int offset, boolean boundaryExclusive) {
    int index = findIndexAt(node, offset, boundaryExclusive);
    if (index >= 0) {
      return (Range) ranges.get(index);
    } else {
      return null;
    }
  }

  public int findIndexAt(Node node, int offset, boolean boundaryExclusive) {
    // Binary search from the start side, used for end boundaries. It can return INVALID_INDEX when
    // positions cannot be ordered.
    return searchIndexFrom(0, ranges.size() - 1, node, offset, boundaryExclusive);
  }

  private int searchIndexFrom(int firstIndex, int lastIndex, Node node, int offset, boolean boundaryExclusive) {
    while (firstIndex <= lastIndex) {
      int index = (firstIndex + lastIndex) / 2;
      Range r = (Range) ranges.get(index);

      short diff1 = DomPosition.compare(node, offset, r.getEndContainer(), r.getEndOffset());
      if (diff1 > 0) {
        if (index < ranges.size() - 1) {
          Range r2 = (Range) ranges.get(index + 1);
          short diff2 = DomPosition.compare(node, offset, r2.getStartContainer(), r2.getStartOffset());
          // Past r's end: if the position has reached the next range's start, search right;
          // otherwise it lies in the gap after r, so r is returned.
          if (diff2 >= 0 && (diff2 != 0 || !boundaryExclusive)) {
            firstIndex = index + 1;
            continue;
          } else if (diff2 == Short.MIN_VALUE) {
            return INVALID_INDEX;
          } else {
            return index;
          }
        } else {
          // Past the last range's end, the last range is returned.
          return ranges.size() - 1;
        }
      } else if (diff1 >= 0) {
        return index;
      } else if (diff1 == Short.MIN_VALUE) {
        return INVALID_INDEX;
      } else {
        short diff2 = DomPosition.compare(node, offset, r.getStartContainer(), r.getStartOffset());
        if (diff2 >= 0 && (diff2 != 0 || !boundaryExclusive)) {
          return index;
        } else if (diff2 == Short.MIN_VALUE) {
          return INVALID_INDEX;
        }

        if (index > 0) {
          // can be before this interval: the index is clearly at least less than that of this interval:
          Range r2 = (Range) ranges.get(index - 1);
          short diff3 = DomPosition.compare(node, offset, r2.getEndContainer(), r2.getEndOffset());
          if (diff3 >= 0) {
            return index - 1;
          } else if (diff3 == Short.MIN_VALUE) {
            return INVALID_INDEX;
          } else {
            lastIndex = index - 1;
            continue;
          }
        } else {
          // Before the start of the range at index 0, the position precedes the list.
          return -1;
        }
      }
    }
    return -1;
  }

  // ---------------------------------------------------------------------- //
  // Conversion
  //

  protected Range createRange(Node startNode, int startOffset, Node endNode, int endOffset) {
    // Protected, so a subclass can choose the Range type of new entries; here each is a LazyRange
    // built from the four boundaries.
    return new LazyRange(startNode, startOffset, endNode, endOffset);
  }

  public Range[] toRangeArray() {
    int n = ranges.size();
    if (n > 0) {
      // An empty set gives null, not an empty array. The array holds the stored Range objects
      // themselves, so changing them changes the set.
      return (Range[]) ranges.toArray(new Range[n]);
    } else {
      return null;
    }
  }

  // ---------------------------------------------------------------------- //
  // Object overrides
  //

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof RangeSet) {
      // Equal when both lists hold equal ranges in the same order, as judged by each Range's
      // equals.
      return ranges.equals(((RangeSet)obj).ranges);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Taken from the same list as equals, so equal sets hash alike.
    return ranges.hashCode();
  }

  @Override
  public String toString() {
    return ranges.toString();
  }


  // ---------------------------------------------------------------------- //
  // Implementation
  //

  static class RangeStore extends ArrayList {
    /**
     * ArrayList.removeRange is protected; this override widens it to public so RangeSet, which
     * does not extend ArrayList, can drop an index span in one call, with toIndex exclusive.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex) {
      super.removeRange(fromIndex, toIndex);
    }
  }
}
