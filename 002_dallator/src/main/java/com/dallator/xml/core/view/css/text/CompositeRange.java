package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Range made of consecutive child sequences; offsets[i] holds the end offset of child i, e.g.
 * child lengths 3, 0, 5 give 3, 3, 8.
 */
public class CompositeRange extends AbstractViewSequence {

  //  Each child's end offset, rebuilt lazily when dirty.
  private int[] offsets;

  //  Sequences representing each child.
  //  Initialized by client.
  AbstractViewSequence[] children;

  //  Number of used entries in children.
  int count = 0;

  //  Offset array needs rebuilding.
  boolean dirty = true;

  public CompositeRange() {
  }

  @Override
  public void invalidate() {
    // Marks the offsets for rebuild; children are not invalidated.
    dirty = true;
  }

  /**
   * Only the first count entries of children are used; the array may be longer.
   */
  void setChildren(AbstractViewSequence[] children, int count) {
    this.children = children;
    this.count = count;
    dirty = true;
  }

  final void refreshIfDirty() {
    if (dirty) {
      rebuildOffsets();
      dirty = false;
    }
  }

  void rebuildOffsets() {
    if (count == 0) {
      children = null;
      offsets = null;
    } else {
      //  Reallocate only if the array is too small or much too large.
      if (offsets == null || offsets.length < count || offsets.length > (count * 2 + 2)) {
        offsets = new int[count + 2];
      }

      int ofs = 0;
      for (int i = 0; i < count; ++i) {
        ofs += children[i].length();
        offsets[i] = ofs;
      }
    }
  }//end rebuildOffsets()

  final int startOffsetOf(int index) {
    // Child 0 starts at 0; any other child starts where the previous one ends.
    return index > 0 ? offsets[index - 1] : 0;
  }

  private int childIndexAt(int offset) {
    refreshIfDirty();

    //  No children: -1; single child or offset in first child: 0
    if (count == 0 || offsets == null) {
      return -1;
    }
    // The binary search returns the first child whose end offset is greater than offset; offsets
    // at or past the total length land on the last child.
    if (count == 1 || offset < offsets[0]) {
      return 0;
    }

    //  Binary search over the remaining children.
    int low = 1;
    int high = count - 1;
    int mid;

    while (low < high) {
      mid = (low + high) >>> 1;
      if (offset >= offsets[mid]) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }

    return low;
  }//end childIndexAt()

  /**
   * Returns the boundary point at the specified index within this range.
   *
   * @param index  Index to return the end point for.
   * @param before  Passed on to the children.
   * @return the requested end point.
   */
  @Override
  BoundaryPoint endPoint(int index, boolean before) {
    // Ends are looked up first in the child containing the index; if that child has none, the
    // start of the next index is used.
    BoundaryPoint result = boundaryAtOrAfter(index, before);

    //  If no end point was found, fall back to the
    //  start point at (index + 1).
    return (result != null)
        ? result
        : boundaryAtOrBefore((index + 1), before);

  }//end endPoint()

  /**
   * Internal support for endpoint requests.
   */
  private BoundaryPoint boundaryAtOrAfter(int offset, boolean before) {

    int child = childIndexAt(offset);

    return (child >= 0)
        ? children[child].endPoint((offset - startOffsetOf(child)), before)
        : null;
  }//end boundaryAtOrAfter()

  /**
   * Returns the boundary point at the specified index within this range.
   *
   * @param index  Index of the start point.
   * @param before  Passed on to the children.
   * @return the requested start point.
   */
  @Override
  BoundaryPoint startPoint(int index, boolean before) {
    // Starts are looked up first in the child containing the index; if that child has none, the
    // end of the previous index is used.
    BoundaryPoint result = boundaryAtOrBefore(index, before);

    //  If no start point was found, fall back to the
    //  end point at (index - 1).
    return (result != null)
        ? result
        : boundaryAtOrAfter((index - 1), before);
  }

  /**
   * Internal support for startpoint requests.
   */
  private BoundaryPoint boundaryAtOrBefore(int offset, boolean before) {

    int child = childIndexAt(offset);

    return (child >= 0)
        ? children[child].startPoint((offset - startOffsetOf(child)), before)
        : null;
  }//end boundaryAtOrBefore()

