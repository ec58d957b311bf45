/*
 * Keeps objects and names in two parallel lists in which the same index pairs them. Lookups scan
 * linearly using equals and return the first match, or null when nothing matches. The Formatter
 * methods route to these lookups: format gives a name, and parse gives an object.
 */
package com.dallator.util.beans;

import java.util.ArrayList;

public class ObjectNameRegistry implements ObjectNameMap {
    private ArrayList objects = new ArrayList();
    private ArrayList names = new ArrayList();

    public ObjectNameRegistry() {
    }

    public void register(Object object, String name) {
        // A null name is refused but a null object is accepted. Duplicates are kept, and lookups
        // always find the earliest registration.
        if (name != null) {
            objects.add(object);
            names.add(name);
        }
    }

    @Override
    public Object format(Object object) {
        int index = objects.indexOf(object);
        // indexOf returns -1 for an object never registered, and the result is then null.
        return (index != -1) ? names.get(index) : null;
    }

    @Override
    public String getName(Object object) {
        return (String) format(object);
    }

    @Override
    public Object parse(Object name) {
        return getObject((String) name);
    }

    @Override
    public Object getObject(String name) {
        int index = names.indexOf(name);
        return (index != -1) ? objects.get(index) : null;
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public Object getObjectAt(int index) {
        return (index >= 0 && index < objects.size()) ? objects.get(index) : null;
    }
}
