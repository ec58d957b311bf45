package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.DomPosition;

/**
 * A window from start to end onto another sequence, made by {@link AbstractTextSequence#slice(int, int)}.
 * Indexes are shifted into the base sequence; changes go to the base.
 */
final class SliceSequence
    extends AbstractTextSequence
{
    private final AbstractTextSequence base;
    private final int offset;
    private final int length;

    SliceSequence( AbstractTextSequence base, int start, int end )
    {
        super();

        this.base = base;
        this.offset = start;
        this.length = end - start;
    }

    private int toBase( int index )
    {
        return offset + index;
    }

    public int length()
    {
        // A base that shrank afterwards gives a shorter or empty window, never a negative length.
        return Math.max( 0, Math.min( length, base.length() - offset ) );
    }

    char charAtOffset( int index, int orig )
    {
        checkIndex( index, orig );

        return base.charAtOffset( toBase( index ), orig );
    }

    CascadedStyle boxOf( int index, int orig )
    {
        checkIndex( index, orig );

        return base.boxOf( toBase( index ), orig );
    }

    DomPosition boundaryAt( int index, boolean source )
    {
        return base.boundaryAt( toBase( index ), source );
    }

    DomPosition endBoundaryAt( int index, boolean source )
    {
        return base.endBoundaryAt( toBase( index ), source );
    }

    /**
     * Base offsets outside the window are clamped to 0 or the length; -32768 stays "not found".
     */
    public int offsetOf( DomPosition point )
    {
        int index = base.offsetOf( point );

        if ( index == Short.MIN_VALUE )
        {
            return index;
        }

        return Math.max( 0, Math.min( index - offset, length() ) );
    }

    public void insertAt( Object value, int index, int modFlags )
    {
        base.insertAt( value, toBase( index ), modFlags );
    }

    public void replaceAt( Object borrowed, int start, int end )
    {
        base.replaceAt( borrowed, toBase( start ), toBase( end ) );
    }

    public void normalize()
    {
        base.normalize();
    }

    void appendTo( final StringBuilder buf )
    {
        base.appendRangeTo( buf, offset, offset + length() );
    }

    void appendRangeTo( final StringBuilder buf, int start, int end )
    {
        base.appendRangeTo( buf, offset + start, offset + end );
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        appendTo( buf );

        return buf.toString();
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
        return base.isBlock();
    }

    public Containment getContainment()
    {
        return base.getContainment();
    }

    boolean hasContent( int ifIncludes, int totalCount )
    {
        return base.hasContent( toBase( ifIncludes ), totalCount );
    }

    /**
     * The base's offsets of the index, shifted into this window and clamped to it.
     */
    public int[] offsetsAt( int index )
    {
        int[] offsets = base.offsetsAt( toBase( index ) );

        if ( offsets == null )
        {
            return null;
        }

        int[] result = new int[offsets.length];

        for ( int i = 0; i < offsets.length; i++ )
        {
            result[i] = Math.max( 0, Math.min( offsets[i] - offset, length() ) );
        }

        return result;
    }
}
