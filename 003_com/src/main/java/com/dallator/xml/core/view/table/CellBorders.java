package com.dallator.xml.core.view.table;

import java.awt.Color;

import org.w3c.dom.Element;

import com.dallator.xml.core.view.background.PaintStyle;

/**
 * This class holds the border edges of a table cell.
 */
public class CellBorders
{
    private final TableColumns owner;
    private final TableColumns.TableSection position;

    Element element;
    private BorderSides normalSides, bodySides;
    
    /**
     * Both caches are filled on the first call and never cleared here, so the edges must be in
     * place before hasBorder or hasLayout is first called.
     */
    private Boolean borderCache;
    private Boolean layoutCache;

    /**
     * Create a cell borders object for the given owner at the given table
     * position.
     * 
     * @param owner owner table
     * @param position position in table
     */
    public CellBorders( TableColumns owner, TableColumns.TableSection position )
    {
        element = null;
        normalSides = null;
        bodySides = null;
        borderCache = layoutCache = null;

        this.owner = owner;
        this.position = position;
    }

    /**
     * Returns the table of this object.
     */
    public TableColumns getOwner()
    {
        return owner;
    }

    /**
     * Returns border color for the specified column.
     */
    public Color getBorderColor( int column, boolean top )
    {
        // Returns null for a column out of range or without an edge.
        CellInfo cellInfo = getEdge( column, top );

        return cellInfo == null ? null : cellInfo.getTextColor();
    }

    /**
     * Returns if there is at least one border edge with an inner color.
     * 
     * @return color present
     */
    public boolean hasBorder()
    {
        if ( borderCache == null )
        {
            // The position check skips a second look at the same sides outside the body, where
            // getSides(true) returns normalSides.
            borderCache =
                this.getSides( false ).hasColor()
                    || ( getPosition() == TableColumns.TableSection.BODY && this.getSides( true ).hasColor() );
        }

        return borderCache.booleanValue();
    }

    /**
     * Returns inner color for the specified column.
     */
    public Color getInnerColor( int column, boolean top )
    {
        CellInfo cellInfo = getEdge( column, top );

        return cellInfo == null ? null : cellInfo.getBackgroundColor();
    }

    /**
     * Returns if this border has layout implications, i.e. there is at least one
     * border edge with a positive width.
     * 
     * @return layout needed
     */
    public boolean hasLayout()
    {
        if ( layoutCache == null )
        {
            // As in hasBorder, the top sides count only in the body section.
            layoutCache =
                this.getSides( false ).hasContent()
                    || ( getPosition() == TableColumns.TableSection.BODY && this.getSides( true ).hasContent() );
        }

        return layoutCache.booleanValue();
    }

    /**
     * Returns border layout for the specified column and direction.
     */
    public PaintStyle getEdgeInfo( int column, boolean top )
    {
        CellInfo cellInfo = getEdge( column, top );

        return cellInfo == null ? null : cellInfo.getLayoutBox();
    }

    /**
     * Returns the root element for this box.
     */
    public Element getElement()
    {
        return element;
    }

    /**
     * Returns cell edge information for the specified column.
     */
    public CellInfo getEdge( int edge, boolean top )
    {
        // getSides creates the sides on demand and never returns null, but their edge array stays
        // null until it is filled.
        CellInfo[] edges = getSides( top ).edges;
        if ( edges == null )
        {
            return null;
        }

        // An out-of-range column yields null instead of throwing, so callers treat a missing edge
        // like an absent one.
        return edge >= 0 && edge < edges.length ? edges[edge] : null;
    }

    /**
     * Returns the extra space of the selected sides.
     */
    public float getExtra( boolean top )
    {
        return getSides( top ).extra;
    }

    /**
     * Returns the leading space of the selected sides, zero outside the body.
     */
    public float getLeading( boolean top )
    {
        if ( position != TableColumns.TableSection.BODY )
        {
            return 0.0f;
        }

        return getSides( top ).leading;
    }

    /**
     * Returns the trailing space of the selected sides, zero outside the body.
     */
    public float getTrailing( boolean top )
    {
        if ( position != TableColumns.TableSection.BODY )
        {
            return 0.0f;
        }

        return getSides( top ).trailing;
    }

    /**
     * Returns the root element for this box.
     */
    public Element getRootElement()
    {
        return element;
    }

    /**
     * Returns the position of this border.
     */
    public TableColumns.TableSection getPosition()
    {
        return position;
    }

    /*******************************************************************************************
    *
    * Layout related information 
    *
    *******************************************************************************************/

    /**
     * Returns the width taken by the given number of border edges.
     * 
     * @param edgeCount number of edges
     * @param top selects the starting sides
     */
    public float getSpanWidth( int edgeCount, boolean top )
    {
        if ( edgeCount == 0 )
        {
            return 0;
        }
        if ( edgeCount == 1 )
        {
            // A single edge in the body carries its own leading and trailing space around the
            // extra.
            if ( position == TableColumns.TableSection.BODY )
            {
                return getExtra( top ) + getLeading( top ) + getTrailing( top );
            }

            // Outside the body only extra counts, because leading and trailing are always zero
            // there.
            return getExtra( false );
        }

        // Outside the body, leading and trailing are zero and both flags share one set of sides,
        // so n edges come to n times extra. For example, 3 edges give 0 + 2e + e.
        float w = getLeading( top );

        // Sides alternate, starting with the selected one, and each full pair adds both extras.
        // Example in the body with edgeCount 3, top true, leading 1, top extra 2, other extra 3
        // and top trailing 0.5: 1 + 1*(2+3) + 2 + 0.5 = 8.5.
        w += ( edgeCount / 2 ) * ( getExtra( top ) + getExtra( !top ) );

        if ( edgeCount % 2 == 1 )
        {
            w += ( getExtra( top ) + getTrailing( top ) );
        }
        else
        {
            w += getTrailing( !top );
        }

        return w;
    }

    /**
     * Returns the border sides for the given flag; the second set of sides is
     * only used in the body section.
     * 
     * @return border sides
     */
    BorderSides getSides( boolean top )
    {
        // The second set of sides exists only in the body. Elsewhere both flag values share
        // normalSides, so top and bottom read the same data.
        top = top && position == TableColumns.TableSection.BODY;

        if ( top )
        {
            if ( bodySides == null )
            {
                bodySides = new BorderSides();
            }

            return bodySides;
        }

        if ( normalSides == null )
        {
            normalSides = new BorderSides();
        }

        return normalSides;
    }

    /**
     * Border information container for this borders object.
     */
    static class BorderSides
    {
        CellInfo[] edges;
        float leading;
        float extra;
        float trailing;

        BorderSides()
        {
            edges = null;
            leading = extra = trailing = 0.0F;
        }

        boolean hasContent()
        {
            if ( edges != null )
            {
                for ( CellInfo edge : edges )
                {
                    if ( edge != null )
                    {
                        PaintStyle layoutBox = edge.getLayoutBox();

                        if ( layoutBox != null )
                        {
                            // There should be at least one border with positive
                            // width.
                            //
                            if ( layoutBox.rightOffset > 0.0F || layoutBox.leftOffset > 0.0F
                                || layoutBox.topOffset > 0.0F || layoutBox.bottomOffset > 0.0F )
                            {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
        
        boolean hasColor()
        {
            if ( edges != null )
            {
                for ( CellInfo edge : edges )
                {
                    // The inner color checked here is the edge's background color, the same value
                    // getInnerColor returns.
                    if ( edge != null && edge.getBackgroundColor() != null)
                    {

                            return true;
                    }
                }
            }

            return false;
        }
    }
}
