/*
 * Presents the result of passing a source element list through an adjuster as a list model of its
 * own. Setting the source list or the adjuster, and any change event from the source list, calls
 * update. Update rebuilds the whole model from scratch and tells listeners that the contents
 * changed. The selection descriptor is copied from the source list on each successful rebuild.
 */
package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class AdjustedElementList extends AbstractElementList
{
	private ElementListAdjuster elementListAdjuster;
	private ElementList elementList;
	/**
	 * One bridge registered on the current source list; it is removed from the old list before the
	 * field is switched, so the old list stops triggering rebuilds.
	 */
	private ListenerBridge listener;
	private ListModel model;
	private SelectionDescriptor selectionDescriptor;

	public void setElementList(ElementList aList)
	{
		// Setting the same list again does nothing, so the bridge is never added twice and no
		// extra rebuild fires.
		if (aList != elementList) {
			if (elementList != null) {
				elementList.removeListDataListener(listener);
			}
			elementList = aList;
			if (elementList != null) {
				if (listener == null) {
					listener = new ListenerBridge();
				}
				elementList.addListDataListener(listener);
			}
			else {
				listener = null;
			}
			update();
		}
	}

	public ElementList getElementList()
	{
		return elementList;
	}

	public void setElementListAdjuster(ElementListAdjuster aAdjuster)
	{
		if (aAdjuster != elementListAdjuster) {
			elementListAdjuster = aAdjuster;
			update();
		}
	}

	public ElementListAdjuster getElementListAdjuster()
	{
		return elementListAdjuster;
	}

	@Override
	public int getSize()
	{
		if (model != null) {
			return model.getSize();
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getElementAt(int aIndex)
	{
		if (model != null) {
			return model.getElementAt(aIndex);
		}
		else {
			return null;
		}
	}

	@Override
	public SelectionDescriptor getSelectionDescriptor()
	{
		return selectionDescriptor;
	}

	public final void update()
	{
		// A model exists only while both the source list and the adjuster are set; when either is
		// missing and a model was shown, the model and descriptor are cleared and a change event
		// still goes out so views empty themselves.
		ListModel tempModel = buildModel();
		if (tempModel != null) {
			model = tempModel;
			selectionDescriptor = elementList.getSelectionDescriptor();
			fireContentsChanged(0, model.getSize() - 1);
		}
		else if (model != null) {
			model = null;
			selectionDescriptor = null;
			fireContentsChanged(0, 0);
		}
	}

	private final ListModel buildModel()
	{
		if (elementList != null && elementListAdjuster != null) {
			return elementListAdjuster.adjust(elementList);
		}
		return null;
	}

	/**
	 * Every kind of source event leads to the same full rebuild, because update ignores the
	 * event's index range and reads the whole source list again.
	 */
	final class ListenerBridge implements ListDataListener
	{
		@Override
		public void contentsChanged(ListDataEvent aEvent)
		{
			update();
		}

		@Override
		public void intervalAdded(ListDataEvent aEvent)
		{
			update();
		}

		@Override
		public void intervalRemoved(ListDataEvent aEvent)
		{
			update();
		}
	}
}
