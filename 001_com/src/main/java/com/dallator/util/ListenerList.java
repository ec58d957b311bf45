package com.dallator.util;

import java.lang.reflect.Array;

/**
 * This class implements a list of listeners. Null listeners are ignored and
 * listeners are identified by identity. <br>
 * ListenerList uses a simple Object[] to collect the listeners. The array grows
 * on demand and is compressed when it becomes sparse. While events are fired,
 * the array is shared with the firing loop and copied before it is modified. <br>
 * When the list becomes empty (the last element is removed), the listener array
 * becomes null.
 */

public class ListenerList<L> {

    private static final boolean
        debugEnabled = false;

    private static final int
        zeroIndex = 0,
        notFound = -1;

    /**
     * Listeners occupy slots 0 to count-1 and the slots above count are null; elements is null
     * whenever count is 0.
     */
    Object[] elements;
    int count;
    int firingDepth;
    /**
     * 0 means not firing, a positive value counts the firing loops sharing elements, and -1 means
     * elements was copied while firing.
     */
    int copyOnWriteState;

    private Log log;
    

    // exported methods of class ListenerList
    
    public void add(final Object listener) {
	    if (listener != null) {
	    	// Must run before any write, so that a loop that is currently firing keeps iterating
	    	// the old array unchanged.
	    	detachSnapshot();
		    if (elements == null)
		        elements = new Object[4];
	        else if (count == elements.length) {
		        // Grows by half plus one, for example 4 to 7 to 11, so a full array always gains
		        // at least one slot.
		        Object[] newElements = new Object[count * 3 / 2 + 1];
		        System.arraycopy(elements, 0, newElements, 0, count);
		        elements = newElements;
	        }
	        elements[count++] = listener;
        }
    }


    public boolean remove(final Object listener) {
	    int indexToRemove = indexOfElement(listener);
	    if (indexToRemove != notFound) {
	    	detachSnapshot();
			// Resize array in appropriate stages ...
			if (count != 1) {
		    	// With length 64 this gives 8: removals only shift elements while count is at
		    	// least 8, and below that the array shrinks to 8 slots.
		    	final int eighthSize = elements.length >> 3;
		        if (count >= eighthSize) {
		            // Array still well filled, only move the elements above indexToRemove unless it is the last one
		            if (indexToRemove != count-1)
		                System.arraycopy(elements, indexToRemove+1, elements, indexToRemove, count - indexToRemove - 1);

		            // Clearing the freed top slot keeps the rule that every slot at or above count
		            // is null.
		            elements[--count] = null; // Remove the last element to assist the garbage collector
		        } else {
		            // Really lots of space left, compress the array
		            Object[] newElements = new Object[eighthSize];
		            // Copy first part of the array if not empty
		            if (indexToRemove > zeroIndex)
		                System.arraycopy(elements, 0, newElements, 0, indexToRemove);
		            // Copy last part of the array if not empty
		            if (indexToRemove < count-1)
		                System.arraycopy(elements, indexToRemove+1, newElements, indexToRemove, count - indexToRemove - 1);
		            // Swap in the new array
		            --count;
		            elements = newElements;
		        }
			} else {
			    // Last element removed, reset count and set elements to null
			    count = zeroIndex;                      
			    // Removing the last listener returns the list to the same state as a newly created
			    // one.
			    elements = null;
			}
	        return true;
	    }
	    return false;
    }

    public Object get(int index) {
    	// Out-of-range indexes yield null instead of throwing.
    	if ((index >= 0) && (index < count))
    		return elements[index];
    	else
    		return null;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return (count == 0);
    }

    public boolean hasContent() {
        return (count > 0);
    }

    public void clear() {
    	detachSnapshot();
        elements = null;
        count = 0;
    }


    public Object[] toArray() {
	    if (count > 0) {
		    final Object[] result = new Object[count];
		    System.arraycopy(elements, 0, result, 0, count);
		    return result;
	    }
	    // An empty list yields null, not an empty array.
	    return null;
    }
    

