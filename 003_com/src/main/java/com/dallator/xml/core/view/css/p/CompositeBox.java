/*
 * Joins a sequence of child fragments into one text model, mapping each offset in the combined
 * text to a child and to a local offset in that child. A table of cumulative child end offsets is
 * rebuilt lazily by ensureLayout after setChildren or any invalidation, and childIndexAt runs a
 * binary search over it. Most operations find the child there, subtract offsetOf(index) and
 * delegate. Position lookups go the other way: they search the children by DOM position and add
 * the child's start offset back. The same layout pass also derives the combined containment from
 * the children.
 */
package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;

/**
 *
 * A segment that aggregates its containing fragments.
 *
 */

public class CompositeBox extends Fragment {

  /**
   * Number of valid entries at the front of children; the array itself may be longer.
   */
  int childCount = 0;
  Fragment[] children;

  /**
   * The end offset of each child, accumulated over all children before it.
   */
  private int[] offsets;

  /*
   * Set whenever the children change; the offsets are then recomputed on demand.
   */
  boolean dirty = true;

  /** Is lazily calculated on demand (during ensureLayout()). */
  protected Containment containment = null;

  @Override
  public void invalidate() {
    // Only marks the offsets stale; the next call to ensureLayout rebuilds them and the
    // containment.
    this.dirty = true;
  }

  /**
   * A change of the text in the given range: the offsets are recomputed on demand.
   */
  @Override
  public void replaceRange(Object ref, int start, int end) {
    invalidate();
  }

  @Override
  public void insertRange(Object ref, int start, int end) {
    // An insertion shifts the child end offsets, so the table is rebuilt on next use.
    invalidate();
  }

  /**
   * Takes the given array as is, with only the first length entries in use; layout calls length()
   * on each of those entries, so none of them may be null.
   */
  void setChildren(Fragment[] children, int length) {
    this.children = children;
    this.childCount = length;
    dirty = true;
  }

  /**
   * Readers of offsets or containment call this first, directly or through childIndexAt, so the
   * table is rebuilt before it is searched.
   */
  final void ensureLayout() {
    if (dirty) {
      // dirty is cleared only after computeLayout returns, so a failing layout is retried on the
      // next call.
      computeLayout();
      dirty = false;
    }
  }

  void computeLayout() {
    // Containment starts at NONE and becomes CONTAINS as soon as any child reports SELF or
    // CONTAINS.
    containment = Containment.NONE;
    if (childCount == 0) {
      // With no children the array and the table are dropped, and length() reports 0.
      children = null;
      offsets = null;
    } else {
      // The table is reused unless it is too short or longer than twice the needed size plus two;
      // a table of 5 entries kept after shrinking to 1 child exceeds 4 and is replaced by one of
      // 3.
      if (offsets == null || offsets.length < childCount || offsets.length > ((childCount * 2) + 2)) {
        offsets = new int[childCount + 2];
      }
      int offset = 0;
      for (int i = 0; i < childCount; i++) {
        offset += children[i].length();
        // offsets[i] holds the end of child i, so child lengths 2, 3 and 4 give 2, 5 and 9.
        offsets[i] = offset;
        if (children[i].containment() == Fragment.Containment.SELF || children[i].containment() == Fragment.Containment.CONTAINS) {
          containment = Containment.CONTAINS;
        }
      }
    }
  }

  /*
   * Start offset of the child at the given index.
   */
  final int offsetOf(int index) {
    // Child 0 starts at 0 and any other child where the one before it ends; with the table 2, 5,
    // 9, child 2 starts at 5. This relies on an up-to-date table.
    return index > 0 ? offsets[index - 1] : 0;
  }

  /**
   * Returns the first child whose end offset is greater than offset, so an offset equal to a
   * child's end belongs to the next child. Offsets at or past the total length fall to the last
   * child, and -1 means there are no children. With the table 2, 5, 9, offset 1 gives 0, offset 2
   * gives 1, offset 5 gives 2 and offset 20 gives 2.
   */
  private int childIndexAt(int offset) {
    ensureLayout();

    // Special cases
    if (childCount == 0 || offsets == null) {
      return -1;
    } else if (childCount == 1 || offset < offsets[0]) {
      return 0;
    }

    // Binary search
    int p = 1;
    // Index 0 is handled above, so the search covers 1 to childCount - 1 and never tests the last
    // end offset; that is how out-of-range offsets land on the last child.
    int min = 1;
    int max = childCount - 1;

    while (min < max) {
      p = (min + max) >>> 1;
      if (offset >= offsets[p])
        min = p + 1;
      else
        max = p;
    }

    return min;
  }

  // ========================================================
  // Position methods
  // ========================================================

  @Override
  DomPosition endBoundary(int offset, boolean checkDirection) {
    // Asks the child holding offset first; if that yields nothing, it retries one offset further
    // through the child's startBoundary.
    DomPosition result = positionInChild(offset, checkDirection);
    if (result != null) {
      return result;
    }
    return positionInPrevChild(offset + 1, checkDirection);
  }

