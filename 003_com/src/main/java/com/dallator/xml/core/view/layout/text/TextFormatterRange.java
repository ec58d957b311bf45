package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * The text of a text box: its part of the text node, with positions in that node.
 */
final class TextFormatterRange
    extends ReferencedRange
{
    /**
     * Cached until the text changes.
     */
    private String text;

    TextFormatterRange( LayoutBox view )
    {
        super( view );
    }

    private InlineTextBox textBox()
    {
        return (InlineTextBox)activeView();
    }

    /**
     * The offset is clamped to the text and shifted by the box's start offset in the text node.
     */
    private DomPosition positionAt( int offset, boolean source )
    {
        InlineTextBox box = textBox();

        if ( box == null )
        {
            return null;
        }
        offset = Math.max( 0, Math.min( offset, length() ) );

        return box.getLayoutContext().getCaretPositioner().rangeForOffset( box, box.getStartOffset() + offset, source, false );
    }

    DomPosition boundaryAt( int offset, boolean source )
    {
        return positionAt( offset, source );
    }

    DomPosition endBoundaryAt( int offset, boolean source )
    {
        return positionAt( offset + 1, source );
    }

    /**
     * A point in the box's text node gives its offset in the box; other points give 0 up to the
     * start of the box and the length after it.
     */
    public int offsetOf( DomPosition point )
    {
        InlineTextBox box = textBox();

        if ( point != null && box != null )
        {
            TextProperties props = box.getPseudoContent();

            if ( point.getContainer() == props.getCharacterData() )
            {
                int index = props.getOffsetMap().toOldOffset( point.getOffset() ) - box.getStartOffset();

                if ( index >= 0 )
                {
                    return index;
                }
            }
            switch ( point.compareTo( box.getStartPosition() ) )
            {
                case -1:
                case 0:
                    return 0;
                case 1:
                    return length();
            }
        }
        return Short.MIN_VALUE;
    }

    public void insertAt( Object value, int offset, int modFlags )
    {
        text = null;
    }

    public void replaceAt( Object borrowed, int start, int end )
    {
        text = null;
    }

    public void normalize()
    {
        text = null;
    }

    public void clear()
    {
        text = null;
        super.clear();
    }

    char charAtOffset( int offset, int orig )
    {
        checkIndex( offset, orig );

        return toString().charAt( offset );
    }

    public int length()
    {
        return toString().length();
    }

    CascadedStyle boxOf( int offset, int orig )
    {
        checkIndex( offset, orig );
        InlineTextBox box = textBox();

        return box != null ? box.getBoxInfo() : null;
    }

    public String toString()
    {
        if ( text == null )
        {
            InlineTextBox box = textBox();
            String content = box != null ? box.getPseudoContent().getTextWithLoad() : null;
            text = content != null ? content : "";
        }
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
        return Containment.NONE;
    }

    boolean hasContent( int ifIncludes, int totalCount )
    {
        checkIndex( ifIncludes, totalCount );

        return false;
    }

    public int[] offsetsAt( int index )
    {
        return null;
    }
}
