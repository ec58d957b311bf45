/*
 * Base for text sequences that map character offsets of laid-out content to DOM positions and
 * back. Subclasses supply the offset primitives (boundaryAt, endBoundaryAt, charAtOffset, boxOf,
 * hasContent), and the public methods here route through them. Each public method passes the
 * caller's index as orig, so an index error can report the value the caller gave. Slicing returns
 * this sequence itself for the full span and otherwise wraps it in a SliceSequence. A SequenceMap
 * is created on the first getMap call and reused after that.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.xml.core.view.layout.BoxPosition;

import org.w3c.dom.ranges.Range;

public abstract class AbstractTextSequence
    implements TextSequence
{
    /**
     * BoxViewRange reports CONTAINS when any of its children reports SELF or CONTAINS, and NONE
     * otherwise.
     */
    public enum Containment
    {
        NONE,
        CONTAINS,
        SELF,
    }

    /**
     * When a child range has this set, BoxViewRange.rebuild puts a newline after it, either as a
     * trailing newline or as a forced join before the next child.
     */
    boolean closed = false;

    public AbstractTextSequence()
    {
    }

    /**
     * With source false the result is a plain DOM position; with source true, nodeBefore casts it
     * to BoxPosition, so implementations must return a BoxPosition in that case.
     */
    abstract DomPosition boundaryAt( int offset, boolean source );

    abstract DomPosition endBoundaryAt( int offset, boolean source );

    public final DomPosition positionBefore( int index )
    {
        return boundaryAt( index, false );
    }

    public final DomPosition positionAfter( int index )
    {
        return endBoundaryAt( index, false );
    }

    public final BoxPosition nodeBefore( int index )
    {
        return (BoxPosition)boundaryAt( index, true );
    }

    public final BoxPosition nodeAfter( int index )
    {
        return (BoxPosition)endBoundaryAt( index, true );
    }

    public abstract void insertAt( Object value, int offset, int modFlags );
    public abstract void replaceAt( Object borrowed, int start, int end );
    public abstract void normalize();

    /**
     * End is exclusive, so the end boundary is taken at end - 1, the last included character; for
     * start 2 and end 5 the range runs from before character 2 to after character 4.
     */
    public final DomRange rangeBetween( int start, int end ) 
    {
        DomPosition before = boundaryAt( start, false );
        DomPosition after = endBoundaryAt( end - 1, false );

        return new DomRange( before, after );
    }


    public TextSequence slice( int start, int end )
    {
        if ( start == 0 && end == length() )
        {
            return this;
        }
        else
        {
            return new SliceSequence( this, start, end );
        }
    }

    /**
     * Both range ends are converted through the subclass's offsetOf, and slice receives whatever
     * offsets that method yields.
     */
    public final TextSequence sliceByRange( Range range )
    {
        return slice(
            offsetOf( new DomPosition( range.getStartContainer(), range.getStartOffset() ) ),
            offsetOf( new DomPosition( range.getEndContainer(), range.getEndOffset()  ) ) );
    }

    public final String textBetween( int start, int end )
    {
        return subSequence( start, end ).toString();
    }
    
    /**
     * Reversed bounds are swapped rather than rejected, so subSequence(5, 2) gives the same slice
     * as subSequence(2, 5).
     */
    public final CharSequence subSequence( int start, int end )
    {
        if ( start > end )
        {
            int temp = start;
            start = end;
            end = temp;
        }
        
        return slice( start, end );
    }

    void appendTo( final StringBuilder buf )
    {
        buf.append( toString() );
    }

    /**
     * Builds the whole string and then cuts it, so start and end follow String.substring rules.
     */
    void appendRangeTo( final StringBuilder buf, int start, int end )
    {
        buf.append( toString().substring( start, end ) );
    }

    public void clear() { }

    /**
     * Valid offsets are 0 to length() - 1; the message shows orig, the index the caller passed,
     * rather than the offset being checked.
     */
    void checkIndex( int offset, int orig )
        throws IndexOutOfBoundsException
    {
        if ( offset < 0 || offset >= length() )
        {
            throw new IndexOutOfBoundsException( "Invalid index " + orig );
        }
    }

    abstract char charAtOffset( int offset, int orig );
    
    public final char charAt( int index )
    {
        return charAtOffset( index, index );
    }
    
    abstract CascadedStyle boxOf( int offset, int orig );
    
    public final CascadedStyle boxAt( int index )
    {
        return boxOf( index, index );
    }

    public abstract String toString();

    public abstract AbstractTextSequence childAt( int index );
    public abstract int childCount();

    private SequenceMap map;

    /**
     * Lazily creates the map on first use and keeps it for the life of this sequence.
     */
    public SequenceMap getMap()
    {
        if ( map == null )
        {
            map = new SequenceMap( this );
        }

        return map;
    }

    /**
     * Defaults to length(); BoxViewRange overrides it to leave out the newline joins it inserts.
     */
    public int size()
    {
        return length();
    }

    public abstract boolean isBlock();
    public abstract Containment getContainment();

    abstract boolean hasContent( int ifIncludes, int totalCount );

    /**
     * The same offset is passed as both arguments, so an implementation that checks its index
     * reports this offset on failure.
     */
    public boolean hasContentAt( int offset )
    {
        return hasContent( offset, offset );
    }

    /**
     * Defaults to false; ReferencedRange returns true for a live, breakable box, and
     * BoxViewRange.offsetsAt then falls back to the full span.
     */
    boolean hasPositions()
    {
        return false;
    }

    public abstract int[] offsetsAt( int index );
}
