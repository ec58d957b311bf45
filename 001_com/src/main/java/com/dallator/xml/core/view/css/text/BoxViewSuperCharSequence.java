/*
 * Presents a box node's children as one text sequence. The child sequences are packed into a
 * SuperCharSequence, with one-character delimiter sequences inserted before block-level children,
 * and every query is answered through it. The packed list is rebuilt lazily: invalidate marks it
 * dirty and passes the change upward, and accessors call ensureUpToDate first. Boundary lookups
 * fall back to the node's logical start or end boundary when the packed children give none.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;

import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;

public class BoxViewSuperCharSequence extends BoxViewCharSequence
{
  /**
   * Character stored in each delimiter inserted between block children.
   */
  public static char BLOCK_DELIMITER = '\n';

  SuperCharSequence superSequence = new SuperCharSequence();

  private boolean dirty = true;
  /**
   * Delimiters created in the last rebuild; getCharacterLength subtracts them so that only content
   * characters are counted.
   */
  private int blockDelimiterCount = 0;

  /**
   * viewNode is the child that follows the delimiter, and it decides the result. Inline children
   * get none, and a page box gets one only when it has a name-giving child without a previous
   * twin. Any other child gets one, and each delimiter made is counted in blockDelimiterCount.
   */
  AbstractViewCharSequence createDelimiter( BoxViewNode viewNode, AbstractViewCharSequence before, AbstractViewCharSequence after )
  {
    AbstractViewCharSequence result = null;
    char delimiter = BLOCK_DELIMITER;

    if ( viewNode.isInline() )
    {
      // inline content gets no delimiter
    }
    else if ( viewNode.isPageBox() )
    {
      BoxView nameGivingChild = ( (PageBox) viewNode ).findNameGivingChild();

      if ( ( nameGivingChild == null ) || nameGivingChild.hasPreviousTwin() )
      {
        // no delimiter before this page box
      }
      else
      {
        result = new CharacterViewCharSequence( delimiter, before, after );
        blockDelimiterCount++;
      }
    }
    else
    {
      result = new CharacterViewCharSequence( delimiter, before, after );
      blockDelimiterCount++;
    }

    return result;
  }


  public BoxViewSuperCharSequence( BoxViewNode node )
  {
    super( node );
  }

  /**
   * Refills the packed array from the node's current children, reusing the old array when its size
   * fits.
   */
  private void rebuildChildren()
  {
    AbstractViewCharSequence[] oldChildren = superSequence.children;
    AbstractViewCharSequence[] newChildren = oldChildren;

    BoxViewNode boxViewNode = getNode();
    int childCount = boxViewNode != null ? boxViewNode.getChildCount() : 0;
    // n children need room for up to n-1 delimiters between them

    int size = ( childCount == 0 ) ? 0 : ( ( 2 * childCount ) - 1 );

    int oldCount = superSequence.sequenceCount;
    int newCount = 0;

    assert ( boxViewNode != null );

    // Reset here because createDelimiter counts up again during the loop below.
    blockDelimiterCount = 0;

    if ( size > 0 )
    {
      // Reallocate when there is no array, it is too small, or it is more than twice the needed
      // size. For example, 4 children need 7 slots, so an array of length 5 or 20 is replaced by a
      // new one of 12. oldCount drops to 0 because the new array holds no stale entries to clear.
      if ( ( oldChildren == null ) || ( oldChildren.length < size ) || ( oldChildren.length > ( 2 * size ) ) )
      {
        newChildren = new AbstractViewCharSequence[ childCount * 3 ];
        oldCount = 0;
      }

      for ( BoxViewNode child = boxViewNode.getFirstChild(); child != null; child = child.getNextSibling() )
      {
        AbstractViewCharSequence childSequence = (AbstractViewCharSequence) child.getViewCharSequence();

        if ( childSequence != null )
        {
          // Children without a sequence are skipped and get no delimiter. A delimiter goes only
          // between two entries, never before the first, and its before side is the previous
          // packed child sequence.
          if ( newCount > 0 )
          {
            AbstractViewCharSequence delimiter = createDelimiter( child, newChildren[ newCount - 1 ], childSequence );

            if ( delimiter != null )
            {
              newChildren[ newCount++ ] = delimiter;
            }
          }

          newChildren[ newCount++ ] = childSequence;
        }
      }
    }

    // A reused array may still hold entries from the previous build past the new count; these are
    // set to null so they are no longer referenced.
    for ( int index = newCount; index < oldCount; index++ )
    {
      newChildren[ index ] = null;
    }

    superSequence.setChildren( newChildren, newCount );
  }

  /**
   * Accessors call this first, so after an invalidation the list is rebuilt once, before the next
   * read.
   */
  void ensureUpToDate()
  {
    if ( dirty )
    {
      rebuildChildren();
      dirty = false;
    }
  }

  public void invalidate()
  {
    assert ( getNode() != null );

    if ( !dirty )
    {
      dirty = true; // !dirty to prevent recursive calls
      super.invalidate();
    }
  }

  BoundaryPoint boundaryBefore( int index, boolean breakable )
  {
    BoundaryPoint result = null;

    ensureUpToDate();

    // An empty sequence has no character to anchor index 0, so the first packed child is asked for
    // its start boundary, and if that gives nothing the node's logical start is used.
    if ( ( index == 0 ) && ( length() == 0 ) )
    {
      superSequence.ensureOffsets();

      if ( superSequence.sequenceCount > 0 )
      {
        BoundaryPoint childResult = superSequence.children[ 0 ].boundaryBefore( 0, breakable );

        if ( childResult != null )
        {
          result = childResult;
        }
      }

      if ( result == null )
      {
        result = boundaryPointLogical( true, breakable );
      }
    }
    else
    {
      result = superSequence.boundaryBefore( index, breakable );

      // When the packed children give no boundary the node's logical start is used; boundaryAfter
      // below falls back to the logical end instead.
      if ( result == null )
      {
        result = boundaryPointLogical( true, breakable );
      }
    }

    return result;
  }

  BoundaryPoint boundaryAfter( int index, boolean breakable )
  {
    BoundaryPoint result = null;

    ensureUpToDate();

    result = superSequence.boundaryAfter( index, breakable );

    if ( result == null )
    {
      result = boundaryPointLogical( false, breakable );
    }

    return result;
  }

  // from ViewCharSequence
  public int getFirstIndexForBoundaryPoint( BoundaryPoint boundaryPoint )
  {
    // Short.MIN_VALUE is the no-index result, returned when the point is null or the node is gone.
    int result = Short.MIN_VALUE;

    if ( ( boundaryPoint != null ) && ( getNode() != null ) )
    {
      ensureUpToDate();
      result = superSequence.getFirstIndexForBoundaryPoint( boundaryPoint );
    }

    return result;
  }

  public void addAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
    ensureUpToDate();
    superSequence.addAttribute( attribute, obj, start, end );
  }

  public void removeAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
    ensureUpToDate();
    superSequence.removeAttribute( attribute, obj, start, end );
  }

  public void clearAttributes()
  {
    ensureUpToDate();
    superSequence.clearAttributes();
  }

  // from AbstractViewCharSequence
   char getCharAt( int index, int originalIndex )
  {
    ensureUpToDate();
    return superSequence.getCharAt( index, originalIndex );
  }

  void setChar( int index, int originalIndex, char c )
  {
    ensureUpToDate();
    superSequence.setChar( index, originalIndex, c );
  }

  // from ViewCharSequence
  public int length()
  {
    ensureUpToDate();
    return superSequence.length();
  }

  public int getCharacterLength()
  {
    ensureUpToDate();
    // Delimiters count in length() but not here: if superSequence reports 12 and the last rebuild
    // made 2 delimiters, the result is 10.
    return superSequence.getCharacterLength() - blockDelimiterCount;
  }

  // from AbstractViewCharSequences
  CSSStyleDeclaration computeStyle( int index, int originalIndex )
  {
    ensureUpToDate();
    return superSequence.computeStyle( index, originalIndex );
  }

  public void append( StringBuffer stringBuffer )
  {
    ensureUpToDate();
    superSequence.append( stringBuffer );
  }

  public void appendBidi( StringBuffer stringBuffer, ArrayList ownerTags )
  {
    ensureUpToDate();
    superSequence.appendBidi( stringBuffer, ownerTags );
  }

  void appendRange( StringBuffer stringBuffer, int start, int end )
  {
    assert ( start >= 0 );
    assert ( ( end <= length() ) );

    ensureUpToDate();

    // An empty or reversed range appends nothing, and the full range takes the plain append path.
    if ( start < end )
    {
      if ( ( start == 0 ) && ( end == length() ) )
      {
        superSequence.append( stringBuffer );
      }
      else
      {
        superSequence.appendRange( stringBuffer, start, end );
      }
    }
  }

  // from CharSequence
  public String toString()
  {
    ensureUpToDate();

    return superSequence.toString();
  }

  // from ViewCharSequence
  public AbstractViewCharSequence getChildAt( int index )
  {
    AbstractViewCharSequence result = null;

    // The packed SuperCharSequence is exposed as the only child, at index 0; other indexes give
    // null.
    if ( index == 0 )
    {
      result = superSequence;
    }

    return result;
  }

  // from ViewCharSequence
  public int getChildCount()
  {
    return superSequence != null ? 1 : 0;
  }

  boolean isDirty()
  {
    return dirty;
  }

  int getBlockDelimiterCount()
  {
    return blockDelimiterCount;
  }
}
