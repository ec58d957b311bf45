/*
 * Holds listener objects in an array and calls a visitor or handler on each of them, tolerating
 * changes to the list while a dispatch is running. A dispatch walks the live array; if the list
 * changes during the dispatch, ensureCopied moves the list onto a fresh array, so the running
 * loops keep walking the old one. dispatchDepth counts nested dispatches and iterationState counts
 * those walking the live array, with -1 meaning the array has been detached. Once the outermost
 * dispatch ends, iterationState returns to 0.
 */
package com.dallator.util;

import java.lang.reflect.Array;

public class ObserverList {

    private static final boolean DEBUG_ENABLED = false;
    private static final int NOT_FOUND = -1;
    private static final int FIRST_INDEX = 0;

    /**
     * Only the first size slots are in use; the array is null while the list is empty, after
     * clear, or after removing the last item.
     */
    Object[] elements;

    int size;

    /**
     * Nesting depth of notifyEach and dispatch calls currently running.
     */
    int dispatchDepth;

    /**
     * Greater than 0: that many dispatches are walking elements directly. -1: elements was
     * replaced during a dispatch, and later nested dispatches take their own copy. 0: idle.
     */
    int iterationState;

    private Log log;

    /**
     * Null items are ignored. Capacity starts at 4 and grows to size*3/2+1, so 4, 7, 11 and so on.
     * Duplicates are allowed.
     */
    public void add(Object item) {
        if (item != null) 
        {
            ensureCopied();
            if (elements == null) {
                elements = new Object[4];
            } else if (size == elements.length) {
                Object[] newArray = new Object[(size * 3 / 2) + 1];
                System.arraycopy(elements, FIRST_INDEX, newArray, FIRST_INDEX, size);
                elements = newArray;
            }
            elements[size++] = item;
        }
    }

    public Object get(int index) {
        if (index >= 0 && index < size) {
            return elements[index];
        }
        return null;
    }

    /**
     * Matches by identity and removes only the first occurrence. The variable quarter is
     * elements.length >> 3, one eighth of the capacity. When fewer items than that remain, the
     * survivors move to a new array of that length; for example, with capacity 64 and size 5,
     * removing an item leaves 4 items in an array of length 8.
     */
    public boolean remove(Object item) {
        int index = indexOf(item);
        if (index != NOT_FOUND) 
        {
            ensureCopied();
            if (size != 1)  
            {
                int quarter = elements.length >> 3;
                if(size >= quarter) 
                {
                    if(index != (size - 1)) {
                        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
                    }
                    size--;
                    elements[size] = null;
                } 
                else 
                {
                    Object[] newArray = new Object[quarter];
                    if(index > 0) {
                        System.arraycopy(elements, 0, newArray, 0, index);
                    }
                    if(index < size - 1) {
                        System.arraycopy(elements, index + 1, newArray, index, size - index - 1);
                    }
                    size--;
                    elements = newArray;
                }
                return true;
            }
            else 
            {
                size = 0;
                elements = null;
                return true;
            }
        }
        return false;
    }

