package com.dallator.xml.core.view.css;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Mapping geometrical positions to boxes.
 */
public final class BoxAreaIndex {

    private final ViewRoot root;

// ------------------------------------------------------------------------

    public BoxAreaIndex(ViewRoot root) {
        this.root = root;
    }

// ------------------------------------------------------------------------

    /** Returns the deepest BoxView at the given coordinates.
     * @param x the x position
     * @param y the y position
     * @return the BoxView at x/y
     */
    public BoxView getBoxView (int x, int y) {
        Collection viewnodes = getBoxViews(x,y,null);
        // Null means no box contains the point, since the list is only created on the first match.
        if (viewnodes != null) {
            //--- Pick the deepest box; on equal depth the earliest one in the list wins.
            BoxView selected = null;
            int maxdepth = -1;
            ArrayList viewlist = (ArrayList) viewnodes;
            int count = viewlist.size();
            for(int i=count-1; i>=0; i--) {
                BoxView view = (BoxView)viewlist.get(i);
                int depth = view.getNodeDepth();
                if (depth > maxdepth) {
                    selected = view;
                    maxdepth = depth;
                }
            }
            return selected;
        }
        return null;
    }

    /**
     * Returns all boxviews that contain the given point.
     */
    public Collection getBoxViews(int x, int y, Collection col) {
        return collectContaining(root, x, y, col);
    }

    /**
     * Returns col, creating a list on the first match; with no match and a null col the result is
     * null.
     */
    private Collection collectContaining(BoxViewNode node, int x, int y, Collection col) {

        // Children of a page box are only searched if the page box contains the point.
        boolean collectChildren = true;
        boolean contains = node.contains(x,y);
        if (contains) {
            if (col == null)
                col = new ArrayList();
            col.add(node);
        }

        // Only page boxes cut off the search; other boxes are searched even when they miss the
        // point, since children can lie outside their parents.
        if(node.isPageBox() && !contains)
            collectChildren = false;

        if(collectChildren) {
            for(BoxViewNode child = node.getFirstChild();
                child != null; child = child.getNextSibling()) {
                col = collectContaining(child, x, y, col);
            }
        }

        return col;
    }

// ------------------------------------------------------------------------

    /**
     * Returns all boxviews that intersect the given rectangle.
     */
    public Collection getBoxViews(int x, int y, int width, int height, Collection col) {
        return collectIntersecting(root, x, y, width, height, col);
    }

    private Collection collectIntersecting(BoxViewNode node, int x, int y, int width, int height, Collection col) {
        // Children of a page box are only searched if the page box intersects the rectangle.
        boolean collectChildren = true;
        boolean intersects = node.intersects(x,y,width,height);
        if (intersects) {
            if (col == null)
                col = new ArrayList();
            col.add(node);
        }

        // Same rule as for points: only a page box that misses the rectangle skips its subtree.
        if(node.isPageBox() && !intersects)
            collectChildren = false;

        if(collectChildren) {
            for(BoxViewNode child = node.getFirstChild();
                child != null; child = child.getNextSibling()) {
                col = collectIntersecting(child, x, y, width, height, col);
            }
        }
        return col;
    }

// ------------------------------------------------------------------------

}
