/*
 * Exposes the list that an ElementListAdjuster derives from a source ElementList. It recomputes
 * that list whenever the source or the adjuster is replaced, or the source fires any list data
 * event. update() swaps in the new model and notifies this list's own listeners.
 */
package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class AdjustedElementList extends AbstractElementList {
    
    private ElementList elementList;
    private ElementListAdjuster elementListAdjuster;

    private ListModel model;
    private ElementListListener listener;
    private SelectionDescriptor selectionDescriptor;

    public void setElementList(ElementList elementList) {
        // The listener moves from the old source to the new one. A null source drops it, so no
        // events arrive until a new source is set.
        if (elementList != this.elementList) {
            if (this.elementList != null) {
                this.elementList.removeListDataListener(listener);
            }
            this.elementList = elementList;
            if (this.elementList != null) {
                if (listener == null) {
                    listener = new ElementListListener();
                }
                this.elementList.addListDataListener(listener);
            } else {
                listener = null;
            }
            update();
        }
    }

    public ElementList getElementList() {
        return elementList;
    }

    public void setElementListAdjuster(ElementListAdjuster elementListAdjuster) {
        if (elementListAdjuster != this.elementListAdjuster) {
            this.elementListAdjuster = elementListAdjuster;
            update();
        }
    }

    public ElementListAdjuster getElementListAdjuster() {
        return elementListAdjuster;
    }

    /**
     * With no adjusted model the list reads as empty, and getElementAt returns null for any index.
     */
    public int getSize() {
        return (model != null) ? model.getSize() : 0;
    }

    public Object getElementAt(int i) {
        return (model != null) ? model.getElementAt(i) : null;
    }

    public SelectionDescriptor getSelectionDescriptor() {
        return selectionDescriptor;
    }

    public final void update() {
        ListModel oldModel = model;

        ListModel newModel = computeAdjustedList();
        if (newModel != null) {
            model = newModel;
            // A non-null model only comes from a non-null source, so elementList is set here. The
            // descriptor is taken from the source list, not from the adjusted model.
            selectionDescriptor = elementList.getSelectionDescriptor();

            // An empty adjusted model fires the interval 0 to -1.
            fireContentsChanged(0, model.getSize() - 1);
        } else if (oldModel != null) {
            model = null;
            selectionDescriptor = null;

            fireContentsChanged(0, 0);
        }
    }

    private final ListModel computeAdjustedList() {
        return (elementList != null) && (elementListAdjuster != null) ? elementListAdjuster.adjustList(elementList) : null;
    }

    final class ElementListListener implements ListDataListener {
        public void contentsChanged(ListDataEvent event) {
            update();
        }
        public void intervalAdded(ListDataEvent event) {
            update();
        }
        public void intervalRemoved(ListDataEvent event) {
            update();
        }
    }

}
