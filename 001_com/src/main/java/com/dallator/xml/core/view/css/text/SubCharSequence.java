/*
 * A window onto a base sequence, starting at offset and spanning length characters, that does not
 * copy the text. Reads, writes, styles, boundaries and attribute ranges are shifted by offset and
 * sent to the base, and text comes from the base's appendRange. Nested windows are rebased onto
 * the same base instead of chaining windows.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;

public final class SubCharSequence extends AbstractViewCharSequence
{
  private AbstractViewCharSequence base = null;
  private int offset;
  private int length;

  public SubCharSequence( AbstractViewCharSequence base, int start, int end )
  {
    this.base = base;
    this.offset = start;
    this.length = end - start;
  }

  private final int toBaseIndex( int index )
  {
    return offset + index;
  }

  // from AbstractViewCharSequence
   char getCharAt( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return base.getCharAt( toBaseIndex( index ), originalIndex );
  }

   void setChar( int index, int originalIndex, char c )
  {
    checkIndex( index, originalIndex );
    base.setChar( toBaseIndex( index ), originalIndex, c );
  }


  // from AbstractViewCharSequence
  public final int length()
  {
    // Clamped against the base's current length, so a shrunk base shortens the window: offset 3
    // and length 5 over a 6-character base give 3, and the result never drops below 0.
    return Math.max( 0, Math.min( length, base.length() - offset ) );
  }


  // from AbstractViewCharSequences
  CSSStyleDeclaration computeStyle( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return base.computeStyle( toBaseIndex( index ), originalIndex );
  }

  BoundaryPoint boundaryBefore( int index, boolean breakable )
  {
    // Boundary lookups shift the index without calling checkIndex, so indexes at or past the end
    // still reach the base.
    return base.boundaryBefore( toBaseIndex( index ), breakable );
  }

  BoundaryPoint boundaryAfter( int index, boolean breakable )
  {
    return base.boundaryAfter( toBaseIndex( index ), breakable );
  }

  public void addAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
    base.addAttribute( attribute, obj, offset + start, offset + end );
  }

  public void removeAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
    base.removeAttribute( attribute, obj, offset + start, offset + end );
  }

  public void clearAttributes()
  {
    // Clears attributes across the whole base, not only across this window.
    base.clearAttributes();
  }

  public ViewCharSequence viewSubSequence( int start, int end )
  {
    // Builds on base directly: a window at offset 4 asked for 1..3 becomes SubCharSequence(base,
    // 5, 7).
    if ( ( start == 0 ) && ( end == length() ) )
    {
      return this;
    }
    else
    {
      return new SubCharSequence( base, offset + start, offset + end );
    }
  }

  public int getFirstIndexForBoundaryPoint( BoundaryPoint boundaryPoint )
  {
    int result = Short.MIN_VALUE;

    if ( boundaryPoint == null )
    {
    }
    else
    {
      int index = base.getFirstIndexForBoundaryPoint( boundaryPoint );
      // The base's index is shifted into window coordinates and clamped to 0..length; e.g. base
      // index 10 with offset 4 and length 3 gives 3.
      int resultCandidate = index - offset;

      if ( index == Short.MIN_VALUE )
      {
        result = Short.MIN_VALUE;
      }
      else if ( resultCandidate < 0 )
      {
        result = 0;
      }
      else if ( resultCandidate > length )
      {
        result = length;
      }
      else
      {
        result = resultCandidate;
      }
    }

    return result;

  }

  void append( StringBuffer stringBuffer )
  {
    base.appendRange( stringBuffer, offset, offset + length() );
  }

  void appendRange( StringBuffer stringBuffer, int start, int end )
  {
    assert ( start >= 0 );
    assert ( ( end <= length() ) );
    base.appendRange( stringBuffer, offset + start, offset + end );
  }

  // from AbstractViewCharSequence
  public String toString()
  {
      StringBuffer result=new StringBuffer();
      append(result);
      
      return result.toString();
  }

  // from ViewCharSequence
  public AbstractViewCharSequence getChildAt( int index )
  {
    return null;
  }

  // from ViewCharSequence
  public int getChildCount()
  {
    return 0;
  }

  int getLength()
  {
    // Returns the stored length, unlike length(), which clamps it against the base.
    return length;
  }

  int getOffset()
  {
    return offset;
  }
}
