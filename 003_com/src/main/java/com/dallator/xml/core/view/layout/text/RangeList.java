package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.DomPosition;

/**
 * The ranges of a box's children in order, read as one sequence. BoxViewRange builds it with
 * {@link #setRanges(AbstractTextSequence[], int)}; offsets are routed to the range that holds them.
 */
final class RangeList
    extends AbstractTextSequence
{
    AbstractTextSequence[] ranges;
    int count;

    /**
     * offsets[i] is the end offset of range i; recomputed after the ranges or their text changed.
     */
    private int[] offsets;
    private boolean dirty = true;

    RangeList()
    {
        super();
    }

    void setRanges( AbstractTextSequence[] ranges, int count )
    {
        this.ranges = ranges;
        this.count = count;
        this.dirty = true;
    }

    /**
     * Computes the end offsets of the ranges if they are out of date.
     */
    void prepare()
    {
        if ( dirty )
        {
            if ( count == 0 )
            {
                offsets = null;
            }
            else
            {
                if ( offsets == null || offsets.length < count )
                {
                    offsets = new int[count];
                }
                int end = 0;
                for ( int i = 0; i < count; i++ )
                {
                    end += ranges[i].length();
                    offsets[i] = end;
                }
            }
            dirty = false;
        }
    }

    /**
     * @return the offset at which range index starts
     */
    int startOffsetAt( int index )
    {
        prepare();

        return index > 0 ? offsets[index - 1] : 0;
    }

    /**
     * @return the index of the range that holds the offset (the last one for the end offset), -1 without ranges
     */
    private int indexOf( int offset )
    {
        prepare();

        if ( count == 0 )
        {
            return -1;
        }
        if ( count == 1 || offset < offsets[0] )
        {
            return 0;
        }

        int low = 1;
        int high = count - 1;
        while ( low < high )
        {
            int mid = ( low + high ) >>> 1;
            if ( offset >= offsets[mid] )
            {
                low = mid + 1;
            }
            else
            {
                high = mid;
            }
        }
        return low;
    }

    DomPosition boundaryAt( int offset, boolean source )
    {
        DomPosition point = startBoundary( offset, source );

        return point != null ? point : endBoundary( offset - 1, source );
    }

    DomPosition endBoundaryAt( int offset, boolean source )
    {
        DomPosition point = endBoundary( offset, source );

        return point != null ? point : startBoundary( offset + 1, source );
    }

    private DomPosition startBoundary( int offset, boolean source )
    {
        int index = indexOf( offset );

        return index >= 0 ? ranges[index].boundaryAt( offset - startOffsetAt( index ), source ) : null;
    }

    private DomPosition endBoundary( int offset, boolean source )
    {
        int index = indexOf( offset );

        return index >= 0 ? ranges[index].endBoundaryAt( offset - startOffsetAt( index ), source ) : null;
    }

    /**
     * The range is found by comparing the point with the start of each range; -32768 if the point
     * can't be compared.
     */
    public int offsetOf( DomPosition point )
    {
        if ( point == null )
        {
            return Short.MIN_VALUE;
        }

        prepare();
        switch ( count )
        {
            case 0:
                return 0;
            case 1:
                return ranges[0].offsetOf( point );
        }

        int low = 0;
        int high = count;
        while ( low < high - 1 )
        {
            int mid = ( low + high ) >>> 1;
            switch ( point.compareTo( ranges[mid].boundaryAt( 0, false ) ) )
            {
                case -1:
                    high = mid;
                    break;
                case 0:
                case 1:
                    low = mid;
                    break;
                default:
                    return Short.MIN_VALUE;
            }
        }

        int offset = ranges[low].offsetOf( point );

        return offset != Short.MIN_VALUE ? startOffsetAt( low ) + offset : Short.MIN_VALUE;
    }

    public void insertAt( Object value, int offset, int modFlags )
    {
        int index = indexOf( offset );

        if ( index >= 0 )
        {
            ranges[index].insertAt( value, offset - startOffsetAt( index ), modFlags );
            dirty = true;
        }
    }

    public void replaceAt( Object borrowed, int start, int end )
    {
        int index = indexOf( start );

        if ( index >= 0 )
        {
            int offset = startOffsetAt( index );
            ranges[index].replaceAt( borrowed, start - offset, end - offset );
            dirty = true;
        }
    }

    public void normalize()
    {
        for ( int i = 0; i < count; i++ )
        {
            ranges[i].normalize();
        }
        dirty = true;
    }

    char charAtOffset( int offset, int orig )
    {
        checkIndex( offset, orig );
        int index = indexOf( offset );

        return ranges[index].charAtOffset( offset - startOffsetAt( index ), orig );
    }

    public int length()
    {
        prepare();

        return count > 0 ? offsets[count - 1] : 0;
    }

    public int size()
    {
        int size = 0;

        for ( int i = 0; i < count; i++ )
        {
            size += ranges[i].size();
        }
        return size;
    }

    CascadedStyle boxOf( int offset, int orig )
    {
        checkIndex( offset, orig );
        int index = indexOf( offset );

        return ranges[index].boxOf( offset - startOffsetAt( index ), orig );
    }

    void appendTo( final StringBuilder buf )
    {
        for ( int i = 0; i < count; i++ )
        {
            ranges[i].appendTo( buf );
        }
    }

    void appendRangeTo( final StringBuilder buf, int start, int end )
    {
        int first = indexOf( start );
        int last = indexOf( end );

        for ( int i = Math.max( first, 0 ); i <= last; i++ )
        {
            int offset = startOffsetAt( i );
            ranges[i].appendRangeTo( buf, Math.max( start - offset, 0 ), Math.min( end - offset, ranges[i].length() ) );
        }
    }

    public String toString()
    {
        prepare();
        switch ( count )
        {
            case 0:
                return "";
            case 1:
                return ranges[0].toString();
            default:
                StringBuilder buf = new StringBuilder( length() );
                appendTo( buf );
                return buf.toString();
        }
    }

    public AbstractTextSequence childAt( int index )
    {
        return index >= 0 && index < count ? ranges[index] : null;
    }

    public int childCount()
    {
        return count;
    }

    /**
     * The list stands for no box of its own; its BoxViewRange answers for the box.
     */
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
        int index = indexOf( ifIncludes );

        return index >= 0 && ranges[index].hasContent( ifIncludes - startOffsetAt( index ), totalCount );
    }

    /**
     * The offsets of the range that holds the offset, shifted to this list.
     */
    public int[] offsetsAt( int offset )
    {
        int index = indexOf( offset );

        if ( index < 0 )
        {
            return null;
        }

        int start = startOffsetAt( index );
        int[] offsets = ranges[index].offsetsAt( offset - start );

        if ( offsets == null )
        {
            return null;
        }

        int[] result = new int[offsets.length];
        for ( int i = 0; i < offsets.length; i++ )
        {
            result[i] = offsets[i] + start;
        }
        return result;
    }
}
