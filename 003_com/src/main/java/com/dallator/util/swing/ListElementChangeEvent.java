/*
 * Extends ListDataEvent so a change event can also carry the element values for its index range,
 * read back per index through getValueAt.
 */
package com.dallator.util.swing;

import javax.swing.event.ListDataEvent;

public class ListElementChangeEvent extends ListDataEvent
{
    // A single value, or an Object[] when the event covers more than one index
    private final Object value;

    public ListElementChangeEvent(Object source, int eventType, int index)
    {
        super(source, eventType, index, index);
        value = null;
    }

    public ListElementChangeEvent(Object source, int eventType, int index0, int index1)
    {
        super(source, eventType, index0, index1);
        value = null;
    }

    public ListElementChangeEvent(Object source, int eventType, int index, Object value)
    {
        super(source, eventType, index, index);
        this.value = value;
    }

    /**
     * A range of more than one index keeps the whole array; a single index keeps just values[0],
     * or null when values is null.
     */
    public ListElementChangeEvent(Object source, int eventType, int index0, int index1, Object[] values)
    {
        super(source, eventType, index0, index1);
        if (index1 - index0 > 0)
            this.value = values;
        else if (values != null)
            this.value = values[0];
        else this.value = null;
    }

    /**
     * Returns null outside index0..index1; otherwise, with index0=3 and index1=5, getValueAt(4)
     * reads the stored array at 4 - 3 = 1.
     */
    public final Object getValueAt(int index)
    {
        int index0 = getIndex0();
        int index1 = getIndex1();
        if (index < index0 || index > index1)
            return null;

        if (index1 - index0 == 0 || value == null)
            return value;
        return ((Object[]) value)[index - index0];
    }
}
