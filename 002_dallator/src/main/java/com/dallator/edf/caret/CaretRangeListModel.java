/*
 * Exposes a fixed array of caret ranges as a read-only range list model. A null array reads as
 * size zero with null elements, and the listener methods do nothing because the model offers no
 * way to change its contents.
 */
package com.dallator.edf.caret;

import com.dallator.util.dom.CaretRange;

import javax.swing.event.ListDataListener;

import org.w3c.dom.ranges.Range;

final class CaretRangeListModel implements com.dallator.xml.core.view.css.range.RangeListModel
{
	private final CaretRange[] ranges;

	public CaretRangeListModel(CaretRange[] ranges)
	{
		this.ranges = ranges;
	}

	public int getSize()
	{
		if (ranges != null)
		{
			return ranges.length;
		}
		return 0;
	}

	/**
	 * The index is not checked here, so an index outside the array throws from the array access.
	 */
	public Object getElementAt(int index)
	{
		if (ranges != null)
		{
			return ranges[index];
		}
		return null;
	}

	public Range getRange(int index)
	{
		if (ranges != null)
		{
			return ranges[index];
		}
		return null;
	}

	public void addListDataListener(ListDataListener l)
	{}

	public void removeListDataListener(ListDataListener l)
	{}
}
