package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Holds and maintains the list of ranges that are still to be checked.
 */
class UncheckedRangeSet
{


    /**
     * Debug switch, not used.
     */
    private static final boolean debug = false;

    /**
     * The actual class storage for ranges.
     */
    private ArrayList ranges = null;

    /**
     * The range that was returned last by <code>nextRange()</code>.
     */
    private Range lastRange = null;

    /**
     * The area to which added ranges are clipped, or null if unlimited.
     */
    private Range allowedRange = null;

    /**
     * Creates an empty set.
     */
    UncheckedRangeSet()
    {
	// Entries may be null; every reader skips or drops null entries.
	ranges = new ArrayList();
    }


    /**
     * Creates an unrestricted set.
     */
    UncheckedRangeSet(Range range)
    {
	this(range, null);
    }


    /**
     * Creates a restricted set.
     * 
     * @param setRange
     *            the range to be added to the set.
     * @param limitRange
     *            the allowed area to which ranges are clipped.
     */
    UncheckedRangeSet(Range setRange, Range limitRange)
    {
	this();
	// The two ranges are compared by identity: passing the same object stores a copy of the limit
	// without clipping.
	if ((limitRange != null) && (setRange != null) &&
	    (limitRange == setRange))
	{
	    // checking complete section
	    this.allowedRange = limitRange;
	    ranges.add(new CaretRange(limitRange));
	}
	else
	{
	    if (limitRange != null)
	    {
		this.allowedRange = limitRange;
	    }
	    if (setRange != null)
	    {
		// May add null when the range lies wholly outside the limit; nextRange later drops such
		// entries.
		ranges.add(clipToAllowed(setRange));
	    }
	}
    }


    /**
     * Removes or shortens all ranges that affect node <code>n</code>, that
     * means all ranges that have <code>n</code> or one of its descendants as
     * their start or end container. A range that is affected at both ends is
     * removed, otherwise the affected end is set before <code>n</code>.
     * 
     * @param n
     *            Node to check for
     */
    void removeNodeRanges(Node n)
    {
	Iterator i = ranges.iterator();

	Range tempRange = null;
	while (i.hasNext() == true)
	{
	    tempRange = (Range)i.next();
	    if (tempRange != null)
	    {
		// A range counts as affected when n is its container or is above that container in the
		// tree.
		boolean equalsStart = n.equals(tempRange.getStartContainer());
		if (equalsStart == false)
		{
		    equalsStart = DomUtil.isDescendantOf(
			tempRange.getStartContainer(), n);
		}
		boolean equalsEnd = n.equals(tempRange.getEndContainer());
		if (equalsEnd == false)
		{
		    equalsEnd = DomUtil.isDescendantOf(
			tempRange.getEndContainer(), n);
		}

		if (equalsStart || equalsEnd)
		{
		    if (equalsStart && equalsEnd)
		    {
			i.remove();
		    }
		    else
			if (equalsStart)
			{
			    // Only one end is moved to just before n, which can leave a collapsed range
			    // behind.
			    tempRange.setStartBefore(n);
			}
			else
			    if (equalsEnd)
			    {
				tempRange.setEndBefore(n);
			    }
		}
	    }
	}
	return;
    }


    /**
     * Adds a <code>Range</code> to the list, merging it with the first
     * intersecting range (and that range's successor, if possible) or
     * putting it at the start of the list.
     * 
     * @param range
     */
    void addRange(Range range)
    {
	if (range == null)
	{
	    return;
	}

	// Ranges wholly outside the allowed area are dropped here.
	range = clipToAllowed(range);

	if (range == null)
	{
	    return;
	}

	if (ranges.isEmpty() == true)
	{
	    // add as only range
	    ranges.add(range);
	    return;
	}

	Range mergedRange = null;
	Range nounceRange = null;
	Range checkRange = null;

	// Only the first intersecting range is merged, plus at most the one right after it; later
	// overlaps remain separate.
	for (int i = 0; i < ranges.size(); i++)
	{
	    checkRange = (Range)ranges.get(i);
	    if (checkRange != null)
	    {
		mergedRange = DomDisplayUtils.mergeRanges(
		    checkRange, range);
		if (mergedRange != null)
		{
		    // found ranges that intersect
		    // remove previous from range list
		    ranges.remove(i);

		    // After the removal, index i points at the old next range, if one exists.
		    if ((ranges.isEmpty() != true) && (ranges.size() != i))
		    {
			// merge with next range as well
			checkRange = (Range)ranges.get(i);
			if (checkRange != null)
			{
			    nounceRange = DomDisplayUtils.mergeRanges(
				mergedRange, checkRange);
			    if (nounceRange != null)
			    {
				// replace the next range with the merged one
				ranges.remove(i);
				// Both the old range and its successor are replaced by one merged range at the
				// same index.
				ranges.add(i, nounceRange);
				return;
			    }
			}
			// add merged (or single range)
			ranges.add(i, mergedRange);
			return;
		    }
		    // merged was at end of list
		    ranges.add(mergedRange);
		    return;
		}
	    }
	}
	// didn't get intersections, so just add our range
	ranges.add(0, range);
    }