    /**
     * Copies the currently managed listener objects into the passed array.
     * If the passed array is larger than the contained elements, the element
     * following the copied ones is set to null. 
     * <p>If the passed array is smaller than the currently contained elements,
     * a new array with a larger size is created and returned. Otherwise, the passed array is filled with the
     * current content and returned. 
     * <p>If the array contains no elements, as returned from <b>hasContent()</b> or
     * <b>isEmpty()</b>, null is returned.
     * 
     * @param array the array to copy must not be <b>null</b>
     * @return the filled array or a new array 
     */
	public Object[] toArray(final Object[] array) {
	    if (count > 0) {
	    	Object[] arrayToUse = array;
		    // Throws NullPointerException on a null array, but only when the list is not empty.
		    if (count > arrayToUse.length)
		        arrayToUse = (Object[])Array.newInstance(arrayToUse.getClass().getComponentType(), count);
		    else if (arrayToUse.length > count)
		        arrayToUse[count] = null;
		    System.arraycopy(elements, 0, arrayToUse, 0, count);
		    return arrayToUse;
        }
        return null;
    }
    

    // exported methods of class ListenerList optimized for event firing

    public final void fireEvent(final ZeroParamHandler listenerHandler) {
        // Checked before firingDepth is raised, so firing an empty list leaves the nesting state
        // untouched.
        int elementCount = count;
	    if (elementCount > 0) {
	    	final Object[] eventElements;
		    firingDepth++;
		    elementCount = count;
		    // A value of -1 means a listener in an outer loop already modified the list, so this
		    // nested loop must not share elements.
		    if (copyOnWriteState != -1) {
		    	// Iterate the shared array, it is copied before it is modified
		    	copyOnWriteState++;
		    	dispatchZeroParam(elements, zeroIndex, elementCount, listenerHandler);
		        // If a listener modified the list during dispatch, detachSnapshot set the state to
		        // -1 and it must remain -1 until the outermost loop ends.
		        if (copyOnWriteState != -1)
		            copyOnWriteState--;
		    } else {
			    // Array was detached during firing, iterate a private copy
			    eventElements = new Object[elementCount];
			    System.arraycopy(elements, zeroIndex, eventElements, zeroIndex, elementCount);
		    	dispatchZeroParam(eventElements, zeroIndex, elementCount, listenerHandler);
		    }
		    firingDepth--;
		    // Only the outermost firing loop resets the state, so the array can be shared again.
		    if (firingDepth == 0)
		        copyOnWriteState = 0;
        }
    }
    
    /**
     * When a handler throws, the finally block carries on with the remaining listeners through
     * recursion and the exception is still passed on, so every listener is notified once.
     */
    private void dispatchZeroParam(final Object[] eventElements, int startIndex, final int endIndex, final ZeroParamHandler listenerHandler) {
        // A null handler makes firing a no-op.
        if (listenerHandler != null)
            try {
                while (startIndex<endIndex)
                	listenerHandler.handleEvent(eventElements[startIndex++]);
            } finally {
            	if (startIndex<endIndex)
                	dispatchZeroParam(eventElements, startIndex, endIndex, listenerHandler);
            }
    }
    
    
	public final void fireEvent(final Object eventArgument, final SingleParamHandler listenerHandler) {
        int elementCount = count;
	    if (elementCount > 0) {
	    	final Object[] eventElements;
		    firingDepth++;
		    elementCount = count;
		    if (copyOnWriteState != -1) {
		    	// Iterate the shared array, it is copied before it is modified
		    	copyOnWriteState++;
		    	dispatchSingleParam(elements, zeroIndex, elementCount, listenerHandler, eventArgument);
		        if (copyOnWriteState != -1)
		            copyOnWriteState--;
		    } else {
			    // Array was detached during firing, iterate a private copy
			    eventElements = new Object[elementCount];
			    System.arraycopy(elements, zeroIndex, eventElements, zeroIndex, elementCount);
		    	dispatchSingleParam(eventElements, zeroIndex, elementCount, listenerHandler, eventArgument);
		    }
		    firingDepth--;
		    if (firingDepth == 0)
		        copyOnWriteState = 0;
        }
    }

    /**
     * Same throw-and-continue dispatch as dispatchZeroParam, with one event argument.
     */
    private void dispatchSingleParam(final Object[] eventElements, int startIndex, final int endIndex, final SingleParamHandler listenerHandler, final Object eventArgument) {
        if (listenerHandler != null)
            try {
                while (startIndex<endIndex)
                	listenerHandler.handleEvent(eventElements[startIndex++], eventArgument);
            } finally {
            	if (startIndex<endIndex)
                	dispatchSingleParam(eventElements, startIndex, endIndex, listenerHandler, eventArgument);
            }
    }


