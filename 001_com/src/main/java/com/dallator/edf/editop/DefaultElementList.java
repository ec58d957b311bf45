package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * An element list holding a fixed array of elements and a selection descriptor.
 */
public class DefaultElementList extends AbstractElementList {

    private Object[]            elements;
    private SelectionDescriptor selectionDescriptor;

    /**
     * Creates an element list by a specific element list.
     */
    public DefaultElementList(ElementList elementList) {
        // Copies the elements so later changes to the source list do not affect this list; an
        // empty source leaves the array null.
        if (elementList != null) {
            int size = elementList.getSize();
            if (size > 0) {
                elements = new Object[size];
                for (int i = 0 ; i < size ; i++) {
                    elements[i] = elementList.getElementAt(i);
                }
            }

            selectionDescriptor = elementList.getSelectionDescriptor();
        }
    }

    /**
     * Creates an element list with specific elements and selection descriptor.
     */
    public DefaultElementList(Collection elements, SelectionDescriptor selectionDescriptor) {
        // Copies elements in iteration order into an array sized from the collection.
        if ((elements != null) && !elements.isEmpty()) {
            Iterator i = elements.iterator();
            Object[] array = new Object[elements.size()];
            for (int j = 0 ; i.hasNext() ; j++) {
                array[j] = i.next();
            }
            this.elements = array;
        }

        this.selectionDescriptor = selectionDescriptor;
    }

    /**
     * Creates an element list with specific elements and selection descriptor.
     */
    public DefaultElementList(Object[] elements, SelectionDescriptor selectionDescriptor) {
        // Copies the array so later changes to the caller's array are not seen here; an empty
        // array leaves the list empty.
        if (elements != null) {
            int size = elements.length;
            if (size > 0) {
                this.elements = new Object[size];
                for (int i = 0 ; i < size ; i++) {
                    this.elements[i] = elements[i];
                }
            }
        }

        this.selectionDescriptor = selectionDescriptor;
    }

    public int getSize() {
        return (elements != null) ? elements.length : 0;
    }

    public Object getElementAt(int i) {
        // An index out of range throws ArrayIndexOutOfBoundsException when elements exist.
        return (elements != null) ? elements[i] : null;
    }

    public SelectionDescriptor getSelectionDescriptor() {
        return selectionDescriptor;
    }

}
