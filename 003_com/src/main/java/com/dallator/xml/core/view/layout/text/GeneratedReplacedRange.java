package com.dallator.xml.core.view.layout.text;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * The text of a replaced element, a collapsible space or an out-of-flow box: one character, taken
 * from -ro-textlayer-content when it holds a string or an identifier, else a space.
 */
final class GeneratedReplacedRange
    extends ReferencedRange
{
    private static final String SPACE = " ";

    /**
     * Fixed when the range is made; RangeFactory makes a new range when the box changes kind.
     */
    private final String text;

    GeneratedReplacedRange( LayoutBox view )
    {
        super( view );

        text = computeText( view );
    }

    private static String computeText( LayoutBox view )
    {
        String result = null;
        ComputedValue content = view.getCssValue( CssProperty.RO_TEXTLAYER_CONTENT );

        if ( content != null && content.isStringOrIdent() )
        {
            result = content.getStringValue();
        }
        if ( result == null )
        {
            result = SPACE;
        }
        // Longer content is cut to its first character, so the length is never more than 1.
        if ( result.length() > 1 )
        {
            result = result.substring( 0, 1 );
        }
        return result;
    }

    /**
     * Offsets up to the middle give the position before the box, later ones the position after it.
     */
    DomPosition boundaryAt( int offset, boolean source )
    {
        return findBoundary( offset <= length() / 2, source );
    }

    DomPosition endBoundaryAt( int offset, boolean source )
    {
        return boundaryAt( offset + 1, source );
    }

    public int offsetOf( DomPosition point )
    {
        if ( point == null )
        {
            return Short.MIN_VALUE;
        }
        // Empty content has only one offset.
        if ( length() == 0 )
        {
            return 0;
        }
        return NewlineSequence.offsetIn( this, point );
    }

    public void insertAt( Object value, int offset, int modFlags )
    {
        // the box's text is not editable
    }

    public void replaceAt( Object borrowed, int start, int end )
    {
        // the box's text is not editable
    }

    public void normalize()
    {
        // the box's text is not editable
    }

    char charAtOffset( int offset, int orig )
    {
        checkIndex( offset, orig );

        return text.charAt( offset );
    }

    public int length()
    {
        return text.length();
    }

    CascadedStyle boxOf( int offset, int orig )
    {
        checkIndex( offset, orig );
        LayoutBox view = liveView();

        return view != null ? view.getBoxInfo() : null;
    }

    public String toString()
    {
        return text;
    }

    public AbstractTextSequence childAt( int index )
    {
        return null;
    }

    public int childCount()
    {
        return 0;
    }

    public boolean isBlock()
    {
        return false;
    }

    public Containment getContainment()
    {
        return Containment.SELF;
    }

    boolean hasContent( int ifIncludes, int totalCount )
    {
        checkIndex( ifIncludes, totalCount );

        return true;
    }

    public int[] offsetsAt( int index )
    {
        return null;
    }
}
