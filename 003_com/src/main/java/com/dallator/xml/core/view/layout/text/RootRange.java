/*
 * Text of the whole view root: a BoxViewRange with paginated offset lookup and cached text. For a
 * paginated root, offsetOf finds a box for the position and climbs to the page holding it. It then
 * adds the start offset of that page's sequence within content to the offset inside the page.
 * Otherwise it uses the inherited lookup. toString caches the full text, charAtOffset reads from
 * the cache once it exists, and clear drops the cache.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.layout.BoxPosition;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;

import java.util.List;

import org.w3c.dom.Node;

public class RootRange
    extends BoxViewRange
{
    /**
     * Set by toString and cleared by clear; until toString runs, charAtOffset goes through the
     * content.
     */
    private String cachedText;

    public RootRange( ViewRoot root )
    {
        super( root );
    }

    /**
     * Uses the box of a BoxPosition if it is attached. Otherwise it walks from the point's node up
     * through its ancestors, asking the root for boxes, until some node has any.
     */
    private int findOffset( DomPosition point )
    {
        ViewRoot root = (ViewRoot)liveView();
        LayoutBox view = null;

        if ( point instanceof BoxPosition )
        {
            view = ( (BoxPosition)point ).getBox();
        }

        if ( view == null || view.isDetached() )
        {
            view = null;
            Node cursor = point.getNode();

            if ( cursor != null )
            {
                for ( ; ; )
                {
                    List regions = root.getBoxesForNode( cursor );

                    if ( regions != null )
                    {
                        // A node with several boxes takes the first one whose last leaf ends at or
                        // after the point, or the last box if the point lies past all of them. For
                        // example, with three boxes and a point past the first one's end but
                        // inside the second, the second is chosen.
                        if ( regions.size() > 1 )
                        {
                            for ( int i = 0; i < regions.size(); ++i )
                            {
                                LayoutBox candidate = (LayoutBox)regions.get( i );
                                short compare = DomPosition.compare(
                                    point, candidate.getLastLeaf().getEndPosition() );

                                if ( compare < 1 || ( i == regions.size() - 1 && compare == 1 ) )
                                {
                                    view = candidate;
                                    break;

                                }
                            }
                        }

                        // When no candidate matches, the first box is used.
                        if ( view == null )
                        {
                            view = (LayoutBox)regions.get( 0 );
                        }
                    }

                    cursor = cursor.getParentNode();

                    if ( view != null || cursor == null )
                    {
                        break;
                    }
                }
            }
        }

        // A box found only at the root level yields -32768.
        if ( view != null && !view.isViewRoot() )
        {
            return positionIn( point, findTargetView( view ) );
        }

        return -32768;
    }

    private PageBox findTargetView( LayoutBox view )
    {
        // Not paginated or detached means no page, and positionIn then returns -32768.
        if ( view.isDetached() || !view.getLayoutContext().isPaginated() )
        {
            return null;
        }
        else if ( view.isPage2() )
        {
            return (PageBox)view;
        }
        else
        {
            // find the page where it started, or the last
            // page that any of it was on
            LayoutBox follow = view.getParent();

            while ( follow != null )
            {
                if ( follow.isPage2() )
                {
                    break;
                }

                // A table cell with a next box is a split part. Jumping to its twin head
                // makes the page the one where the cell started.
                if ( follow.isTableCell() && follow.getNextBox2() != null )
                {
                    follow = follow.getTwinHead();
                }

                follow = follow.getParent();
            }

            return (PageBox)follow;
        }
    }

    /**
     * The page's sequence is found among the root's children by identity; for a page at index 2
     * starting at offset 140 and a point 5 into that page, the result is 145.
     */
    private int positionIn( DomPosition point, PageBox page )
    {
        if ( page != null && !page.isDetached() && point != null )
        {
            TextSequence text = page.getStyleInfo();

            int i = indexOfSequence( text );

            if ( i >= 0 )
            {
                return content.startOffsetAt( i ) + text.offsetOf( point );
            }
        }

        return -32768;
    }

    public int offsetOf( DomPosition point )
    {
        int offset = -32768;

        if ( point != null )
        {
            LayoutBox view = liveView();

            if ( view != null
                 && ( (ViewRoot)view ).isPaginated() )
            {
                // findOffset reads content through indexOfSequence, so the content is built before
                // it.
                ensureBuilt();
                offset = findOffset( point );
            }
            else
            {
                offset = super.offsetOf( point );
            }
        }

        return offset;
    }

    /**
     * Compares by identity and returns -1 when the sequence is not a direct child of the root.
     */
    private int indexOfSequence( TextSequence seq )
    {
        ensureBuilt();
        content.prepare();

        for ( int i = 0; i < content.count; ++i )
        {
            if ( content.ranges[i] == seq )
            {
                return i;
            }
        }

        return -1;
    }

    public void clear()
    {
        // The cache is dropped before the inherited clear, so the next toString rebuilds it.
        cachedText = null;
        super.clear();
    }


    char charAtOffset( int offset, int orig )
    {
        if ( cachedText != null )
        {
            // On this path String.charAt does the bounds check, so an error does not report orig.
            return cachedText.charAt( offset );
        }
        else
        {
            return super.charAtOffset( offset, orig );
        }
    }


    public String toString()
    {
        if ( cachedText == null )
        {
            cachedText = super.toString();
        }

        return cachedText;
    }


    public boolean isBlock()
    {
        return false;
    }


}
