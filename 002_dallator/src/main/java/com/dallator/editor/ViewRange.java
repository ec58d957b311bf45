/*
 * Exposes a start-to-end window of the view root's character sequence as a CharSequence, plus DOM
 * boundary points and caret ranges. Indexes taken by its methods are absolute offsets into the
 * whole sequence, not relative to start. Each call reads the live sequence, so length and content
 * follow document changes.
 */
package com.dallator.editor;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.ranges.Range;

public final class ViewRange
    implements CharSequence
{

  private final XMLDocumentView component;

  private final int             start;

  private final int             end;

  ViewRange(XMLDocumentView component, int start, int end)
  {
    this.component = component;
    this.start = start;
    this.end = end;
  }

  // From interface CharSequence

  @Override
  public int length()
  {
    // Clamps to the current sequence length: start 5 and end 20 over a sequence of 12 give 7, and
    // start 15 gives 0.
    int maxLength = component.getViewRoot().getViewCharSequence().length();
    if (end < maxLength) {
      return end - start;
    }
    else if (start < maxLength) {
      return maxLength - start;
    }
    else {
      return 0;
    }
  }

  @Override
  public char charAt(int index)
  {
    checkIndex(index);
    // The index is passed through unchanged, so charAt(start) returns the window's first
    // character.
    return component.getViewRoot().getViewCharSequence().charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end)
  {
    return subRange(start, end);
  }

  // Custom functions
  public ViewRange subRange(int start, int end)
  {
    checkBounds(start, end);
    // Bounds are absolute and must lie within this window; the new range shares the same
    // component.
    return new ViewRange(component, start, end);
  }

  public String substring(int start, int end)
  {
    checkBounds(start, end);
    return component.getViewRoot().getViewCharSequence().substring(start, end);
  }

  @Override
  public String toString()
  {
    // Uses the clamped length, so a window past the sequence end gives a shorter or empty string.
    return component.getViewRoot().getViewCharSequence().substring(start, start + length());
  }

  public BoundaryPoint pointAt(int index)
  {
    checkIndex(index);
    return component.getViewRoot().getViewCharSequence().pointAt(index);
  }

  public BoundaryPoint pointBefore(int index)
  {
    checkIndex(index);
    return component.getViewRoot().getViewCharSequence().pointBefore(index);
  }

  public CaretRange viewRange(int start, int end)
  {
    checkBounds(start, end);
    return component.getViewRoot().getViewCharSequence().caretRange(start, end);
  }

  public int offsetOf(BoundaryPoint point)
  {
    // Not checked against the window, so the offset may fall outside it.
    return component.getViewRoot().getViewCharSequence().offsetOf(point);
  }

  public CharSequence rangeSequence(Range range)
  {
    return rangeView(range);
  }

  public ViewRange rangeView(Range range)
  {
    if (range != null) {
      // Both DOM boundaries are turned into sequence offsets, so a range that reaches outside this
      // window throws from checkBounds; a null range gives null.
      return subRange(offsetOf(new BoundaryPoint(range.getStartContainer(), range.getStartOffset())),
                      offsetOf(new BoundaryPoint(range.getEndContainer(), range.getEndOffset())));

    }
    else {
      return null;
    }
  }

  public String rangeText(Range range)
  {
    if (range != null) {
      return substring(offsetOf(new BoundaryPoint(range.getStartContainer(), range.getStartOffset())),
                       offsetOf(new BoundaryPoint(range.getEndContainer(), range.getEndOffset())));

    }
    else {
      return null;
    }
  }

  // Convenience functions

  private void checkIndex(int index)
  {
    // Valid indexes run from start up to start + length() - 1, so an empty window rejects every
    // index.
    if ((index < start) || (index >= start + length())) {
      throw new IndexOutOfBoundsException("index out of bounds");
    }
  }

  private void checkBounds(int start, int end)
  {
    if (end < start) {
      throw new IndexOutOfBoundsException("end is lower than start");
    }
    else if (start < this.start) {
      throw new IndexOutOfBoundsException("start out of bounds");
    }
    else if (end > this.start + length()) {
      throw new IndexOutOfBoundsException("end out of bounds");
    }
  }
}
