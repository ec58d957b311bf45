/*
 * One-character "\n" sequence that BoxViewRange inserts between two child sequences or after a
 * closed last child. It owns no text; its boundaries are borrowed from its neighbours. Offset 0
 * maps to the end of the preceding sequence. Offset 1 maps to the start of the following sequence
 * or, when there is none, to the caret positioner's end position for the parent view. Edits are
 * ignored. offsetIn turns a DOM position into 0 or 1 by comparing it with these two boundaries.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.layout.LayoutBox;

import org.w3c.dom.Node;

public final class NewlineSequence
    extends AbstractTextSequence
{
    /**
     * Exactly one of after and view is set, depending on which constructor was used.
     */
    private final AbstractTextSequence before, after;
    private final LayoutBox view;

    public NewlineSequence( AbstractTextSequence before, AbstractTextSequence after )
    {
        super();

        this.before = before;
        this.after = after;
        this.view = null;
    }

    public NewlineSequence( AbstractTextSequence before, LayoutBox view )
    {
        super();

        this.before = before;
        this.after = null;
        this.view = view;
    }

    public void insertAt( Object replace, int start, int end )
    {
        // never modifiable
    }

    public void replaceAt( Object borrowed, int start, int end )
    {
        // never modifiable
    }

    public void normalize()
    {
        // never modifiable
    }

    /**
     * An offset of 1 or more is the position after the newline. With no following sequence, the
     * end of the view comes from the caret positioner, with source ignored there.
     */
    DomPosition boundaryAt( int offset, boolean source )
    {
        if ( offset <= 0 )
        {
            return before != null ? before.boundaryAt( before.length(), source ) : null;
        }
        else if ( after == null )
        {
            return view != null ? view.getLayoutContext().getCaretPositioner().rangeOf( view, false, false ) : null;
        }
        else
        {
            return after.boundaryAt( 0, source );
        }
    }
    
    /**
     * endBoundaryAt(0) equals boundaryAt(1), the position after the newline.
     */
    DomPosition endBoundaryAt( int offset, boolean source )
    {
        return boundaryAt( offset + 1, source );
    }
 
    public int offsetOf( DomPosition point )
    {
        return offsetIn( this, point );
    }

    // 0 if the position lies before the newline, 1 if after it
    static int offsetIn( AbstractTextSequence self, DomPosition point )
    {
        // The point is compared with the after boundary first, where at or after gives 1, then
        // with the before boundary, where at or before gives 0. A compare result of -32768 is
        // returned unchanged.
        int offset = -32768;

        if ( point == null )
        {
            return offset;
        }
        else
        {
            DomPosition after = self.endBoundaryAt( 0, false );

            switch ( point.compareTo( after ) )
            {
                case -32768:
                    return offset;
                case 1:
                case 0:
                    return 1;
                default:
                    break;
            }

            DomPosition before = self.boundaryAt( 0, false );

            switch ( point.compareTo( before ) )
            {
                case -32768:
                    return offset;
                case -1:
                case 0:
                    return 0;
                default:
                    break;
            }

            // For a point between the boundaries: if the common ancestor is the after node, the
            // point counts as before the newline; if it is the before node, the point counts as
            // after it.
            Node node = NodeUtils.getCommonAncestor( before.getNode(), after.getNode() );

            if ( node == after.getNode() )
            {
                return 0;
            }
            else if ( node == before.getNode() )
            {
                return 1;
            }

            // Otherwise the split point is just after the child of the common ancestor that holds
            // before; if that child has index 2, the split is (common, 3), points below it give 0
            // and the rest give 1.
            after = positionAfterNode( before, after, node );

            switch ( point.compareTo( after ) )
            {
                case -1:
                    return 0;
                case 0:
                case 1:
                    return 1;
            }
        }

        return offset;
    }

    /**
     * Finds the ancestor of before's node one level below common and returns the position that
     * follows it inside common.
     */
    private static DomPosition positionAfterNode( DomPosition before, DomPosition boundary, Node common )
    {
        int depth = NodeUtils.getDepth( common );
        Node child = NodeUtils.getAncestorAtDepth( before.getNode(), depth + 1 );
        int next = NodeUtils.getIndex( child ) + 1;

        return new DomPosition( common, next );
    }

    char charAtOffset( int offset, int orig )
    {
        // With length 1, only offset 0 passes the check.
        checkIndex( offset, orig );

        return '\n';
    }

    public final int length()
    {
        return 1;
    }

    CascadedStyle boxOf( int offset, int orig )
    {
        checkIndex( offset, orig );

        // A newline carries no cascaded style of its own.
        return null;
    }

    public void appendTo( final StringBuilder buf )
    {
        buf.append( '\n' );
    }

    public final String toString()
    {
        return TextUtils.NEWLINE_STRING;
    }

    public AbstractTextSequence childAt( int index )
    {
        return null;
    }

    public int childCount()
    {
        return 0;
    }

    AbstractTextSequence getBefore()
    {
        return before;
    }

    AbstractTextSequence getAfter()
    {
        return after;
    }

    public int[] offsetsAt( int offset )
    {
        // Null lets BoxViewRange.offsetsAt decide on its own fallback.
        return null;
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
        // Validates ifIncludes, reporting totalCount, and never counts the newline as content.
        checkIndex( ifIncludes, totalCount );
        return false;
    }
}
