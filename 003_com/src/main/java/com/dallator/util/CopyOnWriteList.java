package com.dallator.util;

import java.lang.reflect.Array;

/**
 * A class for providing larger capacity arrays growing on demand and which are copied
 * only when it is needed.
 *
 * @param <L> the type of elements in this list
 */
public class CopyOnWriteList<L> {

    /**
     * copyState is IDLE while no forEach runs. A positive value counts the passes sharing the live
     * array. COPY_ON_WRITE means a write during iteration already replaced the array.
     */
    private static final int IDLE = 0;
    private static final int COPY_ON_WRITE = -1;

    /** Elements of this list. **/
    private Object[] elements;
    /** Current size of this list. **/
    private int size;
    /** Current iteration depth. **/
    private int iterationDepth;
    /** Current copy state of this list. **/
    private int copyState;

    /**
     * Add a new element at the end of the list.
     *
     * @param t the element to add
     */
    public void add(L t) {
        // null is ignored; get() uses null for "out of range" and indexOf never matches null.
        if (t != null) {
            // Must run before elements is touched, so a running forEach keeps its own unchanged
            // array.
            prepareWrite();
            if (elements == null) elements = new Object[4];
            else if (size == elements.length) {
                // Capacity grows by half plus one: 4, 7, 11, 17.
                Object[] grow = new Object[size * 3 / 2 + 1];
                System.arraycopy(elements, 0, grow, 0, size);
                elements = grow;
            }
            elements[size++] = t;
        }
    }

    /**
     * Get the element at a specific position within the list.
     *
     * @param index the index position of the element to return
     * @return the element at the requested index position or {@code null}.
     */
    public L get(int index) {
        if (index < 0 || index >= size) return null;
        else return (L) elements[index];
    }

    /**
     * Remove a specific object.
     *
     * @param t the element to remove
     * @return <code>TRUE</code>, if the object was removed, <code>FALSE</code>
     *         otherwise
     */
    public boolean remove(L t) {
        int index = indexOf(t);
        if (index != -1) {
            prepareWrite();
            // Removing the only element drops the array, so an empty list holds no storage.
            if (size == 1) {
                size = 0;
                elements = null;
            } else {
                // shrink is one eighth of the capacity. While size is at least that, elements
                // shift in place; otherwise they move to a new array of that length. Example:
                // capacity 64 with 7 elements leaves 6 elements in 8 slots.
                int shrink = elements.length >> 3;
                if (size >= shrink) {
                    /* shift the following elements down unless the last element is removed */
                    if (index != size - 1) {
                        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
                    }
                    elements[--size] = null;
                } else {
                    Object[] shrinked = new Object[shrink];
                    
                    if (index > 0) {
                        System.arraycopy(elements, 0, shrinked, 0, index);
                    }
                    if (index < size - 1) { /* not the last */
                        System.arraycopy(elements, index + 1, shrinked, index, size - index - 1);
                    }

                    elements = shrinked;
                    --size;
                }
            }
            return true;
        }

        return false;
    }