  @Override
  DomPosition startBoundary(int offset, boolean checkDirection) {
    // Mirrors endBoundary: tries startBoundary at offset, then endBoundary one offset back.
    DomPosition result = positionInPrevChild(offset, checkDirection);
    if (result != null) {
      return result;
    }
    return positionInChild(offset - 1, checkDirection);
  }

  private DomPosition positionInChild(int offset, boolean checkDirection) {
    int index = childIndexAt(offset);
    // The child receives an offset local to itself, found by subtracting its start offset.
    return index >= 0 ? children[index].endBoundary(offset - offsetOf(index), checkDirection) : null;
  }

  private DomPosition positionInPrevChild(int offset, boolean checkDirection) {
    int index = childIndexAt(offset);
    return index >= 0 ? children[index].startBoundary(offset - offsetOf(index), checkDirection) : null;
  }

  @Override
  public int indexOfPoint(DomPosition p) {
    if (p == null) {
      // -32768 is the shared result for a position that maps to no offset.
      return -32768;
    }
    ensureLayout();

    switch (childCount) {
    case 0:
      // With no children the only offset is 0.
      return 0;

    case 1:
      return children[0].indexOfPoint(p);

    default:
      // Binary search for the child whose range holds the position
      int min = 0;
      // min is the best candidate and max an exclusive bound; the loop stops once they are
      // adjacent or equal.
      int max = this.childCount;
      do {
        int middle = (min + max) >>> 1;
        Fragment segment = this.children[middle];
        // A position before this child's start lowers the bound; at or after it, the child's end
        // is compared next.
        switch (p.compareTo(segment.startBoundary(0, false))) {
        case -1:
          max = middle;
          break;

        case 0:
        case 1:
          switch (p.compareTo(segment.endBoundary(segment.length(), false))) {
          case -1:
          case 0:
            // within its border
            min = middle;
            // Setting both bounds to middle fails the loop test at continue, which ends the search
            // with min on the matching child.
            max = middle;
            continue;

          case 1:
            // not yet found
            min = middle;
            // The position is past this child's end, so the answer is at middle or later.
            continue;

          default:
            // compareTo results other than -1, 0 and 1 abort the lookup with -32768.
            return -32768;
          }

        default:
          return -32768;
        }
      } while (min < max - 1);

      // The child's local index is shifted back into the combined text; if the child cannot place
      // the position, the whole lookup fails.
      int result = children[min].indexOfPoint(p);
      if (result != -32768) {
        return (result + offsetOf(min));
      }
    }
    return -32768;
  }

  // ========================================================
  // Other methods
  // ========================================================

  @Override
  public void addHighlight(Object tag, int start, int end) {
    int startChild = Math.max(0, childIndexAt(start));
    int endChild = childIndexAt(end);
    if (end <= startChild) {
      return;
    }
    int offset = offsetOf(startChild);
    for (int i = startChild; i <= endChild; i++) {
      // Each child gets the range shifted by its own start. The start is clamped at 0 for later
      // children, and the end may exceed the child's length.
      children[i].addHighlight(tag, Math.max(0, start - offset), end - offset);
      // The next child starts where this one ends.
      offset = this.offsets[i];
    }
  }

  @Override
  public void removeHighlight(Object tag, int start, int end) {
    int startChild = Math.max(0, childIndexAt(start));
    int endChild = childIndexAt(end);
    if (end <= startChild) {
      return;
    }
    int offset = offsetOf(startChild);
    for (int i = startChild; i <= endChild; i++) {
      // Splits the range across children the same way addHighlight does.
      children[i].removeHighlight(tag, Math.max(0, start - offset), end - offset);
      offset = this.offsets[i];
    }
  }

  @Override
  public void clearHighlights() {
    int start = 0;
    int end = this.length();
    int startChild = Math.max(0, childIndexAt(start));
    int endChild = childIndexAt(end);
    if (end <= startChild) {
      return;
    }
    for (int i = startChild; i <= endChild; i++) {
      // Clears each child from the one holding offset 0 to the one holding the total length, which
      // is the last child.
      children[i].clearHighlights();
    }
  }

  @Override
  char charAtInternal(int offset, int mode) {
    int index = childIndexAt(offset);
    // There is no guard for -1, so this expects at least one child.
    return children[index].charAtInternal(offset - offsetOf(index), mode);
  }

  @Override
  public final int length() {
    ensureLayout();
    // The last cumulative end is the total length.
    return childCount > 0 ? offsets[childCount - 1] : 0;
  }

  /** Counts the number of segments below the tree. */
  @Override
  public int getSegmentCount() {
    ensureLayout();
    int result = 0;
    if (childCount > 0) {
      // Walks the whole array, skipping null entries and comment bodies, and sums their own
      // segment counts.
      for (int i = 0; i < children.length; i++) {
        Fragment fragment = children[i];
        if (fragment != null && !isSkippedComment(fragment)) {
          result += fragment.getSegmentCount();
        }
      }
    }
    return result;
  }

