/*
 * Picks the text sequence class for a layout box and detects when a box's stored style info no
 * longer matches that choice. classify maps box traits to a ViewKind, and createRange builds the
 * matching range. needsReclassify compares classify with classOf applied to the style info the box
 * already holds.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

public class RangeFactory
{


    public RangeFactory()
    {
    }
    

    /**
     * BoxViewRange.rebuild leaves these areas out of its parent's text.
     */
    public final static boolean isSkippable( LayoutBox boxView )
    {
        return boxView.isFootnoteArea() || boxView.isSidenoteArea();
    }


    public ReferencedRange createRange( final LayoutBox view )
    {
        // A null kind and OTHER both produce no range.
        ViewKind kind = classify( view );

        if ( kind != null )
        {
            switch ( kind )
            {
                case VIEWROOT:
                    return new RootRange( (ViewRoot)view );

                case GENERATED_REPLACED:
                    return new GeneratedReplacedRange( view );

                case TEXT_FORMATTER:
                    return new TextFormatterRange( view );

                case BOXVIEW_SUPER:
                    return new BoxViewRange( view );
                    
                case OTHER:
                    break;
            }
        }

        return null;
    }
    
    /**
     * Order matters: the root comes first, page margins get nothing, and collapsible spaces are
     * handled before the pagination test. A box outside the pagination flow is GENERATED_REPLACED
     * only when it is in normal flow, and null otherwise. Inside the flow, a box with children is
     * BOXVIEW_SUPER even if it is also a text box.
     */
    public ViewKind classify( final LayoutBox view )
    {
        if ( view.isViewRoot() )
        {
            return ViewKind.VIEWROOT;
        }
        else if ( view.isPageMargin() )
        {
            return null;
        }
        else if ( view.isCollapsibleSpace() )
        {
            return ViewKind.GENERATED_REPLACED;
        }
        else if ( !view.isInPaginationFlow() )
        {
            if ( view.isInFlow() && view.isNormalFlow() )
            {
                return ViewKind.GENERATED_REPLACED;
            }
        }
        else if ( view.hasChildren() )
        {
            return ViewKind.BOXVIEW_SUPER;
        }
        else if ( view.isTextBox() )
        {
            return ViewKind.TEXT_FORMATTER;
        }
        else if ( view.isReplacedElement() && view.isNormalFlow() )
        {
            return ViewKind.GENERATED_REPLACED;
        }
        
        return null;
    }
    
    /**
     * Returns true if the associated style info should be recreated.
     * 
     * @param view 
     *            a box view
     * @return true if its style info does not match what should be used
     */
    public boolean needsReclassify( final LayoutBox view )
    {
        // A box without style info is never reported; for a BoxViewRange on a box that now has no
        // children and is a text box, BOXVIEW_SUPER differs from TEXT_FORMATTER, so the result is
        // true.
        return view.hasStyleInfo() && classOf( view.getStyleInfo() ) != classify( view );
    }

    /**
     * Unknown sequence types map to OTHER, which classify never returns, so needsReclassify is
     * true for them.
     */
    private ViewKind classOf( TextSequence styleInfo )
    {
        if ( styleInfo == null )
        {
            return null;
        }
        else if ( styleInfo instanceof GeneratedReplacedRange )
        {
            return ViewKind.GENERATED_REPLACED;
        }
        else if ( styleInfo instanceof RootRange )
        {
            // checked before BoxViewRange, which RootRange extends
            return ViewKind.VIEWROOT;
        }
        else if ( styleInfo instanceof BoxViewRange )
        {
            return ViewKind.BOXVIEW_SUPER;
        }
        else if ( styleInfo instanceof TextFormatterRange )
        {
            return ViewKind.TEXT_FORMATTER;
        }
        else
        {
            return ViewKind.OTHER;
        }
    }

 }
