/*
 * Text of a layout box with children, built by joining the style-info sequences of those children
 * and adding newline joins after closed or non-inline neighbours. The content is built lazily: the
 * constructor marks it stale, every accessor calls ensureBuilt first, and clear marks it stale
 * again. rebuild walks the children of the view and, for a split table cell, continues into its
 * following parts. ensureBuilt then derives the containment value from the children. Newlines
 * added during the walk are counted in extraCount, and size subtracts that count.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;

import java.util.ArrayList;

public class BoxViewRange
    extends ReferencedRange
{
    /**
     * Ordered child sequences and joins; childAt(0) exposes this list as the only child.
     */
    RangeList content;
    /**
     * True until ensureBuilt runs rebuild; clear sets it back to true.
     */
    private boolean stale;

    /** number of newline joins added to content */
    private int extraCount;

    /**
     * Null while stale; NONE or CONTAINS after ensureBuilt.
     */
    protected Containment containment;

    public BoxViewRange( LayoutBox view )
    {
        super( view );

        this.content = new RangeList();
        this.stale = true;
        this.extraCount = 0;
        this.containment = null;
    }
    
    /**
     * Collects the child sequences and their joins into content, resetting extraCount and
     * recounting each newline it adds.
     */
    private void rebuild()
    {
        LayoutBox view = liveView();
        int childCount = ( view != null ) ? view.getChildCount() : 0;
        // Twice the child count leaves room for one join per child.
        ArrayList<AbstractTextSequence> ranges = new ArrayList<AbstractTextSequence>( childCount * 2 );
        AbstractTextSequence range;
        boolean hasLast = false;

        extraCount = 0;

        if ( childCount > 0 )
        {
            while ( view != null )
            {
                for ( LayoutBox child = view.getFirstChild(); child != null; child = child.getNextSibling() )
                {
                    // Transparent continuation rows, page float areas, and footnote and sidenote
                    // areas contribute no text and get no join.
                    if ( isTransparent( child ) || child.isPageFloatArea() || RangeFactory.isSkippable( child ) )
                    {
                        range = null;
                    }
                    else
                    {
                        range = (AbstractTextSequence)child.getStyleInfo();
                    }

                    if ( range != null )
                    {
                        // A join is considered only between two included children; the inherited
                        // closed flag of this range carries the fact that the previous child ended
                        // closed.
                        if ( hasLast )
                        {
                            AbstractTextSequence join = createJoin(
                                child, ranges.get( ranges.size() - 1 ), range, closed );

                            if ( join != null )
                            {
                                ranges.add( join );
                                // The forced break has been used by this join, so the next child
                                // starts open.
                                closed = false;
                            }
                        }

                        ranges.add( range );

                        // A closed child or an absolutely positioned box that establishes a
                        // formatting context ends a line. As the last sibling, it gets a trailing
                        // newline anchored at the parent. Otherwise closed is set, so that
                        // createJoin adds a newline before the next child even if that child is
                        // inline.
                        if ( range.closed
                             || ( child.establishesFormattingContext() && child.isAbsolutelyPositioned() ) )
                        {
                            if ( child.isLastSibling() )
                            {
                                ++extraCount;
                                ranges.add( new NewlineSequence( range, child.getParent() ) );
                                closed = false;
                            }
                            else
                            {
                                closed = true;
                            }
                        }

                        hasLast = true;
                    }
                }

                // continue into the following part of a split table cell

                if ( !view.isTableCell() || !view.hasNextTwin() )
                {
                    break;
                }

                view = view.getNextBox2();
                // A join across the split is kept only if the next part starts with text of its
                // own; otherwise the first child of the next part gets no join before it.
                hasLast = hasLast && hasFollowingText( view );
            }
        }

        content.setRanges( ranges.toArray( new AbstractTextSequence[ranges.size()] ), ranges.size() );
    }
    
    /**
     * Only a box that continues a previous twin can be transparent. The walk descends through a
     * row group with one child, a table whose first body is the only body, and a table wrapper to
     * its grid. It returns true when it reaches a continued table row; any other box, or reaching
     * a box with no previous twin, gives false.
     */
    private boolean isTransparent( LayoutBox child )
    {
        while ( child != null && child.hasPrevTwin() )
        {
            if ( child.isTableRow2() )
            {
                return true;
            }
            else if ( child.isTableRowGroup2() && child.getChildCount() == 1 )
            {
                child = ( (RowGroupBox)child ).getFirstRow();
            }
            else if ( child.isTable() )
            {
                RowGroupBox only = ( (TableBox)child ).getBodyFirstRow();
                
                if ( only != null && only.isOnlyBody() )
                {
                    child = only;
                }
                else
                {
                    return false;
                }
            }
            else if ( child.isTableWrapper() )
            {
                child = child.getTableGrid();
            }
            else
            {
                return false;
            }
        }
        
        return false;
    }

    /**
     * Descends through first visible children. An inline box means text follows only if the box is
     * not a continuation. A continued table row counts as followed by text when it or some
     * ancestor below view has a visible next sibling. Running out of children gives true.
     */
    private boolean hasFollowingText( LayoutBox view )
    {
        LayoutBox child = view.getFirstVisibleChild();

        while ( child != null )
        {
            if ( child.isInline2() )
            {
                return !child.hasPrevTwin();
            }
            else if ( child.isTableRow2() && child.hasPrevTwin() )
            {
                if ( child.getNextSibling() != null )
                {
                    return true;
                }

                LayoutBox next = null;

                // climb until an ancestor below the view has a visible following sibling
                while ( next == null )
                {
                    child = child.getParent();

                    if ( child == view )
                    {
                        return false;
                    }

                    next = child.getNextVisibleSibling();
                }

                return true;
            }
            else
            {
                child = child.getFirstVisibleChild();
            }
        }

        return true;
    }

    /**
     * Returns a newline when the previous child ended closed or the current one is not inline. For
     * a page box, the newline is added only when hasFollowingText says the page begins with text.
     * Each newline returned is counted in extraCount so size can exclude it.
     */
    private AbstractTextSequence createJoin( LayoutBox view, AbstractTextSequence before, AbstractTextSequence after, boolean closed )
    {
        if ( closed || !view.isInline() )
        {
            // if view is a page box with no following text, discard the join
            if ( !view.isPage2() || hasFollowingText( view ) )
            {
                ++extraCount;
                return new NewlineSequence( before, after );
            }
            else
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Containment becomes CONTAINS as soon as one child reports SELF or CONTAINS, and NONE
     * otherwise; null entries are skipped. stale is cleared only after both steps.
     */
    void ensureBuilt()
    {
        if ( stale )
        {
            rebuild();

            containment = Containment.NONE;

            for ( AbstractTextSequence child : content.ranges )
            {
                if ( child != null )
                {
                    Containment containment = child.getContainment();

                    if ( containment == Containment.SELF
                         || containment == Containment.CONTAINS )
                    {
                        this.containment = Containment.CONTAINS;
                        break;
                    }
                }
            }
            
            stale = false;
        }
    }

    /**
     * Acts only on a built range, so repeated clears do not reach ReferencedRange.clear, which
     * asks the parent box to release its style info.
     */
    public void clear()
    {
        if ( !stale )
        {
            stale = true;
            containment = null;

            super.clear();
        }
    }

    DomPosition boundaryAt( int offset, boolean source )
    {
        ensureBuilt();

        DomPosition point;

        if ( offset == 0 && length() == 0 )
        {
            // if empty, anchor at the start of the first child, else at the view itself

            content.prepare();

            point = content.count > 0 ? content.ranges[0].boundaryAt( 0, source ) : null;
            
            if ( point == null )
            {
                point = findBoundary( true, source );
            }
        }
        else
        {
            // When the list yields no position, the start of the view from the caret positioner is
            // used instead.
            point = content.boundaryAt( offset, source );
            
            if ( point == null )
            {
                point = findBoundary( true, source );
            }
        }
        
        return point;
    }

    DomPosition endBoundaryAt( int offset, boolean source )
    {
        ensureBuilt();

        DomPosition point = content.endBoundaryAt( offset, source );

        // Falls back to the end of the view when the content has no end position for the offset.
        return point != null ? point : findBoundary( false, source );
    }

    /**
     * Without a point or a live view, nothing is built and -32768 is returned.
     */
    public int offsetOf( DomPosition point )
    {
        int offset = -32768;

        if ( point != null && liveView() != null )
        {
            ensureBuilt();

            offset = content.offsetOf( point );
        }

        return offset;
    }

    public void insertAt( Object replace, int start, int mods )
    {
        ensureBuilt();

        content.insertAt( replace, start, mods );
    }

    public void replaceAt( Object borrowed, int start, int end )
    {
        ensureBuilt();

        content.replaceAt( borrowed, start, end );
    }

    public void normalize()
    {
        ensureBuilt();

        content.normalize();
    }

    char charAtOffset( int offset, int orig )
    {
        ensureBuilt();

        return content.charAtOffset( offset, orig );
    }

    public int length()
    {
        ensureBuilt();

        return content.length();
    }

    /**
     * Subtracts the newlines rebuild added; for example, a content size of 12 with extraCount 2
     * gives 10.
     */
    public int size()
    {
        ensureBuilt();

        return content.size() - extraCount;
    }

    CascadedStyle boxOf( int offset, int orig )
    {
        ensureBuilt();

        return content.boxOf( offset, orig );
    }

    public void appendTo( final StringBuilder buf )
    {
        ensureBuilt();

        content.appendTo( buf );
    }

    /**
     * An empty or reversed range appends nothing, and the full range takes the appendTo path.
     */
    void appendRangeTo( final StringBuilder buf, int start, int end )
    {
        ensureBuilt();

        if ( start < end )
        {
            if ( start == 0 && end == length() )
            {
                content.appendTo( buf );
            }
            else
            {
                content.appendRangeTo( buf, start, end );
            }
        }
    }

    public String toString()
    {
        ensureBuilt();

        return content.toString();
    }

    public boolean isBlock()
    {
        LayoutBox view = activeView();

        return view != null ? view.isInline2() : false;
    }

    public Containment getContainment()
    {
        ensureBuilt();

        return containment;
    }

    public AbstractTextSequence childAt( int index )
    {
        return index == 0 ? content : null;
    }

    /**
     * Gives 1 while content is set, matching childAt, which returns content only for index 0.
     */
    public int childCount()
    {
        return content != null ? 1 : 0;
    }

    boolean isStale()
    {
        return stale;
    }

    int getExtraCount()
    {
        return extraCount;
    }


    public boolean hasContent( int ifIncludes, int totalCount )
    {
        ensureBuilt();

        return content.hasContent( ifIncludes, totalCount );
    }

    /**
     * When the list reports no offsets and the view is live and breakable, the whole sequence from
     * 0 to size() is returned.
     */
    public int[] offsetsAt( int offset )
    {
        ensureBuilt();

        int[] offsets = content.offsetsAt( offset );

        return offsets == null && hasPositions() ? new int[] { 0, size() } : offsets;
    }
}