  /**
   * True only for a segment whose content box is a bubble and whose node the view's comment
   * configuration reports as a body; such segments add nothing to the count.
   */
  private boolean isSkippedComment(Fragment fragment) {
    if (fragment instanceof Segment) {
      BlockBox box = ((Segment) fragment).contentBox();
      if (box != null && box.isBubble()) {
        ViewRoot preTree = box.getViewRoot();
        if (preTree != null) {
          CommentConfig config = preTree.getCommentManager().getCommentConfig();
          return config != null
              && config.isBody(box.getNodeOrAnonymousNode());
        }
      }
    }
    return false;
  }

  @Override
  public TextModel slice(int start, int end) {
    int index = childIndexAt(start);
    // When both ends fall in one child, the slice comes from that child in its local offsets; a
    // range spanning children falls back to the superclass.
    if (index >= 0 && index == childIndexAt(end)) {
      int offset = offsetOf(index);
      return children[index].slice(start - offset, end - offset);
    }
    return super.slice(start, end);
  }

  @Override
  CSSStyleDeclaration styleOf(int offset, int flags) {
    int index = childIndexAt(offset);
    // Delegates like charAtInternal and likewise expects at least one child.
    return children[index].styleOf(offset - offsetOf(index), flags);
  }

  @Override
  public void appendTo(StringBuilder target) {
    ensureLayout();
    for (int i = 0; i < childCount; i++) {
      children[i].appendTo(target);
    }
  }

  @Override
  public void appendWithBreaks(StringBuilder target, ArrayList<Integer> indexBuffer) {
    ensureLayout();
    for (int i = 0; i < childCount; i++) {
      if (children[i] instanceof Segment) {
        Segment child = (Segment) children[i];
        BlockBox box = child.contentBox();
        // Segments whose box is not in normal flow contribute no text at all.
        if (box.isNormalFlow()) {
          boolean beforeSpaceAdded = BidiProcessor.appendStartControls(target, indexBuffer, box,
              false);
          boolean afterSpaceAdded = BidiProcessor.appendDirectionMarks(target, indexBuffer, box);
          if (box.isAtomicInline()) {
            // An atomic inline is written as a single space between the bidi controls, in place of
            // its own text.
            target.append(" ");
          } else {
            children[i].appendWithBreaks(target, indexBuffer);
          }
          // Closes whatever the two preceding calls opened, using the flags they returned.
          BidiProcessor.closeControls(target, indexBuffer, afterSpaceAdded,
              beforeSpaceAdded);
        }
      } else {
        children[i].appendWithBreaks(target, indexBuffer);
      }
    }
  }

  @Override
  void appendRangeTo(StringBuilder target, int start, int end) {
    ensureLayout();
    int startIndex = childIndexAt(start);
    int endIndex = childIndexAt(end);
    for (int i = startIndex; i <= endIndex; i++) {
      int offset = offsetOf(i);
      // First index may be negative,
      int partStart = Math.max(start - offset, 0);
      // Last index may be greater than the child's length.
      int partEnd = Math.min(end - offset, children[i].length());
      // For start 3 and end 7 with the table 2, 5, 9, child 1 gets 1 to 3 and child 2 gets 0 to 2.
      children[i].appendRangeTo(target, partStart, partEnd);
    }
  }

  /**
   * Returns the combination of string values of all sub-segments.
   */
  @Override
  public String toString() {
    ensureLayout();
    if (childCount > 0) {
      if (childCount == 1) {
        // A single child returns its own string without building a new one.
        return children[0].toString();
      } else {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
      }
    } else {
      return "";
    }
  }

  @Override
  public Fragment childAt(int i) {
    // Indexes the raw array, so i is not checked against childCount.
    return children != null ? children[i] : null;
  }

  @Override
  public int childCount() {
    // Counts the non-null entries across the whole array rather than returning the childCount
    // field.
    int result = 0;
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (children[i] != null) {
          result++;
        }
      }
    }
    return result;
  }

  int[] getOffsets() {
    // Returns the live table, which is stale until ensureLayout has run.
    return offsets;
  }

  @Override
  public int[] breakPositions(int offset) {
    if (childCount == 0) {
      return null;
    }
    int index = childIndexAt(offset);
    int beginOffset = offsetOf(index);
    // The child's break positions come back local to it; the first two entries are shifted in
    // place by the child's start offset.
    int[] bounds = children[index].breakPositions(offset - beginOffset);
    if (bounds != null) {
      bounds[0] += beginOffset;
      bounds[1] += beginOffset;
    }
    return bounds;

  }

  @Override
  public boolean isInlineContext() {
    return false;
  }

  @Override
  public Containment containment() {
    // Containment is only set by the layout pass, so the layout is refreshed first.
    ensureLayout();
    return containment;
  }

  @Override
  boolean containsOffsets(int start, int end) {
    int index = childIndexAt(start);
    // Checks only the child holding start; both offsets are made local to that child.
    return children[index].containsOffsets(start - offsetOf(index), end - offsetOf(index));
  }

}
