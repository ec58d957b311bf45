package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomPosition;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.p.TextModel;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * The editor's view character sequence over the text model of a view root: indexes, characters,
 * styles and boundary points are those of the model; boundary points come back as the editor's
 * BoundaryPoint and BoxViewBoundary.
 */
public final class TextModelCharSequence extends AbstractViewCharSequence
{
  private final TextModel model;

  public TextModelCharSequence( TextModel model )
  {
    this.model = model;
  }

  public TextModel getModel()
  {
    return model;
  }

  public int length()
  {
    return model.length();
  }

  char getCharAt( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return model.charAt( index );
  }

  /**
   * Replaces the DOM character that the view character at the index stands for.
   */
  void setChar( int index, int originalIndex, char c )
  {
    checkIndex( index, originalIndex );
    DomPosition position = model.startPoint( index );
    Node container = position != null ? position.getContainer() : null;
    if ( container instanceof CharacterData )
    {
      ( (CharacterData) container ).replaceData( position.getOffset(), 1, String.valueOf( c ) );
    }
  }

  CSSStyleDeclaration computeStyle( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return model.styleAt( index );
  }

  BoundaryPoint boundaryBefore( int index, boolean breakable )
  {
    if ( breakable )
    {
      return BoxViewBoundary.fromCaret( model.startBoxPoint( index ) );
    }
    return toBoundaryPoint( model.startPoint( index ) );
  }

  BoundaryPoint boundaryAfter( int index, boolean breakable )
  {
    if ( breakable )
    {
      return BoxViewBoundary.fromCaret( model.endBoxPoint( index ) );
    }
    return toBoundaryPoint( model.endPoint( index ) );
  }

  private static BoundaryPoint toBoundaryPoint( DomPosition position )
  {
    if ( position == null )
    {
      return null;
    }
    if ( position instanceof CaretPosition )
    {
      return new BoxViewBoundary( (CaretPosition) position );
    }
    return new BoundaryPoint( position.getContainer(), position.getOffset(), position.isPreferEnd() );
  }

  /**
   * @return Short.MIN_VALUE if the point can't be mapped, as the other sequences answer.
   */
  public int getFirstIndexForBoundaryPoint( BoundaryPoint boundaryPoint )
  {
    if ( boundaryPoint == null )
    {
      return Short.MIN_VALUE;
    }
    return model.indexOfPoint( BoxViewBoundary.toDomPosition( boundaryPoint ) );
  }

  /**
   * The model carries no character attributes: marks reach the view through the root's marker
   * source, not through the text.
   */
  public void addAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
    throw new UnsupportedOperationException( "The view root's text model holds no character attributes" );
  }

  public void removeAttribute( CharSequenceAttribute attribute, Object obj, int start, int end )
  {
    throw new UnsupportedOperationException( "The view root's text model holds no character attributes" );
  }

  public void clearAttributes()
  {
    throw new UnsupportedOperationException( "The view root's text model holds no character attributes" );
  }

  public String toString()
  {
    return model.toString();
  }

  public AbstractViewCharSequence getChildAt( int index )
  {
    return null;
  }

  public int getChildCount()
  {
    return 0;
  }
}
