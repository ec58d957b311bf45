package com.dallator.edf.editop;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Encapsulates common functionality used to adjust range-like containers for
 * modified DOM node order, such as creating a node before the container or
 * moving a node within the boundaries of the container.
 * <p>
 * To use a subclass, implement adjust(), add the state data it needs, such as
 * offsets, and call check() from an edit operation to perform the adjustment.
 * <p>
 * There are several utility adjustment setters that are very useful. Look
 * at {@link com.dallator.edf.dom.TextSplit TextSplit} for an
 * example of how to use the boundary point setters and insert offset
 * adjustors.
 */
public abstract class AbstractAdjustment
{

	private BoundaryContainer boundaryContainer;
	private Range range;
	private boolean atStart = true;
	private BoundaryPoint boundaryPoint;

	/**
	 * Sets the boundary container to be adjusted, at its start or its end.
	 */
	private void setBoundaryContainer(BoundaryContainer boundaryContainer, boolean atStart)
	{
		this.boundaryContainer = boundaryContainer;
		this.atStart = atStart;
		// Only one target kind is active at a time; the other fields are cleared so the getters
		// and setters dispatch to it alone.
		this.range = null;
		this.boundaryPoint = null;
	}

	/**
	 * Sets the range to be adjusted for node change.
	 */
	private void setRange2(Range range, boolean atStart)
	{
		this.range = range;
		this.atStart = atStart;
		this.boundaryContainer = null;
		this.boundaryPoint = null;
	}

	/**
	 * Sets the boundary point to be adjusted for node change.
	 */
	private void setBoundaryPoint(BoundaryPoint boundaryPoint)
	{
		this.boundaryPoint = boundaryPoint;
		this.range = null;
		this.boundaryContainer = null;
	}

	/**
	 * Sets the boundary to a node and offset, depending on the setting of {@link #atStart atStart}.
	 * @see #setOffset
	 * @see #setContainer
	 */
	protected void setValues(Node container, int offset)
	{
		if (this.boundaryContainer != null)
		{
			if (atStart)
				boundaryContainer.setStart(container, offset);
			else
				boundaryContainer.setEnd(container, offset);
		}
		else if (this.boundaryPoint != null)
			boundaryPoint.setBoundaryPoint(container, offset);
		else if (this.range != null)
		{
			if (atStart)
				range.setStart(container, Math.min(offset, BoundaryPoint.getMaxOffset(container)));
			else
				range.setEnd(container, Math.min(offset, BoundaryPoint.getMaxOffset(container)));
		}
	}

	/**
	 * Set the container for the boundary, which may be a start or end, depending on
	 * {@link #atStart}. For a range, also ensures that the offset is within range for the new container.
	 */
	protected void setContainer(Node container)
	{
		if (this.boundaryContainer != null)
		{
			if (atStart)
				boundaryContainer.setStartContainer(container);
			else
				boundaryContainer.setEndContainer(container);
		}
		else if (this.boundaryPoint != null)
			boundaryPoint.setContainer(container);
		else if (this.range != null)
		{
			if (atStart)
				range.setStart(container, Math.min(range.getStartOffset(), BoundaryPoint.getMaxOffset(container)));
			else
				range.setEnd(container, Math.min(range.getEndOffset(), BoundaryPoint.getMaxOffset(container)));
		}
	}

	/**
	 * Return the boundary node, which may be a start or end, depending on
	 * {@link #atStart}.
	 */
	protected Node getContainer()
	{
		if (this.boundaryContainer != null)
		{
			if (atStart)
				return boundaryContainer.getStartContainer();
			else
				return boundaryContainer.getEndContainer();
		}
		else if (this.range != null)
		{
			if (atStart)
				return range.getStartContainer();
			else
				return range.getEndContainer();
		}
		else if (this.boundaryPoint != null)
			return boundaryPoint.getContainer();
		else
			return null;
	}

