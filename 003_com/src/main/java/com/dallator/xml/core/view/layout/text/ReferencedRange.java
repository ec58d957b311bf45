/*
 * Base for sequences tied to one layout box, held through a weak reference so the range does not
 * keep the box reachable. liveView yields the box unless it has been collected or detached, with
 * the view root exempt from the detached test. activeView additionally excludes the root. Boundary
 * lookups, marker style updates and clear all read the box through these two methods.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ReferencedRange
    extends AbstractTextSequence
{
    private final Reference<LayoutBox> viewRef;

    public ReferencedRange( LayoutBox view )
    {
        viewRef = new WeakReference<LayoutBox>( view );
    }

    final LayoutBox liveView()
    {
        LayoutBox view = viewRef.get();

        // A detached view root still counts as live.
        return view == null || ( view.isDetached() && !view.isViewRoot() ) ? null : view;
    }

    public final LayoutBox activeView()
    {
        LayoutBox view = liveView();

        return view == null || view.isViewRoot() ? null : view;
    }

    /**
     * Asks the box's caret positioner for its start or end position; this gives null for the view
     * root or a box that is gone.
     */
    final DomPosition findBoundary( boolean start, boolean node )
    {
        LayoutBox view = activeView();
        DomPosition point = null;

        if ( view != null )
        {
            point = view.getLayoutContext().getCaretPositioner().rangeOf( view, start, node );
        }

        return point;
    }

    public void clear()
    {
        // The parent is looked up before super.clear runs, while the box is still reachable.
        LayoutBox view = liveView();
        LayoutBox owner = view == null ? null : view.getParent();

        super.clear();

        if ( owner != null )
        {
            // Asks the parent box to release its style info after this range is cleared.
            owner.releaseStyleInfo();
        }
    }


    /**
     * Removes a marker style from the given offsets of this range's text box (its marker
     * renderer's ranges); a range of no live text box holds no styled offsets.
     */
    public void clearRange( TextStyle style, int start, int end )
    {
        LayoutBox view = activeView();

        if ( view instanceof InlineTextBox )
        {
            view.getPseudoContent().getLazyBoxCache().removeRange( style, start, end );
        }
    }

    /**
     * Applies a marker style to the given offsets of this range's text box.
     */
    public void applyRange( TextStyle style, int start, int end )
    {
        LayoutBox view = activeView();

        if ( view instanceof InlineTextBox )
        {
            view.getPseudoContent().getLazyBoxCache().addRange( style, start, end );
        }
    }


    boolean hasPositions()
    {
        // True only for a live box that is breakable; BoxViewRange.offsetsAt then spans the whole
        // sequence.
        return liveView() != null
               && liveView().isBreakable();
    }


}
