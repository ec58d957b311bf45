/*
 * Base for the text view sequences: each one exposes a CharSequence over view content and maps
 * character indexes to DOM boundary points and computed styles. Public entry points such as
 * charAt, setCharAt, getComputedStyle and the boundary getters forward to package-private abstract
 * hooks. These hooks take both a working index and the caller's original index, so nested
 * sequences can translate the index while error messages still report the caller's value.
 * Sub-ranges are served by SubCharSequence windows, not copies, and a ViewCharSequenceTools helper
 * is created lazily for each instance.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

public abstract class AbstractViewCharSequence implements ViewCharSequence
{
  public static class CharSequenceAttribute extends AttributedCharacterIterator.Attribute
  {
    public CharSequenceAttribute( String string )
    {
      super( string );
    }
  }

  private ViewCharSequenceTools tools = null;

  abstract BoundaryPoint boundaryBefore( int index, boolean breakable );

  abstract BoundaryPoint boundaryAfter( int index, boolean breakable );

  public final BoundaryPoint getBoundaryPointBefore( int index )
  {
    return boundaryBefore( index, false );
  }

  public final BoundaryPoint getBoundaryPointAfter( int index )
  {
    return boundaryAfter( index, false );
  }

  /**
   * These getters pass breakable true and cast the result, so in that mode implementations must
   * return a BoxViewBoundary or null.
   */
  public final BoxViewBoundary getBoxViewBoundaryBefore( int index )
  {
	  return (BoxViewBoundary) boundaryBefore( index, true );
  }

  public final BoxViewBoundary getBoxViewBoundaryAfter( int index )
  {
	  return (BoxViewBoundary) boundaryAfter( index, true );
  }

  public abstract void addAttribute( CharSequenceAttribute attribute, Object obj, int start, int end );

  public abstract void removeAttribute( CharSequenceAttribute attribute, Object obj, int start, int end );

  public abstract void clearAttributes();

  public final void addAttribute( CharSequenceAttribute attribute, Object obj )
  {
    addAttribute( attribute, obj, 0, length() );
  }

  /**
   * The end boundary is taken after character end - 1, the last character inside the range, not
   * before character end; e.g. range 2..5 uses boundaryBefore(2) and boundaryAfter(4).
   */
  public final BoundaryContainer getBoundaryContainer( int start, int end )
  {
    return new BoundaryContainer( boundaryBefore( start, false ), boundaryAfter( end - 1, false ) );
  }

  /**
   * A full-range request returns this instance itself; any other range gets a SubCharSequence
   * window that refers back to this sequence.
   */
  public ViewCharSequence viewSubSequence( int start, int end )
  {
    if ( ( start == 0 ) && ( end == length() ) )
    {
    	return this;
    }
    else
    {
    	return new SubCharSequence( this, start, end );
    }
  }

  /**
   * Both range ends are turned into indexes of this sequence through getFirstIndexForBoundaryPoint
   * before the window is built.
   */
  public final ViewCharSequence viewSubSequence( Range range )
  {
    return viewSubSequence( getFirstIndexForBoundaryPoint( new BoundaryPoint( range.getStartContainer(), range.getStartOffset() ) ),
                            getFirstIndexForBoundaryPoint( new BoundaryPoint( range.getEndContainer(), range.getEndOffset() ) ) );
  }

  public final String substring( int beginIndex, int endIndex )
  {
    return subSequence( beginIndex, endIndex ).toString();
  }

  // from CharSequence
  public final CharSequence subSequence( int begin, int end )
  {
    int actualBegin = begin;
    // Reversed bounds are swapped rather than rejected: subSequence(5, 2) becomes
    // viewSubSequence(2, 5).
    if ( begin > end )
    {
      actualBegin = end;
      end = begin;
    }

    return viewSubSequence( actualBegin, end );
  }

  void append( StringBuffer stringBuffer )
  {
    stringBuffer.append( toString() );
  }

  void appendRange( StringBuffer stringBuffer, int start, int end )
  {
    assert ( start >= 0 );
    assert ( ( end <= length() ) );

    stringBuffer.append( toString().substring( start, end ) );
  }

  public void appendBidi( StringBuffer stringBuffer, ArrayList ownerTags )
  {
    append( stringBuffer );
  }

  public void invalidate()
  {
  }

  /**
   * Valid indexes are 0 to length() - 1; the message reports originalIndex, the index as the
   * caller gave it before any translation.
   */
  void checkIndex( int index, int originalIndex )
  {
    if ( ( index < 0 ) || ( index >= length() ) )
    {
      throw new IndexOutOfBoundsException( "Invalid index " + originalIndex );
    }
  }

  abstract char getCharAt( int index, int originalIndex );

  // from CharSequence
  public final char charAt( int index )
  {
    return getCharAt( index, index );
  }

 abstract void setChar( int index, int originalIndex, char c );

  public final void setCharAt( int index, char c )
  {
    setChar( index, index, c );
  }

  abstract CSSStyleDeclaration computeStyle( int index, int originalIndex );

  public final CSSStyleDeclaration getComputedStyle( int index )
  {
    return computeStyle( index, index );
  }
  
  // from CharSequence
  public abstract String toString();

  /**
   * Built on first use and reused for later calls on this sequence.
   */
  public ViewCharSequenceTools getTools()
  {
    if ( tools == null )
    {
      tools = new ViewCharSequenceTools( this );
    }

    return tools;
  }

  /**
   * Defaults to length(); subclasses override it where some characters in length() are not
   * counted, such as block delimiters.
   */
  public int getCharacterLength()
  {
    return length();
  }

  // from ViewCharSequence
  public abstract AbstractViewCharSequence getChildAt( int index );

  // from ViewCharSequence
  public abstract int getChildCount();
}
