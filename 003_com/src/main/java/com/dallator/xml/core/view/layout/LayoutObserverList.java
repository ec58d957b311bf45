package com.dallator.xml.core.view.layout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The layout observers of a layout root; passes each notification on to all of them in the order
 * they were added.
 */
public final class LayoutObserverList implements LayoutObserver {

    private final CopyOnWriteArrayList<LayoutObserver> observers = new CopyOnWriteArrayList<>();

    public void add(LayoutObserver observer) {
        observers.add(observer);
    }

    public void remove(LayoutObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void boxLayoutStarted(LayoutBox box) {
        for (LayoutObserver observer : observers) {
            observer.boxLayoutStarted(box);
        }
    }

    @Override
    public void boxLayoutFinished(LayoutBox box) {
        for (LayoutObserver observer : observers) {
            observer.boxLayoutFinished(box);
        }
    }
}
