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
    // The range is not checked against the source; length() clamps it later, and a toIndex before
    // fromIndex gives length 0.
    this.length = toIndex - fromIndex;
  }

  private final int toSourceOffset(int toIndex) {
    return start + toIndex;
  }

  @Override
  final char charAt(int index, int mode) {
    checkRange(index, mode);
    return source.charAt(toSourceOffset(index), mode);
  }

  @Override
  public final int length() {
    // Clamped to what is left of the source behind the start offset, never negative.
    return Math.max(0, Math.min(length, source.length() - start));
  }

  @Override
  CSSStyleDeclaration computeStyle(int offset, int flags) {
    checkRange(offset, flags);
    // The offset is passed on unshifted, unlike charAt and the position methods.
    return source.computeStyle(offset, flags);
  }

  @Override
  DomPosition positionAt(int offset, boolean checkDirection) {
    return source.positionAt(toSourceOffset(offset), checkDirection);
  }

  @Override
  DomPosition positionAfter(int offset, boolean checkDirection) {
    return source.positionAfter(toSourceOffset(offset), checkDirection);
  }

  @Override
  public void addHighlight(Object tag, int start, int end) {
    // Highlight offsets shift by the range start; clearing affects the whole source.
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
  public TextModel subRange(int beginIndex, int endIndex) {
    // Asking for the full range returns this fragment itself instead of a new one.
    if (beginIndex == 0 && endIndex == length()) {
      return this;
    }
    return new SubRangeFragment(source, start + beginIndex, start + endIndex);
  }

  @Override
  public int compareToPosition(DomPosition position) {
    if (position == null) {
      return -32768;
    }
    int relaPosition = source.compareToPosition(position);
    // Positions before the range clamp to 0 and those after it to the stored length, which may be
    // more than length().
    int adjustedRelativeScrollPosition = relaPosition - start;
    if (relaPosition == -32768) {
      return -32768;
    } else if (adjustedRelativeScrollPosition < 0) {
      return 0;
    } else if (adjustedRelativeScrollPosition > length) {
      return length;

    }
    return adjustedRelativeScrollPosition;

  }

  @Override
  void appendText(StringBuilder target) {
    source.appendRange(target, start, start + length());
  }

  @Override
  void appendRange(StringBuilder target, int beginIndex, int endIndex) {
    source.appendRange(target, start + beginIndex, start + endIndex);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    appendText(result);
    return result.toString();
  }

  @Override
  public Fragment getChild(int i) {
    return null;
  }

  @Override
  public int getChildCount() {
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
  public int[] getBoundsAt(int offset) {
    // The offset is passed to the source unshifted, and the bounds are in source offsets.
    return source.getBoundsAt(offset);
  }

  @Override
  public boolean isTextFragment() {
    return source.isTextFragment();
  }

  @Override
  public Containment getContainment() {
    return source.getContainment();
  }

  @Override
  boolean containsSelf(int start, int end) {
    checkRange(start, end);
    return source.containsSelf(toSourceOffset(start), end);
  }

}
