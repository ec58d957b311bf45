/*
 * Holds a boolean enabled-state value. It is true only when an element list is set, its size lies
 * in the accepted size set, and, if an element handler is set, the handler accepts every element.
 * Every setter and every list data event calls updateBooleanValue, which stores the result of
 * determineBooleanValue through setBooleanValue. Subclasses narrow the result by overriding
 * determineBooleanValue and calling the inherited check first.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.BaseRequirement;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.ranges.Range;

/**
 * The ElementListRequirement is a predefined class for creating a certain
 * requirement for the enabled state of a <code>DefaultXMLAction</code> based
 * on the content of an <code>ElementList</code>. The enabled state of this
 * requirement is false unless the element list has a certain size indicated by
 * a <code>IntegerSet</code> and all of the elements of the list satisfy a
 * certain criterion. This criterion is expressed by an
 * <code>ElementHandler</code>.
 * @see ElementHandler
 */
public class ElementListRequirement extends BaseRequirement {
	private ElementList elementList;

	/**
	 * Registered with the current list only; it is created on demand and dropped when the list is
	 * cleared.
	 */
	private ElementListListener elementListListener;

	private IntegerSet elementListSizeSet;

	private ElementHandler elementHandler;

	public ElementListRequirement() {
		// With no list the value starts false; the size set defaults to
		// IntegerSet.POSITIVE_INTEREGS.
		this((ElementList)null);
	}

	public ElementListRequirement(ElementList elementList) {
		this(elementList, IntegerSet.POSITIVE_INTEREGS);
	}

	public ElementListRequirement(IntegerSet elementListSizeSet) {
		this(null, elementListSizeSet);
	}

	public ElementListRequirement(ElementList elementList,
		IntegerSet elementListSizeSet) {
		setElementList(elementList);
		setElementListSizeSet(elementListSizeSet);
	}

	public void setElementList(ElementList elementList) {
		// Lists are compared by identity, so passing the current list again does nothing.
		// Otherwise the listener moves from the old list to the new one before the value is
		// recomputed and the elementList change fires.
		if (elementList != this.elementList) {
			ElementList oldElementList = this.elementList;

			if (this.elementList != null) {
				this.elementList.removeListDataListener(elementListListener);

				if (elementList == null) {
					elementListListener = null;
				}
			}

			this.elementList = elementList;

			if (this.elementList != null) {
				if (elementListListener == null) {
					elementListListener = new ElementListListener();
				}

				this.elementList.addListDataListener(elementListListener);
			}

			updateBooleanValue();

			firePropertyChange("elementList", oldElementList,
				elementList);
		}
	}

	public ElementList getElementList() {
		return elementList;
	}

	public void setElementListSizeSet(IntegerSet elementListSizeSet) {
		if (elementListSizeSet != this.elementListSizeSet) {
			this.elementListSizeSet = elementListSizeSet;

			updateBooleanValue();
		}
	}

	public IntegerSet getElementListSizeSet() {
		return elementListSizeSet;
	}

	public void setElementHandler(ElementHandler elementHandler) {
		if (SystemToolkit.objectEquals(elementHandler,
			this.elementHandler) == false) {
			this.elementHandler = elementHandler;

			updateBooleanValue();
		}
	}

	public ElementHandler getElementHandler() {
		return elementHandler;
	}

	/**
	 * Final so that every trigger goes through the overridable determineBooleanValue.
	 */
	protected final void updateBooleanValue() {
		setBooleanValue(determineBooleanValue());
	}

	protected boolean determineBooleanValue() {
		if ((elementList == null) || (elementListSizeSet == null)) {
			return false;
		}

		int size = elementList.getSize();

		if (elementListSizeSet.contains(size) == false) {
			return false;
		}

		if (elementHandler == null) {
			return true;
		}

		// Each element is cast to Range before it is passed to the handler, and the loop stops at
		// the first rejection. For example, with size 3 in the size set and the handler rejecting
		// element 1, element 2 is never checked and the result is false.
		for (int i = 0; i < size; i++) {
			if (elementHandler.handleElement((Range)
				elementList.getElementAt(i)) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Any added, removed or changed interval triggers a full recompute over the whole list.
	 */
	final class ElementListListener implements ListDataListener {
		public void contentsChanged(ListDataEvent e) {
			updateBooleanValue();
		}

		public void intervalAdded(ListDataEvent e) {
			updateBooleanValue();
		}

		public void intervalRemoved(ListDataEvent e) {
			updateBooleanValue();
		}
	}
}
