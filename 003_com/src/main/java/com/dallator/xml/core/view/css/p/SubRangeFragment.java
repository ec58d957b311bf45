/*
 * Presents offsets fromIndex up to toIndex of another fragment as a fragment of its own, adding
 * the range start to each offset before delegating to the source. Edits, highlights and
 * invalidation are forwarded to the source, so the range keeps no state beyond its start and
 * length. The reported length is clamped to what the source still holds, and slicing creates new
 * ranges on the same source rather than nesting them.
 */
package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

/**
 *
 * Fragment for a range of its source fragment.
 */
public final class SubRangeFragment extends Fragment {

  private Fragment source;

  private int start;

  private int length;

  public SubRangeFragment(Fragment source, int fromIndex, int toIndex) {
    this.source = source;
    this.start = fromIndex;
    // A toIndex below fromIndex gives a negative length, which length() clamps to 0.
    this.length = toIndex - fromIndex;
  }

  /**
   * Local index 0 is source offset start.
   */
  private final int toSourceOffset(int toIndex) {
    return start + toIndex;
  }

  @Override
  final char charAtInternal(int index, int mode) {
    checkIndex(index, mode);
    return source.charAtInternal(toSourceOffset(index), mode);
  }

  /**
   * With a source of length 10, start 8 and length 5, only 2 characters remain, so 2 is returned.
   */
  @Override
  public final int length() {
    // Clamped to what is left of the source behind the start offset, never negative.
    return Math.max(0, Math.min(length, source.length() - start));
  }

  @Override
  CSSStyleDeclaration styleOf(int offset, int flags) {
    checkIndex(offset, flags);
    // The offset is shifted by the range start, like charAt and the position methods.
    return source.styleOf(toSourceOffset(offset), flags);
  }

  @Override
  DomPosition startBoundary(int offset, boolean checkDirection) {
    return source.startBoundary(toSourceOffset(offset), checkDirection);
  }

  @Override
  DomPosition endBoundary(int offset, boolean checkDirection) {
    return source.endBoundary(toSourceOffset(offset), checkDirection);
  }

  /**
   * A change in this range is a change of the source at the shifted offsets.
   */
  @Override
  public void replaceRange(Object ref, int start, int end) {
    source.replaceRange(ref, this.start + start, this.start + end);
  }

  @Override
  public void insertRange(Object ref, int start, int end) {
    source.insertRange(ref, this.start + start, this.start + end);
  }

  @Override
  public void invalidate() {
    source.invalidate();
  }

  @Override
  public void addHighlight(Object tag, int start, int end) {
    source.addHighlight(tag, this.start + start, this.start + end);
  }

  @Override
  public void removeHighlight(Object tag, int start, int end) {
    source.removeHighlight(tag, this.start + start, this.start + end);
  }

  @Override
  public void clearHighlights() {
    source.clearHighlights();
  }

  @Override
  public TextModel slice(int beginIndex, int endIndex) {
    if (beginIndex == 0 && endIndex == length()) {
      return this;
    }
    // New ranges are built on the source with absolute offsets, so slicing a slice does not stack
    // two layers.
    return new SubRangeFragment(source, start + beginIndex, start + endIndex);
  }

  @Override
  public int indexOfPoint(DomPosition position) {
    if (position == null) {
      return -32768;
    }
    int relaPosition = source.indexOfPoint(position);
    int adjustedRelativeScrollPosition = relaPosition - start;
    // -32768 from the source passes through unchanged.
    if (relaPosition == -32768) {
      return -32768;
    } else if (adjustedRelativeScrollPosition < 0) {
      // Positions outside the range clamp to its edges: with start 4 and length 3, source index 9
      // gives 5, which becomes 3.
      return 0;
    } else if (adjustedRelativeScrollPosition > length) {
      return length;

    }
    return adjustedRelativeScrollPosition;

  }

  @Override
  void appendTo(StringBuilder target) {
    // Uses the clamped length, so the appended range stops at the source's end.
    source.appendRangeTo(target, start, start + length());
  }

  @Override
  void appendRangeTo(StringBuilder target, int beginIndex, int endIndex) {
    source.appendRangeTo(target, start + beginIndex, start + endIndex);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    appendTo(result);
    return result.toString();
  }

  @Override
  public Fragment childAt(int i) {
    return null;
  }

  @Override
  public int childCount() {
    return 0;
  }

  /**
   * Returns the length of the range (which may be longer than what is left of the source).
   */
  int getLength() {
    return length;
  }

  /**
   * Returns the start offset.
   */
  int getStart() {
    return start;
  }

  @Override
  public int[] breakPositions(int offset) {
    return source.breakPositions(offset);
  }

  @Override
  public boolean isInlineContext() {
    return source.isInlineContext();
  }

  @Override
  public Containment containment() {
    return source.containment();
  }

  @Override
  boolean containsOffsets(int start, int end) {
    checkIndex(start, end);
    // Both offsets are shifted into the source before the check.
    return source.containsOffsets(toSourceOffset(start), toSourceOffset(end));
  }

}
