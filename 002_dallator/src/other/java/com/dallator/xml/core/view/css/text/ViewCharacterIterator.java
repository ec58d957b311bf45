/*
 * Walks a ViewCharSequence as a CharacterIterator, keeping one index in the range 0 to length,
 * where length means past the end and reads as DONE. Besides the characters, it reports the start
 * and end boundary points of the current character. The end index is read from the sequence on
 * every call. A sequence that shrinks can leave the index past the end, which current still treats
 * as the end.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.text.CharacterIterator;

/** Mutable.
 * 
 */
public class ViewCharacterIterator implements CharacterIterator
{
  private int index = 0;
  private ViewCharSequence sequence = null;
  
  public ViewCharacterIterator(ViewCharSequence sequence)
  {
    super();
    this.sequence = sequence;
  } 
  
  public BoundaryPoint currentStart()
  {
    BoundaryPoint start = null;
    // For an AbstractViewSequence this calls startPoint(index, false), the same point startPointAt
    // would give.
    if (sequence instanceof AbstractViewSequence)
      start = ((AbstractViewSequence)sequence).startPoint(index, false);
    else start = sequence.startPointAt(index);
    return start;
  }
  
  public BoundaryPoint currentEnd()
  {
    BoundaryPoint end = null;
    if (sequence instanceof AbstractViewSequence)
      end = ((AbstractViewSequence)sequence).endPoint(index, false);
    else end = sequence.endPointAt(index);
    return end;
  }
  
  public CaretRange currentRange()
  {
    return new CaretRange(currentStart(), currentEnd());
  }
  
  private boolean atEnd()
  {
    return index >= getEndIndex();
  }
  
  @Override
  public char current()
  {
    char current = DONE;
    if (!atEnd())
      current = sequence.charAt(index);
    return current;
  }
  
  @Override
  public char first()
  {
    index = getBeginIndex();
    return current();
  }
  
  @Override
  public int getBeginIndex()
  {
    return 0;
  }
  
  @Override
  public int getEndIndex()
  {
    return sequence.length();
  }
  
  @Override
  public int getIndex()
  {
    return index;
  }
  
  @Override
  public char last()
  {
    // An empty sequence leaves the index at the end, so DONE is returned.
    int end = getEndIndex();
    return setIndex(end > getBeginIndex() ? end - 1 : end);
  }
  
  private void advance()
  {
    // At the end the index stays put, so next keeps returning DONE.
    if (!atEnd()) index++;
  }
  
  private void retreat()
  {
    assert index > 0;
    index--;
  }
  
  @Override
  public char next()
  {
    advance();
    return current();
  }
  
  @Override
  public char previous()
  {
    char c = DONE;
    // At index 0, previous returns DONE without moving, as CharacterIterator requires.
    if (index > 0)
      {
        retreat();
        c = current();
      }
    
    return c;
  }
  
  @Override
  public char setIndex(int position)
  {
    // The end index itself is accepted and reads as DONE; any position outside 0 to length throws.
    if (position >= getBeginIndex() && position <= getEndIndex())
      {
        index = position;
        return current();
      }
    else throw new IllegalArgumentException("Invalid index");
  }

  @Override
  public Object clone()
  {
    // The clone shares the sequence and copies only the index, so moving one iterator does not
    // move the other.
    ViewCharacterIterator clone = new ViewCharacterIterator(sequence);
    clone.index = this.index;
    return clone;
  }

}
