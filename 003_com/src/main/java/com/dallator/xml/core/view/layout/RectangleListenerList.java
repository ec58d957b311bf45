/*
 * Keeps RectangleListeners in a list that is created on the first non-null add, and hands each
 * changed Rectangle to every listener. Null listeners are ignored, and a null rectangle fires
 * nothing.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.util.CopyOnWriteList;

import java.awt.Rectangle;

public final class RectangleListenerList {

    /**
     * Null until the first add, so remove and fire do nothing before then.
     */
    private CopyOnWriteList<RectangleListener> listeners;

    public void addListener(RectangleListener listener) {
        if (listener != null) {
            if (this.listeners == null) {
                this.listeners = new CopyOnWriteList<>();
            }
            this.listeners.add(listener);
        }
    }

    public void removeListener(RectangleListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    public void fireRectangleChange(Rectangle changedValue) {
        if (this.listeners != null && changedValue != null) {
            this.listeners.forEach(changedValue, RectangleListener::onRectangleChange);
        }
    }

}
