/*
 * Maps each anchor box to the running elements that follow it in the DOM, as AnchorBinding lists,
 * and keeps both sides linked. Setting or removing a box's list also sets or clears the anchor on
 * the matching bindings found through the manager. Each change is announced to AnchorListeners as
 * an AnchorEvent before the bindings' anchors are updated. The map is created lazily on the first
 * setElements; containsAnchor, hasElementsFor, getAnchors and hasAnchors handle a map that does
 * not yet exist. BoxTreeListener fills the map as boxes come and go, and the manager trims single
 * elements through removeElement.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.running.BoxTreeListener.AnchorBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* package */ class RunningAnchorRegistry {

    /**
     * Used to look up the binding behind each AnchorBinding and to reach the resolver.
     */
    private RunningElementManager manager;
    // anchor --> elements
    private Map<BoxView, List<AnchorBinding>> anchorElements;
    // events
    private List<AnchorListener> listeners = null;

    public RunningAnchorRegistry(RunningElementManager manager) {
        this.manager = manager;
    }

    public void reset() {
        clearIfAny();
    }

    /**
     * Skips clearAll when the map was never created, because clearAll dereferences it.
     */
    public void clearIfAny() {
        if (anchorElements != null) {
            clearAll();
        }
    }

    /* package */ void setElements(BoxView box, List<AnchorBinding> elements) {
        // The ADDED event carries both the new list and the list it replaced. Afterwards the old
        // bindings lose their anchor and then the new ones point at box. Because of that order, an
        // element present in both lists ends up anchored to box.
        if (anchorElements == null) {
            anchorElements = new HashMap<>();
        }

        // register new elements
        List<AnchorBinding> oldElements = anchorElements.put(box, elements);
        fireChange(AnchorEvent.ADDED, box, elements, oldElements);

        // cleaning state
        if (oldElements != null) {
            for (Iterator i = oldElements.iterator(); i.hasNext();) {
                AnchorBinding anchorBinding = (AnchorBinding) i.next();
                manager.findAnchor(
                    anchorBinding.getName(),
                    anchorBinding.getElement()
                ).setAnchor(null);
            }
        }
        // bind to new anchors
        if (elements != null) {
            for (Iterator i = elements.iterator(); i.hasNext();) {
                AnchorBinding anchorBinding = (AnchorBinding) i.next();
                manager.findAnchor(
                    anchorBinding.getName(),
                    anchorBinding.getElement()
                ).setAnchor(box);
            }
        }
    }

    /* package */ void removeElements(BoxView box) {
        // A box with no stored list causes no event and no change. Otherwise REMOVED is fired with
        // the old list, the entry is dropped, and each removed binding's anchor is cleared.
        if (anchorElements != null) {
            List<AnchorBinding> removed = anchorElements.get(box);
            if (removed != null) {
                fireChange(AnchorEvent.REMOVED, box, null, removed);
                anchorElements.remove(box);
                for (Iterator i = removed.iterator(); i.hasNext();) {
                    AnchorBinding anchorBinding = (AnchorBinding) i.next();
                    manager.findAnchor(
                        anchorBinding.getName(),
                        anchorBinding.getElement()
                    ).setAnchor(null);
                }
            }
        }
    }

    /* package */ void clearAll() {
        // The map must exist, which clearIfAny checks. Only REMOVED events are sent here, one per
        // anchor; binding anchors are not reset. The map is emptied but kept. getAnchors returns
        // null for an empty map, which skips the loop.
        Set anchors = getAnchors();
        // send REMOVED events before clearing state
        if (anchors != null) {
            for (Iterator i = anchors.iterator(); i.hasNext();) {
                BoxView anchor = (BoxView) i.next();
                List removed = (List) anchorElements.get(anchor);
                if (removed != null) {
                    fireChange(AnchorEvent.REMOVED, anchor, null, removed);
                }
            }
        }
        anchorElements.clear();
    }

    /**
     * Removes the first entry in the anchor's list whose element is the same object as the
     * binding's element (identity, not equals). The map key stays even if its list becomes empty.
     * The map must exist.
     */
    public void removeElement(BoxView anchor, RunningBinding lb) {
        List lbs = (List) anchorElements.get(anchor);
        if (lbs != null) {
            for (int i = 0, ix = lbs.size(); i < ix; i++) {
                if (((AnchorBinding) lbs.get(i)).getElement() == lb.getElement()) {
                    lbs.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * False until some list has been stored.
     */
    public boolean containsAnchor(BoxView anchor) {
        return anchorElements != null
            ? anchorElements.keySet().contains(anchor)
            : false;
    }

    /**
     * Receives each AnchorEvent synchronously, in the order listeners were added.
     */
    public static interface AnchorListener {

        public void onChange(AnchorEvent evt);
    }

    /**
     * Describes one change. For ADDED, newElements is the stored list and oldElements the one it
     * replaced, or null. For REMOVED, newElements is null. This class fires only ADDED and
     * REMOVED.
     */
    public class AnchorEvent {

        public static final short ADDED = 0;
        public static final short REMOVED = 1;
        public static final short UPDATED = 2;
        private short type;
        private BoxView anchor;
        private List<AnchorBinding> newElements;
        private List<AnchorBinding> oldElements;

        public AnchorEvent(short type, BoxView anchor, List<AnchorBinding> newElements, List<AnchorBinding> oldElements) {
            this.type = type;
            this.anchor = anchor;
            this.newElements = newElements;
            this.oldElements = oldElements;
        }

        public short getType() {
            return type;
        }

        public BoxView getAnchor() {
            return anchor;
        }

        public List<AnchorBinding> getNewElements() {
            return newElements;
        }

        public List<AnchorBinding> getOldElements() {
            return oldElements;
        }

        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append(GeneralUtils.getClassSimpleName(this.getClass()));
            b.append("[");
            b.append(this.hashCode());
            b.append("] ");
            b.append("type: ");
            // A type outside the three constants leaves the type text empty.
            switch (this.type) {
                case ADDED:
                    b.append("added");
                    break;
                case REMOVED:
                    b.append("removed");
                    break;
                case UPDATED:
                    b.append("updated");
            }
            b.append(" ");
            b.append("Anchor: ");
            b.append(getAnchor());

            b.append(" ");
            b.append("old Elements: ");
            b.append(getOldElements());
            b.append(" ");
            b.append("Elements: ");
            b.append(getNewElements());
            return b.toString();
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice for each event.
     */
    public boolean addListener(AnchorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        return listeners.add(listener);
    }

    public boolean removeListener(AnchorListener listener) {
        if (listeners != null) {
            return listeners.remove(listener);
        }
        return false;
    }

    /**
     * No event object is built when there are no listeners.
     */
    private void fireChange(short type, BoxView anchor, List<AnchorBinding> newElements, List<AnchorBinding> oldElements) {
        if (listeners != null) {
            dispatch(new AnchorEvent(type, anchor, newElements, oldElements));
        }
    }

    private void dispatch(AnchorEvent evt) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((AnchorListener) listeners.get(i)).onChange(evt);
            }
        }
    }

    /**
     * True once a list has been stored for the box, even if removeElement has since emptied it.
     */
    boolean hasElementsFor(BoxView box) {
        return anchorElements != null && anchorElements.containsKey(box);
    }

    /**
     * Returns the map's live key set rather than a copy, or null when nothing is stored; later map
     * changes show through it.
     */
    Set<BoxView> getAnchors() {
        return anchorElements != null && !anchorElements.isEmpty()
            ? anchorElements.keySet() : null;
    }

    public RunningElementResolver getResolver() {
        return manager.getContext();
    }

    public boolean hasAnchors() {
        return anchorElements != null && !anchorElements.isEmpty();
    }

    /**
     * Prints one block per anchor box with its id, and one line per binding with name, element and
     * element hash code.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getSimpleName());
        buff.append("{\n");

        if (this.anchorElements != null) {
            Set keys = anchorElements.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                BoxView box = (BoxView) i.next();
                buff.append("\t");
                buff.append(box.getClass().getSimpleName());
                buff.append("[");
                buff.append(box.getId());
                buff.append("]");
                buff.append("{\n");
                for (Iterator j = anchorElements.get(box).iterator(); j.hasNext();) {
                    AnchorBinding an = (AnchorBinding) j.next();
                    buff.append("\t\t");
                    buff.append(an.getName());
                    buff.append("(");
                    buff.append(an.getElement());
                    buff.append("[");
                    buff.append(an.getElement().hashCode());
                    buff.append("])\n");
                }
                buff.append("\t}\n");
            }
        }

        buff.append("}\n");

        return buff.toString();
    }
}