	public final void fireEvent(final Object eventArgument1, final Object eventArgument2, final DoubleParamHandler listenerHandler) {
        int elementCount = count;		// Make a local copy of count because it can change during firing
	    if (elementCount > 0) {
	    	final Object[] eventElements;
		    firingDepth++;
		    elementCount = count;
		    if (copyOnWriteState != -1) {
		    	// Iterate the shared array, it is copied before it is modified
		    	copyOnWriteState++;
		    	dispatchDoubleParam(elements, zeroIndex, elementCount, listenerHandler, eventArgument1, eventArgument2);
		        if (copyOnWriteState != -1)
		            copyOnWriteState--;
		    } else {
			    // Array was detached during firing, iterate a private copy
			    eventElements = new Object[elementCount];
			    System.arraycopy(elements, zeroIndex, eventElements, zeroIndex, elementCount);
		    	dispatchDoubleParam(eventElements, zeroIndex, elementCount, listenerHandler, eventArgument1, eventArgument2);
		    }
		    firingDepth--;
		    if (firingDepth == 0)
		        copyOnWriteState = 0;
        }
    }

    /**
     * Same throw-and-continue dispatch as dispatchZeroParam, with two event arguments.
     */
    private void dispatchDoubleParam(final Object[] eventElements, int startIndex, final int endIndex, final DoubleParamHandler listenerHandler, final Object eventArgument1, final Object eventArgument2) {
        if (listenerHandler != null)
            try {
                while (startIndex<endIndex)
                	listenerHandler.handleEvent(eventElements[startIndex++], eventArgument1, eventArgument2);
            } finally {
            	if (startIndex<endIndex)
                	dispatchDoubleParam(eventElements, startIndex, endIndex, listenerHandler, eventArgument1, eventArgument2);
            }
    }


    
	public static interface ZeroParamHandler {
	    /**
	     * Called for every listener in the list while an event is fired.
	     *  
	     * @param listener the listener to notify
		 */
	    public void handleEvent(Object listener);
	}
	
	
	public static interface SingleParamHandler {
	    /**
	     * Called for every listener in the list while an event is fired.
	     *  
	     * @param listener the listener to notify
	     * @param eventArgument the argument passed to fireEvent()
		 */
	    public void handleEvent(Object listener, Object eventArgument);
	}
	
	
	/**
	 * A handler for {@link #fireEvent(Object, SingleParamHandler)} that is typed by the listener;
	 * an implementation overrides one of the two <code>notifyListener</code> methods.
	 */
	public static interface Notifier<L> extends SingleParamHandler {

	    default void notifyListener(L listener) {
	        notifyListener(listener, null);
	    }

	    default void notifyListener(L listener, Object eventArgument) {
	        notifyListener(listener);
	    }

	    @SuppressWarnings("unchecked")
	    default void handleEvent(Object listener, Object eventArgument) {
	        notifyListener((L) listener, eventArgument);
	    }
	}


	public static interface DoubleParamHandler {
	    /**
	     * Called for every listener in the list while an event is fired.
	     *  
	     * @param listener the listener to notify
	     * @param eventArgument1 the first argument passed to fireEvent()
	     * @param eventArgument2 the second argument passed to fireEvent()
		 */
	    public void handleEvent(Object listener, Object eventArgument1, Object eventArgument2);
	}
	
	
	
	// support of class ListenerList

    private int indexOfElement(final Object listener) {
        // Listeners are matched by identity, not by equals(), and null is never found.
        if (listener != null)
            for (int i = zeroIndex; i<count; i++)
                if (elements[i] == listener)
                    return i;
        return notFound;
    }

    
    public final Log getLog() {
        // The Log is created lazily on first request and then reused.
        if (log == null)
            log = new Log();
        return log;
    }


	/**
	 * Gives the list its own copy while a firing loop holds the old array; after that the firing
	 * loop and the list no longer share it.
	 */
	private final void detachSnapshot() {
	    // Check if copy on write is enabled and make a copy of all elements in listeners
	    if (copyOnWriteState > 0) {
		    // Keeps the full capacity, since remove() may shift elements in place right after the
		    // copy.
		    final Object[] newElements = new Object[elements.length];
		    System.arraycopy(elements, 0, newElements, 0, count);
		    elements = newElements;
		    copyOnWriteState = -1;
	    }
	}

}
