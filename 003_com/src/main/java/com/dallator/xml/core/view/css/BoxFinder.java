package com.dallator.xml.core.view.css;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class traverses the box tree to find certain boxes.
 */
public final class BoxFinder
{
    private final ViewRoot root;

    /**
     * Constructor.
     *
     * @param root The root box to start searching.
     */
    public BoxFinder(ViewRoot root)
    {
        this.root = root;
    }

    /**
     * Returns null when no box contains the point; otherwise the best candidate in document order.
     */
    public BlockBox findTopmostAt(int px, int py)
    {
        // collect all boxes
        List<BlockBox> boxes = (List<BlockBox>)collectAt(px, py, null);

        if (boxes == null)
        {
            return null;
        }
        else
        {
            final int count = boxes.size();

            // find topmost
            BlockBox topmost = null;
            int nodeDepth = -1;
            BlockBox lastStackingBox = null;

            // Boxes arrive in pre-order, so later entries are deeper or later in the tree; ties go
            // to the later box.
            for (int i = 0; i < count; i++)
            {
                BlockBox current = boxes.get(i);
                int currentNodeDepth = current.getNodeDepth();

                // overwrite topmost with .. better layout (z-index, stacking context)
                if (isBetterCandidate(topmost, nodeDepth, current, currentNodeDepth, lastStackingBox))
                {
                    // remember last stacking box
                    if (isStackingBox(current))
                    {
                        // Only boxes that win are remembered as stacking boxes, so ignored
                        // positioned boxes never anchor later candidates.
                        lastStackingBox = current;
                    }

                    topmost = current;
                    nodeDepth = currentNodeDepth;
                }
            }

            return topmost;
        }
    }

    /**
     * Returns <code>true</code> if the specified <code>candidate</code> is better suited as a stacking topmost
     * box than the <code>previous</code> <code>BlockBox</code>.
     *
     * @param best the currently best matching topmost box
     * @param bestDepth the depth of the currently best matching topmost box
     * @param candidate the current candidate for the best matching topmost box
     * @param candidateDepth the depth of the the current candidate for the best matching topmost box
     * @param lastStackingBox the last encountered stacking box (positioned or floated)
     * @return <code>true</code> if the specified <code>candidate</code> is better suited as the topmost box than
     *         the <code>previous</code> <code>BlockBox</code>; otherwise <code>false</code>
     */
    private boolean isBetterCandidate(BlockBox best, int bestDepth,
                                      BlockBox candidate, int candidateDepth,
                                      BlockBox lastStackingBox)
    {
        // 1. if z-index on candidate > z-index on current container
        if (best == null)
        {
            return true;
        }
        else if (candidate.getStackLevel() > best.getStackLevel())
        {
            return true;
        }
        else if (candidate.getStackLevel() < best.getStackLevel())
        {
            return false;
        }
        else // this condition is true: candidate.stackLevel == best.stackLevel
        {
            // 2. do all on higher document depth i.e. inner nodes
            if (!(candidateDepth >= bestDepth))
            {
                // return false -> no better candidate
                return false;
            }

            // stacking level is equal -> now check with last stacking box
            if (lastStackingBox != null && !isStackingBox(candidate))
            {
                final int lastStackingBoxDepth = lastStackingBox.getNodeDepth();

                // find distance to the current stacking box
                BlockBox anchorStackingBox = candidate.getParent();
                // The walk stops once an ancestor is no deeper than the stacking box, because
                // deeper ancestors cannot be it.
                while (anchorStackingBox != null && anchorStackingBox != lastStackingBox)
                {
                    if (lastStackingBoxDepth < anchorStackingBox.getNodeDepth())
                    {
                        anchorStackingBox = anchorStackingBox.getParent();
                    }
                    else
                    {
                        break;
                    }
                }

                // compare distance to match of last stacking box
                return anchorStackingBox == lastStackingBox;
            }
            else
            {
                // default: current better then last
                return true;
            }
        }
    }

    /**
     * Returns <code>true</code> if the specified <code>box</code> is a stacking box, i.e. either positioned or
     * floated.
     */
    private final boolean isStackingBox(BlockBox box)
    {
        return box.isPositioned() || box.isFloatedBox();
    }

    /**
     * Collects all boxes at the given coordinates.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param boxes the collection to store the boxes in, can be <code>null</code> if you want a collection to be
     *              created
     * @return the collection with the boxes the given coordinates intersect with (either the <code>Collection</code>
     *         passed in or a newly created (filled) <code>Collection</code> if null is passed in); returns
     *         <code>null</code> if no boxes were found (i.e. <code>Collection</code> passed in is also
     *         <code>null</code>)
     */
    public Collection<BlockBox> collectAt(int x, int y, Collection<BlockBox> boxes)
    {
        return collectAtRecursive(root, x, y, boxes);
    }

    /**
     * Recursively searches for boxes at the given coordinates.
     * @param current the current node (and its children) to search for
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param boxes the collection to store the boxes in, can be <code>null</code> if you want a collection to be
     *              created
     * @return the collection with the boxes the given coordinates intersect with (either the <code>Collection</code>
     *         passed in or a newly created (filled) <code>Collection</code> if null is passed in); returns
     *         <code>null</code> if no boxes were found (i.e. <code>Collection</code> passed in is also
     *         <code>null</code>)
     */
    private Collection<BlockBox> collectAtRecursive(BlockBox current, int x, int y, Collection<BlockBox> boxes)
    {
        // The box's shape area is tested, not just its rectangle.
        final boolean intersect = current.shapeAreaContains(x, y);

        if (intersect)
        {
            if (boxes == null)
            {
                boxes = new ArrayList<BlockBox>();
            }
            boxes.add(current);
        }

        // A page box that misses the point is pruned with its whole subtree; any other box is
        // descended even when it misses, since children may overflow it.
        if (!current.isPageBox() || intersect)
        {
            // climb down children
            for (BlockBox child = current.getFirstChild(); child != null; child = child.getNextSibling())
            {
                // The collection may be created lazily by any call, so the result must be carried
                // forward.
                boxes = collectAtRecursive(child, x, y, boxes);
            }
        }

        return boxes;
    }

    public Collection<BlockBox> collectIntersecting(int left, int right, int top, int bottom, Collection<BlockBox> boxes)
    {
    	return collectIntersectingRecursive(root, left, right, top, bottom, boxes);
	}

	/**
	 * Same pruning rule as collectAtRecursive; the int bounds widen to float.
	 */
	private Collection<BlockBox> collectIntersectingRecursive(BlockBox current, float left, float right, float top, float bottom, Collection<BlockBox> boxes)
	{
		final boolean intersect = current.intersects(left, right, top, bottom);

		if (intersect)
		{
			if (boxes == null)
			{
				boxes = new ArrayList<BlockBox>();
			}
			boxes.add(current);
		}

	    if (!current.isPageBox() || intersect)
	    {
		// climb down children
		for (BlockBox child = current.getFirstChild(); child != null; child = child.getNextSibling())
		{
		    boxes = collectIntersectingRecursive(child, left, right, top, bottom, boxes);
		}
	    }
	    return boxes;
	}
}
