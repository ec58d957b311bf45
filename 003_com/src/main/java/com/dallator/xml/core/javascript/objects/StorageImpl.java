/*
 * Stores string items in memory in a TreeMap, so keys iterate in sorted order rather than
 * insertion order.
 */
package com.dallator.xml.core.javascript.objects;

import java.util.Iterator;
import java.util.TreeMap;

public class StorageImpl {

    private TreeMap<String, String> items = new TreeMap<String, String>();

    public final int getLength() {
        return items.size();
    }

    public final String key(int index) {
        // An out-of-range index yields null. Otherwise the sorted keys are walked, so key(0) is
        // the smallest key and the cost grows with the index.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        Iterator<String> keys = items.keySet().iterator();
        for (int i = 0; i < index; i++) {
            keys.next();
        }
        return keys.next();
    }

    public final String getItem(String key) {
        return items.get(key);
    }

    public final void setItem(String key, String data) {
        items.put(key, data);
    }

    public final void removeItem(String key) {
        items.remove(key);
    }

    public final void clear() {
        items.clear();
    }
}