	/**
	 * Set the offset for the boundary, which may be a start or end, depending on
	 * {@link #atStart}.
	 */
	protected void setOffset(int newOffset)
	{
		if (this.boundaryContainer != null)
		{
			if (atStart)
				boundaryContainer.setStartOffset(newOffset);
			else
				boundaryContainer.setEndOffset(newOffset);
		}
		else if (this.boundaryPoint != null)
			boundaryPoint.setOffset(newOffset);
		else if (this.range != null)
		{
			if (atStart)
				range.setStart(range.getStartContainer(), Math.min(newOffset, BoundaryPoint.getMaxOffset(range.getStartContainer())));
			else
				range.setEnd(range.getEndContainer(), Math.min(newOffset, BoundaryPoint.getMaxOffset(range.getEndContainer())));
		}
	}

	/**
	 * Return the boundary offset, which may be a start or end, depending on
	 * {@link #atStart}.
	 */
	protected int getOffset()
	{
		if (this.boundaryContainer != null)
		{
			if (atStart)
				return boundaryContainer.getStartOffset();
			else
				return boundaryContainer.getEndOffset();
		}
		else if (this.range != null)
		{
			if (atStart)
				return range.getStartOffset();
			else
				return range.getEndOffset();
		}
		else if (this.boundaryPoint != null)
			return boundaryPoint.getOffset();
		else
			return 0;
	}

	protected boolean isForwards()
	{
		if (this.boundaryContainer != null)
		{
			if (atStart)
				return boundaryContainer.isStartForwards();
			else
				return boundaryContainer.isEndForwards();
		}
		else if (this.boundaryPoint != null)
			return boundaryPoint.isForwards();
		else // Range
			return false;
	}

	/**
	 * Check the list of adjustment objects for adjustment. The adjustment is
	 * performed by calls to the {@link #adjust adjust()} method, which
	 * subclasses implement.
	 *
	 * @param list
	 *            can be null
	 */
	public void check(List list)
	{
		// A null list means there is nothing to adjust and is not an error.
		if (list != null)
			adjustForEntries(list);
	}

	/**
	 * Contains special handling logic for Range and BoundaryContainer array
	 * objects, which require an iteration to set the adjustment boundaries.
	 */
	private final void adjustForEntries(List list)
	{
		int count = list.size();
		for (int i = 0; i < count; i++)
		{
			Object entry = list.get(i);
			// Always check for interfaces before calling adjust()
			if (entry instanceof BoundaryContainer)
			{
				BoundaryContainer bc  = (BoundaryContainer) entry;
				setBoundaryContainer(bc, true);
				// The start and end are adjusted separately with the same adjust(), which reads
				// atStart indirectly through the accessors.
				adjust();
				setBoundaryContainer(bc, false);
				adjust();
			}
			else if (entry instanceof BoundaryPoint)
			{
				setBoundaryPoint((BoundaryPoint) entry);
				adjust();
			}
			else if (entry instanceof Range)
			{
				setRange2((Range) entry, true);
				adjust();
				setRange2((Range) entry, false);
				adjust();
			}
			else if (entry instanceof List)
				adjustForEntries((List) entry);
			else if (entry instanceof BoundaryContainer[])
			{
				BoundaryContainer[] list2 = (BoundaryContainer[]) entry;
				int count2 = list2.length;
				for (int i2 = 0; i2 < count2; i2++)
				{
					setBoundaryContainer(list2[i2], true);
					adjust();
					setBoundaryContainer(list2[i2], false);
					adjust();
				}
			}
			else if (entry instanceof Range[])
			{
				Range[] list2 = (Range[]) entry;
				int count2 = list2.length;
				for (int i2 = 0; i2 < count2; i2++)
				{
					Range current = list2[i2];
					// Within Range arrays, each element is checked again because it may be a
					// BoundaryContainer.
					if (current instanceof BoundaryContainer)
					{
						BoundaryContainer bc = (BoundaryContainer) current;
						setBoundaryContainer(bc, true);
						adjust();
						setBoundaryContainer(bc, false);
						adjust();
					}
					else
					{
						setRange2(list2[i2], true);
						adjust();
						setRange2(list2[i2], false);
						adjust();
					}
				}
			}
		}
	}

	/**
	 * Adjusts the container according to an adjustment algorithm. Subclasses
	 * implement this to adjust the boundary point specified by
	 * {@link #atStart atStart}.
	 */
	protected abstract void adjust();

}
