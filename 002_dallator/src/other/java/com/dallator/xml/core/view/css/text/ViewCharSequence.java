package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.CaretPosition;

import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

public interface ViewCharSequence extends CharSequence
{
  /**
   * Half-open range: ix is the start and ixLen the end offset, not a length.
   */
  public abstract ViewCharSequence subView(int ix, int ixLen);
  
  public abstract ViewCharSequence viewForRange(Range range);
  
  /**
   * Text of the half-open range from ix to ixLen.
   */
  public abstract String substring2(int ix, int ixLen);
  
  /**
   * Returns -32768 when the point cannot be located in this sequence.
   */
  public abstract int offsetOf(BoundaryPoint bp);

  /**
   * Start caret for a character of this sequence.
   */
  public abstract BoundaryPoint startPointAt(int ix);
  /** End caret for a character of this sequence.
   */
  public abstract BoundaryPoint endPointAt(int ix);
  /**
   * Start caret position for a character of this sequence.
   */
  public abstract CaretPosition startBoxAt(int ix);
  /** End caret position for a character of this sequence.
   */
  public abstract CaretPosition endBoxAt(int ix);
  /**
   * The range runs from the start of from to the end of the character before to.
   */
  public abstract CaretRange rangeOf(int from, int to);
  public abstract CSSStyleDeclaration styleAt(int i);
  @Override
  public abstract String toString();

}