    private int indexOf(Object item) {
        if (item != null)
        {
            for (int i = 0; i < size; i++) {
                if (elements[i] == item) {
                    return i;
                }
            }
        }
        return NOT_FOUND;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean isNotEmpty() {
        return size > 0;
    }

    /**
     * ensureCopied runs first so an active dispatch still has its array; that array is then
     * dropped from the list.
     */
    public void clear() {
        ensureCopied();
        elements = null;
        size = 0;
    }

    /**
     * Returns null, not an empty array, when the list is empty.
     */
    public Object[] toArray() {
        if (size > 0) 
        {
            Object[] newArray = new Object[size];
            System.arraycopy(elements, 0, newArray, 0, size);
            return newArray;
        }
        return null;
    }

    /**
     * Follows the List.toArray(T[]) convention: a new array of the same component type is made
     * when the given one is too small, and a larger one gets null after the last item. When the
     * list is empty, null is returned instead of the argument.
     */
    public Object[] toArray(Object[] array) {
        if (size > 0) 
        {
            Object[] newArray = array;
            if (size > newArray.length) {
                Class componentType = newArray.getClass().getComponentType();
                newArray = (Object[]) Array.newInstance(componentType, size);
            } else if (newArray.length > size) {
                newArray[size] = null;
            }
            System.arraycopy(elements, 0, newArray, 0, size);
            return newArray;
        }
        return null;
    }

    /**
     * Only the first theSize items are visited, so items added during the dispatch are skipped. If
     * this dispatch saw the array detached, it must not decrement the counter, because -1 now
     * marks the detached state. A dispatch that starts while the array is already detached walks
     * its own snapshot.
     */
    public final void notifyEach(ItemVisitor visitor) {
        if (size > 0) {
            dispatchDepth++;
            final int theSize = size;
            if(iterationState != -1) {
                iterationState++;
                notifyRange(elements, 0, theSize, visitor);
                if(iterationState != -1) {
                    iterationState--;
                }
            } else {
                Object[] theElements = new Object[theSize];
                System.arraycopy(elements, 0, theElements, 0, theSize);
                notifyRange(theElements, 0, theSize, visitor);
            }
            dispatchDepth--;
            if(dispatchDepth == 0) {
                iterationState = 0;
            }
        }
    }
    
    // A failing element is skipped; the remaining ones are still visited.
    private void notifyRange(Object[] elements, int rangeStart, final int rangeEnd, ItemVisitor visitor) {
        if(visitor != null) {
            try {
                while(rangeStart < rangeEnd) {
                    visitor.accept(elements[rangeStart++]);
                }
            } finally {
                if(rangeStart < rangeEnd) {
                    notifyRange(elements, rangeStart, rangeEnd, visitor);
                }
            }
        }
    }

    /**
     * Same counting and snapshot scheme as notifyEach, passing evt to each item.
     */
    public final void dispatchEvent(Object evt, EventHandler handler) {
        if (size > 0) {
            dispatchDepth++;
            final int theSize = size;
            if(iterationState != -1) {
                iterationState++;
                dispatchRange(elements, 0, theSize, handler, evt);
                if(iterationState != -1) {
                    iterationState--;
                }
            } else {
                Object[] theElements = new Object[theSize];
                System.arraycopy(elements, 0, theElements, 0, theSize);
                dispatchRange(theElements, 0, theSize, handler, evt);
            }
            dispatchDepth--;
            if(dispatchDepth == 0) {
                iterationState = 0;
            }
        }
    }
    
    private void dispatchRange(Object[] elements, int rangeStart, final int rangeEnd, EventHandler handler, Object evt) {
        if(handler != null) {
            try {
                while(rangeStart < rangeEnd) {
                    handler.handleEvent(elements[rangeStart++], evt);
                }
            } finally {
                if(rangeStart < rangeEnd) {
                    dispatchRange(elements, rangeStart, rangeEnd, handler, evt);
                }
            } 
        }
    }
    
    /**
     * Same scheme as notifyEach, passing both arguments to each item.
     */
    public final void dispatchEventWithTwo(Object evt1, Object evt2, TripleHandler handler) {
        if (size > 0) {
            dispatchDepth++;
            final int theSize = size;
            if(iterationState != -1) {
                iterationState++;
                dispatchRangeWithTwo(elements, 0, theSize, handler, evt1, evt2);
                if(iterationState != -1) {
                    iterationState--;
                }
            } else {
                Object[] theElements = new Object[theSize];
                System.arraycopy(elements, 0, theElements, 0, theSize);
                dispatchRangeWithTwo(theElements, 0, theSize, handler, evt1, evt2);
            }
            dispatchDepth--;
            if(dispatchDepth == 0) {
                iterationState = 0;
            }
        }
    }
    
    private void dispatchRangeWithTwo(Object[] elements, int rangeStart, final int rangeEnd, TripleHandler handler, Object evt1, Object evt2) {
        if(handler != null) {
            try {
                while(rangeStart < rangeEnd) {
                    handler.handle(elements[rangeStart++], evt1, evt2);
                }
            } finally {
                if(rangeStart < rangeEnd) {
                    dispatchRangeWithTwo(elements, rangeStart, rangeEnd, handler, evt1, evt2);
                }
            } 
        }
    }
    
    /**
     * Created lazily on first request and then reused.
     */
    public final Log getLog() {
        if (log == null) {
            log = new Log();
        }
        return log;
    }

    // Copy-on-write: a change during a dispatch detaches the array being iterated.
    private final void ensureCopied() {
        // Copies only the used slots and keeps the same capacity. Setting -1 tells the running
        // dispatches that they no longer share the live array; later changes in the same dispatch
        // then mutate the new array directly, with no further copying.
        if(iterationState > 0) {
            Object[] newArray = new Object[elements.length];
            System.arraycopy(elements, 0, newArray, 0, size);
            elements = newArray;
            iterationState = -1;
        }
    }
    
    public static interface ItemVisitor {
        public void accept(Object item);
    }

    public static interface EventHandler {
        public void handleEvent(Object item, Object evt);
    }
    
    public static interface TripleHandler {
        public void handle(Object item, Object evt1, Object evt2);
    }
    
}
