/*
 * Keeps BoxListeners in a CopyOnWriteList that is created on the first non-null add. fireChange
 * passes the same FlagBits to each listener's onChange.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.util.CopyOnWriteList;

public final class BoxListenerList {
    
    private CopyOnWriteList<BoxListener> listeners;
        
    public void addListener(BoxListener listener) {
        if (listener != null) {
            if (this.listeners == null) {
                this.listeners = new CopyOnWriteList<>();
            }
            this.listeners.add(listener);
        }
    }
    
    public void removeListener(BoxListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }
    
    /**
     * Returns false both before the first add and once the list reports itself empty.
     */
    public boolean hasListeners() {
        return this.listeners != null && this.listeners.isNotEmpty();
    }
    
    public void fireChange(final FlagBits changeIndicator) {
        if (this.listeners != null) {
            this.listeners.forEach(changeIndicator, BoxListener::onChange);
        }
    }

    
}
