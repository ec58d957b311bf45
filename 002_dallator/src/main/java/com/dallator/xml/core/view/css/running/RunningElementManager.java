/*
 * Central bookkeeping for running elements. It holds a map from running name to RunningEntry,
 * which keeps the bound elements and the boxes that use that name, plus the anchor registry and
 * the four listeners that feed it. The DOM listener reports running elements as they appear or
 * vanish; addElement and removeElement update the entries and fire RunningEvents. After each add,
 * the box-tree listener rescans the boxes around the element so its anchor is found. The resolver
 * calls lookupAnchor to pick the binding for a margin box. attach always detaches first and then
 * wires the listeners and scans the document; detach unwires everything and removes every binding
 * and user.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

class RunningElementManager {

    /**
     * Owning resolver; it also provides the view, document and style lookups used by the
     * listeners.
     */
    private RunningElementResolver context;
    /**
     * Created lazily in getOrCreateEntry and null until the first element or user is added.
     */
    private Map<String, RunningEntry> entries;

    private RunningAnchorRegistry anchors;

    private DomMutationListener domListener;
    private LayoutListener layoutListener;
    private BoxTreeListener treeListener;
    /**
     * Decides which boxes isEligible accepts.
     */
    private BoxListener boxListener;

    public RunningElementManager(RunningElementResolver context) {
        this.context = context;

        anchors = new RunningAnchorRegistry(this);
        domListener = new DomMutationListener(this);
        layoutListener = new LayoutListener(this);
        treeListener = new BoxTreeListener(this);
        boxListener = new BoxListener(this);
    }

    public void attach() {
        detach(); // remove any listeners registered before

        context.getView().getBoxListManager().addListener(boxListener);

        // The registry is reset before the DOM scan, because the scan's addElement calls already
        // store anchor lists through the tree listener.
        anchors.reset();
        domListener.attachListeners();
        layoutListener.attach();
        treeListener.attach();
    }

    public void detach() {
        context.getView().getBoxListManager().removeListener(boxListener);

        treeListener.detach();
        layoutListener.detach();
        domListener.detachListeners();
        // The registry is emptied first, so the per-binding anchor removal in refreshAll finds no
        // lists to edit.
        anchors.clearIfAny();

        if (entries != null) {
            refreshAll();
        }
    }

    /**
     * Iterates over copies of the key set, the bindings and the users, because removeElement and
     * removeUserFrom change these collections and may drop the entry from the map. Each removal
     * fires REMOVED or UNUSED to the change listeners.
     */
    private void refreshAll() {
        if (hasElements()) {
            Set s = new HashSet(entries.keySet());
            if (s != null) {
                for (Iterator i = s.iterator(); i.hasNext();) {
                    String key = (String) i.next();
                    RunningEntry it = entries.get(key);
                    if (it.getBindings() != null) {
                        for (Iterator j = new ArrayList(it.getBindings()).iterator(); j.hasNext();) {
                            RunningBinding b = (RunningBinding) j.next();
                            removeElement(b.getElement(), key);
                        }
                    }
                    if (it.getUsers() != null) {
                        for (Iterator j = new ArrayList(it.getUsers()).iterator(); j.hasNext();) {
                            BoxView u = (BoxView) j.next();
                            removeUserFrom(u, key);
                        }
                    }
                }
            }
        }
    }

    public boolean hasElements() {
        return entries != null && !entries.isEmpty();
    }

    private RunningEntry getEntry(String name) {
        return entries != null ? (RunningEntry) entries.get(name) : null;
    }

    /**
     * This is the only place the entries map is created.
     */
    private RunningEntry getOrCreateEntry(String name) {
        RunningEntry entry = null;
        if (entries == null) {
            entries = new HashMap<>();
        } else {
            entry = entries.get(name);
        }

        if (entry == null) {
            entry = new RunningEntry(name);
            entries.put(name, entry);
        }
        return entry;
    }

    /**
     * An entry that reports itself empty is dropped, so hasElements reflects only names still in
     * use.
     */
    private void removeIfEmpty(RunningEntry entry) {
        if (entry.isEmpty()) {
            entries.remove(entry.getName());
        }
    }

    /**
     * If the element is already bound under name, the old binding is removed first: REMOVED is
     * fired and the binding is taken out of its anchor's list. A fresh binding is then created.
     * refreshAround runs before ADDED is fired, so listeners see the binding after the
     * neighbouring boxes were rescanned. Returns whether a binding was created.
     */
    boolean addElement(Element element, String name) {
        RunningEntry entry = getOrCreateEntry(name);
        if (entry.getBindingFor(element) != null) {
            RunningBinding old = entry.removeBinding(element);
            if (old != null) {
                fireEvent(RunningEvent.REMOVED, old);
                if (old.getAnchor() != null) {
                    anchors.removeElement(old.getAnchor(), old);
                }
            }
        }
        RunningBinding b = entry.createBinding(element);
        treeListener.refreshAround(element);

        if (b != null) {
            fireEvent(RunningEvent.ADDED, b);
        }
        return b != null;
    }

    /**
     * Returns false when the name has no entry or the element is not bound under it; the DOM
     * listener then searches the element's children. The entries map must exist.
     */
    boolean removeElement(Element element, String name) {
        RunningEntry e = entries.get(name);
        if (e != null) {
            RunningBinding b = e.removeBinding(element);
            if (b != null) {
                fireEvent(RunningEvent.REMOVED, b);
                if (b.getAnchor() != null) {
                    anchors.removeElement(b.getAnchor(), b);
                }
                removeIfEmpty(e);
            }
            return b != null;
        }
        return false;
    }

    /**
     * params is {name, position} as built by the resolver's parseElementArgs; params[1] is passed
     * to the entry to choose among the bindings for the box.
     */
    RunningBinding lookupAnchor(BoxView box, String[] params) {
        RunningEntry entry = getEntry(params[0]);
        if (entry != null) {
            return entry.findBinding(box, params[1]);
        }
        return null;
    }

    /**
     * Lets the registry reach the binding behind an AnchorBinding; returns null when the name has
     * no entry.
     */
    RunningBinding findAnchor(String name, Element e) {
        RunningEntry entry = getEntry(name);
        return entry != null ? entry.getBindingFor(e) : null;
    }

    void addUser(BoxView box, String[] params) {
        getOrCreateEntry(params[0]).addUser(box);
        // USED is fired every time, even if the box was already a user.
        fireUserEvent(RunningEvent.USED, box);
    }

    void removeUser(BoxView box, String[] params) {
        removeUserFrom(box, params[0]);
    }

    /**
     * UNUSED is fired whenever the entry exists, whether or not box was a user; the entry may then
     * be dropped.
     */
    void removeUserFrom(BoxView box, String name) {
        RunningEntry entry = getEntry(name);
        if (entry != null) {
            entry.removeUser(box);
            fireUserEvent(RunningEvent.UNUSED, box);
            removeIfEmpty(entry);
        }
    }

    boolean isEligible(BoxView box) {
        return boxListener.isEligible(box);
    }

    public static interface RunningListener {
        public void onChange(RunningEvent evt);
    }

    /**
     * Carries either a binding (ADDED, REMOVED) or a user box (USED, UNUSED), and the other field
     * stays null. getName, getElement and toString read the binding. This class fires every type
     * except UPDATED.
     */
    public class RunningEvent {
        public static final short ADDED = 0;
        public static final short REMOVED = 1;
        public static final short UPDATED = 2;
        public static final short USED = 3;
        public static final short UNUSED = 4;

        private short type;

        private RunningBinding anchor = null;
        private BoxView user = null;

        public RunningEvent(short type, RunningBinding anchor) {
            this.type = type;
            this.anchor = anchor;
        }

        
        public RunningEvent(short type, BoxView user) {
            this.type = type;
            this.user = user;
        }

        public short getType() {
            return type;
        }
        
        public String getName() {
            return this.anchor.getName();
        }

        public Element getElement() {
            return this.anchor.getElement();
        }

        public RunningBinding getAnchor() {
            return anchor;
        }

        public BoxView getUser() {
            return user;
        }

        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append(GeneralUtils.getClassSimpleName(this.getClass()));
            b.append("[");
            b.append(this.hashCode());
            b.append("] ");
            b.append("type: ");
            switch (this.type) {
                case ADDED:
                    b.append("added");
                    break;
                case REMOVED:
                    b.append("removed");
                    break;
                case UPDATED:
                    b.append("updated");
                    break;
                case USED:
                    b.append("used");
                    break;
                case UNUSED:
                    b.append("unused");
            }
            b.append(" ");
            b.append("name: ");
            b.append(getName());
            b.append(" ");
            b.append("node: ");
            b.append(getElement());
            b.append("[");
            b.append(getElement().hashCode());
            b.append(" ]");
            
            return b.toString();
        }
    }
    /**
     * Created on the first addChangeListener; duplicates are kept.
     */
    private List<RunningListener> changeListeners = null;

    public boolean addChangeListener(RunningListener listener) {
        if (changeListeners == null) {
            changeListeners = new ArrayList<>();
        }
        return changeListeners.add(listener);
    }

    public boolean removeChangeListener(RunningListener listener) {
        if (changeListeners != null) {
            return changeListeners.remove(listener);
        }
        return false;
    }

    private void fireEvent(short type, RunningBinding anchor) {
        if (changeListeners != null) {
            dispatch(new RunningEvent(type, anchor));
        }
    }

    private void fireUserEvent(short type, BoxView user) {
        if (changeListeners != null) {
            dispatch(new RunningEvent(type, user));
        }
    }

    /**
     * Listeners are called synchronously, in the order they were added.
     */
    private void dispatch(RunningEvent evt) {
        if (changeListeners != null) {
            for (int i = 0; i < changeListeners.size(); i++) {
                ((RunningListener) changeListeners.get(i)).onChange(evt);
            }
        }
    }

    public RunningElementResolver getContext() {
        return this.context;
    }

    public RunningAnchorRegistry getAnchors() {
        return anchors;
    }

    /**
     * Prints each entry with its bindings (element, element hash code, anchor) and its users.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getSimpleName());
        buff.append("{\n");

        if (this.hasElements()) {
            Collection<RunningEntry> vals = entries.values();
            for (RunningEntry re : vals) {
                buff.append("\t");
                buff.append(re.getClass().getSimpleName());
                buff.append(" \"");
                buff.append(re.getName());
                buff.append("\" {\n");

                Collection<RunningBinding> lvalues = re.getBindings();
                if (lvalues != null) {
                    for (RunningBinding lb : lvalues) {
                        buff.append("\t\t");
                        buff.append(lb.getClass().getSimpleName());
                        buff.append("(element: ");
                        buff.append(lb.getElement());
                        buff.append("[");
                        buff.append(lb.getElement().hashCode());
                        buff.append("], anchor: ");
                        buff.append(lb.getAnchor());
                        buff.append(")\n");
                    }
                }

                Collection<BoxView> users = re.getUsers();
                if (users != null) {
                    for (BoxView user : users) {
                        buff.append("\t\tUser (");
                        buff.append(user);
                        buff.append(")\n");
                    }
                }

                buff.append("\t}\n");
            }
        }

        buff.append("}\n");

        return buff.toString();
    }
}
