/*
 * Formatter that maps objects to display names and back, with indexed access to the mapped
 * objects.
 */
package com.dallator.util.beans;

public interface ObjectNameMap extends Formatter {
    public String getName(Object object);

    public Object getObject(String name);

    public int size();

    public Object getObjectAt(int index);
}