    /**
     * Removes a <code>Range</code> from every Range inside the set that
     * intersects it.
     * 
     * @param range
     *            The Range to remove away.
     */
    void subtractRange(Range range)
    {
	if (range == null)
	    return;

	if (ranges.isEmpty() == true)
	    return;
	else
	{
	    Range checkRange = null;
	    Range[] trimResult = null;

	    int i = 0;
	    int size = ranges.size();

	    while (i < size)
	    {
		checkRange = (Range)ranges.get(i);
		if (checkRange != null)
		{
		    trimResult =
			DomDisplayUtils.subtractRange(checkRange,
			range);
		    if (trimResult != null)
		    {
			// The three slots are: [0] the part before the cut, [1] the part that was hit, [2] the
			// part after it.
			if (trimResult[1] != null)
			{
			    // remove the intersected range
			    ranges.remove(i);
			}
			if (trimResult[2] != null)
			{
			    // keep the remaining part after the removed range
			    if (ranges.contains(trimResult[2]) == false)
			    {
				// The after part is inserted first and the before part at the same index, which
				// keeps their document order.
				ranges.add(i, trimResult[2]);
			    }
			}
			if (trimResult[0] != null)
			{
			    // keep the remaining part before the removed range
			    if (ranges.contains(trimResult[0]) == false)
			    {
				ranges.add(i, trimResult[0]);
			    }
			}

			// Size is read again after the list changed; when nothing took the place of a removed
			// range, i steps back so the range that shifted into index i is not passed over.
			if (ranges.size() < size)
			{
			    i--;
			}
			size = ranges.size();
		    }
		}
		i++;
	    }
	}
	return;
    }


    /**
     * Returns the uppermost <code>Range</code> in storage. Leading null and
     * collapsed entries are dropped. If the same range as last time would be
     * returned, its start is moved forward first.
     * 
     * @return <code>Range</code> or <code>null</code> if empty.
     */
    Range nextRange()
    {
	Range range = null;

	if (!(ranges.isEmpty()))
	{
	    range = (Range)ranges.get(0);

	    if (range == null)
	    {
		// Leading nulls are dropped, and so is a collapsed range that follows one; a collapsed
		// range at the head is kept when the head is not null.
		while ((range == null) && (ranges.isEmpty() == false))
		{
		    ranges.remove(0);
		    if (ranges.isEmpty() != true)
			range = (Range)ranges.get(0);
		    if (range != null)
		    {
			if (range.getCollapsed())
			{
			    ranges.remove(0);
			    range = null;
			}
		    }
		}
	    }
	    if (range != null)
	    {
		if (lastRange != null)
		{
		    // A range equal to the last one returned means no progress was made, so its start
		    // moves on by one boundary to prevent an endless loop.
		    if (range.equals(lastRange))
		    {
			// same range as last time, move its start forward
			ranges.remove(0);
			// Returns null when the new start would pass the end; the range is then dropped.
			range = moveStartToWordBoundary(range);
			if (range != null)
			    ranges.add(0, range);
		    }
		}
	    }
	    if (range != null)
	    {
		// A clone is stored because the range object is changed in place later.
		lastRange = range.cloneRange();
	    }
	    else
	    {
		lastRange = null;
	    }
	    return range;
	}

	return null;
    }


    public Range getAllowedRange()
    {
	return allowedRange;
    }


    private Range clipToAllowed(Range range)
    {
	if (allowedRange != null)
	{
	    return intersectRanges(range, allowedRange);
	}
	return range;
    }


    /**
     * Clips <code>input</code> to <code>allowedRange</code>.
     * 
     * @param input
     * @param allowedRange
     * @return The clipped <code>Range</code>, or <code>null</code> if the
     *         two don't overlap.
     */
    private Range intersectRanges(Range input, Range allowedRange)
    {
	if ((allowedRange != null) && (input != null))
	{
	    // compareRanges codes: 0 means no overlap, 1 and 2 mean the input fits inside, 3 means the
	    // input covers the limit, 4 and 5 mean a partial overlap on one side. Other codes give
	    // null.
	    switch (DomDisplayUtils.compareRanges(allowedRange, input))
	    {
		case 0:
		{
		    return null;
		}

		case 1:
		case 2:
		{
		    return input;
		}

		case 3:
		{
		    return new CaretRange(allowedRange);
		}

		case 4:
		{
		    // start of allowed range, end of input
		    return new CaretRange(
			allowedRange.getStartContainer(),
			allowedRange.getStartOffset(),
			input.getEndContainer(),
			input.getEndOffset());
		}

		case 5:
		{
		    // start of input, end of allowed range
		    return new CaretRange(
			input.getStartContainer(),
			input.getStartOffset(),
			allowedRange.getEndContainer(),
			allowedRange.getEndOffset());
		}

		default:
		    break;
	    }
	}
	else
	    if (allowedRange == null && input != null)
	    {
		// we do not have limit, so use input range
		return input;
	    }
	return null;
    }
    
    
    
