package com.dallator.util.swing;

import javax.swing.event.ListDataEvent;

/**
 * This light weight {@code javax.swing.event.ListDataEvent} extension
 * helps firing events holding old values for single index events as
 * well as event ranges.
 */
@SuppressWarnings("serial")
public class ListDataEventExt extends ListDataEvent {

    /**
     * A single old value for a one-element event, or an Object[] indexed from index0 for a range;
     * the getter relies on this shape.
     */
    private final Object oldValues ;

    /**
     * Creates a new single element event.
     * 
     * @param index the position of the element. 
     */
    public ListDataEventExt(Object source, int type, int index) {
        super(source, type, index, index) ;
        
        oldValues = null ;
    }
    
    /**
     * Creates either a single element or range event.
     * 
     * @param index0 the position of the first element. 
     * @param index1 the position of the last element.
     */
    public ListDataEventExt(Object source, int type, int index0, int index1) {
        super(source, type, index0, index1) ;

        oldValues = null ;
    }
    
    /**
     * Creates a new single element replacement event.
     * 
     * @param index the position of the replaced element. 
     */
    public ListDataEventExt(Object source, int type, int index, Object oldValue) {
        super(source, type, index, index) ;
        
        oldValues = oldValue ;
    }

    /**
     * Creates a multiple element replacement event.
     * 
     * @param index0 the position of the first element to replace. 
     * @param index1 the position of the last element to replace.
     */
    public ListDataEventExt(Object source, int type, int index0, int index1, Object[] oldValue) {
        super(source, type, index0, index1) ;
        
        // For a true range the array is kept whole; a single-index event unwraps element 0, so
        // getOldValue can return it directly.
        if (getIndex1() - getIndex0() > 0) {
            oldValues = oldValue ;
        }
        else {
            // A non-null but empty array throws ArrayIndexOutOfBoundsException here.
            oldValues = oldValue != null ? oldValue[0] : null ;
        }
    }
        
    
    // OLD VALUES ACCESS
    
    
    /**
     * Returns the stored old value for the given index if set. This has been
     * either set by a call to the {@link #ListDataEventExt(Object, int, int, Object)
     * single replacement} or the {@link #ListDataEventExt(Object, int, int, int, Object[])
     * multiple replacement} constructor.
     *  
     * @param index the element's position within the range given
     *   by {@link ListDataEvent#getIndex0()} and {@link ListDataEvent#getIndex1()}.
     *   
     * @return the old value stored for the given index, or {@code null} if the
     *   index lies outside the event's range.
     */
    public final Object getOldValue(int index) {
        int modelIndex0 = getIndex0() ;
        int modelIndex1 = getIndex1() ;
        
        if ((index >= modelIndex0) && (index <= modelIndex1)) {
            // The shape matches the constructor: a single-index event stores the value itself, not
            // an array.
            if (modelIndex1 - modelIndex0 == 0 ) {
                return oldValues ;
            }
            else {
                // The stored array must cover the whole range; with index0=3 and index1=5, index 4
                // reads element 1. Events created without old values throw NullPointerException
                // here.
                return ((Object[]) oldValues)[index - modelIndex0] ;
            }
        }
        else {
            return null ;
        }
    }
    
}
