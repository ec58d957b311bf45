/*
 * A one-character sequence that stands for a delimiter between two neighbouring sequences. It has
 * no DOM position of its own, so its boundaries are borrowed from the neighbours: index 0 maps to
 * the end of before, and later indexes map to the start of after. Attribute and setChar calls are
 * ignored. findIndex, which maps a boundary point to 0 or 1, is shared with
 * GeneratedReplacedViewCharSequence.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

public final class CharacterViewCharSequence extends AbstractViewCharSequence
{
  private AbstractViewCharSequence before = null;
  private AbstractViewCharSequence after = null;

  private char delimiter;

  private String string = null;

  public CharacterViewCharSequence( char delimiter, AbstractViewCharSequence before, AbstractViewCharSequence after )
  {
    assert ( before != null );
    assert ( after != null );

    this.delimiter = delimiter;

    this.before = before;
    this.after = after;
  }

  public void addAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
  }

  public void removeAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
  }

  public void clearAttributes()
  {
  }

  BoundaryPoint boundaryBefore( int index, boolean breakable )
  {
    BoundaryPoint result = null;

    // Index 0 or below is the slot before the character, placed at the end of the preceding
    // sequence; any later index is placed at the start of the following one.
    if ( index <= 0 )
    {
      if ( before != null )
      {
        result = before.boundaryBefore( before.length(), breakable );
      }
    }
    else
    {
      if ( after != null )
      {
        result = after.boundaryBefore( 0, breakable );
      }
    }

    return result;
  }

  BoundaryPoint boundaryAfter( int index, boolean breakable )
  {
    // Shifted by one, so boundaryAfter(0), the end of the only character, is the start of after.
    return boundaryBefore( index + 1, breakable );
  }

  public int getFirstIndexForBoundaryPoint( BoundaryPoint boundaryPoint )
  {
    return findIndex( this, boundaryPoint );
  }

  /**
   * Maps a point to index 0 or 1 of a one-character sequence by comparing it with the sequence's
   * start, boundaryBefore(0), and its end, boundaryAfter(0). A compareTo result of Short.MIN_VALUE
   * is passed on as the no-index result.
   */
  static int findIndex( AbstractViewCharSequence viewSequence, BoundaryPoint boundaryPoint )
  {
    int result = Short.MIN_VALUE;

    if ( boundaryPoint != null )
    {
      BoundaryPoint beginPoint = viewSequence.boundaryBefore( 0, false );

      switch ( boundaryPoint.compareTo( beginPoint ) )
      {
        case Short.MIN_VALUE:
          result = Short.MIN_VALUE;
          break;

        // A point ordered at or before the start belongs before the character.
        case -1:
        case 0:
          result = 0;
          break;

        default:
          BoundaryPoint endPoint = viewSequence.boundaryAfter( 0, false );

          switch ( boundaryPoint.compareTo( endPoint ) )
          {
            case Short.MIN_VALUE:
              result = Short.MIN_VALUE;
              break;

            // A point ordered at or after the end belongs after the character.
            case 0:
            case 1:
              result = 1;
              break;

            default:

              // The point lies between start and end, so the choice depends on where the two
              // containers meet in the DOM tree.
              Node commonAncestor = DOMToolkit.getCommonAncestorContainer( beginPoint.getContainer(), endPoint.getContainer() );

              // When the end container is itself the common ancestor the point counts as index 0,
              // and when the begin container is, as index 1.
              if ( commonAncestor == endPoint.getContainer() )
              {
                result = 0;
              }
              else if ( commonAncestor == beginPoint.getContainer() )
              {
                result = 1;
              }
              else
              {
                // beforeResult is a point in the common ancestor at the offset indexOf gives for
                // the end container's node one level below that ancestor.
                int commonAncestorDepth = DOMToolkit.getNodeDepth( commonAncestor );
                Node ancestorToCommonAncestor = DOMToolkit.getNodeByDepth( endPoint.getContainer(), commonAncestorDepth + 1 );

                BoundaryPoint beforeResult = new BoundaryPoint( commonAncestor, DOMToolkit.indexOf( ancestorToCommonAncestor ) );
                int compareWithBeforeResult = boundaryPoint.compareTo( beforeResult );

                switch ( compareWithBeforeResult )
                {
                  case -1:
                    result = 0;
                    break;

                  case 0:
                    // Equality with beforeResult yields 0 only when that offset is one past the
                    // begin side's branch index. For example, a begin branch at 2 with offset 3
                    // gives 0, while offset 5 falls through to case 1 and gives 1.
                    if ( beforeResult.getOffset() == ( DOMToolkit.indexOf( DOMToolkit.getNodeByDepth( beginPoint.getContainer(), commonAncestorDepth + 1 ) ) + 1 ) )
                    {
                      result = 0;
                      break;
                    }

                  case 1:
                    result = 1;
                    break;

                  default:
                    result = Short.MIN_VALUE;
                }
              }
          }
      }
    }

    return result;
  }

  /**
   * Only index 0 exists in a one-character sequence.
   */
  void checkIndex( int index, int originalIndex )
  {
    if ( index != 0 )
    {
      throw new IndexOutOfBoundsException( "Invalid index " + originalIndex );
    }
  }

  // from AbstractViewCharSequence
   char getCharAt( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return delimiter;
  }

   void setChar( int index, int originalIndex, char c )
  {
  }

  // from AbstractViewCharSequence
  public final int length()
  {
    return 1;
  }

  // from AbstractViewCharSequences
  CSSStyleDeclaration computeStyle( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return null;
  }

  public void append( StringBuffer stringBuffer )
  {
      stringBuffer.append( delimiter );
  }

  // from AbstractViewCharSequence
  public final String toString()
  {
    // The one-character string is built on the first call and cached.
    if ( string == null )
    {
      string = new String( new char[]
      { delimiter }
      );
    }

    return string;
  }

  // from AbstractViewCharSequence
  public AbstractViewCharSequence getChildAt( int index )
  {
    return null;
  }

  // from AbstractViewCharSequence
  public int getChildCount()
  {
    return 0;
  }

  AbstractViewCharSequence getBefore()
  {
    return before;
  }

  AbstractViewCharSequence getAfter()
  {
    return after;
  }
}