    /**
     * Whether the internal range list is empty or not.
     * 
     * @return True if internal range list is empty.
     */
    boolean isEmpty()
    {
	return ranges.isEmpty();
    }
    
    
    /**
     * Whether the internal range list contains unchecked text at
     * node <code>node</code>.
     * 
     * @param node
     *             	Node to check for occurrence.
     * 
     * @return True if any of the internal ranges contains the position of
     * node <code>node</code>.
     */
    boolean containsNode(Node node)
    {
	int i = 0;
	boolean hasNode = false;
	while (i < ranges.size() && hasNode == false)
	{
	    // The node's position is tested as its parent plus its child index, not as the node
	    // itself.
	    hasNode = DomDisplayUtils.containsPoint(
		(Range)ranges.get(i),
		node.getParentNode(),
		DomUtil.indexOf(node));
	    i++;
	}
	return hasNode;
    }
    
    
    private Range moveStartToWordBoundary(Range orig)
    {
	BoundaryPoint startPoint =
	    new BoundaryPoint(orig.getStartContainer(), orig.getStartOffset());

	startPoint = startPoint.nextBoundary();
	if (startPoint != null)
	{
	    int comp = BoundaryPoint.compare(
		startPoint.getContainer(), startPoint.getOffset(),
		orig.getEndContainer(), orig.getEndOffset());
	    // compare gives below 1 when the new start is at or before the end, so an empty range is
	    // still allowed.
	    if (comp < 1)
	    {
		// only use if origEnd >= newStart
		orig.setStart(startPoint.getContainer(), startPoint.getOffset());
		return orig;
	    }
	}
	return null;
    }


    /**
     * Only returns how many unchecked areas exist and what their node/offset
     * values are.
     */
    @Override
    public String toString()
    {
	StringBuffer sb = new StringBuffer();

	sb.append("============================================\n");
	sb.append("\tunchecked Ranges: " + ranges.size() + "\n");
	sb.append("============================================\n");

	Range nextRange = null;
	for(Iterator it = ranges.iterator(); it.hasNext();)
	{
	    nextRange = (Range)it.next();
	    
	    if (nextRange != null)
	    {
	    sb.append("\t");
	    sb.append(nextRange.getStartOffset());
	    sb.append(", ");
	    sb.append(" [");
	    sb.append(nextRange.getStartContainer().hashCode());
	    sb.append("]: ");
	    sb.append(nextRange.getStartContainer());
	    sb.append(" - ");
	    String s =
		DomUtil.getNodeText(nextRange.getStartContainer());
	    // Node text is cut to 30 characters to keep the dump readable.
	    if (s.length() > 30)
	    {
		sb.append(s.substring(0, 30));
		sb.append(" [...]");
	    }
	    else
	    {
		sb.append(s);
	    }
	    sb.append("\n");

	    sb.append("\t");
	    sb.append(nextRange.getEndOffset());
	    sb.append(", ");
	    sb.append(" [");
	    sb.append(nextRange.getEndContainer().hashCode());
	    sb.append("]: ");
	    sb.append(nextRange.getEndContainer());
	    sb.append(" - ");
	    s = DomUtil.getNodeText(nextRange.getEndContainer());

	    if (s.length() > 30)
	    {
		sb.append(s.substring(0, 30));
		sb.append(" [...]");
	    }
	    else
	    {
		sb.append(s);
	    }
	    sb.append("\n");

	    sb.append("-------------------------------\n");
	    }
	    else
	    {
		sb.append("\t");
		sb.append("NULL");
		sb.append("\n");
		sb.append("-------------------------------\n");
	    }
	}
	if (allowedRange != null)
	{
	    sb.append("============================================\n");
	    sb.append(" allowed check range:\n");
	    sb.append("\tstart:\t");
	    sb.append(allowedRange.getStartOffset());
	    sb.append(", ");
	    sb.append(" [");
	    sb.append(allowedRange.getStartContainer().hashCode());
	    sb.append("]: ");
	    sb.append("[");
	    sb.append(allowedRange.getStartContainer());
	    sb.append("]");
	    sb.append(" - ");
	    String s =
		DomUtil.getNodeText(allowedRange.getStartContainer());
	    if (s.length() > 30)
	    {
		sb.append(s.substring(0, 30));
		sb.append(" [...]");
	    }
	    else
	    {
		sb.append(s);
	    }
	    sb.append("\n");

	    sb.append("\tend:\t");
	    sb.append(allowedRange.getEndOffset());
	    sb.append(", ");
	    sb.append(" [");
	    sb.append(allowedRange.getEndContainer().hashCode());
	    sb.append("]: ");
	    sb.append("[");
	    sb.append(allowedRange.getEndContainer());
	    sb.append("]");
	    sb.append(" - ");
	    s = DomUtil.getNodeText(allowedRange.getEndContainer());
	    if (s.length() > 30)
	    {
		sb.append(s.substring(0, 30));
		sb.append(" [...]");
	    }
	    else
	    {
		sb.append(s);
	    }
	    sb.append("\n");
	}
	
	sb.append("============================================\n");

	return sb.toString();
    }
    
    
    /**
     * Returns the live list, not a copy, so callers can change the set's state through it.
     */
    ArrayList getRanges()
    {
	return ranges;
    }
}