    private int indexOf(L t) {
        if (t != null) {
            for (int i = 0; i < size; i++) {
                // Matches by identity (==), not equals().
                if (elements[i] == t) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * @return the number of elements in this list
     */
    public int size() {
        return size;
    }

    /**
     * @return <code>TRUE</code>, if this list contains no element,
     *         <code>FALSE</code> otherwise. Opposed method for {@link #isNotEmpty()}.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * @return <code>TRUE</code>, if this list contains at least one element,
     *         <code>FALSE</code> otherwise. Opposed method for {@link #isEmpty()}.
     */
    public boolean isNotEmpty() {
        return size > 0;
    }

    /**
     * Clear this list and drop all of its elements.
     */
    public void clear() {
        prepareWrite();
        elements = null;
        size = 0;
    }

    /**
     * Creates an array containing all of the elements in this list.
     *
     * @return a new array containing all the elements in this list, or {@code null} if empty.
     */
    public Object[] toArray() {
        if (size > 0) {
            Object elementsAsArray[] = new Object[size];
            System.arraycopy(elements, 0, elementsAsArray, 0, size);
            return elementsAsArray;
        }
        return null;
    }

    /**
     * Returns an array containing all of the elements in this list; the runtime
     * type of the returned array is that of the specified array.
     *
     * @param array an array in which to store the elements of this list if it
     *        has enough space or use as prototype to create a new one (if too small)
     * @return an array containing all the elements in this list, or {@code null} if empty.
     */
    public Object[] toArray(Object[] array) {
        // array is only read when the list is not empty; an empty list returns null without
        // touching it.
        if (size > 0) {
            Object runtimeTypeArray[] = array;
            if (size > runtimeTypeArray.length) {
                // use reflection to get type of provided array creating it
                runtimeTypeArray = (Object[]) Array.newInstance(runtimeTypeArray.getClass().getComponentType(), size);
            } else if (runtimeTypeArray.length > size) {
                // terminate the elements with null
                runtimeTypeArray[size] = null;
            }

            System.arraycopy(elements, 0, runtimeTypeArray, 0, size);
            return runtimeTypeArray;
        }

        return null;
    }
    
    /**
     * Support for iterating the elements of this list. <p>When this method
     * invokes, this list switches to a <i>lazy copy</i> mode. At this, the next
     * {@link #add(Object)} or {@link #remove(Object)} copies the list elements
     * once to a new array especially allocated for writing. If no write occurred,
     * no array is copied.
     * <ul>
     * <i>Note:</i>
     * <li>This method is <b>not thread safe</b>!</li>
     * </ul>
     *
     * @param l the listener to invoke for every element
     */
    public final void forEach(Listener<L> l) {
        // An empty list or a null listener does nothing and leaves the copy state unchanged.
        if (this.size > 0 && l != null) {
            ++iterationDepth;
            try {
                // --- begin of performance critical section (do not copy array before invocation if not necessary)
                int count = this.size;
                // count is fixed on entry, so elements added by a listener are not visited in this
                // pass.
                Object items[]; 
                // Until a write happens, the pass shares the live array and counts itself in
                // copyState, so the first write copies the array instead of changing it mid-pass.
                // After a write, writes no longer copy, so this pass takes a private copy.
                if (this.copyState != COPY_ON_WRITE) { //... copy array upon set only
                    ++this.copyState;
                    items = this.elements;
                } else {
                    items = new Object[count];
                    System.arraycopy(this.elements, 0, items, 0, count);
                }
                // invoke listener (catch any exception, rethrow after all listeners were invoked)
                RuntimeException fail = null;
                for (int i = 0; i < count; i++) {
                    try {
                        l.accept((L) items[i]);
                    } catch (RuntimeException e) {
                        // Every element is visited even if an earlier call threw; the failures are
                        // combined and the result is thrown after the loop.
                        fail = SystemUtils.attachSuppressed(e, fail);
                    }
                }
                // --- end of performance critical section
                if (fail != null) throw fail;
            } finally {
                // decrease iteration depth (reset to idle when the outermost iteration ends)
                if (this.copyState != COPY_ON_WRITE) {
                    // Undoes this pass's increment, unless a write switched the state to
                    // COPY_ON_WRITE in the meantime.
                    --this.copyState;
                }
                // Only the outermost pass resets the state, so nested passes started after a write
                // keep copying until all passes have ended.
                if (--iterationDepth == 0) this.copyState = IDLE;    
            }
        }
    }

    /**
     * Support for iterating the elements of this list. <p>When this method
     * invokes, this list switches to a <i>lazy copy</i> mode. At this,
     * the next {@link #add(Object)} or {@link #remove(Object)} copies the list
     * elements once to a new array especially allocated for writing. If no write
     * occurred, no array is copied.
     * <ul>
     * <i>Note:</i>
     * <li>This method is <b>not thread safe</b>!</li>
     * </ul>
     *
     * @param l the listener to invoke for every element
     * @param p an additional parameter passed to listener
     */
    public final <P> void forEach(P p, ParamListener<L, P> l) {
        // Same copy-state rules as forEach(Listener), with p passed to every call.
        if (this.size > 0 && l != null) {
            ++iterationDepth;
            try {
                // --- begin of performance critical section (do not copy array before invocation if not necessary)
                int count = this.size;
                Object items[]; 
                if (this.copyState != COPY_ON_WRITE) { //... copy array upon set only
                    ++this.copyState;
                    items = this.elements;
                } else {
                    items = new Object[count];
                    System.arraycopy(this.elements, 0, items, 0, count);
                }
                // invoke listener (catch any exception, rethrow after all listeners were invoked)
                RuntimeException fail = null;
                for (int i = 0; i < count; i++) {
                    try {
                        l.accept((L) items[i], p);
                    } catch (RuntimeException e) {
                        // The newest exception is thrown, with the earlier ones chained to it as
                        // suppressed exceptions.
                        if (fail != null) {
                            e.addSuppressed(fail);
                        }
                        fail = e;
                    }
                }
                // --- end of performance critical section
                if (fail != null) throw fail;
            } finally {
                // decrease iteration depth (reset to idle when the outermost iteration ends)
                if (this.copyState != COPY_ON_WRITE) {
                    --this.copyState;
                }
                if (--iterationDepth == 0) this.copyState = IDLE;    
            }
        }
    }

    /**
     * Support for iterating the elements of this list. <p>When this method
     * invokes, this list switches to a <i>lazy copy</i> mode. At this,
     * the next {@link #add(Object)} or {@link #remove(Object)} copies the list
     * elements once to a new array especially allocated for writing. If no write
     * occurred, no array is copied.
     * <ul>
     * <i>Note:</i>
     * <li>This method is <b>not thread safe</b>!</li>
     * </ul>
     *
     * @param l the listener to invoke for every element
     * @param p1 additional parameter passed to listener
     * @param p2 additional parameter passed to listener
     */
    public final <P1, P2> void forEach(P1 p1, P2 p2, BiParamListener<L, P1, P2> l) {
        // Same copy-state rules as forEach(Listener), with p1 and p2 passed to every call.
        if (this.size > 0 && l != null) {
            ++iterationDepth;
            try {
                // --- begin of performance critical section (do not copy array before invocation if not necessary)
                int count = this.size;
                Object items[]; 
                if (this.copyState != COPY_ON_WRITE) { //... copy array upon set only
                    ++this.copyState;
                    items = this.elements;
                } else {
                    items = new Object[count];
                    System.arraycopy(this.elements, 0, items, 0, count);
                }
                // invoke listener (catch any exception, rethrow after all listeners were invoked)
                RuntimeException fail = null;
                for (int i = 0; i < count; i++) {
                    try {
                        l.accept((L) items[i], p1, p2);
                    } catch (RuntimeException e) {
                        if (fail != null) {
                            e.addSuppressed(fail);
                        }
                        fail = e;
                    }
                }
                // --- end of performance critical section
                if (fail != null) throw fail;
            } finally {
                // decrease iteration depth (reset to idle when the outermost iteration ends)
                if (this.copyState != COPY_ON_WRITE) {
                    --this.copyState;
                }
                if (--iterationDepth == 0) this.copyState = IDLE;    
            }
        }
    }
    
    private final void prepareWrite() {
        // Copies only while a pass shares the live array, keeping the capacity so the pending
        // write still fits. Once the state is COPY_ON_WRITE, later writes change the array in
        // place.
        if (copyState > 0) {
            Object grow[] = new Object[elements.length];
            System.arraycopy(elements, 0, grow, 0, size);
            elements = grow;
            copyState = COPY_ON_WRITE;
        }
    }

    /**
     * Handler-type used to allow a parameterless invocation (see {@link #forEach(Listener)}).
     */
    public interface Listener<L> {

        /**
         * The single operation without further parameters for this listener.
         *
         * @param element the current iteration element
         */
        void accept(L element);

    }

    /**
     * Handler-type used to allow an additional parameter to be passed to the listener
     * (see {@link #forEach(Object, ParamListener)}.
     */
    public interface ParamListener<L, P> {

        /**
         * The single operation for this listener.
         *
         * @param element the current iteration element
         * @param p the additional parameter
         */
        void accept(L element, P p);

    }

    /**
     * Handler-type used to allow two additional parameters to be passed to the listener
     * (see {@link #forEach(Object, Object, BiParamListener)}.
     */
    public interface BiParamListener<L, P1, P2> {

        /**
         * The single operation for this listener.
         *
         * @param element the current iteration element
         * @param p1 the additional parameter
         * @param p2 the additional parameter
         */
        void accept(L element, P1 p1, P2 p2);

    }

}
