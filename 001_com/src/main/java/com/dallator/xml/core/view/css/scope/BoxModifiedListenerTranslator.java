/*
 * Turns the view root's box added, changed and removed notifications into BoxChangedEvent objects
 * and hands them to listeners kept per box. ValueRange objects register their box-change listener
 * here by kind. Counter ranges only hear about removal of their start box, while named-string
 * ranges also hear about changes to their start box and to its view root. registerListener and
 * unregisterListener attach and detach the single inner listener on the ScopeManager's view root,
 * and unregistering also forgets every per-box registration.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BoxModifiedListenerTranslator {
    private ScopeManager scopeManager;
    private BoxModifiedListenerImpl listenerImpl;

    /**
     * Each map goes from a box to a List of BoxModifiedTranslatorListener, and a box key is
     * present only while its list is non-empty.
     */
    private Map addedListeners;
    private Map removedListeners;
    private Map changedListeners;

    public BoxModifiedListenerTranslator(ScopeManager scopeManager) {
        this.scopeManager = scopeManager;
        this.listenerImpl = new BoxModifiedListenerImpl();

        addedListeners = new HashMap();
        removedListeners = new HashMap();
        changedListeners = new HashMap();
    }

    void registerListener() {
        ViewRoot viewRoot = scopeManager.getViewRoot();
        if (viewRoot != null)
            viewRoot.addBoxModifiedListener(listenerImpl);
    }

    void unregisterListener() {
        ViewRoot viewRoot = scopeManager.getViewRoot();
        if (viewRoot != null)
            viewRoot.removeBoxModifiedListener(listenerImpl);

        // Clearing means a later registerListener starts with no ranges registered, so they have
        // to be added again.
        addedListeners.clear();
        removedListeners.clear();
        changedListeners.clear();
    }

    public void addListener(ValueRange vr) {
        BoxViewNode box = vr.getRangeStart();
        if (box == null) return;

        if (vr.isCounterValueRange()) {
            addToMap(vr, box, removedListeners);
        }
        else if (vr.isNamedStringValueRange()) {
            addToMap(vr, box, removedListeners);
            addToMap(vr, box, changedListeners);
            // Keyed by the view root, so a named-string range is told about changes reported for
            // the root as well as for its own start box.
            addToMap(vr, box.getViewRoot(), changedListeners);
        }
    }

    public void removeListener(ValueRange vr) {
        BoxViewNode box = vr.getRangeStart();
        if (box == null) return;

        if (vr.isCounterValueRange()) {
            removeFromMap(vr, box, removedListeners);
        }
        else if (vr.isNamedStringValueRange()) {
            removeFromMap(vr, box, removedListeners);
            removeFromMap(vr, box, changedListeners);
            removeFromMap(vr, box.getViewRoot(), changedListeners);
        }
    }

    /**
     * The removal and start-box change registrations follow the new start box. The root change
     * registration keeps its key. Nothing happens unless the listener was registered under oldStart.
     */
    void moveListener(ValueRange vr, BoxViewNode oldStart, BoxViewNode newStart) {
        // Nothing is moved when either box is missing, so a range losing its start box keeps its
        // old registration.
        if (oldStart == null || newStart == null) return;

        if (vr.isCounterValueRange()) {
            moveInMap(vr, oldStart, newStart, removedListeners);
        }
        else if (vr.isNamedStringValueRange()) {
            moveInMap(vr, oldStart, newStart, removedListeners);
            moveInMap(vr, oldStart, newStart, changedListeners);
        }
    }

    private class BoxModifiedListenerImpl implements BoxModifiedListener {
        public void boxAdded(BoxViewNode box) {
            BoxChangedEvent event = new BoxChangedEvent(BoxChangedEvent.ADDED, box);

            // Listeners under the box itself run first, then those stored under the null key,
            // which receive the event whatever box it names.
            dispatchEvent((List)addedListeners.get(box), event);
            dispatchEvent((List)addedListeners.get(null), event);
        }

        public void boxChanged(BoxViewNode box) {
            BoxChangedEvent event = new BoxChangedEvent(BoxChangedEvent.CHANGED, box);

            dispatchEvent((List)changedListeners.get(box), event);
            dispatchEvent((List)changedListeners.get(null), event);
        }

        public void boxRemoved(BoxViewNode box) {
            BoxChangedEvent event = new BoxChangedEvent(BoxChangedEvent.REMOVED, box);

            dispatchEvent((List)removedListeners.get(box), event);
            dispatchEvent((List)removedListeners.get(null), event);
        }
        
	/**
	 * The start and end of a modification batch are ignored, and each box event is dispatched as
	 * soon as it arrives.
	 */
	public void modificationEnd() {
	}
	
	public void modificationStart() {
	}
    }

    interface BoxModifiedTranslatorListener {
        void handleEvent(BoxChangedEvent evt);
    }

    /**
     * Immutable pair of the notification kind and the affected box, where type is one of the short
     * constants below.
     */
    static class BoxChangedEvent {
        public static final short UNKNOWN = 0;
        public static final short ADDED = 1;
        public static final short REMOVED = 2;
        public static final short CHANGED = 3;

        private short type;
        private BoxViewNode box;

        public BoxChangedEvent(short type, BoxViewNode box) {
            this.type = type;
            this.box = box;
        }

        public short getType() {
            return type;
        }

        public BoxViewNode getBox() {
            return box;
        }

        /**
         * Gives a three-letter kind prefix followed by the box, for example rem: and then the
         * box's string form; an unknown type prints ???: instead.
         */
        public String toString() {
            StringBuffer strBuf = new StringBuffer();
            switch (type) {
            case BoxChangedEvent.ADDED:
                strBuf.append("add: ");
                break;

            case BoxChangedEvent.REMOVED:
                strBuf.append("rem: ");
                break;

            case BoxChangedEvent.CHANGED:
                strBuf.append("cha: ");
                break;

            default:
                strBuf.append("???: ");
            }
            strBuf.append(box);

            return strBuf.toString();
        }
    }

    /**
     * Listeners are called in registration order, synchronously on the notifying thread.
     */
    private void dispatchEvent(List listenerList, BoxChangedEvent evt) {
        if (listenerList == null || listenerList.isEmpty()) return;

        BoxModifiedTranslatorListener listener;
        for (int i = 0; i < listenerList.size(); i++) {
            listener = (BoxModifiedTranslatorListener)listenerList.get(i);
            listener.handleEvent(evt);
        }
    }

    private boolean addToMap(ValueRange vr, BoxViewNode box, Map map) {
        List value = (List)map.get(box);
        if (value == null) {
            value = new ArrayList();
            map.put(box, value);
        }

        // The same range's listener added twice sits twice in the list and is dispatched twice
        // until it is removed twice.
        return value.add(vr.getBoxChangeListener());
    }

    private boolean removeFromMap(ValueRange vr, BoxViewNode box, Map map) {
        List value = (List)map.get(box);
        if (value == null) return false;

        boolean removed = value.remove(vr.getBoxChangeListener());
        // Dropping empty lists keeps the map from collecting keys for boxes that no longer have
        // listeners.
        if (value.isEmpty())
            map.remove(box);

        return removed;
    }

    // Re-registers the listener under the new box only if it was registered under the old one.
    private boolean moveInMap(ValueRange vr, BoxViewNode oldBox, BoxViewNode newBox, Map map) {
        boolean removed = removeFromMap(vr, oldBox, map);
        if (removed) {
            return addToMap(vr, newBox, map);
        }
        else {
            return false;
        }
    }
}
