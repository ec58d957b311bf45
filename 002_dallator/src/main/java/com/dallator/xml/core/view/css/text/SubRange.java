package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * A SubRange represents a part of a preexisting sequence, given by a start
 * offset and a span within the source.
 *
 */
public final class SubRange extends AbstractViewSequence {

  //  Start offset within the source and length of the part.
  private int start;
  private int span;

  private AbstractViewSequence source;

  /**
   * Creates a sequence which preserves a subset of a pre-existing sequence.
   *
   * @param source
   * @param start
   * @param end
   */
  public SubRange(AbstractViewSequence source, int start, int end) {
    this.source = source;
    this.start = start;
    // The span is fixed at creation; length() also clips it to what the source still holds.
    this.span = (end - start);
  }

  private final int toSourceIndex(int i) {
    return start + i;
  }

  /**
   * Returns the character at the given index.
   *
   * @param i  An index into the character data
   * @param end
   * @return a single character within this range
   * @see #charAt
   */
  @Override
  final char charAtRaw(int i, int end) {
    checkIndex(i, end);
    return source.charAtRaw(toSourceIndex(i), end);
  }

  @Override
  public final int length() {
    // The length is never negative: a start past the source end gives 0, e.g. start 8, span 5,
    // source length 10 give 2.
    return Math.max(0, Math.min(span, (source.length() - start)));
  }

  /**
   * Returns the style of the source at the given index.
   *
   * @return the style for this range
   */
  @Override
  CSSStyleDeclaration styleAtRaw(int i, int end) {
    checkIndex(i, end);
    // The index is shifted by start before it is passed to the source, as in charAtRaw.
    return source.styleAtRaw(toSourceIndex(i), end);
  }

  @Override
  BoundaryPoint startPoint(int index, boolean before) {
    return source.startPoint(toSourceIndex(index), before);
  }

  @Override
  BoundaryPoint endPoint(int index, boolean before) {
    return source.endPoint(toSourceIndex(index), before);
  }

  @Override
  public void addAttributeRange(AttributeKey key, Object value, int start, int end) {
    source.addAttributeRange(key, value, this.start + start, this.start + end);
  }

  @Override
  public void removeAttributeRange(AttributeKey key, Object value, int start, int end) {
    source.removeAttributeRange(key, value, this.start + start, this.start + end);
  }

  @Override
  public void clearAttributes() {
    // Clears attributes on the entire source, not only this part.
    source.clearAttributes();
  }

  @Override
  public ViewCharSequence subView(int startPoint, int endPoint) {
    if (startPoint == 0 && (endPoint == length())) {
      // Asking for the whole range returns this instance instead of a copy.
      return this;
    } else {
      return new SubRange(source, start + startPoint, start + endPoint);
    }
  }//end subView()

  @Override
  public int offsetOf(BoundaryPoint p) {
    if (p == null) return -32768;
    int sourceOffset = source.offsetOf(p);
    // Source offsets are made relative and clamped to [0, span]; -32768 is passed on unchanged.
    int offset = sourceOffset - start;
    if (sourceOffset == -32768) return -32768;
    else if (offset < 0) return 0;
    else if (offset > span) return span;
    else return offset;
  }


  /**
   * Writes this range's contents into the given StringBuffer.
   *
   * @param target  The StringBuffer into which this range's contents will be written
   */
  @Override
  void appendTo(StringBuffer target) {
    source.appendRange(target, start, start + length());
  }//end appendTo()

  @Override
  void appendRange(StringBuffer target, int startpoint, int endpoint) {
    source.appendRange(target, start + startpoint, start + endpoint);
  }

  /**
   * This range's contents as a String.
   *
   * @see Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer target = new StringBuffer();
    appendTo(target);
    return target.toString();
  }//end toString()

  // implementation of abstract methods:
  @Override
  public AbstractViewSequence childAt(int i) {
    return null;
  }

  @Override
  public int childCount() {
    return 0;
  }

  int getSpan() {
    return span;
  }

  int getStart() {
    return start;
  }

  /**
   * Returns the word boundaries of the source at the given offset.
   *
   * @param offset  The position to be considered
   * @return the word boundaries containing the given position, or null if the source provides none
   */
  @Override
  public int[] boundaries(int offset) {
    // The offset is shifted into source coordinates and the returned bounds are shifted back by start.
    int[] bounds = source.boundaries(toSourceIndex(offset));
    if (bounds == null) return null;
    int[] result = bounds.clone();
    for (int k = 0; k < result.length; k++) {
      result[k] -= start;
    }
    return result;
  }

}//end SubRange
