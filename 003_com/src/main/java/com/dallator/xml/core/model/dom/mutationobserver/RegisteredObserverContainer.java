/*
 * Holds registered observers in a hash set and keeps each one's container back-reference in step
 * with its membership.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

import java.util.HashSet;
import java.util.Iterator;

public class RegisteredObserverContainer implements Iterable<RegisteredObserver> {

    private HashSet<RegisteredObserver> observers = new HashSet<>();

    public void clear() {
        observers.clear();
    }

    public boolean add(RegisteredObserver options) {
        // Set before adding because container is part of the hash; remove reverses the order so
        // the lookup uses the same hash.
        options.container = this;
        return observers.add(options);
    }

    public void remove(RegisteredObserver options) {
        observers.remove(options);
        options.container = null;
    }

    @Override
    public Iterator<RegisteredObserver> iterator() {
        return observers.iterator();
    }

}
