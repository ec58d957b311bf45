package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.CaretPosition;

import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * Base implementation of {@link ViewCharSequence}.
 */
public abstract class AbstractViewSequence implements ViewCharSequence
{
  // access positions of the CharSequence buffer using BoundaryPoints
  abstract BoundaryPoint startPoint(int index, boolean toolkit);
  /**
   * The boolean selects caret positions (true) or plain DOM boundary points (false).
   */
  abstract BoundaryPoint endPoint(int index, boolean toolkit);
  
  @Override
  public final BoundaryPoint startPointAt(int ix)
  {
    return startPoint(ix, false);
  }

  @Override
  public final BoundaryPoint endPointAt(int ix)
  {
    return endPoint(ix, false);
  }
  
  @Override
  public final CaretPosition startBoxAt(int ix)
  {
    // The cast holds only if startPoint with toolkit set returns a CaretPosition.
    return (CaretPosition)startPoint(ix, true);
  }

  @Override
  public final CaretPosition endBoxAt(int ix)
  {
    return (CaretPosition)endPoint(ix, true);
  }
  
  /**
   * Set when a boundary is to follow this sequence.
   */
  boolean pendingBreak = false;

  /**
   * ix and ixLen bound the range as in subView.
   */
  public abstract void addAttributeRange(AttributeKey key, Object value, int ix, int ixLen);

  public abstract void removeAttributeRange(AttributeKey key, Object value, int ix, int ixLen);

  public abstract void clearAttributes();

  /**
   * Adds the attribute to the whole sequence.
   */
  public final void addAttribute(AttributeKey key, Object attr)
  {
    addAttributeRange(key, attr, 0, length());
  }

  /**
   * Returns the caret range from the start of fromChar to the end
   * of the character before toChar.
   */
  @Override
  public final CaretRange rangeOf(int fromChar, int toChar)
  {
    // With toChar equal to fromChar, the end point is taken at fromChar - 1, before the start.
    return new CaretRange(
      startPoint(fromChar, false),
      endPoint(toChar - 1, false));
  }

  @Override
  public ViewCharSequence subView(int start, int end)
  {
    // The full range returns this sequence itself rather than a wrapper.
    return (start == 0 && end == length()
      ? (ViewCharSequence) this
      : new SubRange(this, start, end));
  }

  @Override
  public final ViewCharSequence viewForRange(Range range)
  {
    // If either point cannot be located, the offset -32768 goes to subView unchecked.
    int start = offsetOf(new BoundaryPoint(range.getStartContainer(), range.getStartOffset()));
    int end = offsetOf(new BoundaryPoint(range.getEndContainer(), range.getEndOffset()));
    return subView(start, end);
  }

  @Override
  public final  String substring2(int start, int end)
  {
    return subSequence(start, end).toString();
  }

  /**
   * Returns a view of the range; swapped bounds are put in order.
   */
  @Override
  public final CharSequence subSequence(int start, int end)
  {
    // Bounds given in reverse order are swapped; for example, (5, 2) becomes (2, 5).
    if (start > end)
      {
        int sswap = start;
        start = end;
        end = sswap;
      }
    return subView(start, end);
  }

  void appendTo(StringBuffer sb)
  {
    sb.append(toString());
  }

  void appendRange(StringBuffer sb, int start, int end)
  {
    sb.append(toString().substring(start, end));
  }

  public void appendTo(StringBuffer sb, ArrayList cacheList)
  {
    appendTo(sb);
  }

  public void invalidate()
  {
    // Nothing to invalidate at this level.
  }

  /**
   * ixLen is only used in the exception message.
   */
  void checkIndex(int ix, int ixLen) throws IndexOutOfBoundsException
  {
    if (ix < 0 || ix >= length())
      throw
        new IndexOutOfBoundsException("Invalid index " + ixLen);

  }

  abstract char charAtRaw(int ix, int ixLen);

  @Override
  public final char charAt(int ix)
  {
    // The index is passed twice, as both ix and ixLen.
    return charAtRaw(ix, ix);
  }

  abstract CSSStyleDeclaration styleAtRaw(int ix, int ixLen);

  @Override
  public final CSSStyleDeclaration styleAt(int ix)
  {
    return styleAtRaw(ix, ix);
  }

  @Override
  public abstract String toString();

  /**
   * Created lazily on first use and kept for the life of this sequence.
   */
  private WordNavigator caret;
  public WordNavigator getCaret()
  {
    if (caret == null) caret = new WordNavigator(this);
    return caret;
  }
  
  public abstract AbstractViewSequence childAt(int i);  
  public abstract int childCount();
  
  /**
   * Length of this sequence without the inserted boundary characters.
   */
  public int visibleLength()
  {
    return length();
  }

  /**
   * Whether this sequence belongs to a block-level box.
   */
  boolean isBlockLevel()
  {
    return false;
  }

  /**
   * @param ix selection start offset
   * @return pairs of interval boundaries, or null
   */
  public abstract int[] boundaries(int ix);

  /**
   * Attribute keys used by addAttributeRange and removeAttributeRange.
   */
  public static class AttributeKey extends AttributedCharacterIterator.Attribute
  {
    public AttributeKey(String type)
    {
      super(type);
    }
  }
  
}
