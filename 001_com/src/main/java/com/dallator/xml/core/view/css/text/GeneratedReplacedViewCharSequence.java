/*
 * Text sequence for a replaced element or generated-content box, holding at most one character.
 * That character is read once at construction from the box's -ro-textlayer-content CSS value and
 * then stays fixed. Boundaries are split at the middle: the first half maps to the box's logical
 * start and the rest to its end side. Bidi text may be longer than this character, and
 * getCharacterLength counts the box as zero characters.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.GeneratedTextFormatter;
import com.dallator.xml.core.view.css.InlineBoxView;

import java.awt.Point;
import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;

public final class GeneratedReplacedViewCharSequence extends BoxViewCharSequence
{
  public static final String RO_TEXTLAYER_CONTENT = "-ro-textlayer-content";
  public static final String PROPERTY_FUNCTION_NAME = "property";
  public static final String DEFAULT_PROPERTY_FUNCTION_PROPERTY = "content";
  public static final String DEFAULT_CONTENT = " ";

  private String text = null;

  /**
   * A string or identifier value is used directly, and property() uses the string value of the
   * property named by its first parameter, or content when that parameter is absent. Any other
   * value, or none, gives DEFAULT_CONTENT, a single space. The result is cut to its first
   * character, so "abc" yields "a".
   */
  private String computeText()
  {
    String result = null;

    BoxView boxView = (BoxView) getNode();
    CSSValueImpl textlayerContent = boxView.getCSSValue( RO_TEXTLAYER_CONTENT );

    if ( textlayerContent != null )
    {
      switch ( textlayerContent.getPrimitiveType() )
      {
        case 19: // string
        case 21: // identifier
          result = textlayerContent.getStringValue();
          break;
        case 32767: // function value
          if ( textlayerContent.getStringValue().equalsIgnoreCase( PROPERTY_FUNCTION_NAME ) )
          {
            String propertyName = textlayerContent.getParameterString( 0 );

            if ( propertyName == null )
            {
              propertyName = DEFAULT_PROPERTY_FUNCTION_PROPERTY;
            }

            CSSValueImpl labelDescendant = boxView.getCSSValue( propertyName );

            if ( labelDescendant != null )
            {
              result = labelDescendant.getStringValue();
            }
          }
          break;
        default:
          break;
      }
    }

    if ( result == null )
    {
      result = DEFAULT_CONTENT;
    }

    if ( result.length() > 1 )
    {
      result = result.substring( 0, 1 );
    }

    return result;
  }

  public GeneratedReplacedViewCharSequence( BoxViewNode node )
  {
    super( node );
    // The text is set only here, so later style changes do not alter it for this instance.
    text = computeText();
  }

  public final String toString()
  {
    return text;
  }

  // from AbstractViewCharSequence
  public void appendBidi( StringBuffer stringBuffer, ArrayList ownerTags )
  {
    BoxViewNode node = getNode();

    // Replaced elements, and boxes whose formatter is not a GeneratedTextFormatter, contribute one
    // space to bidi text. Generated text contributes the formatter's whole text with line breaks,
    // which can be longer than length().
    if ( node.isReplacedElement() || !( node.getFormatter() instanceof GeneratedTextFormatter ) )
    {
      stringBuffer.append( ' ' );
    }
    else
    {
      assert ( node.isGeneratedContent() );
      stringBuffer.append( ( (GeneratedTextFormatter) node.getFormatter() ).getViewTextContentWithLineBreaks() );
    }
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

    BoxView boxView = (BoxView) getNode();
    assert ( boxView != null );

    // With one-character text, length() / 2 is 0, so index 0 gets the logical start and index 1,
    // reached through boundaryAfter(0), gets the end side.
    if ( index <= ( length() / 2 ) )
    {
      result = boundaryPointLogical( true, breakable );
    }
    else
    {
      // During layout the view's end boundary point is returned as it is; otherwise the end caret
      // is moved as below, and the unmoved end caret is kept if moving forward runs out.
      if ( boxView.getViewRoot().isInLayout() )
      {
        result = boxView.getEndBoundaryPoint();
      }
      else
      {
        Point function = boxView.getStartCaretPosition();

        BoxViewBoundary endCaret = boxView.getEndCaret();
        BoxViewBoundary boundary = endCaret;

        // skip boundaries that still sit at the start caret position
        while ( ( boundary != null ) && function.equals( boundary.getPosition() ) )
        {
          boundary = boundary.getView().moveBoundaryForward( boundary );
        }

        result = ( boundary != null ) ? boundary : endCaret;
      }
    }

    return result;
  }

  BoundaryPoint boundaryAfter( int index, boolean breakable )
  {
    return boundaryBefore( index + 1, breakable );
  }

  public int getFirstIndexForBoundaryPoint( BoundaryPoint boundaryPoint )
  {
    int result = Short.MIN_VALUE;

    if ( boundaryPoint == null )
    {
    }
    else
    {
      BoxView boxView = (BoxView) getNode();
      assert ( boxView != null );

      // An inline box that forces a new line is compared only with its start: at or before the
      // start it maps to 0, and any other ordering maps to 1, without the end checks of findIndex.
      if ( boxView.isInline() && ( (InlineBoxView) boxView ).getForcesNewLine() )
      {
        switch ( boundaryPoint.compareTo( boundaryBefore( 0, false ) ) )
        {
          case Short.MIN_VALUE:
          {
            result = Short.MIN_VALUE;
            break;
          }

          case -1:
          case 0:
          {
            result = 0;
            break;
          }

          default:
          {
            result = 1;
            break;
          }
        }
      }
      else
      {
        result = CharacterViewCharSequence.findIndex( this, boundaryPoint );
      }
    }

    return result;
  }

  // from AbstractViewCharSequence
  final char getCharAt( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    return toString().charAt( index );
  }

  void setChar( int index, int originalIndex, char c )
  {
  }

  // from AbstractViewCharSequence
  public final int length()
  {
    return toString().length();
  }

  public int getCharacterLength()
  {
    // The box counts as no characters here, even though length() reports the length of its text.
    return 0;
  }

  // from AbstractViewCharSequences
  CSSStyleDeclaration computeStyle( int index, int originalIndex )
  {
    checkIndex( index, originalIndex );
    // Every valid index shares the node's computed style.
    return getNode().getComputedStyle();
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
}