  /**
   * Returns the offset at which the given boundary point falls within
   * this range, or -32768 if the boundary point is not
   * contained within this range.
   *
   * @param boundaryPoint  The BoundaryPoint to find offset for.
   * @return the offset at which the given boundary point falls within this range
   */
  @Override
  public int offsetOf(BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) {
      //  Use binary search: initialize low to zero (first child),
      //  and high to count.
      refreshIfDirty();

      // With no children every point maps to 0; with one child the child is asked directly.
      switch (count) {
        case 0:
          return 0;
        case 1:
          return children[0].offsetOf(boundaryPoint);
        default:
          int low = 0;
          int high = count;
          int mid;
          do {
            mid = (low + high) >>> 1;
            AbstractViewSequence candidate = children[mid];

            // Binary search by comparing the point with each child's start and visible end; an
            // incomparable point aborts with -32768.
            switch (boundaryPoint.compareTo(candidate.startPoint(0, false))) {
              case -1:
                high = mid;
                continue;
              case 0:
              case 1:
                switch (boundaryPoint.compareTo(candidate.endPoint(candidate.visibleLength(), false))) {
                  case -1:
                  case 0:
                    low = high = mid;
                    continue;
                  case 1:
                    low = mid;
                    continue;
                  default:
                    return -32768;
                }
              default:
                return -32768;
            }
          } while (low < high - 1);
          // Only the child left in low is asked; if it cannot place the point, -32768 is returned.
          int result = children[low].offsetOf(boundaryPoint);
          if (result != -32768) {
            return result + startOffsetOf(low);
          }
      }
    }
    return -32768;
  }//end offsetOf()

  /**
   * Adds the attribute to the given range.
   *
   * @param key  The key to the attribute
   * @param value  The value of the attribute
   * @param start  Begin index of range
   * @param end  End index (exclusive)
   */
  @Override
  public void addAttributeRange(AttributeKey key, Object value, int start, int end) {
    int indexStart = Math.max(0, childIndexAt(start));
    int indexEnd = childIndexAt(end);
    if (end > indexStart) {
      int ofs = startOffsetOf(indexStart);
      for (int i = indexStart; i <= indexEnd; ++i) {
        // Child-relative bounds: the start is clamped to 0 but the end is not clipped, so a child
        // can receive an end past its own length.
        children[i].addAttributeRange(key, value, Math.max(0, start - ofs), end - ofs);
        ofs = offsets[i];
      }
    }
  }

  /**
   * Removes the attribute from the given range.
   *
   * @param key  The key to the attribute
   * @param value  The value of the attribute
   * @param start  Begin index of range
   * @param end  End index (exclusive)
   */
  @Override
  public void removeAttributeRange(AttributeKey key, Object value, int start, int end) {
    int indexStart = Math.max(0, childIndexAt(start));
    int indexEnd = childIndexAt(end);
    if (end > indexStart) {
      int ofs = startOffsetOf(indexStart);
      for (int i = indexStart; i <= indexEnd; ++i) {
        children[i].removeAttributeRange(key, value, Math.max(0, start - ofs), end - ofs);
        ofs = offsets[i];
      }
    }
  }

  /**
   * Clears all attributes applied to this range.
   */
  @Override
  public void clearAttributes() {
    int start = 0, end = length();
    int indexStart = Math.max(0, childIndexAt(start));
    int indexEnd = childIndexAt(end);
    if (end > indexStart) {
      for (int i = indexStart; i <= indexEnd; ++i) {
        children[i].clearAttributes();
      }
    }
  }

  @Override
  char charAtRaw(int i, int end) {
    int idx = childIndexAt(i);
    return children[idx].charAtRaw(i - startOffsetOf(idx), end);
  }

  @Override
  public final int length() {
    refreshIfDirty();
    // The last end offset is the total length.
    return (count > 0) ? offsets[count - 1] :
        0;
  }

  /**
   * Returns the length of the visible characters of this range.
   */
  @Override
  public int visibleLength() {
    refreshIfDirty();
    int len = 0;
    if (count > 0) {
      // Iterates the whole children array, including entries beyond count, skipping nulls.
      for (int i = 0; i < children.length; i++) {
        AbstractViewSequence child = children[i];
        if (child != null) {
          len += child.visibleLength();
        }
      }
    }
    return len;
  }

  @Override
  public ViewCharSequence subView(int startpoint, int endpoint) {
    int childIdx = childIndexAt(startpoint);

    // A span within one child is delegated to that child; spans across children use the generic
    // implementation.
    if ((childIdx >= 0) && (childIdx == childIndexAt(endpoint))) {
      int cofs = startOffsetOf(childIdx);
      return children[childIdx].subView(startpoint - cofs, endpoint - cofs);
    } else {
      return super.subView(startpoint, endpoint);
    }
  }//end subView()

  @Override
  CSSStyleDeclaration styleAtRaw(int index, int end) {
    int idx = childIndexAt(index);
    return children[idx].styleAtRaw(index - startOffsetOf(idx), end);
  }

  @Override
  public void appendTo(StringBuffer target) {
    refreshIfDirty();
    for (int i = 0; i < count; ++i) {
      children[i].appendTo(target);
    }
  }//end appendTo()

  private void appendMarker(StringBuffer target, ArrayList embeddingSpots, int offset, char marker) {
    embeddingSpots.add(new Integer(offset));
    target.append(marker);
  }//end appendMarker()

  @Override
  public void appendTo(StringBuffer target, ArrayList embeddingSpots) {
    refreshIfDirty();
    for (int i = 0; i < count; ++i) {
      if (children[i] instanceof WeakViewSequence) {
        BoxView box = (BoxView)((WeakViewSequence)children[i]).boxView();
        // Only normal-flow boxes are appended; for bidi embed or override they are wrapped in
        // embedding characters, and each marker offset is recorded in embeddingSpots.
        if (box.isNormalFlow()) {
          short uniBidi = box.getCSSNumericalStringValue("unicode-bidi");
          int spot = -1;
          if ((uniBidi == 361)
              || (uniBidi == 362)) {
            // mark with embedding characters
            spot = target.length();
            int marker;
            // 8234/8235 are LRE/RLE and 8237/8238 are LRO/RLO, picked by the box direction.
            if (uniBidi == 361) {
              // LRE / RLE
              marker = box.isLeftToRightDirection() ? 8234 :
                  8235;
            } else {
              // LRO / RLO
              marker = box.isLeftToRightDirection() ? 8237 :
                  8238;
            }
            appendMarker(target, embeddingSpots, spot, (char)marker);
          }
          children[i].appendTo(target, embeddingSpots);
          if (spot >= 0) {
            // add final pop marker (PDF)
            spot = target.length();
            appendMarker(target, embeddingSpots, spot, '\u202c');
          }
        } else if (children[i] instanceof CompositeRange) {
        }
      } else {
        children[i].appendTo(target, embeddingSpots);
      }
    }
  }

  @Override
  void appendRange(StringBuffer target, int start, int end) {
    refreshIfDirty();
    int startIndex = childIndexAt(start);
    int endIndex = childIndexAt(end);
    for (int i = startIndex; i <= endIndex; ++i) {
      int ofs = startOffsetOf(i);
      // Each child gets only the part of [start, end) that falls inside it, clamped to its own
      // length.
      children[i].appendRange(target, Math.max(start - ofs, 0), Math.min(end - ofs, children[i].length()));
    }

  }//end appendRange()

  @Override
  public String toString() {
    refreshIfDirty();
    if (count <= 0) {
      return "";
    }
    if (count == 1) {
      return children[0].toString();
    }

    // Otherwise, concatenate the text of all children.
    StringBuffer target = new StringBuffer();
    appendTo(target);
    return target.toString();
  }//end toString()

  @Override
  public AbstractViewSequence childAt(int i) {
    return children != null ? children[i] : null;
  }

  @Override
  public int childCount() {
    int result = 0;
    // Counts non-null entries across the whole array, which may differ from count.
    if (children != null) { // children may be null if no children are set!
      for (int i = 0; i < children.length; i++) {
        if (children[i] != null) {
          result++;
        }
      }
    }
    return result;
  }

  int[] offsets() {
    return offsets;
  }

  /**
   * Returns the word boundaries of the child containing the given offset,
   * shifted to offsets relative to the start of this range.
   *
   * @param offset  The position to be considered: relative to the start of the range
   * @return the word boundaries containing the given position, or null if the child provides none
   */
  @Override
  public int[] boundaries(int offset) {
    int index = childIndexAt(offset);
    int start = startOffsetOf(index);
    int[] bound = children[index].boundaries(offset - start);
    if (bound != null) {
      // Correct pointers to children by offset to the start of the index-th child
      bound[0] += start;
      bound[1] += start;
    }
    return bound;
  }//end boundaries(int)

}//end CompositeRange
