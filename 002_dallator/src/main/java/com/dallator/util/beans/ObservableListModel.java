/*
 * A Swing ListModel backed by an ArrayList created only when first needed, so a null items field
 * means an empty model. Changes go through add, insert, removeAt and set: each updates the list,
 * then notifies ListDataListeners with a one-element interval event through an ObserverList and
 * one of three shared stateless dispatchers. add, insert and set ignore null elements, but a model
 * or collection passed to a constructor is copied as is. Bulk operations repeat single-element
 * calls, so listeners get one event per element. Equality and hashing look only at the elements.
 */
package com.dallator.util.beans;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ObservableListModel implements ListModel {
    // -------------------------------------------------------------------------
    // Static Event Dispatchers
    // -------------------------------------------------------------------------

    private static final IntervalAddedDispatcher addedDispatcher = new IntervalAddedDispatcher();
    /**
     * Each dispatcher maps the shared ObserverList callback to one ListDataListener method.
     */
    private static final IntervalRemovedDispatcher removedDispatcher = new IntervalRemovedDispatcher();
    private static final ContentsChangedDispatcher changedDispatcher = new ContentsChangedDispatcher();

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------

    private ArrayList items;
    /**
     * Null until the first listener is added. Removal never sets it back to null, so the fire
     * methods also check isNotEmpty.
     */
    private ObserverList listeners;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public ObservableListModel() {
    }

    /**
     * Creates the backing list at once; an empty list and a null one both count as empty.
     */
    public ObservableListModel(int initialCapacity) {
        items = new ArrayList(initialCapacity);
    }

    /**
     * Copies the other model's elements at construction, so its later changes are not reflected. A
     * null or empty model leaves items null.
     */
    public ObservableListModel(ListModel model) {
        if (model != null) {
            int size = model.getSize();
            if (size > 0) {
                items = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    items.add(model.getElementAt(i));
                }
            }
        }
    }

    /**
     * An empty or null collection leaves items null; otherwise the elements are copied into a new
     * ArrayList.
     */
    public ObservableListModel(Collection collection) {
        if (collection != null && collection.size() > 0) {
            items = new ArrayList(collection);
        }
    }

    // -------------------------------------------------------------------------
    // List Management
    // -------------------------------------------------------------------------

    public void add(Object newElement) {
        if (newElement != null) {
            if (items == null) {
                items = new ArrayList();
            }

            // The new element's index is the old size. With 3 elements the event covers the
            // interval 3 to 3.
            int index = items.size();
            items.add(newElement);
            fireIntervalAdded(index, newElement);
        }
    }

    public void insert(int index, Object newElement) {
        // Valid insert positions run from 0 to size inclusive, and only 0 when no list exists yet.
        // An out-of-range index is ignored without an event.
        if (isValidIndex(index, true) && newElement != null) {
            if (items == null) {
                items = new ArrayList();
            }

            items.add(index, newElement);
            fireIntervalAdded(index, newElement);
        }
    }

    /**
     * Each element fires its own INTERVAL_ADDED event, and null elements are skipped by add.
     */
    public void addAll(List newElements) {
        if (newElements != null) {
            int elementCount = newElements.size();
            for (int i = 0; i < elementCount; i++) {
                add(newElements.get(i));
            }
        }
    }

    public void removeAt(int index) {
        // An invalid index is ignored. The element is read before removal so it can be passed to
        // the event method.
        if (isValidIndex(index, false)) {
            Object oldElement = items.get(index);
            items.remove(index);
            fireIntervalRemoved(index, oldElement);
        }
    }

    public void remove(Object oldElement) {
        if (items != null) {
            // indexOf returns -1 for an absent element, which isValidIndex rejects, so removing an
            // element that is not there does nothing. The int overload of ArrayList.remove is
            // used, so removal is by position.
            removeAt(items.indexOf(oldElement));
        }
    }

    public void clear() {
        if (items != null) {
            // Removing from the end keeps the remaining indices from shifting. A size of 3 fires
            // removal events for 2, 1 and then 0. The backing list stays as an empty list rather
            // than going back to null.
            for (int i = items.size() - 1; i >= 0; i--) {
                removeAt(i);
            }
        }
    }

    public void set(int index, Object value) {
        if (isValidIndex(index, false) && value != null) {
            Object oldValue = items.get(index);
            // Compares by reference: an equal but distinct object is still stored and fires
            // CONTENTS_CHANGED, while the identical object is skipped.
            if (value != oldValue) {
                items.set(index, value);
                fireContentsChanged(index, oldValue);
            }
        }
    }

    public Object get(int index) {
        return (isValidIndex(index, false)) ? items.get(index) : null;
    }

    @Override
    public Object getElementAt(int index) {
        return get(index);
    }

    @Override
    public int getSize() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public boolean isNotEmpty() {
        return items != null && !items.isEmpty();
    }

    public boolean contains(Object element) {
        return element != null && items != null && items.contains(element);
    }

    public boolean containsAll(Collection elements) {
        return elements != null && items != null && items.containsAll(elements);
    }

    public Object[] toArray() {
        // Returns null, not an empty array, when no backing list was ever created; an emptied list
        // gives an empty array.
        return (items != null) ? items.toArray() : null;
    }

    // -------------------------------------------------------------------------
    // Listener Interface
    // -------------------------------------------------------------------------

    @Override
    public void addListDataListener(ListDataListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ObserverList();
            }

            listeners.add(listener);
        }
    }

    @Override
    public void removeListDataListener(ListDataListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    // -------------------------------------------------------------------------
    // Event Notification
    // -------------------------------------------------------------------------

    private void fireIntervalAdded(int index, Object element) {
        // The event is built only when at least one listener is registered.
        if (listeners != null && listeners.isNotEmpty()) {
            ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index);
            listeners.dispatchEvent(event, addedDispatcher);
        }
    }

    private void fireIntervalRemoved(int index, Object element) {
        if (listeners != null && listeners.isNotEmpty()) {
            ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index);
            listeners.dispatchEvent(event, removedDispatcher);
        }
    }

    private void fireContentsChanged(int index, Object element) {
        if (listeners != null && listeners.isNotEmpty()) {
            ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
            listeners.dispatchEvent(event, changedDispatcher);
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /*
     * When inserting, the index just past the last element is valid too; an
     * empty model without a backing list only accepts index 0 for inserts.
     */
    private boolean isValidIndex(int index, boolean allowInsert) {
        if (items != null) {
            if (allowInsert) {
                return index >= 0 && index <= items.size();
            } else {
                return index >= 0 && index < items.size();
            }
        } else {
            return allowInsert && index == 0;
        }
    }

    // -------------------------------------------------------------------------
    // Object Implementation
    // -------------------------------------------------------------------------

    @Override
    public String toString() {
        StringBuffer string = new StringBuffer();

        string.append(GeneralUtils.getClassSimpleName(this.getClass()));
        string.append("[list=");

        if (items != null) {
            // A model without a backing list prints nothing after "list=", while an emptied one
            // prints "[]".
            string.append(items);
        }

        string.append("]");

        return string.toString();
    }

    @Override
    public int hashCode() {
        // A model without a backing list hashes as an empty list, as equals treats two such models
        // as equal.
        return (items != null) ? items.hashCode() : Collections.EMPTY_LIST.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Only the backing lists are compared; registered listeners play no part.
        return (object instanceof ObservableListModel)
                && GeneralUtils.isEqual((Object) items, (Object) ((ObservableListModel) object).items);
    }

    public boolean equalsList(List elements) {
        return GeneralUtils.isEqual((Object) items, (Object) elements);
    }

    // -------------------------------------------------------------------------
    // Event Dispatchers
    // -------------------------------------------------------------------------

    static final class IntervalAddedDispatcher implements ObserverList.EventHandler {
        @Override
        public void handleEvent(Object listener, Object event) {
            ((ListDataListener) listener).intervalAdded((ListDataEvent) event);
        }
    }

    static final class IntervalRemovedDispatcher implements ObserverList.EventHandler {
        @Override
        public void handleEvent(Object listener, Object event) {
            ((ListDataListener) listener).intervalRemoved((ListDataEvent) event);
        }
    }

    static final class ContentsChangedDispatcher implements ObserverList.EventHandler {
        @Override
        public void handleEvent(Object listener, Object event) {
            ((ListDataListener) listener).contentsChanged((ListDataEvent) event);
        }
    }
}
